package app.bill

import android.content.DialogInterface
import android.os.Bundle
import app.callback.GoodsCallback
import app.network.ApiQueryParams
import app.report.BatchSelectDialog
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.GoodsLoader
import app.util.ListParcelable
import app.util.MapParcelable
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.BaseResponse
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowConsumers
import flow.FlowWarp
import flow.Supplier
import java.math.BigDecimal

/**
 * The presenter of the goods bills: prices each row (Call 94), merges rows of the same goods,
 * looks up stock, costs and trays, and takes rows scanned, picked or imported from other bills.
 */
abstract class BillPresenter5(
    activity: BillActivity,
    billData: BillData,
    master: BillActionListener2,
    detailList: Array<out BillDetailView>
) : BillPresenter(activity, billData, master, detailList) {

    /** Asks before an action; messageId is a string resource, or -1 for re-pricing the rows. */
    fun showConfirmDialog(messageId: Int, ok: DialogInterface.OnClickListener, cancel: DialogInterface.OnClickListener?) {
        val message = if (messageId > 0) activity.getString(messageId) else "价格设置已改变，是否重新提取商品价格?"
        DialogUtils.showConfirmDialog(activity, message, ok, cancel, false)
    }

    /** Prices every row of list index again. */
    fun refreshAt(index: Int) {
        for (item in getItems(index).toList()) loadItemDetail(item, index)
    }

    /** Prices every row of both lists again. */
    fun reload() {
        refreshAt(0)
        if (getItems(1).isNotEmpty()) refreshAt(1)
    }

    /** The order bills take the receiving account (row 7 of the defaults) on the sales side. */
    fun hasAlternateSet(data: BillData) = data.isSale

    /** The quantity a scanned code adds. */
    fun getAmount(): Double = AppUtils.toBigDecimal(PrefsHelper.getPrefs(activity, billData.ordertypeid).getString("scanAmount", "1")).toDouble().takeIf { it > 0 } ?: 1.0

    /** The price request of a row (Call 94); index is the list the row is in. */
    protected open fun buildGoodsRequest(item: BillItem, index: Int, spectax: Boolean): FlowWarp<SqlDataResponse> {
        val param = ArrayList<Any?>()
        param.add(billData.ordertypeid)
        param.add(item.商品ID)
        param.add(billData.partnerid)
        param.add(item.单位ID)
        param.add(OrderNavigator.resolveRule(item, billData, index))
        param.add(billData.staffid)
        param.add(OrderNavigator.getStoreId(item, billData, index))
        param.add(billData.orderdate)
        param.add(BaseApplication.getUserID())
        param.add(billData.auditid)
        param.add(billData.memcardno)
        param.add(billData.departid)
        param.add(BillUtils.getCurrentWeekKey())
        param.add(item.数量)
        param.add(item.成本算法)
        param.add(if (item.批次.isNotEmpty()) item.批次 else -1)
        param.add(if (item.批次单据编号_ID > 0) item.批次单据编号_ID else -1)
        param.add(if (item["批次赠送标识"] != null) (if (AppUtils.toBoolean(item["批次赠送标识"])) 1 else 0) else -1)
        param.add(item.出厂日期)
        param.add(item.序列号)
        param.add(billData.importBllType)
        param.add(item.List_ID)
        return dataLoader.query(getApiUrl(), 94, ApiQueryParams(param), spectax)
    }

    fun requestItemDetail(item: BillItem, index: Int, spectax: Boolean): FlowWarp<SqlDataResponse> =
        buildGoodsRequest(item, index, spectax)

    /** Writes the price row of the lookup into the row. */
    protected open fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, Any?>, rate: Int) {
        item.applyPriceMap(activity, resultItem, billData.ordertypeid)
    }

    /** Prices the row and shows its list again. */
    open fun loadItemDetail(item: BillItem, rate: Int) {
        requestItemDetail(item, rate, false).subscribe(activity.lifecycle, FlowConsume<SqlDataResponse> { response ->
            val row = response.toMapList().firstOrNull()
            if (row != null) fillCostPrice(item, row as MutableMap<String, Any?>, rate)
            bindSubItems(item, rate)
        }, FlowConsume<Throwable> { DialogUtils.showToast(activity, "商品" + item.名称 + "提取价格失败") })
    }

    /** Prices the row again (its cost depends on its serial numbers or batch). */
    fun checkItemPrice(item: BillItem, index: Int) = loadItemDetail(item, index)

    /** Prices the row when it has no price yet. */
    fun fetchItemIfNeeded(item: BillItem, index: Int) {
        if (BillUtils.isEmptyValue(item["单价"])) loadItemDetail(item, index) else onItemChanged(item, index)
    }

    /** Calculations of a new row. */
    open fun calculateItemAmounts(item: BillItem, i: Int) {
        item.pos = i
        item.delegate = sqlQuery
        item.bindCalculations(activity, 10000.0, billData, permissions)
    }

    /** Rows loaded with the bill (edit, copy) recompute like rows added here. */
    override fun onDataLoaded(data: BillData, finished: Boolean) {
        super.onDataLoaded(data, finished)
        for (index in 0..1) for (item in getItems(index)) {
            item.pos = index
            item.bindCalculations(activity, 10000.0, billData, permissions)
        }
    }

    /** Merge rows of the same goods, unit and warehouse when the bill type is set so. */
    open fun findMergeIndex(position: Int, item: BillItem): Int {
        if (!PrefsHelper.getPrefs(activity, billData.ordertypeid).getBoolean("mergeGoods", false)) return -1
        return getItems(position).indexOfFirst { it == item }
    }

    /** New rows go to the end of the list unless the bill type puts them first. */
    fun isInsertEnd() = PrefsHelper.getPrefs(activity, billData.ordertypeid).getBoolean("insertEnd", true)

    /**
     * Puts a row into list position: merged into an equal row (the quantities added) or inserted.
     * Returns the row's index (-1 when refused), the row and whether it was merged.
     */
    open fun insertOrMergeGoods(position: Int, newitem: BillItem, swapFlag: Int, needCost: Int): Triple<Int, BillItem, Boolean> {
        val items = getItems(position)
        val merge = findMergeIndex(position, newitem)
        if (merge >= 0) {
            val old = items[merge]
            old.数量 = old.数量 + newitem.数量
            return Triple(merge, old, true)
        }
        calculateItemAmounts(newitem, position)
        return if (isInsertEnd()) {
            items.add(newitem)
            Triple(items.lastIndex, newitem, false)
        } else {
            items.add(0, newitem)
            Triple(0, newitem, false)
        }
    }

    override fun addGoods(list: List<BillItem>, second: Boolean, imported: Boolean) {
        val index = if (second) 1 else 0
        for (item in list) {
            val (at, row, merged) = insertOrMergeGoods(index, item, 0, 0)
            if (at < 0) continue
            if (!imported && !merged) loadItemDetail(row, index)
            val view = getView(index)
            if (view is BaseMarker) view.onItemDeleted(at)
        }
        bindSubItems(null, index)
    }

    /** Rows taken from other bills keep their prices; keepPrice false prices them anew. */
    open fun settleGoods(list: List<BillItem>, fillSummary: Boolean, keepPrice: Boolean) {
        addGoods(list, false, keepPrice)
        if (fillSummary) saveOrderIds()
    }

    /** Rows of a source bill were chosen (import). */
    open fun submitBill(list: MutableList<BillItem>, deleteOnCancel: Boolean, checkWrite: Boolean) {
        settleGoods(list, true, checkWrite)
    }

    /** Clears the rows' prices when the header changed what they depend on. */
    open fun resetBill() {
        for (index in detailList.indices) bindSubItems(null, index)
    }

    /** True when the bill has no rows; an empty bill forgets which bill it imported from. */
    open fun isEmptyAndReset(): Boolean {
        val empty = getItems(0).isEmpty() && getItems(1).isEmpty()
        if (empty) billData.importBllType = 0
        return empty
    }

    /**
     * The cost total (sign) or the freight and tax total was entered, to be spread over the rows
     * by quantity (diffAll) or by amount; the base keeps the total on the bill.
     */
    open fun applyAmounts(amounts: Double, sign: Boolean, diffAll: Boolean) {
        if (sign) billData.cost_tatalmoney = amounts else billData.tax_tatalmoney = amounts
        bindSubItems(null, 0)
    }

    /** The cost lookup of a row (the price request asking for cost). */
    open fun queryCostPrice(item: BillItem, position: Int, refresh: Boolean): FlowWarp<BaseResponse> =
        buildGoodsRequest(item, position, true).map { it as BaseResponse }

    open fun applyCostPrice(item: BillItem, resultItem: Map<String, Any?>, position: Int) {
        val cost = resultItem["成本单价"] ?: resultItem["成本价"] ?: return
        item.成本价 = AppUtils.toBigDecimal(cost).toDouble()
    }

    open fun refreshCostPrice(item: BillItem, position: Int) {
        queryCostPrice(item, position, true).subscribe(activity.lifecycle, FlowConsume<BaseResponse> { response ->
            val row = (response as? SqlDataResponse)?.toMapList()?.firstOrNull()
            if (row != null) applyCostPrice(item, row, position)
            onItemChanged(item, position)
        }, getErrorConsume())
    }

    /** The stock rows of the goods in the row's warehouse (Call 90). */
    open fun fetchGoodsInfo(item: BillItem, tag: Int): FlowWarp<List<Map<String, String>>> =
        dataLoader.query(getApiUrl(), 90, ApiQueryParams(item.商品ID, OrderNavigator.getStoreId(item, billData, tag), BaseApplication.getServerDate(),
            BaseApplication.getUserID(), 20, 0, item.单位ID, getPriceFor(item, getIndexOf(tag)), billData.ordertypeid))
            .map { it.toMapList() }

    fun getIndexOf(tag: Int) = tag.coerceIn(0, 1)

    fun getPriceFor(item: BillItem, index: Int) = OrderNavigator.resolveRule(item, billData, index)

    /** The batches of a row to choose from (BatchSelectDialog over the row's stock rows). */
    open fun selectSubItems(item: BillItem): FlowWarp<List<BillItem>> =
        fetchGoodsInfo(item, 0).concatMap { stock ->
            FlowWarp.create<List<BillItem>> { supplier ->
                val dialog = BatchSelectDialog()
                dialog.onInputFinish = ListLoadCallback(supplier)
                val arg = Bundle()
                arg.putInt("goodsid", item.商品ID)
                arg.putParcelable("item", MapParcelable(item.map))
                arg.putParcelable("select", ListParcelable(stock.map { HashMap(it) }))
                arg.putInt("stockid", OrderNavigator.getStoreId(item, billData, 0))
                arg.putInt("ordertypeid", billData.ordertypeid)
                dialog.arguments = arg
                dialog.show(activity.supportFragmentManager, "input")
            }
        }

    /** A batch row leaving the warehouse takes the batches chosen for it in place of itself. */
    fun allocateBatch(item: BillItem, index: Int) {
        if (!item.checkRangeThree(billData.ordertypeid, index)) return
        selectSubItems(item).subscribe(activity.lifecycle, FlowConsume<List<BillItem>> { rows ->
            if (rows.isEmpty()) return@FlowConsume
            val items = getItems(index)
            val at = items.indexOfFirst { it === item }
            if (at >= 0) {
                items.removeAt(at)
                items.addAll(at, rows)
            } else {
                items.addAll(rows)
            }
            for (row in rows) calculateItemAmounts(row, index)
            bindSubItems(null, index)
        }, getErrorConsume())
    }

    /** The default tray of the row's warehouse (Call 113) when the warehouse manages trays. */
    open fun loadGoodsHistory(item: BillItem, tag: Int): FlowWarp<Boolean> {
        if (item.货位ID > 0 || !item.checkFlag(billData, tag)) return FlowWarp.just(true)
        return dataLoader.query(getApiUrl(), 113, ApiQueryParams(20, 0, OrderNavigator.getStoreId(item, billData, tag), item.商品ID, "", 1, 0, BaseApplication.getUserID()))
            .map { response ->
                val row = response.toMapList().firstOrNull()
                if (row != null && AppUtils.toInt(row["isTop"]) == 1) {
                    item.货位ID = AppUtils.toInt(row["货位ID"])
                    item.货位名称 = BillUtils.nullToEmpty(row["货位名称"])
                }
                true
            }
    }

    /** A scanned code adds the goods it names (Call 195), batches chosen where needed. */
    fun onScanned(code: String, index: Int, done: () -> Unit) {
        val loader = ReportFactory(activity, billData, this).invoke()
        val params = listOf(195, code, billData.partnerid, OrderNavigator.getStoreId(null, billData, index), 0, billData.ordertypeid, 0, BaseApplication.getUserID())
        loader.loadGoods(params, true, object : GoodsCallback {
            override fun onGoodsLoaded(items: List<BillItem>) {
                if (items.isEmpty()) DialogUtils.showToast(activity, "没有找到商品:$code")
                else addGoods(items, index == 1, false)
                done()
            }

            override fun selectBatch(item: BillItem): FlowWarp<*> = selectSubItems(item)
        })
    }

    /** True while changes come from loading the bill, so they must not clear its rows. */
    fun isCancelLocked() = isLoading || billData.bundle.getBoolean("readOnly", false)

    fun subscribeFlow(flow: FlowWarp<*>) {
        flow.subscribe(activity.lifecycle, FlowConsumers.getEmptyConsume(), getErrorConsume())
    }

    /** The rows taken from source bills. */
    fun getCheckedList(): List<BillItem> = getItems(0).filter { it.List_ID > 0 }

    /** Prices the rows again, one after the other. */
    fun fetchBillItems(list: List<BillItem>, index: Int): FlowWarp<*> =
        FlowWarp.concat(list.map { item ->
            requestItemDetail(item, index, false).map { response ->
                val row = response.toMapList().firstOrNull()
                if (row != null) fillCostPrice(item, row as MutableMap<String, Any?>, index)
                item
            }
        }).toList()

    /** Takes the source rows again after the rows were priced anew. */
    fun prepareBillList(reChooseList: List<BillItem>): FlowWarp<*> = reChoose(reChooseList)

    /** Shows list index with the new prices and stock. */
    fun verifyGoodsItems(index: Int): FlowWarp<Boolean> = FlowWarp.just(index).map { i ->
        bindSubItems(null, i)
        true
    }

    override fun onResultReceived(requestCode: Int, resultCode: Int, index: Int, extras: Bundle): Boolean {
        if (resultCode == 300) {
            applyMemberCard(extras.getString("卡号", extras.getString("cardno", BillUtils.nullToEmpty(extras.getParcelable<MapParcelable>("membercard")?.map?.get("卡号")))), billData)
            return true
        }
        // the batches chosen for a row (GoodsBatchFilter): the row gives way to one row per batch, priced anew
        if (resultCode == 100) {
            val item = getItems(index).getOrNull(requestCode) ?: return false
            val rows = extras.getParcelable<ListParcelable>("batchlist")?.list.orEmpty()
                .map { BillItem(item).apply { putAll(it as Map<String, Any>) } }
            getItems(index).removeAt(requestCode)
            getItems(index).addAll(requestCode, rows)
            for (row in rows) {
                calculateItemAmounts(row, index)
                loadItemDetail(row, index)
            }
            return true
        }
        // a row's new unit (UnitChoose) is priced anew, as a new row of that unit
        if (resultCode == 0x41 && super.onResultReceived(requestCode, resultCode, index, extras)) {
            loadItemDetail(getItems(index.coerceAtLeast(0))[requestCode], index.coerceAtLeast(0))
            return true
        }
        return super.onResultReceived(requestCode, resultCode, index, extras)
    }
}

