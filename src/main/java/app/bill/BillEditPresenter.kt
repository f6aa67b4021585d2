/*
 * Edits a bill and spreads a lump amount over its goods lines. After a successful draft save, it
 * can also send the bill to a Bluetooth printer. Partner and date listeners registered in initBill
 * keep source-bill links, settlement unit and due date in step with the header. applyAmounts reads
 * item totals from a flow and writes per-item shares into either 应计成本费用 or 运费税金. Every printing
 * outcome except a granted Bluetooth request ends in exitAfterSave. A granted request instead
 * re-enters printWithBluetooth.
 */
package app.bill

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import com.fensatra.t1fxzyb.activity.BillActivity
import com.fensatra.t1fxzyb.activity.BluetoothMain
import entry.BillAmounts
import flow.FlowWarp
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.NumberFormatKt
import app.order.hasFlag
import app.order.BillSubmitter
import app.report.DataCaptureFragment
import printing.BluetoothQrCodeJob
import kotlinx.coroutines.flow.Flow
import java.math.BigDecimal

/**
 * goodsList is passed to the base presenter as the only entry of the view array, so index 0 in
 * getItemList, clearItemFields and fetchItems refers to it.
 */
class BillEditPresenter(activity: BillActivity, billData: BillData, masterView: ExprSource, goodsList: BaseMarker) : BillPresenter5(activity, billData, masterView, arrayOf(goodsList)) {
    /**
     * Both views get this presenter as their callback target before any bill logic runs.
     */
    init {
        masterView.setPresenterView(this)
        goodsList.setPresenterView(this)
    }

