/*
 * Drives a bill that moves goods between two warehouses: the in-warehouse fields (storeid, stock,
 * inTray, inTrayId) and the out-warehouse fields (outstockid, outstock, outTray, outTrayId) of the
 * shared billData, over a single goods table registered with the base presenter. initBill attaches
 * hooks so that changing either warehouse reloads locations or re-verifies the rows.
 * onResultReceived routes picker results by request code: serial numbers (110), warehouse changes
 * (62) and selected source documents (133). The useInStock flag is filled in asynchronously by the
 * permission query in initEditFlags, and it later steers both the price columns in fillCostPrice
 * and the table refresh after a storeid change.
 */
package app.bill

import android.content.DialogInterface
import android.os.Bundle
import app.network.ApiQueryParams
import app.order.BillSubmitter
import app.order.createResultCallback
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.NumberFormatKt
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowWarp
import flow.FlowConsumers

class StockBillPresenter(
    activity: BillActivity,
    billData: BillData,
    masterView: BillActionListener2,
    goodsList: BaseMarker
) : BillPresenter5(
    activity, billData, masterView,
    arrayOf(goodsList)
) {

    /**
     * Stays false until the permission callback in initEditFlags sets it, so any price fill that
     * runs before that callback reads the plain 单价 and 折扣 columns.
     */
    private var useInStock = false

    init {
        masterView.setPresenterView(this)
        goodsList.setPresenterView(this)
    }

    /**
     * A null item goes straight to the base class. Otherwise each value the item's query flow
     * emits calls the base with a null item, and when subscribe returns null the base is called at
     * once instead.
     */
    override fun bindSubItems(item: MapBackedItem?, requestId: Int) {
        if (item == null)
            super.bindSubItems(null, requestId)
        else
            sqlQuery.createFlow(item as BillItem, requestId.toString())
                .subscribe(activity.lifecycle,
                    FlowConsume<String> { super.bindSubItems(null, requestId) },
                    FlowConsumers.getEmptyConsume())
                ?: super.bindSubItems(null, requestId)
    }

    override fun onSaveResult(success: Boolean) {
        // In print mode the submit flag is true only for a BILL_SUBMIT; printing then follows, and
        // otherwise the screen exits.
        if (isPrintMode()) {
            billData.setSubmit(submitter.submitType == BillSubmitter.SubmitType.BILL_SUBMIT)
            printBill(success, true)
        } else exitAfterSave()
    }

    override fun onDataLoaded(data: BillData, bFinish: Boolean) {
        super.onDataLoaded(data, bFinish)
        // For bussType 1 on a load that isn't finished, the loaded out-warehouse becomes this
        // bill's in-warehouse and the reverse, each pair copied only when its id differs; e.g.
        // data.storeid 3 and data.outstockid 7 give billData.storeid 7 and billData.outstockid 3.
        if (!bFinish && billData.bussType == 1) {
            if (billData.storeid != data.outstockid) {
                billData.storeid = data.outstockid
                billData.stock = data.outstock
                billData.inTray = data.outTray
                billData.inTrayId = data.outTrayId
            }
            if (billData.outstockid != data.storeid) {
                billData.outstockid = data.storeid
                billData.outstock = data.stock
                billData.outTray = data.inTray
                billData.outTrayId = data.inTrayId
            }
        }
    }

    override fun initEditFlags() {
        super.initEditFlags()
        // The success callback reads 权限值 from the first returned row and mirrors it into the bill
        // bundle under "useInStock". The error callback shows the message only when an exception
        // is present.
        val oldBack = activity.createResultCallback(
            { m: List<Any>, _: Array<String> ->
                useInStock = AppUtils.toBoolean((m[0] as Map<*, *>)["权限值"])
                billData.getBundle().putBoolean("useInStock", useInStock)
            },
            { s: String, e: Exception? ->
                if (e != null) DialogUtils.showToast(activity, s)
            })
        dataLoader.loadPermission(oldBack, 140, 20, 1, "0001400008", "00014", BaseApplication.getUserID())
    }

    override fun initBill() {
        super.initBill()
        // The hooks are cleared before each after-hook is registered, so calling initBill again
        // does not stack a second handler from this code.
        billData.clearAfterHooks("storeid")
        // Runs only for a positive warehouse id while cancel is not locked. It clears the
        // in-locations, then reloads locations for the checked rows one after another through
        // concat, and refreshes row 0 only when useInStock is set.
        billData.after<Int>("storeid") { _, dsid ->
            if (dsid > 0 && !isCancelLocked()) {
                clearItemFields(0, "货位ID1", "货位名称1")
                subscribeFlow(
                    FlowWarp.concat(getItems(0).filter { it.checkFlag(billData, 0) }
                        .map { loadGoodsHistory(it, 0) }))
                if (useInStock)
                    refreshAt(0)
            }
        }
        billData.clearAfterHooks("outstockid")
        billData.after<Int>("outstockid") { _, dsid ->
            if (dsid > 0 && !isCancelLocked()) {
                // The checked list is captured before the refetch so that prepareBillList can
                // restore that selection. The three steps run strictly in sequence through
                // concatMap.
                val reChooseList = getCheckedList()
                subscribeFlow(fetchBillItems(getItemList(0), 0)
                    .concatMap { prepareBillList(reChooseList) }
                    .concatMap { verifyGoodsItems(0) })
            }
        }
    }

    override fun applyDefaultContacts(defaultList: List<Map<String, Any>>) {
        super.applyDefaultContacts(defaultList)
        // Index 5 is the warehouse entry, so defaultList must hold at least six elements. Its id
        // is applied only when it is positive and no in-warehouse has been chosen yet, while
        // inTray is always overwritten.
        val b = defaultList[5]
        val dsid = AppUtils.toInt(b["基本信息ID"])
        if (dsid > 0 && billData.storeid <= 0) {
            billData.storeid = dsid
            billData.stock = b["名称"] as String? ?: ""
        }
        billData.inTray = AppUtils.toBoolean(b["inTray"])
    }

    override fun onResultReceived(
        position: Int, requestCode: Int, tableIndex: Int, extraData: Bundle
    ): Boolean {

        when (requestCode) {
            110 -> {
                val g = getItemList(tableIndex)[position] as BillItem
                val serial = extraData.getString("result", "")
                g.序列号 = serial
                // Items costed by 先进先出 or 后进先出 need their price rechecked against the new serial;
                // any other cost method only fetches the item if needed.
                if (arrayOf("先进先出", "后进先出").contains(g.成本算法)) checkItemPrice(g, tableIndex)
                else fetchItemIfNeeded(g, tableIndex)
                return true
            }

            62 -> {
                when (position) {
                    0 -> {
                        // Position 0 is the in-warehouse, which matters to bussType 0, and any
                        // other position is the out-warehouse, which matters to bussType 1. When a
                        // row is linked (Bill_ID > 0), the change waits for confirmation and this
                        // branch returns true; on confirmation the link fields are cleared and
                        // saved before the base applies the result, and on cancel nothing changes.
                        if (billData.bussType == 0 && getItemList(0).any { it.Bill_ID > 0 }) DialogUtils.showConfirm(
                            activity, "入库仓库将发生改变，是否清除调单信息并更改?",
                            DialogInterface.OnClickListener { _, _ ->
                                clearItemFields(0, "List_ID", "Bill_ID", "源单据编号")
                                saveOrderIds()
                                super.onResultReceived(position, requestCode, tableIndex, extraData)
                            }, null, false
                        )
                        else return super.onResultReceived(position, requestCode, tableIndex, extraData)
                    }
                    else -> {
                        if (billData.bussType == 1 && getItemList(0).any { it.Bill_ID > 0 }) DialogUtils.showConfirm(
                            activity, "出库仓库将发生改变，是否清除调单信息并更改?",
                            DialogInterface.OnClickListener { _, _ ->
                                clearItemFields(0, "List_ID", "Bill_ID", "源单据编号")
                                saveOrderIds()
                                super.onResultReceived(position, requestCode, tableIndex, extraData)
                            }, null, false
                        )
                        else return super.onResultReceived(
                            position,
                            requestCode,
                            tableIndex,
                            extraData
                        )
                    }
                }
                return true
            }

            133 -> {
                // A cached bundle, when present, takes priority over the intent extras. saveDraft
                // resets that cache.
                val container = (BillUtils.cachedBundle ?: extraData).getParcelable<ListParcelable>("selected")
                if (!BillUtils.isEmpty(container?.list)) {
                    // Only the first selected row's 仓库ID is compared with the warehouse this
                    // bussType fills. A current id of 0 means none is chosen yet, so the rows are
                    // added without asking.
                    val id =
                        if (billData.bussType == 1) billData.outstockid
                        else billData.storeid
                    val resId = AppUtils.toInt(
                        (container!!.list.first() as Map<*, *>)["仓库ID"]
                    )
                    val name = if (billData.bussType == 1) "出库仓库"
                    else "入库仓库"
                    if (id == resId || id == 0) {
                        addGoods(container.list.map { BillItem(it as MutableMap<String, Any>) },
                            billData.bussType == 1, true)
                    } else DialogUtils.showConfirm(
                        activity, "所选单据的【${name}】与现有单据中的不一致，是否覆盖?",
                        DialogInterface.OnClickListener { _, _ ->
                            if (billData.bussType == 1) {
                                // On confirmation with bussType 1, the rows that pass
                                // checkRangeFive are removed through the iterator so the list can
                                // shrink during the loop. When the bill has an order (orderid >
                                // 0), rows with a nonzero ListID are kept and marked instead of
                                // removed.
                                val keepLinked = billData.orderid > 0
                                val iterator = getItemList(tableIndex).iterator()
                                while (iterator.hasNext()) {
                                    val g = iterator.next() as BillItem
                                    var listId = AppUtils.toInt(g["ListID"])
                                    if (g.checkRangeFive(
                                            billData.ordertypeid, 0,
                                            permissions["销售立账方式"] as Boolean,
                                            billData.bussType
                                        )
                                    ) {
                                        // linked rows stay, marked by a negative ListID
                                        if (keepLinked && listId != 0) {
                                            // Negating only positive ids keeps the mark stable: a
                                            // ListID of 15 becomes "-15", and a ListID of -15
                                            // stays "-15" on a later pass.
                                            if (listId > 0) listId = -listId
                                            g["ListID"] = listId.toString()
                                            continue
                                        }
                                        iterator.remove()
                                    }
                                }
                                clearItemFields(tableIndex, "List_ID", "Bill_ID", "货位ID", "货位名称")
                            } else {
                                clearItemFields(tableIndex, "List_ID", "Bill_ID", "货位ID1", "货位名称1")
                            }
                            addGoods(container.list.map { BillItem(it as MutableMap<String, Any>) },
                                billData.bussType == 1, true)
                        }, null, false
                    )
                }
                return true
            }

            else -> return super.onResultReceived(position, requestCode, tableIndex, extraData)
        }
    }

    override fun settleGoods(list: List<BillItem>, bCheck: Boolean, bSame: Boolean) {
        for (l in list) {
            // Price, unit and the secondary warehouse fields are reset before the base settles the
            // rows, so values carried over from the source are not reused.
            l.单价 = 0.0
            l.单位ID = 0
            l.单位名称 = ""
            l["仓库ID_2"] = 0
            l["仓库名称_2"] = ""
        }
        super.settleGoods(list, bCheck, bSame)
    }

    override fun buildGoodsRequest(
        item: BillItem, i: Int, multiSelect: Boolean,
    ): FlowWarp<SqlDataResponse> {
        // Query 141 takes its arguments by position, so the order of these adds must not change.
        val args = ArrayList<Any?>()
        args.add(billData.ordertypeid)
        args.add(item.商品ID)
        args.add(billData.partnerid)
        args.add(item.单位ID)
        // This slot holds the in-tray id for table 1 and the out-tray id for any other table,
        // while the next slot always holds the in-tray id.
        args.add(if (i == 1) billData.inTrayId else billData.outTrayId)
        args.add(billData.inTrayId)
        args.add(billData.staffid)
        args.add(billData.storeid)
        args.add(billData.orderno)
        args.add(BaseApplication.getUserID())
        args.add(1)
        args.add(billData.orderdate)
        args.add(billData.departid)
        args.add(BillUtils.getCurrentWeekKey())
        args.add(item.数量)
        args.add(item.货位ID)
        // Missing batch values are sent as -1: an empty batch string, a batch document id of 0 or
        // less, or an absent gift flag, which is otherwise sent as 1 or 0.
        if (item.批次.length > 0) args.add(item.批次)
        else args.add(-1)
        if (item.批次单据编号_ID > 0) args.add(item.批次单据编号_ID)
        else args.add(-1)
        if (item["批次赠送标识"] != null) args.add(
            if (AppUtils.toBoolean(item["批次赠送标识"])) 1
            else 0
        )
        else args.add(-1)
        args.add(BillUtils.nullToEmpty(item["批次单据日期"]))
        args.add(item.保质期截止日期)
        args.add(billData.pricerate)
        args.add(item.Bill_ID)
        return dataLoader.queryWithOption(
            141,
            ApiQueryParams(args), multiSelect
        )
    }

    override fun removeGoodsItem(tag: Int, g: BillItem) {
        super.removeGoodsItem(tag, g)
        // Saving the order ids after every removal keeps the stored links in step with the
        // remaining rows.
        saveOrderIds()
    }

    override fun fetchGoodsInfo(item: BillItem, tag: Int): FlowWarp<List<Map<String, String>>> {
        // Stock for the item is always looked up in the out-warehouse, and formatStockRows
        // rescales the resulting rows.
        val id = billData.outstockid
        return dataLoader.query(
            90,
            ApiQueryParams(
                item.商品ID,
                id, BaseApplication.getServerDate(),
                BaseApplication.getUserID(), 20, 0,
                item.单位ID, getPriceFor(item, getIndexOf(tag)),
                billData.ordertypeid,
            )
        ).map { res -> formatStockRows(res) }
    }

    private fun resolveWarehouseLocation(
        item: BillItem, resp1: SqlDataResponse, resp2: SqlDataResponse,
    ): Boolean {
        // Only the first row of each response counts, and only when its isTop is 1. resp1 fills
        // the out-location (货位ID) and resp2 fills the in-location (货位ID1); an empty response
        // leaves the item unchanged.
        val m1 = resp1.toMapList().firstOrNull() ?: emptyMap()
        if (AppUtils.toInt(m1["isTop"]) == 1) {
            item.货位ID = AppUtils.toInt(m1["货位ID"])
            item.货位名称 = m1["货位名称"] as String? ?: ""
        }
        val m2 = resp2.toMapList().firstOrNull() ?: emptyMap()
        if (AppUtils.toInt(m2["isTop"]) == 1) {
            item.货位ID1 = AppUtils.toInt(m2["货位ID"])
            item.货位名称1 = (
                m2["货位名称"] as String? ?: ""
            )
        }
        return true
    }

    override fun loadGoodsHistory(item: BillItem, tag: Int): FlowWarp<Boolean> {
        // A successful empty response takes the place of a query that isn't needed, so zip still
        // receives two inputs and the resolver finds no rows to apply.
        val r = SqlDataResponse(emptyList(), emptyList()).also { it.success = 1 }
        return FlowWarp.zip(
            if (item.货位ID <= 0 && billData.outTray) dataLoader.query(
                113, ApiQueryParams(
                    20, 0, billData.outstockid,
                    item.商品ID, "", 1,
                    0, BaseApplication.getUserID()
                )
            )
            else FlowWarp.just(r),
            if (item.货位ID1 <= 0 && billData.inTray) dataLoader.query(
                113, ApiQueryParams(
                    20, 0, billData.storeid,
                    item.商品ID, "", 1,
                    0, BaseApplication.getUserID()
                )
            ) else FlowWarp.just(r),
        ) { resp1: SqlDataResponse, resp2: SqlDataResponse ->
            resolveWarehouseLocation(item, resp1, resp2)
        }
    }

    override fun calculateItemAmounts(item: BillItem, i: Int) {
        super.calculateItemAmounts(item, i)
        // After the base computes amounts, the unit is cleared and the tray flags are crossed
        // over: the item's inTray takes the bill's outTray and the reverse.
        item.单位ID = 0
        item.单位名称 = ""
        item.inTray = billData.outTray
        item.outTray = billData.inTray
    }

    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, Any?>, tag: Int) {
        resultItem["税率"] = ""
        // With useInStock set, price and discount come from the _1 columns; missing values become
        // empty through nullToEmpty.
        resultItem["单价"] = BillUtils.nullToEmpty(
            if (useInStock) resultItem["单价_1"]
            else resultItem["单价"]
        )
        resultItem["折扣"] = BillUtils.nullToEmpty(
            if (useInStock) resultItem["折扣_1"]
            else resultItem["折扣"]
        )
        // Rows that pass checkRangeFive keep their own cost price, formatted to 8 decimals, and
        // other rows take 成本单价 from the result. permissions must hold a Boolean under 销售立账方式 for
        // the cast to succeed.
        resultItem["成本价"] =
            if (item.checkRangeFive(
                    billData.ordertypeid, tag,
                    permissions["销售立账方式"] as Boolean,
                    billData.bussType
                )
            ) NumberFormatKt.formatDouble(
                item.成本价, 8,
            )
            else BillUtils.nullToEmpty(resultItem["成本单价"])
        item.applyPriceMap(activity, resultItem, billData.ordertypeid)
    }

    override fun saveDraft(tag: Boolean) {
        // The cache is cleared so that a later result for request 133 reads its own extras rather
        // than an earlier selection.
        BillUtils.cachedBundle = null
        super.saveDraft(tag)
    }

    override fun validateAction(code: String, requestId: Int, runnable: Runnable?) {
        // Any action is blocked with a toast while the warehouse resolved for this request id is 0
        // or less.
        if (OrderNavigator.getStoreId(null, billData, requestId) <= 0) {
            DialogUtils.showToast(activity, "请先选择仓库")
            return
        }
        super.validateAction(code, requestId, runnable)
    }

    /**
     * Every change notification is treated as a removal, which also saves the order ids.
     */
    override fun onItemChanged(position: Int, item: Any?) = removeGoodsItem(position, item as BillItem)

    /**
     * tableIndex is ignored, so every index returns list1.
     */
    override fun getItems(tableIndex: Int): MutableList<BillItem> = billData.list1 as MutableList<BillItem>
}

/**
 * Each row is cast to a mutable map and rewritten in place: 可用数量 is reformatted at amountScale,
 * and 库存数量 is derived from 实际数量 at the same scale.
 */
private fun formatStockRows(response: SqlDataResponse): List<Map<String, String>> {
    return response.toMapList().map { m ->
        m as MutableMap<String, String>
        m["可用数量"] = AppUtils.formatString(
            AppUtils.parse(m["可用数量"], BillUtils.amountScale)
        )
        m["库存数量"] =
            AppUtils.formatString(AppUtils.parse(m["实际数量"], BillUtils.amountScale))
        m
    }
}
