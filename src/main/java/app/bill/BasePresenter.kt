package app.bill

import android.os.Bundle
import app.network.ApiQueryParams
import app.network.PriceSourceFactory
import app.order.AmountStore
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import data.DataLoader
import entry.BillAmounts
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowConsumers
import flow.FlowWarp
import java.math.BigDecimal

/**
 * What the pages of a bill see of its presenter: the bill, its row lists (0 the main list, 1 the
 * in list of an exchange), the permissions of its type, the totals of each list and the changes a
 * page reports (a row edited, removed, scanned, a picker answered).
 */
abstract class BasePresenter(
    val activity: BillActivity,
    open val billData: BillData,
    val master: BillActionListener2,
    val detailList: Array<out BillDetailView>
) {
    /** order_type_conf, systemconfig and ordergoods of this bill type, merged. */
    var permissions = BillLoader.PermissionMap()
        protected set

    val dataLoader: DataLoader = PriceSourceFactory.create(activity, 1)

    /** The bill's row store; rows written to it are announced to whoever watches the bill. */
    val sqlQuery: AmountStore
        get() = billData.database

    /** True while a bill is being loaded into the screen; changes then come from the load. */
    var isLoading = false
        protected set

    fun getApiUrl(): String = BaseApplication.getUID() + "/" + BaseApplication.getBookName()

    open fun getItems(index: Int): MutableList<BillItem> =
        (if (index == 1) billData.list2 else billData.list1) as MutableList<BillItem>

    open fun getItemList(index: Int): MutableList<BillItem> = getItems(index)

    /** The page showing list index; pages follow the order of detailList. */
    fun getView(index: Int): BillDetailView = detailList[index.coerceIn(0, detailList.size - 1)]

    /** The totals of list index (rows with a negative ListID are left out). */
    open fun fetchItems(index: Int): FlowWarp<BillAmounts> = FlowWarp.just(index).map { i ->
        val totals = AppUtils.sumOrderTotals(getItems(i))
        BillAmounts(
            number = AppUtils.toBigDecimal(totals["number"]),
            totalDisMoney = AppUtils.toBigDecimal(totals["totaldismoney"]),
            totalMoney = AppUtils.toBigDecimal(totals["totalmoney"]),
            taxMoney = AppUtils.toBigDecimal(totals["incTaxmoney"]),
            gitsMoney = AppUtils.toBigDecimal(totals["gifsmoney"]),
            costMoney = AppUtils.toBigDecimal(totals["cosmoney"]),
            costAmounts = AppUtils.toBigDecimal(totals["costTotalMoney"]),
            taxAmounts = AppUtils.toBigDecimal(totals["freightTax"]),
            count = AppUtils.toBigDecimal(totals["goodscount"]).toInt()
        )
    }

    /** Recomputes the totals of list index and shows them on its page, then the pay amount. */
    open fun calculateAmounts(item: MapBackedItem?, index: Int) {
        val view = getView(index)
        fetchItems(index).subscribe(activity.lifecycle, FlowConsume<BillAmounts> { view.showSummary(it) }, FlowConsume<Throwable> { onError(it) })
        calculateTotal().subscribe(activity.lifecycle, FlowConsumers.getEmptyConsume(), FlowConsume<Throwable> { onError(it) })
    }

    /** Fills the pay amount from the totals where the bill asks for it; the total it used. */
    open fun calculateTotal(): FlowWarp<*> = FlowWarp.just(BigDecimal.ZERO)

    /** Shows list index again and its totals. */
    open fun bindSubItems(item: MapBackedItem?, index: Int) {
        if (index in detailList.indices) {
            detailList[index].reloadList()
        }
        calculateAmounts(item, index)
    }

    /** A value of a row was edited. */
    open fun onItemChanged(item: MapBackedItem, index: Int) {
        if (item is BillItem) item.bindLifecycle(activity.lifecycle)
        calculateAmounts(item, index)
    }

    /** The row item of list index was taken away. */
    open fun onItemChanged(index: Int, item: Any?) {
        removeGoodsItem(index, item as BillItem)
    }

    /** A page removed a row; true when it may drop it from its list. */
    open fun removeItem(item: Any, index: Int): Boolean {
        if (item !is BillItem) return false
        onItemChanged(index, item)
        return true
    }

    open fun removeGoodsItem(index: Int, item: BillItem) {
        getItems(index).remove(item)
        calculateAmounts(null, index)
    }

    /** Drops the rows of list index the filter accepts; the pages show the list again. */
    fun filterGoods(index: Int, filter: (BillItem) -> Boolean) {
        getItems(index).removeAll(filter)
        bindSubItems(null, index)
    }

    /** Removes keys from every row of list index. */
    fun clearItemFields(index: Int, vararg keys: String) {
        for (item in getItems(index)) {
            for (key in keys) item.remove(key)
        }
    }

    /** Removes keys from the bill itself. */
    fun clearKeys(keys: Array<String>) {
        for (key in keys) billData.bundle.remove(key)
    }

    /** Drops the change hooks of a header field before it is bound again. */
    fun clearField(key: String) {
        billData.clearAfterHooks(key)
    }

    /**
     * Registers what the presenter does when a header field changes; run again whenever the field
     * is bound anew.
     */
    open fun onFieldChanged(key: String) {
        if (key == "preferential") {
            billData.after<Any>(key) { _, _ -> calculateAmounts(null, 0) }
        }
    }

    /** Asks for the next bill number of this type and date (Call 96). */
    open fun generateBillNumber() {
        dataLoader.query(getApiUrl(), 96, ApiQueryParams(billData.ordertypeid, billData.orderdate, BaseApplication.getUserID()))
            .subscribe(activity.lifecycle, FlowConsume<SqlDataResponse> { response ->
                val rows = response.toMapList()
                if (rows.isNotEmpty()) billData.writeValue(null, "orderno", BillUtils.nullToEmpty(rows[0]["单据编号"]))
            }, FlowConsume<Throwable> { onError(it) })
    }

    /** A page's picker answered; true when the presenter handled it. */
    fun handleResult(requestCode: Int, resultCode: Int, index: Int, extras: Bundle): Boolean =
        onResultReceived(requestCode, resultCode, index, extras)

    /**
     * requestCode is the row position for row pickers, resultCode says which picker answered and
     * index is the list the page shows (-1 for the header).
     */
    open fun onResultReceived(requestCode: Int, resultCode: Int, index: Int, extras: Bundle): Boolean {
        val list = index.coerceAtLeast(0)
        when (resultCode) {
            // the partner picked on the header (request 0); the header row writes it as well
            1 -> if (requestCode == 0 && extras.containsKey("往来单位ID")) {
                billData.partnerid = AppUtils.toInt(extras.getString("往来单位ID"))
                billData.partner = extras.getString("名称", "")
                // the partner's settle unit (CustomerManage answers with it)
                if (extras.containsKey("结算单位ID")) {
                    billData.settleid = AppUtils.toInt(extras.getString("结算单位ID"))
                    billData.settle = extras.getString("结算单位名称", "")
                }
            }
            // goods chosen in the goods list
            12 -> {
                val selected = (BillUtils.cachedBundle ?: extras).getParcelable<ListParcelable>("select")
                    ?: extras.getParcelable("select")
                if (selected == null || BillUtils.isEmptyValue(selected.list)) return true
                addGoods(selected.list.map { BillItem(it as MutableMap<String, Any>) }, list == 1, false)
                return true
            }
            // serial numbers of a row
            110 -> {
                val item = getItems(list).getOrNull(requestCode) ?: return false
                item.序列号 = extras.getString("result", "")
                onItemChanged(item, list)
                return true
            }
            // unit of a row
            0x41 -> {
                val item = getItems(list).getOrNull(requestCode) ?: return false
                item.单位ID = AppUtils.toInt(extras.getString("DWID"))
                item.单位名称 = extras.getString("单位名称", "")
                item.换算率 = AppUtils.toBigDecimal(extras.getString("换算率")).toDouble()
                onItemChanged(item, list)
                return true
            }
        }
        return false
    }

    /** Adds rows chosen or imported; second puts them in the in list. */
    open fun addGoods(list: List<BillItem>, second: Boolean, imported: Boolean) {
        val index = if (second) 1 else 0
        val items = getItems(index)
        for (item in list) {
            item.pos = index
            item.delegate = sqlQuery
            items.add(item)
        }
        bindSubItems(null, index)
    }

    /** Saves the row of the item page back into its list. */
    fun saveItem(item: BillItem, index: Int) {
        val items = getItems(index)
        val at = items.indexOfFirst { it === item }
        if (at < 0) items.add(item) else items[at] = item
        sqlQuery.createFlow(item, index.toString()).subscribe(activity.lifecycle, FlowConsumers.getEmptyConsume(), FlowConsume<Throwable> { onError(it) })
    }

    /** Moves the items out of their lists; emits how many were removed. */
    fun removeItems(items: List<BillItem>): FlowWarp<Int> = FlowWarp.just(items).map { list ->
        var removed = 0
        for (index in 0..1) {
            val rows = getItems(index)
            val before = rows.size
            rows.removeAll { row -> list.any { it === row } }
            removed += before - rows.size
        }
        for (index in detailList.indices) calculateAmounts(null, index)
        removed
    }

    /** The member card's points of this bill (Call 303). */
    fun calculatePoints(callback: (Double, Map<*, *>) -> Unit) {
        val card = billData.vipCard
        val presenter = object : MemberPointsPresenter(activity) {
            override fun showMessage(info: String) {
                DialogUtils.showToast(activity, info)
            }

            override fun onPointsReady(point: Double) {
                callback(point, card)
            }
        }
        val map = HashMap<String, Any>()
        map["memcardno"] = billData.memcardno
        map["preferential"] = billData.preferential
        map["pointmoney"] = billData.pointmoney
        map["orderdate"] = billData.orderdate
        map["ordertypeid"] = billData.ordertypeid
        presenter.setMemberCard(map)
        presenter.setGoodsList(billData.list1)
        presenter.submit()
    }

    open fun onAmountError(e: Throwable) = onError(e)

    open fun onError(e: Throwable) {
        DialogUtils.showError(activity, e)
    }

    fun getErrorConsume(): FlowConsume<Throwable> = FlowConsume { onError(it) }
}
