/*
 * Drives a bill with a single goods list (index 0) whose goods leave from the outstockid
 * warehouse, adding warehouse and cost rules on top of BillPresenter5. A warehouse change, a
 * snapshot restore and a reset all act on that list: a change made while rows exist needs
 * confirmation first, and serial-number goods from another warehouse are refused. Cost lookups are
 * skipped when a row's stored cost amount already matches price times quantity times rate. Batch
 * details are chosen in a single-select dialog wrapped in a FlowWarp, which emits once the user
 * submits.
 */
package app.bill

import android.os.Bundle

import com.fensatra.t1fxzyb.activity.BillActivity

import entry.BaseResponse
import entry.SqlDataResponse

import flow.FlowWarp
import flow.Supplier

import app.report.BatchSelectDialog
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.MapParcelable
import app.util.PrefsHelper
import app.util.BillUtils
import app.util.NumberFormatKt

/**
 * Passes the one goods list as the presenter's only sub-list, so every index-0 call below refers
 * to it.
 */
class BillGoodsController(
    activity: BillActivity,
    billData: BillData,
    private val masterView: BillActionListener2,
    private val goodsList: BaseMarker
) :
    BillPresenter5(activity, billData, masterView, arrayOf(goodsList)) {
    /**
     * Both views must point back to this controller before they issue callbacks.
     */
    init {
        masterView.setPresenterView(this)
        goodsList.setPresenterView(this)
    }


    /**
     * When goods are merged, a save leads to printing (second argument true) instead of leaving
     * the screen.
     */
    override fun onSaveResult(isOnline: Boolean) {
        if (isMergeGoods())
            printBill(isOnline, true)
        else
            exitAfterSave()
    }

    /**
     * Clears any after-hooks on departid and outstockid, then fires the outstockid change once so
     * dependent fields see the current warehouse.
     */
    override fun initBill() {
        super.initBill()
        billData.clearAfterHooks("departid")
        billData.clearAfterHooks("outstockid")
        onFieldChanged("outstockid")
    }

    override fun onResultReceived(
        requestCode: Int,
        resultType: Int,
        intentType: Int,
        data: Bundle
    ): Boolean {
        when (resultType) {
            // resultType 62 carries a warehouse choice under the 仓库ID key; a value that is not
            // positive goes straight to the base handling.
            62 -> {
                val nstockid = AppUtils.toInt(data.getString("仓库ID"))
                // Only a real change of warehouse with rows already present needs confirmation,
                // e.g. current outstockid 3, chosen 5 and two rows shows the dialog.
                if (nstockid > 0 && nstockid != billData.outstockid && getItemList(0).isNotEmpty()) {
                    DialogUtils.showConfirmDialogOptional(activity,
                        "更换仓库将会清空商品明细，是否继续?", { di, which ->
                            filterGoods(0) { true }
                            // The base handling runs only after confirmation and after list 0 is
                            // filtered with an always-true predicate; declining leaves the
                            // warehouse and rows unchanged.
                            super.onResultReceived(requestCode, resultType, intentType, data)
                        }, null, false
                    )
                } else
                    super.onResultReceived(requestCode, resultType, intentType, data)
                // Returns true even while the dialog is still open, so the result counts as
                // handled either way.
                return true
            }
        }
        return super.onResultReceived(requestCode, resultType, intentType, data)
    }

    /**
     * A restored bill that has rows is tied to the activity lifecycle; sub-items of list 0 are
     * rebound in every case.
     */
    override fun loadFromSnapshot(data: BillData) {
        super.loadFromSnapshot(data)
        if (getItemList(0).isNotEmpty())
            billData.bindLifecycle(activity.lifecycle)
        bindSubItems(null, 0)
    }

    /**
     * Turns the selected maps into BillItems and emits them as one list before completing, so the
     * flow yields once per submit.
     */
    class BillSelectCallback(private val supplier: Supplier<List<BillItem>>) :
        BatchSelectDialog.OnInputFinishListener {
        override fun onSubmit(selectList: List<MutableMap<String, Any>>) {
            supplier.supply(selectList.map { BillItem(it) })
            supplier.complete()
        }
    }

    /**
     * The bundle passes the goods id, the row, the candidate list, the scanBaseUnit preference for
     * this order type and the row's warehouse.
     */
    private fun buildSelectFlow(item: BillItem, list: List<*>) = FlowWarp.create<List<BillItem>> { supplier ->
        val dialog = BatchSelectDialog()
        dialog.onInputFinish = BillSelectCallback(supplier)
        dialog.isMultiSelect = false
        val arg = Bundle()
        arg.putInt("goodsid", item.商品ID)
        arg.putParcelable("item", MapParcelable(item.map))
        arg.putParcelable("select", ListParcelable(list))
        arg.putBoolean("scanBaseUnit", PrefsHelper.getValue(activity, billData.ordertypeid, "scanBaseUnit", false) as Boolean)
        arg.putInt("stockid", OrderNavigator.getStoreId(item, billData, 0))
        arg.putInt("ordertypeid", billData.ordertypeid)
        dialog.arguments=arg
        dialog.show(activity.supportFragmentManager, "input")
    }

    /**
     * Fetches the goods' batch info first, then shows the picker over that list; concatMap opens
     * the dialog only after the fetch emits.
     */
    override fun selectSubItems(item: BillItem) =
        fetchGoodsInfo(item, 0).concatMap { list -> buildSelectFlow(item, list) }

    /**
     * Rows are removed before the base reset, so it runs on an empty list.
     */
    override fun resetBill() {
        filterGoods(0) { true }
        DialogUtils.showToast(activity, "仓库信息变动，清空商品明细")
        super.resetBill()
    }

    //没有基本单位的明细作为新商品插入；序列号商品必须属于当前出库仓库
    override fun insertOrMergeGoods(position: Int, newitem: BillItem, swapFlag: Int, needCost: Int) =
        if (newitem.containsKey("基本单位ID")) {
            // A refused row returns index -1 with the row itself and is never inserted.
            if (newitem.checkRangeFour(1002)
                && OrderNavigator.getStoreId(newitem, billData, position) != billData.outstockid
            ) {
                DialogUtils.showToast(activity, "本仓库并不包含该序列号商品")
                Triple(-1, newitem, false)
            } else
                super.insertOrMergeGoods(position, newitem, swapFlag, needCost)
        } else {
            // Rows without a base unit keep a positive rate, otherwise take 单位换算率; e.g. 换算率 0 and
            // 单位换算率 12 gives 12.
            newitem.换算率 =
                if (newitem.换算率 > 0) newitem.换算率 else AppUtils.toBigDecimal(
                    newitem.get("单位换算率")).toDouble()
            val items = getItemList(position)
            newitem.delegate = sqlQuery
            newitem.pos = position
            newitem.bindCalculations(activity, 10000.0, billData, permissions)
            // The new row is wired to the query delegate, position and calculations, starts at
            // quantity 0 and goes to the end or the front by isInsertEnd; the returned index
            // follows that choice.
            newitem.数量=0.0
            if (isInsertEnd()) {
                items.add(newitem)
                Triple(items.lastIndex, newitem, false)
            } else {
                items.add(0, newitem)
                Triple(0, newitem, false)
            }
        }

    //成本金额与成本价不一致时才向服务器查询成本
    override fun queryCostPrice(item: BillItem, position: Int, refresh: Boolean): FlowWarp<BaseResponse> =
        if (item.checkRangeFive(
                billData.ordertypeid,
                position,
                permissions["销售立账方式"] as Boolean,
                billData.bussType
            ) && (!item.containsKey("成本价")
                    || NumberFormatKt.formatDouble(item.成本价 * item.数量 * item.换算率, BillUtils.moneyScale) != NumberFormatKt.formatDouble(
                AppUtils.toBigDecimal(item.get("成本金额")).toDouble(), BillUtils.moneyScale))
        )
            /**
             * Example: 成本价 2.5, 数量 4 and 换算率 1 give 10.00 at money scale; if 成本金额 is 10 the
             * amounts match and no query is made. The permission cast throws when 销售立账方式 is absent
             * or not a Boolean.
             */
            super.queryCostPrice(item, position, refresh)
        else {
            // A skipped query still returns a successful, empty response, so the caller's flow
            // goes on.
            val response: BaseResponse = SqlDataResponse(emptyList(), emptyList())
            response.success = 1
            FlowWarp.just(response)
        }

    /**
     * Rows without an SN_Syb key always get -1 and are added as new rows.
     */
    override fun findMergeIndex(position: Int, item: BillItem) =
        if (!item.containsKey("SN_Syb")) -1 else super.findMergeIndex(position, item)

    override fun applyCostPrice(item: BillItem, resultItem: Map<String, Any?>, position: Int) {
        if (!item.checkRangeFive(
                billData.ordertypeid,
                position,
                permissions["销售立账方式"] as Boolean,
                billData.bussType
            ) && (!item.containsKey("成本价")
                    || NumberFormatKt.formatDouble(item.成本价 * item.数量 * item.换算率, BillUtils.moneyScale) != NumberFormatKt.formatDouble(
                AppUtils.toBigDecimal(item.get("成本金额")).toDouble(), BillUtils.moneyScale))
        )
            // Unlike queryCostPrice, the base call runs when checkRangeFive is false and 成本价 is
            // absent or the amounts differ; the negation covers only the checkRangeFive call.
            super.applyCostPrice(item, resultItem, position)
    }

    override fun refreshCostPrice(item: BillItem, position: Int) {
        if (!item.checkRangeFive(
                billData.ordertypeid,
                position,
                permissions["销售立账方式"] as Boolean,
                billData.bussType
            ) && (!item.containsKey("成本价")
                    || NumberFormatKt.formatDouble(item.成本价 * item.数量 * item.换算率, BillUtils.moneyScale) != NumberFormatKt.formatDouble(
                AppUtils.toBigDecimal(item.get("成本金额")).toDouble(), BillUtils.moneyScale))
        )
            // Uses the same guard as applyCostPrice.
            super.refreshCostPrice(item, position)
    }
}
