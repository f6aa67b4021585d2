package app.bill

import android.content.DialogInterface
import android.os.Bundle
import app.network.ApiQueryParams
import app.order.BillSubmitter
import app.order.createResultCallback
import app.util.CommonData
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.Misc
import app.util.formatDouble
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowWarp
import flow.emptyConsume

class StockBillPresenter(
    activity: BillActivity,
    billData: BillRecord,
    masterView: BillMasterView,
    goodsList: ImportView
) : BillPresenter5(
    activity, billData, masterView,
    arrayOf(goodsList)
), BillEventListener {

    private var useInStock = false

    init {
        masterView.setPresenterView(this)
        goodsList.setPresenterView(this)
    }

    /**
     * super.bindSubItems(null, requestId) runs in three cases: when item is null, once the query
     * emits, or straight away if subscribe returns null.
     */
    override fun bindSubItems(item: MapBackedItem?, requestId: Int) {
        if (item == null)
            super.bindSubItems(null, requestId)
        else
            getSqlQuery().queryFlow(item, requestId.toString())
                .subscribe(activity.lifecycle,
                    FlowConsume<Long> { super.bindSubItems(null, requestId) },
                    emptyConsume())
                ?: super.bindSubItems(null, requestId)
    }

    override fun onSaveResult(success: Boolean) {
        if (isFirstLoad()) {
            billData.setSubmit(permissionUtil.getSubmitType() == BillSubmitter.SubmitType.BILL_SUBMIT)
            printBill(success, true)
        } else exitAfterSave()
    }

    override fun onDataLoaded(data: BillDataSet, bFinish: Boolean) {
        super.onDataLoaded(data, bFinish)
        if (!bFinish && billData.getBussType2() == 1) {
            // When bussType2 is 1, the loaded data's warehouses are crossed over. Its out-stock
            // side fills the bill's in-stock fields and its in-stock side fills the out-stock
            // fields, tray flags and options included. Each side is written only when its ID
            // differs.
            if (billData.getStockid2() != data.getOutstockid()) {
                billData.setStockid(data.getOutstockid())
                billData.setStockName(data.getOutstockName())
                billData.setInTray(data.isOutTray())
                billData.setInStockOption(data.getOutStockOption())
            }
            if (billData.getOutstockid2() != data.getStockid()) {
                billData.setOutstockid(data.getStockid())
                billData.setOutstockName(data.getStockName())
                billData.setOutTray(data.isInTray())
                billData.setOutStockOption(data.getInStockOption())
            }
        }
    }

    override fun initEditFlags() {
        super.initEditFlags()
        val oldBack = createResultCallback(activity,
            { m: List<Map<String, Any>>, _: Array<String> ->
                useInStock = Misc.toBool(m[0]["权限值"])
                billData.getBundle().putBoolean("useInStock", useInStock)
            },
            { s: String, e: Exception? ->
                if (e != null) DialogUtils.showToast(activity, s)
            })
        dataLoader.loadPermission(oldBack, 140, 20, 1, "0001400008", "00014", BaseApplication.getUserID())
    }

    override fun initBill() {
        super.initBill()
        billData.removeFieldListener("storeid")
        // Removing the listener first keeps a repeated initBill from registering it twice.
        billData.addFieldListener("storeid") { _, dsid ->
            if (dsid > 0 && !isCancelLocked()) {
                removeFields(0, "货位ID1", "货位名称1")
                subscribeFlow(
                    FlowWarp.concat(getItems(0).filter { it.needsLocation(billData, 0) }
                        .map { loadGoodsHistory(it, 0) }))
                // With useInStock, prices come from the "_1" columns in fillCostPrice, so rows are
                // refreshed after the store changes.
                if (useInStock)
                    refreshAt(0)
            }
        }
        billData.removeFieldListener("outstockid")
        billData.addFieldListener("outstockid") { _, dsid ->
            if (dsid > 0 && !isCancelLocked()) {
                // The checked list is captured before the fetch replaces the items, so the
                // selection can be reapplied afterwards.
                val reChooseList = getCheckedList()
                subscribeFlow(fetchBillItems(getItemList(0), 0)
                    .concatMap { prepareBillList(reChooseList) }
                    .concatMap { verifyGoodsItems(0) })
            }
        }
    }

    override fun applyDefaultContacts(defaultList: List<Map<String, Any>>) {
        super.applyDefaultContacts(defaultList)
        // This expects at least six entries in defaultList. The stock is taken from entry 5 only
        // when no stock is set yet, but inTray is always overwritten.
        val b = defaultList[5]
        val dsid = Misc.toInt(b["基本信息ID"])
        if (dsid > 0 && billData.getStockid2() <= 0) {
            billData.setStockid(dsid)
            billData.setStockName(b["名称"] as String? ?: "")
        }
        billData.setInTray(Misc.toBool(b["inTray"]))
    }

    override fun onResultReceived(
        position: Int, requestCode: Int, tableIndex: Int, extraData: Bundle
    ): Boolean {

        when (requestCode) {
            110 -> {
                val g = getItemList(tableIndex)[position] as BillItem
                val serial = extraData.getString("result", "")
                g.setSerialNumber(serial)
                // For these two cost methods the price depends on the serial, so the price is
                // checked again. Otherwise the item is fetched only if needed.
                if (arrayOf("先进先出", "后进先出").contains(g.getCostMethod())) checkItemPrice(g, tableIndex)
                else fetchItemIfNeeded(g, tableIndex)
                return true
            }

            62 -> {
                when (position) {
                    0 -> {
                        // Position 0 is the in-stock side. A prompt appears only when bussType2 is
                        // 0 and some row comes from a source bill. Cancelling keeps the current
                        // warehouse.
                        if (billData.getBussType2() == 0 && getItemList(0).any { it.getSourceBillId() > 0 }) DialogUtils.showConfirm(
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
                        if (billData.getBussType2() == 1 && getItemList(0).any { it.getSourceBillId() > 0 }) DialogUtils.showConfirm(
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
                // The result counts as handled even while the dialog is still open. On confirm,
                // the listener forwards it to super.
                return true
            }

            133 -> {
                // CommonData.localData takes priority over extraData whenever it is non-null.
                val container = (CommonData.localData ?: extraData).getParcelable<ListParcelable>("selected")
                if (!CommonData.isEmpty(container?.list)) {
                    val id =
                        if (billData.getBussType2() == 1) billData.getOutstockid2()
                        else billData.getStockid2()
                    val resId = Misc.toInt(
                        container!!.list.first()["仓库ID"]
                    )
                    val name = if (billData.getBussType2() == 1) "出库仓库"
                    else "入库仓库"
                    // An ID of 0 means no warehouse is chosen yet, so the goods are added without
                    // asking. Only the first selected row's warehouse is compared.
                    if (id == resId || id == 0) {
                        addGoods(container.list.map { BillItem(it as MutableMap<String, Any>) },
                            billData.getBussType2() == 1, true)
                    } else DialogUtils.showConfirm(
                        activity, "所选单据的【${name}】与现有单据中的不一致，是否覆盖?",
                        DialogInterface.OnClickListener { _, _ ->
                            if (billData.getBussType2() == 1) {
                                val keepLinked = billData.isKeepLinked()
                                val iterator = getItemList(tableIndex).iterator()
                                while (iterator.hasNext()) {
                                    val g = iterator.next() as BillItem
                                    var listId = Misc.toInt(g["ListID"])
                                    if (g.isCostLocked(
                                            billData.getOrdertypeid2(), 0,
                                            permiss["销售立账方式"],
                                            billData.getBussType2()
                                        )
                                    ) {
                                        // linked rows stay, marked by a negative ListID
                                        if (keepLinked && listId != 0) {
                                            // A ListID that is already negative is left as is, so
                                            // a second overwrite cannot turn it positive again.
                                            if (listId > 0) listId = -listId
                                            g["ListID"] = listId.toString()
                                            continue
                                        }
                                        // A cost-locked row is dropped unless keepLinked is set
                                        // and its ListID is nonzero. Rows that are not cost-locked
                                        // always stay.
                                        iterator.remove()
                                    }
                                }
                                // Out-stock (bussType2 1) clears the 货位ID fields. In-stock clears
                                // the 货位ID1 fields and removes no rows.
                                clearItemFields(tableIndex, "List_ID", "Bill_ID", "货位ID", "货位名称")
                            } else {
                                clearItemFields(tableIndex, "List_ID", "Bill_ID", "货位ID1", "货位名称1")
                            }
                            addGoods(container.list.map { BillItem(it as MutableMap<String, Any>) },
                                billData.getBussType2() == 1, true)
                        }, null, false
                    )
                }
                return true
            }

            else -> return super.onResultReceived(position, requestCode, tableIndex, extraData)
        }
    }

    /**
     * Price, unit and the second-warehouse fields are reset before super sees the list.
     */
    override fun settleGoods(list: List<BillItem>, bCheck: Boolean, bSame: Boolean) {
        for (l in list) {
            l.setUnitPrice(0.0)
            l.setUnitId(0)
            l.setUnitName("")
            l["仓库ID_2"] = 0
            l["仓库名称_2"] = ""
        }
        super.settleGoods(list, bCheck, bSame)
    }

    override fun buildGoodsRequest(
        item: BillItem, i: Int, multiSelect: Boolean,
    ): FlowWarp {
        // The arguments are positional for cmd 141, so order matters. Missing batch code, batch ID
        // and gift flag are each sent as -1. A present gift flag is sent as 1 or 0.
        val args = ArrayList<Any?>()
        args.add(billData.getOrdertypeid2())
        args.add(item.getGoodsId())
        args.add(billData.getPartnerid2())
        args.add(item.getSpecId())
        // Table i gives the first tray ID. The next argument always uses table 1.
        args.add(billData.getInTrayId2(i))
        args.add(billData.getInTrayId2(1))
        args.add(billData.getStaffid2())
        args.add(billData.getStock2())
        args.add(billData.getBillNumber())
        args.add(BaseApplication.getUserID())
        args.add(1)
        args.add(billData.getBillDate())
        args.add(billData.getDeptid2())
        args.add(CommonData.getTerminalId())
        args.add(item.getQuantity())
        args.add(item.getLocationId())
        if (item.getBatchCode().length > 0) args.add(item.getBatchCode())
        else args.add(-1)
        if (item.getBatchId() > 0) args.add(item.getBatchId())
        else args.add(-1)
        if (item["批次赠送标识"] != null) args.add(
            if (Misc.toBool(item["批次赠送标识"])) 1
            else 0
        )
        else args.add(-1)
        args.add(item.getBatchDate())
        args.add(item.getExpiryDate())
        args.add(billData.getPriceType2())
        args.add(item.getSourceBillId())
        return dataLoader.queryWithOption(
            cmd = 141,
            params = ApiQueryParams(args), option = multiSelect
        )
    }

    override fun removeGoodsItem(tag: Int, g: BillItem) {
        super.removeGoodsItem(tag, g)
        saveOrderIds()
    }

    override fun fetchGoodsInfo(item: BillItem, tag: Int): FlowWarp {
        // Stock info always uses the out-stock warehouse, whatever the tag.
        val id = billData.getOutstockid2()
        return dataLoader.query(
            cmd = 90,
            params = ApiQueryParams(
                item.getGoodsId(),
                id, BaseApplication.getServerDate(),
                BaseApplication.getUserID(), 20, 0,
                item.getSpecId(), getPriceFor(item, getIndexOf(tag)),
                billData.getOrdertypeid2(),
            )
        ).map { res -> formatStockRows(res) }
    }

    private fun resolveWarehouseLocation(
        item: BillItem, resp1: SqlDataResponse, resp2: SqlDataResponse,
    ): Boolean {
        // A missing row becomes an empty map instead of failing. resp1 sets location (out-stock)
        // and resp2 sets location1 (in-stock).
        val m1 = resp1.toMapList().firstOrNull() ?: emptyMap()
        if (Misc.toInt(m1["isTop"]) == 1) {
            item.setLocationId(Misc.toInt(m1["货位ID"]))
            item.setLocationName(m1["货位名称"] as String? ?: "")
        }
        val m2 = resp2.toMapList().firstOrNull() ?: emptyMap()
        if (Misc.toInt(m2["isTop"]) == 1) {
            item.setLocationId1(Misc.toInt(m2["货位ID"]))
            item.setLocationName1(
                m2["货位名称"] as String? ?: "",
            )
        }
        return true
    }

    override fun loadGoodsHistory(item: BillItem, tag: Int): FlowWarp {
        // This successful empty response stands in for a skipped query, so zip still completes.
        val r = SqlDataResponse(emptyList(), emptyList()).also { it.success = 1 }
        return FlowWarp.zip(
            if (item.getLocationId() <= 0 && billData.isLocationEnabled()) dataLoader.query(
                cmd = 113, params = ApiQueryParams(
                    20, 0, billData.getOutstockid2(),
                    item.getGoodsId(), "", 1,
                    0, BaseApplication.getUserID()
                )
            )
            else FlowWarp.just(r),
            if (item.getLocationId1() <= 0 && billData.isLocationEnabled1()) dataLoader.query(
                cmd = 113, params = ApiQueryParams(
                    20, 0, billData.getStockid2(),
                    item.getGoodsId(), "", 1,
                    0, BaseApplication.getUserID()
                )
            ) else FlowWarp.just(r),
        ) { resp1: SqlDataResponse, resp2: SqlDataResponse ->
            resolveWarehouseLocation(item, resp1, resp2)
        }
    }

    override fun calculateItemAmounts(item: BillItem, i: Int) {
        super.calculateItemAmounts(item, i)
        item.setUnitId(0)
        item.setUnitName("")
        item.setInTray(billData.isLocationEnabled())
        item.setOutTray(billData.isLocationEnabled1())
    }

    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, Any?>, tag: Int) {
        resultItem["税率"] = ""
        resultItem["单价"] = CommonData.nullToEmpty(
            if (useInStock) resultItem["单价_1"]
            else resultItem["单价"]
        )
        resultItem["折扣"] = CommonData.nullToEmpty(
            if (useInStock) resultItem["折扣_1"]
            else resultItem["折扣"]
        )
        // A cost-locked item keeps its own cost price, formatted to 8 decimals. Otherwise the
        // server's 成本单价 is used.
        resultItem["成本价"] =
            if (item.isCostLocked(
                    billData.getOrdertypeid2(), tag,
                    permiss["销售立账方式"],
                    billData.getBussType2()
                )
            ) formatDouble(
                item.getCostPrice(), 8,
            )
            else CommonData.nullToEmpty(resultItem["成本单价"])
        item.applyResult(activity, resultItem, billData.getOrdertypeid2())
    }

    override fun saveDraft(tag: Boolean) {
        billData.getCacheMap().clear()
        super.saveDraft(tag)
    }

    override fun checkWarehouseThen(code: String, requestId: Int, runnable: Runnable) {
        // requestId selects the tray. When the tray ID is 0 or below, a toast is shown and
        // runnable never runs.
        if (billData.getInTrayId2(requestId) <= 0) {
            DialogUtils.showToast(activity, "请先选择仓库")
            return
        }
        super.checkWarehouseThen(code, requestId, runnable)
    }

    /**
     * position is passed on as the tag. The item must be a BillItem, or the cast throws.
     */
    override fun onItemChanged(position: Int, item: Any?) = removeGoodsItem(position, item as BillItem)

    override fun getItems(tableIndex: Int) = billData.getList12()
}

/**
 * The row maps are edited in place. 库存数量 is filled from 实际数量, and both quantities are parsed with
 * CommonData.NUMBERDECIMAL.
 */
private fun formatStockRows(response: SqlDataResponse): List<Map<String, String>> {
    return response.toMapList().map { m ->
        m["可用数量"] = Misc.formatString(
            Misc.parse(m["可用数量"], CommonData.NUMBERDECIMAL)
        )
        m["库存数量"] =
            Misc.formatString(Misc.parse(m["实际数量"], CommonData.NUMBERDECIMAL))
        m
    }
}
