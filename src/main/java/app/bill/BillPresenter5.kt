package app.bill

import android.os.Bundle
import app.report.BatchSelectDialog
import app.util.AppUtils
import app.util.GoodsLoader
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.Supplier
import java.math.BigDecimal

// 将选中的行转换为 BillItem 并交给 supplier
class ListLoadCallback(
    private val supplier: Supplier<List<BillItem>>
) : BatchSelectDialog.OnInputFinishListener {

    override fun onSubmit(selectList: List<Map<String, Any?>>) {
        val billItems = selectList
            .map { BillItem(it as MutableMap<String, Any>) }

        // The list is supplied before complete. An empty selection still supplies an empty list
        // and completes.
        supplier.supply(billItems)
        supplier.complete()
    }
}

// 用第一行数据生成新单据, 缺失的仓库/结算信息从当前单据补齐
class OrderBundleCallback(
    private val ordertypeId: Int,
    private val presenter: BillPresenter5,
    private val items: MutableList<BillItem>,
    private val flagA: Boolean,
    private val flagB: Boolean
) : (List<MutableMap<String, String>>, Array<String>) -> Unit {
    fun sendOrderBundle(l: List<MutableMap<String, String>>, columns: Array<String>) {
        val newBundle = Bundle()
        newBundle.putInt("ordertypeid", ordertypeId)

        // Only the first row is used, and an empty list throws. A column named ordertypeid
        // replaces the int put above, since Bundle keys share one map.
        for ((key, value) in l[0]) {
            newBundle.putString(key, value)
        }

        val newBillData = BillData.factory.create(newBundle)
        // Zeroed so the bill built from the row carries no order id.
        newBillData.orderid = 0

        // An id of zero or below counts as unset, so the current bill's store values are copied
        // into storeid and stock.
        if (newBillData.storeid2 <= 0) {
            newBillData.storeid = presenter.billData.storeid2
            newBillData.stock = presenter.billData.stock2
        }

        if (newBillData.outstockid2 <= 0) {
            newBillData.outstockid = presenter.billData.outstockid2
            newBillData.outstock = presenter.billData.outstock2
        }

        // Unlike the two blocks above, this fallback comes from the new bill's own settlement, not
        // the current bill.
        if (newBillData.costsettleid2 <= 0) {
            newBillData.costsettleid = newBillData.settleid2
            newBillData.costsettle = newBillData.settle2
        }

        // Load the new bill into the presenter before settling the goods on it.
        presenter.fromDataSet(newBillData)
        presenter.settleGoods(items, flagA, flagB)
    }

    override fun invoke(l: List<MutableMap<String, String>>, columns: Array<String>) {
        sendOrderBundle(l, columns)
    }
}

class ReportFactory(
    private val activity: BillActivity,
    private val billData: BillData,
    private val presenter: BillPresenter5
) : () -> GoodsLoader {
    override fun invoke(): GoodsLoader {
        val goodsLoader = GoodsLoader(activity, billData.ordertypeid2)
        // A new loader is built per call, so it takes the amount as it stands at that moment.
        goodsLoader.amount = presenter.getAmount()
        return goodsLoader
    }
}

object NonZeroFilter : (BillItem) -> Boolean {
    fun isNonZero(it: BillItem): Boolean {
        return it.listId != 0
    }

    override fun invoke(it: BillItem): Boolean {
        return isNonZero(it)
    }
}

object AndReducer : (Boolean, Boolean) -> Boolean {
    fun and(a: Boolean, b: Boolean): Boolean {
        return a && b
    }

    override fun invoke(a: Boolean, b: Boolean): Boolean {
        return and(a, b)
    }
}

object PayTypeZeroFilter : (Map<String, Any?>) -> Boolean {
    fun isPayTypeZero(it: Map<String, Any?>): Boolean {
        return AppUtils.toInt(it["PayType"]) == 0
    }

    override fun invoke(it: Map<String, Any?>): Boolean {
        return isPayTypeZero(it)
    }
}

/**
 * Used as a fold, this takes each value off the running total: 100 with 30 and 20 gives 50.
 */
object SubtractReducer : (BigDecimal, BigDecimal) -> BigDecimal {
    fun subtract(acc: BigDecimal, decimal: BigDecimal): BigDecimal {
        return acc.subtract(decimal)
    }

    override fun invoke(acc: BigDecimal, decimal: BigDecimal): BigDecimal {
        return subtract(acc, decimal)
    }
}

object ValidItemFilter : (BillItem) -> Boolean {
    fun isValidItem(it: BillItem): Boolean {
        return it.listId >= 0 && !it.gift && it.listIdOfBill <= 0
    }

    override fun invoke(it: BillItem): Boolean {
        return isValidItem(it)
    }
}

object IntegerValueMapper : (BillItem) -> Int {
    fun getAmountInt(it: BillItem): Int {
        return AppUtils.toInt(it.getBillId())
    }

    override fun invoke(it: BillItem): Int {
        return getAmountInt(it)
    }
}

object PayTypeTwoFilter : (Map<String, Any?>) -> Boolean {
    fun isPayTypeTwo(it: Map<String, Any?>): Boolean {
        return AppUtils.toInt(it["PayType"]) == 2
    }

    override fun invoke(it: Map<String, Any?>): Boolean {
        return isPayTypeTwo(it)
    }
}

object PositiveAmountFilter : (BillItem) -> Boolean {
    fun isPositiveAmount(it: BillItem): Boolean {
        return AppUtils.toInt(it.getBillId()) > 0 &&
                it.getUnitName().length > 0 &&
                AppUtils.toInt(it.listId) >= 0
    }

    override fun invoke(it: BillItem): Boolean {
        return isPositiveAmount(it)
    }
}

object AndCombiner : (Boolean, Boolean) -> Boolean {
    fun and(a: Boolean, b: Boolean): Boolean {
        return a && b
    }

    override fun invoke(a: Boolean, b: Boolean): Boolean {
        return and(a, b)
    }
}

object NegateAmountMapper : (BillItem) -> Unit {
    fun negateAmount(it: BillItem) {
        // Forces a non-positive value whatever the sign: 5 and -5 both become -5, and 0 stays 0.
        it.listId = Math.abs(it.listId) * -1
    }

    override fun invoke(it: BillItem) {
        negateAmount(it)
    }
}