    /**
     * Picks one of three paths. If there is no adapter or it is off, it asks the user to enable
     * Bluetooth. If no valid default printer address is stored, it opens the device picker.
     * Otherwise it runs the print job.
     */
    private fun printWithBluetooth() {
        val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.getAdapter()
        // An empty or malformed stored address is treated the same as none and sends the user to
        // the picker.
        val defaultPrinter = PrefsHelper.get(activity, "default_print", "") as String?

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            // The enable request's result comes back through onBluetoothEnableResult, which
            // retries this method on success.
            val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            (getView(0) as DataCaptureFragment).startActivityWithCallback(enableBluetoothIntent) { result: ActivityResult -> onBluetoothEnableResult(result) }
        } else if (defaultPrinter.isNullOrEmpty() || !BluetoothAdapter.checkBluetoothAddress(defaultPrinter)) {
            val intent = Intent(activity, BluetoothMain::class.java)
            val bundle = billData.bundle
            bundle.putBoolean("barcode", true)
            // The bill bundle, marked with barcode=true, is parked in BillUtils.cachedBundle for
            // the picker screen, which is started with request code 8.
            BillUtils.cachedBundle = bundle
            (getView(0) as DataCaptureFragment).startActivityForCode(intent, 8)
        } else {
            // The job emits a Pair of success flag and message, or an error, and each goes to its
            // own handler below.
            BluetoothQrCodeJob(activity, defaultPrinter)
                .observe(activity, billData.bundle)
                .subscribe(activity.lifecycle, { printed: Any? -> onPrintResult(printed as Pair<Boolean, String>) }, { e: Any? -> onPrintError(e as Throwable?) })
        }
    }

    /**
     * Only RESULT_OK and RESULT_CANCELED are handled. Any other result code shows nothing and
     * leaves the screen open.
     */
    private fun onBluetoothEnableResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            printWithBluetooth()
        } else if (result.resultCode == Activity.RESULT_CANCELED) {
            // A refused enable request is reported as a print failure, and the already saved bill
            // is closed.
            DialogUtils.showToast(activity, "打印失败,请重新编辑打印")
            exitAfterSave()
        }
    }

    /**
     * The job's message is always shown first. A failed print adds a second toast, and both
     * outcomes close the screen.
     */
    private fun onPrintResult(kv: Pair<Boolean, String>) {
        DialogUtils.showToast(activity, kv.second)
        if(kv.first) exitAfterSave() else {
            DialogUtils.showToast(activity, "打印失败,请重新编辑打印")
            exitAfterSave()
        }
    }

    private fun onPrintError(e: Throwable?) {
        // A null throwable yields the text "null" inside the message, since e?.message is
        // concatenated as a string.
        DialogUtils.showToast(activity, "打印失败" + e?.message + ",请重新编辑打印")
        exitAfterSave()
    }

    /**
     * Printing takes over only when all three hold: the save succeeded, the submit type is DRAFT,
     * and the "barcode" preference is true. Every other case keeps the base behaviour.
     */
    override fun onSaveResult(b: Boolean) {
        /* 如果是保存草稿则直接走打印 */
        if(b && submitter.submitType == BillSubmitter.SubmitType.DRAFT &&
            PrefsHelper.get(activity, 0, "barcode", false) == true) {
            printWithBluetooth()
        } else super.onSaveResult(b)
    }

    override fun initBill() {
        super.initBill()
        // Fires after partnerid changes. Zero or negative ids are ignored.
        billData.after<Int>("partnerid"){_, id ->
            if(id > 0){
                // An item counts as copied from a source bill when ListID >= 0 and List_ID > 0.
                // For example, ListID 0 and List_ID 12 match.
                val isFromSource2 = getItemList(0).any { it.ListID >= 0 && it.List_ID > 0 }
                if(isFromSource2){
                    // Unlike the dialog path in onResultReceived, this also clears Former_Type.
                    clearItemFields(0, "List_ID", "Bill_ID", "源单据编号", "Former_Type")
                    saveOrderIds()
                }
                // The partner history query is tied to the activity lifecycle, so it stops with
                // the screen.
                queryPartnerHistory().subscribe(activity.lifecycle)
            }
        }
        // Any change to dayOfBill recomputes the due date, whatever the new value.
        billData.after<Any>("dayOfBill"){_, _ ->
            updateDueDate()
        }
    }

    /**
     * Only view id 1 is handled here, and every id 1 result returns true. Other ids fall through
     * to the base class.
     */
    override fun onResultReceived(requestCode: Int, id: Int, n: Int, extraData: Bundle): Boolean {
        if (id == 1) {
            /* whether the partner is the same as before */
            val gotProvider = extraData.getString("往来单位ID")
            val gotProviderId = AppUtils.toInt(gotProvider)
            // The partner check applies only to request code 0 when the returned partner id
            // differs from the current one.
            if (requestCode == 0 && gotProviderId != billData.partnerid) {
                val isFromSource2 = getItemList(0).any { it.ListID >= 0 && it.List_ID > 0 }
                if(isFromSource2) {
                    // The new partner is applied only inside the confirm callback. Dismissing the
                    // dialog keeps the old partner and the source links.
                    DialogUtils.showMessageDialog(activity,"往来单位发生改变，是否清除调单信息并更改?") { dialog: DialogInterface?, which: Int ->
                        clearItemFields(0, "List_ID", "Bill_ID", "源单据编号")
                        saveOrderIds()
                        super.onResultReceived(requestCode, id, n, extraData)
                        // The settlement unit is overwritten only if none is set or bit 256 of
                        // billData.flag is on. The same rule is used below.
                        if (billData.costsettleid <= 0 || billData.flag.hasFlag(256)) {
                            billData.costsettleid = AppUtils.toInt(extraData.getString("结算单位ID"))
                            billData.costsettle = extraData.getString("结算单位名称", "")
                        }
                    }
                    // Returns at once, before the user answers, so the code after the dialog does
                    // not run for this result.
                    return true
                }
            }
            // The base class applies the partner first. The settlement fields are written after
            // it, so the base call does not set them from this result.
            super.onResultReceived(requestCode, id, n, extraData)
            /* settlement unit */
            if (requestCode == 0 && (billData.costsettleid <= 0 || billData.flag.hasFlag(256))) {
                val gotSettler = extraData.getString("结算单位ID")
                billData.costsettleid = AppUtils.toInt(gotSettler)
                val gotName = extraData.getString("结算单位名称", "")
                billData.costsettle = gotName
            }

            return true
        } else return super.onResultReceived(requestCode, id, n, extraData)
    }

    override fun validateAction(code: String, rights: Int, callback: Runnable?) {
        val key = "必须使用订单进货"
        // When this setting is true the action is blocked with a toast, and the callback is never
        // run.
        if (permissions[key] as Boolean) {
            DialogUtils.showToast(activity,"系统设置为$key")
            return
        }
        super.validateAction(code, rights, callback)
    }

    /**
     * Emits whether the query keyed by billData.list1 with type "0" matched. The history argument
     * is not read.
     */
    private fun queryPartnerFlow(history: String?): Flow<Boolean> {
        return sqlQuery.observeByType(billData.list1, "0")
    }

    override fun onFieldChanged(key: String) {
        super.onFieldChanged(key)

        when(key){
            "orderdate" -> {
                // Registers a listener that recomputes the due date after orderdate's next change.
                billData.after<Any>("orderdate"){_, _ -> updateDueDate() }
            }
        }
    }

    /* 按设置把取价来源写入商品的备注字段 */
    override fun submitBill(
        list: MutableList<BillItem>,
        billLocked: Boolean,
        runaway: Boolean
    ) {
        super.submitBill(list, billLocked, runaway)
        // The setting is looked up per order type. A value of N > 0 selects the remark field 备注N,
        // so 2 means 备注2, and 0 or less turns the feature off.
        val flag = AppUtils.toInteger(BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到${billData.ordertypeid}"]).toInt()

        // Runs after the base submit. Each item then has the fixed text written into that remark
        // field, except on a runaway submit.
        if(flag > 0 && !runaway){
            for(g in list) g.put("备注${flag}", "调原单价格")
        }
    }

    override fun removeGoodsItem(i: Int, g: BillItem) {
        super.removeGoodsItem(i, g)
        // saveOrderIds also runs after clearItemFields in initBill and onResultReceived.
        saveOrderIds()
    }

    override fun fillCostPrice(item: BillItem, resultItem: MutableMap<String, Any?>, rate: Int) {
        val flag = AppUtils.toInteger(BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到${billData.ordertypeid}"]).toInt()

        // Records the price source type before the base fills the price. A missing type is stored
        // as an empty string.
        if(flag > 0) item.put("备注${flag}", resultItem["取价类型"] as String? ?: "") //save the price source type

        super.fillCostPrice(item, resultItem, rate)
    }

    override fun onItemChanged(view: Int, item: Any?) {
        // Every item change reported by a view is handled by removing that item at the given
        // index.
        removeGoodsItem(view, item as BillItem)
    }

    override fun applyAmounts(amounts: Double, sign: Boolean, diffAll: Boolean) {
        // With diffAll the base is the sum of quantity times conversion rate over all items.
        // Otherwise fetchItems supplies the bill totals.
        val sourceFlow =
            /* if diffAll, sum up quantity times conversion rate of all items */
            if (diffAll) FlowWarp.just(getItemList(0)).map { _: MutableList<BillItem> ->
                var sum = 0.0
                for (item in getItemList(0)) {
                    sum += item.数量 * item.换算率
                }
                // Going through the string keeps the decimal form of the double, not its binary
                // expansion.
                val sum2bigDecimal = BigDecimal(sum.toString())
                BillAmounts(sum2bigDecimal)
            } else
            fetchItems(0)

        sourceFlow.subscribe(activity.lifecycle, { stateNow: BillAmounts->
            if(stateNow.number.signum() == 0)
                // A zero total means there is nothing to divide by, so no item is touched.
                return@subscribe

            //get the base-number
            val base =
                /* whether dividing by quantity */
                when (diffAll) {
                    // Without diffAll the base is the discounted total plus the gift money.
                    true -> stateNow.number
                    else -> stateNow.totalDisMoney.add(stateNow.gitsMoney)
                }

            val flagCashGiftGoods = "选赠品时将单价和金额清零"
            // The cast assumes this permission is present as a Boolean. In the partition below, &&
            // binds before ||, so gifts are excluded only when this setting is on, while attribute
            // 1 items are always excluded.
            val isFlagCashGiftGoods = permissions[flagCashGiftGoods] as Boolean

            //split the goods-items into gifts or attribute 1 and the rest
            val itemsGroup = getItemList(0).partition { isFlagCashGiftGoods && it.赠品 || it.商品属性 == 1 }
            var overLimit = false
            var skipped = 0.0

            //subtract the first group from the base
            var allocated = 0.0
            // restCost is the share base left after removing the excluded items.
            var restCost = 0.0
            when (diffAll) {
                true -> {
                    restCost = base.toDouble()
                    for (g in itemsGroup.first){
                        // Only in diffAll mode are the excluded items' two cost fields reset to
                        // zero.
                        g.应计成本费用 = 0.0
                        g.运费税金 = 0.0
                        restCost -= g.数量 * g.换算率
                    }
                }
                else -> {
                    restCost = base.toDouble()
                    for (g in itemsGroup.first) {
                        // In amount mode the excluded items keep their fields, and only their
                        // discounted amount leaves the base.
                        restCost -= g.折后金额
                    }
                }
            }

            //nothing left to spread the amount over
            if (restCost == 0.0)
                // Guards the division below when every unit or amount belonged to excluded items.
                return@subscribe

            // Example with diffAll: amounts 100 and base 10 units, of which a gift holds 5. That
            // gives restCost 5 and ratio 20.
            val ratio = amounts / restCost

            //iterate on the another part of the goods-items
            for (item in itemsGroup.second) {
                // Continuing the example, items with 2 and 3 units at rate 1 get 40 and 60,
                // rounded to BillUtils.moneyScale.
                var item2number = NumberFormatKt.formatDouble(if (diffAll) item.数量 * ratio * item.换算率 else item.折后金额 * ratio, BillUtils.moneyScale).toDouble()
                // With sign a share below the item's 运费税金 is rejected. Without sign a share above
                // its 应计成本费用 is rejected.
                val zoom =
                    /* the outputted item number to be too large or too small */
                    if (sign) item2number < item.运费税金 else item2number > item.应计成本费用
                if (zoom) {
                    val msg =
                        item.名称 + "分摊后运费税金大于应计成本费用,请检查商品录入信息或手动录入"
                    DialogUtils.showToast(activity, msg)
                    overLimit = true
                    // A rejected share is still subtracted from the remainder below, so it is not
                    // moved onto another item.
                    skipped += item2number
                    continue
                }

                // apply the value of amount to the goods-items
                when (sign) {
                    true -> {
                        item.应计成本费用 = item2number
                        allocated += item.应计成本费用
                    }
                    else -> {
                        item.运费税金 = item2number
                        allocated += item.运费税金
                    }
                }
            }

            //put the rounding remainder on one item
            val diff = amounts - allocated - skipped
            // The rounding difference goes to the first non-excluded item. With none, the method
            // stops and the reload below is skipped.
            val last = itemsGroup.second.firstOrNull() ?: return@subscribe

            //apply to the item and synchronise
            when (sign) {
                // Example: amounts 100 split over three equal items gives 33.33 each at scale 2,
                // so 0.01 is added here.
                true -> last.应计成本费用 += diff
                else -> last.运费税金 += diff
            }

            //reload, and rebind the items if a share was over the limit
            var chain = FlowWarp.just("0").concatMap(this::queryPartnerFlow)
            // The rebind runs only after the query flow emits, and only if some share was
            // rejected.
            chain.subscribe(activity.lifecycle, { _: Boolean? ->
                if(overLimit) bindSubItems(null, 0)
                Unit
            } , Throwable::printStackTrace)

        }, this::onAmountError)
    }
}