// 将选中的行转换为 BillItem 并交给 supplier
class ListLoadCallback(
    private val supplier: Supplier<List<BillItem>>
) : BatchSelectDialog.OnInputFinishListener {

    override fun onSubmit(selectList: List<MutableMap<String, Any>>) {
        val billItems = selectList
            .map { BillItem(it) }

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
        if (newBillData.storeid <= 0) {
            newBillData.storeid = presenter.billData.storeid
            newBillData.stock = presenter.billData.stock
        }

        if (newBillData.outstockid <= 0) {
            newBillData.outstockid = presenter.billData.outstockid
            newBillData.outstock = presenter.billData.outstock
        }

        // Unlike the two blocks above, this fallback comes from the new bill's own settlement, not
        // the current bill.
        if (newBillData.costsettleid <= 0) {
            newBillData.costsettleid = newBillData.settleid
            newBillData.costsettle = newBillData.settle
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
        val goodsLoader = GoodsLoader(activity, billData.ordertypeid)
        // A new loader is built per call, so it takes the amount as it stands at that moment.
        goodsLoader.amount = presenter.getAmount()
        return goodsLoader
    }
}

object NonZeroFilter : (BillItem) -> Boolean {
    fun isNonZero(it: BillItem): Boolean {
        return it.ListID != 0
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
        return it.ListID >= 0 && !it.赠品 && it.List_ID <= 0
    }

    override fun invoke(it: BillItem): Boolean {
        return isValidItem(it)
    }
}

object IntegerValueMapper : (BillItem) -> Int {
    fun getAmountInt(it: BillItem): Int {
        return AppUtils.toInt(it.Bill_ID)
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
        return AppUtils.toInt(it.Bill_ID) > 0 &&
                it.单位名称.length > 0 &&
                AppUtils.toInt(it.ListID) >= 0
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
        it.ListID = Math.abs(it.ListID) * -1
    }

    override fun invoke(it: BillItem) {
        negateAmount(it)
    }
}
