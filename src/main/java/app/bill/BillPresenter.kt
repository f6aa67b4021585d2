package app.bill

import android.content.Intent
import android.os.Bundle
import androidx.viewpager2.widget.ViewPager2
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import flow.FlowConsumers
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.order.BillSubmitter
import app.order.hasFlag
import app.network.ApiQueryParams
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BluetoothMain
import com.fensatra.t1fxzyb.activity.MemberShipCheck
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowWarp
import printing.PrinterFactory
import java.io.File
import java.math.BigDecimal
import java.text.ParseException
import java.util.Calendar
import java.util.regex.Pattern

/**
 * The presenter of a bill: loads the permissions of its type, keeps the header and the row pages
 * in step with the bill, saves it through BillSubmitter and prints it. BillPresenter5 adds the
 * goods bills, BillPaymentPresenter the cash and fee bills.
 */
abstract class BillPresenter(
    activity: BillActivity,
    billData: BillData,
    master: BillActionListener2,
    detailList: Array<out BillDetailView>
) : BasePresenter(activity, billData, master, detailList) {
    companion object {
        /** A date as the bill writes it: yyyy-MM-dd. */
        @JvmField
        val DATE_PATTERN: Pattern = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}")
    }

    /** Saves the bill; its result comes back to showResult. */
    val submitter: BillSubmitter = UploadCallback(this, activity)

    private var mergeGoods = false
    private var restored = false

    fun setMergeGoods(merge: Boolean) {
        mergeGoods = merge
    }

    fun isMergeGoods() = mergeGoods

    /** The bill came from the copy kept on the device when its screen was left unsaved. */
    fun isRestored() = restored

    /** The chosen save action prints the bill. */
    fun isPrintMode() = submitter.submitType == BillSubmitter.SubmitType.DRAFT_PRINT ||
        submitter.submitType == BillSubmitter.SubmitType.SUBMIT_PRINT

    fun getDetailLists(): List<MutableList<BillItem>> = listOf(getItems(0), getItems(1))

    val isViewAmountPermission: Boolean
        get() = permissions["查看金额权限"] == true

    val isEditAmountAllowed: Boolean
        get() = permissions["允许修改" + billData.bundle.getString("ordertypename", "") + "金额"] == true

    /**
     * Loads the permissions of the bill type, registers the field hooks, fills a new bill with the
     * user's defaults and shows every page.
     */
    fun start(defaults: List<Map<String, Any>>) {
        isLoading = true
        val type = billData.ordertypeid
        FlowWarp.concat(
            BillLoader(activity, "order_type_conf", type).fetchFlow(),
            BillLoader(activity, "systemconfig", type).fetchFlow(),
            BillLoader(activity, "ordergoods").fetchFlow()
        ).reduce(MergeMaps).subscribe(activity.lifecycle, FlowConsume<BillLoader.PermissionMap> { map ->
            permissions = map
            initBill()
            if (billData.orderid <= 0 && !billData.bundle.getBoolean("readOnly", false)) {
                initEditFlags()
                if (defaults.isNotEmpty()) applyDefaultContacts(defaults)
            }
            onDataLoaded(billData, true)
            isLoading = false
            RefreshAction(this).invoke()
            detailList.forEachIndexed { index, detail -> detail.setPresenterView(this); CallbackAction(detail, this, index).invoke() }
        }, FlowConsume<Throwable> { e ->
            isLoading = false
            onError(e)
        })
    }

    /** Registers the hooks of the header fields. */
    open fun initBill() {
        billData.before("orderdate", ChangedPatternFn)
        billData.before("arrivedate", PatternMatchFn)
        billData.intercept("arrivedate", DateClampFn(billData, this))
        for (key in arrayOf("orderdate", "notes", "paymoney", "accountList", "preferential")) {
            onFieldChanged(key)
        }
        billData.after<Any>("partnerid") { _, _ -> RefreshAction(this).invoke() }
    }

    /** A new bill: the flags that depend on the permissions. */
    open fun initEditFlags() {
        billData.pricetracked = permissions["价格跟踪"] == true
        // a new bill is dated on the server's day and numbered by the server (Call 96)
        if (billData.bundle.getString("orderdate").isNullOrEmpty()) {
            billData.orderdate = BillUtils.dateFormat.format(BaseApplication.getServerDate() ?: java.util.Date())
        }
        if (billData.bundle.getString("orderno").isNullOrEmpty()) generateBillNumber()
    }

    /**
     * The user's defaults (Call 99, in the order handin, depart, customer, purchase, outstore,
     * instore, payaccount, inaccount): each fills its header field when the bill has none.
     */
    open fun applyDefaultContacts(defaultList: List<Map<String, Any>>) {
        fun row(i: Int) = defaultList.getOrNull(i)
        fun id(i: Int) = AppUtils.toInt(row(i)?.get("基本信息ID"))
        fun name(i: Int) = BillUtils.nullToEmpty(row(i)?.get("名称"))
        if (id(0) > 0 && billData.staffid <= 0) {
            billData.staffid = id(0)
            billData.staff = name(0)
        }
        if (id(1) > 0 && billData.departid <= 0) {
            billData.departid = id(1)
            billData.depart = name(1)
        }
        val partnerRow = if (billData.isSale) 2 else 3
        if (id(partnerRow) > 0 && billData.partnerid <= 0 && !BillUtils.isCashBill(billData.ordertypeid)) {
            billData.partnerid = id(partnerRow)
            billData.partner = name(partnerRow)
        }
        // the partner settles the bill unless the bill names another settle unit
        if (billData.partnerid > 0 && billData.settleid <= 0) {
            billData.settleid = billData.partnerid
            billData.settle = billData.partner
        }
        if (id(4) > 0 && billData.outstockid <= 0) {
            billData.outstockid = id(4)
            billData.outstock = name(4)
            billData.outTray = AppUtils.toBoolean(row(4)?.get("outTray"))
        }
        if (id(5) > 0 && billData.storeid <= 0) {
            billData.storeid = id(5)
            billData.stock = name(5)
        }
    }

    /** The bill (or a copy of it) is now in the screen. */
    open fun onDataLoaded(data: BillData, finished: Boolean) {
        for (item in getItems(0) + getItems(1)) {
            item.delegate = sqlQuery
        }
    }

    /** Takes the bill kept on the device. */
    open fun loadFromSnapshot(data: BillData) {
        restored = true
        billData.bundle.putAll(data.bundle)
        onDataLoaded(billData, true)
        RefreshAction(this).invoke()
        for (index in detailList.indices) bindSubItems(null, index)
    }

    /** Replaces the bill's values with those of data. */
    fun fromDataSet(data: BillData) {
        billData.bundle.putAll(data.bundle)
        onDataLoaded(data, false)
        RefreshAction(this).invoke()
        for (index in detailList.indices) bindSubItems(null, index)
    }

    /** Where the unsaved bill of this type is kept on the device. */
    fun snapshotFile(): File {
        var dir: File? = activity.getExternalFilesDir("")
        if (dir == null || !dir.exists()) dir = activity.filesDir
        return File(dir, BaseApplication.getBookName() + BaseApplication.getUsername() + billData.ordertypeid)
    }

    /** The partner's receivable and payable balances before this bill (Call 11). */
    open fun queryPartnerHistory(): FlowWarp<*> =
        dataLoader.query(getApiUrl(), 11, ApiQueryParams(billData.partnerid, BaseApplication.getUserID()))
            .map { response: SqlDataResponse ->
                val row = response.toMapList().firstOrNull()
                if (row != null) {
                    val sale = billData.isSale
                    billData.alreadypay = AppUtils.toBigDecimal(if (sale) row["应收余额"] else row["应付余额"])
                    billData.alreadyprepay = AppUtils.toBigDecimal(if (sale) row["预收余额"] else row["预付余额"])
                }
                true
            }

    /** The due date is the bill date plus the partner's credit days. */
    fun updateDueDate() {
        val days = billData.dayOfBill
        if (days <= 0) return
        try {
            val calendar = Calendar.getInstance()
            calendar.time = BillUtils.dateFormat.parse(billData.orderdate) ?: return
            calendar.add(Calendar.DAY_OF_YEAR, days)
            billData.arrivedate = BillUtils.dateFormat.format(calendar.time)
        } catch (ignored: ParseException) {
        }
    }

    /** Keeps the ids of the source bills the rows came from. */
    fun saveOrderIds() {
        val ids = getItems(0).map { AppUtils.toInt(it["Bill_ID"]) }.filter { it > 0 }.distinct()
        billData.bundle.putString("sourceBillIds", ids.joinToString(","))
    }

    /** Runs callback when the user holds the right of this bill type. */
    open fun validateAction(code: String, rights: Int, callback: Runnable?) {
        if (permissions.containsKey(code) && permissions[code] != true) {
            DialogUtils.showToast(activity, "您尚未被授权执行该功能！")
            return
        }
        callback?.run()
    }

    /** Cash paid in full: the single cash account gets the whole amount. */
    open fun onCashPaid(amount: BigDecimal) {
        val accounts = billData.accountList as MutableList<Any?>
        val cash = accounts.map { it as MutableMap<String, Any> }.filter(PayTypeFilter(0))
        if (cash.size == 1) cash[0]["支付金额"] = AppUtils.formatAmount(amount)
        billData.addFlags(64)
    }

    /** Picks the member card of the bill (MemberShipCheck answers with 300). */
    fun showMemberCardDialog() {
        val intent = Intent(activity, MemberShipCheck::class.java)
        intent.putExtra("departid", billData.departid)
        intent.putExtra("orderdate", billData.orderdate)
        intent.putExtra("ordertypeid", billData.ordertypeid)
        activity.startActivityWithResult(intent, 300)
    }

    /** Reads the card (Call 300) and writes it into data. */
    fun applyMemberCard(cardNo: String, data: BillData) {
        if (cardNo.isEmpty()) return
        dataLoader.query(getApiUrl(), 300, ApiQueryParams(cardNo, "", "", BaseApplication.getServerDate(), BaseApplication.getUserID(), data.ordertypeid))
            .subscribe(activity.lifecycle, FlowConsume<SqlDataResponse> { response ->
                val card = response.toMapList().firstOrNull() ?: return@FlowConsume
                data.vipCard = HashMap<String, Any?>(card)
                data.memcardno = cardNo
                data.bundle.putString("会员卡ID", BillUtils.nullToEmpty(card["会员卡ID"]))
                RefreshAction(this).invoke()
            }, getErrorConsume())
    }

    /** Clears the member card from the bill. */
    fun clearVip() {
        clearKeys(arrayOf("会员卡ID", "会员卡", "持卡人", "会员名称", "可用积分", "本单积分", "储值卡支付", "会员卡名称", "储值余额"))
        billData.memcardno = ""
        billData.vipCard = HashMap<String, Any?>()
        RefreshAction(this).invoke()
    }

    /** Several cost accounts share the cost payment: the user splits it in the account picker. */
    fun chooseMultiplePay() {
        DialogUtils.showToast(activity, "请在费用账户中分配付款金额")
    }

    /** The bill's change of the header field key also totals the cash bills' discount. */
    fun applyPreferential(key: String) {
        billData.after<Any>(key) { _, _ -> calculateAmounts(null, 0) }
    }

    /** Shows the save actions; the chosen one saves the bill. */
    open fun saveDraft(showMenu: Boolean) {
        try {
            BillUtils.validateBill(billData)
        } catch (e: Exception) {
            onError(e)
            return
        }
        if (showMenu) submitter.displayMenu(billData)
        else submitter.submit(billData, submitter.submitType ?: BillSubmitter.SubmitType.DRAFT)
    }

    /** The bill was saved (posted: it was posted too): print it when the chosen action prints, then leave. */
    open fun onSaveResult(posted: Boolean) {
        if (isPrintMode()) printBill(true, true) else exitAfterSave()
    }

    open fun onPrintClick() {
        printBill(false, false)
    }

    /** Works out the total of the bill and hands it to callback with whether amounts may show. */
    fun printWithCallback(callback: (Double, Boolean) -> Unit) {
        fetchItems(0).subscribe(activity.lifecycle, FlowConsume<entry.BillAmounts> { amounts ->
            callback(amounts.taxMoney.subtract(billData.preferential).toDouble(), isViewAmountPermission)
        }, getErrorConsume())
    }

    /** Prints the bill on the chosen printer; exit leaves the screen afterwards. */
    fun printBill(saved: Boolean, exit: Boolean) {
        val bundle = Bundle(billData.bundle)
        bundle.putBoolean("isShownPrice", isViewAmountPermission)
        val printer = PrinterFactory.createPrinter(activity, 6, bundle.getString("modelKey", ""))
        if (printer == null) {
            DialogUtils.showToast(activity, "打印尚未设置，请在新界面设置选择打印")
            val intent = Intent(activity, BluetoothMain::class.java)
            intent.putExtra("showBlueTooth", true)
            // leaving clears the parked bill: leave first, then park it for the printer screen
            if (exit) exitAfterSave()
            BillUtils.cachedBundle = bundle
            activity.startActivityWithResult(intent, 0)
            return
        }
        printer.observe(activity, bundle).subscribe(activity.lifecycle, FlowConsume<Any?> { printed ->
            val result = printed as Pair<Boolean, String>
            DialogUtils.showToast(activity, result.second)
            if (exit) exitAfterSave()
        }, FlowConsume<Throwable> { e ->
            onError(e)
            if (exit) exitAfterSave()
        })
    }

    /** Leaves the screen of a saved bill. */
    fun exitAfterSave() {
        BillUtils.cachedBundle = null
        activity.setResult(android.app.Activity.RESULT_OK)
        activity.finish()
    }

    /** Chooses the source rows again; only goods bills can. */
    open fun reChoose(reChooseList: List<*>): FlowWarp<*> = FlowWarp.just(reChooseList)


    private class RefreshAction(private val presenter: BillPresenter) : Function0<Unit> {

        public override fun invoke() {
            presenter.master.refresh(presenter.permissions)
        }
    }

    private class CallbackAction(
        private val detail: BillDetailView,
        private val presenter: BillPresenter,
        private val menuId: Int
    ) : Function0<Unit> {

        public override fun invoke() {
            detail.applyPermission(presenter.permissions)
            presenter.bindSubItems(null, menuId)
        }
    }

    private class PayTypeFilter(private val payType: Int) : (Map<String, Any>) -> Boolean {

        public override fun invoke(contact: Map<String, Any>): Boolean {
            return matchesPayType(contact)
        }

        fun matchesPayType(contact: Map<String, Any>): Boolean {
            return AppUtils.toInt(contact!!.get("PayType")) == payType
        }
    }

    private object PayTypeZeroFilter : (Map<String, Any>) -> Boolean {
        public override fun invoke(row: Map<String, Any>): Boolean {
            return isPayTypeZero(row)
        }

        fun isPayTypeZero(row: Map<String, Any>): Boolean {
            return AppUtils.toInt(row!!.get("PayType")) == 0
        }
    }

    private object PatternMatchFn : Function2<String?, String, Boolean> {
        public override fun invoke(old: String?, newValue: String): Boolean {
            return DATE_PATTERN.matcher(newValue).matches()
        }
    }

    private class DateClampFn(
        private val billData: BillData,
        private val presenter: BillPresenter
    ) : Function2<String?, String, String> {

        public override fun invoke(old: String?, newDate: String): String {
            return clampDate(old, newDate)
        }

        // 所选日期早于单据日期时提示并改回单据日期
        fun clampDate(old: String?, newDate: String): String {
            var newDate = newDate
            try {
                val d = BillUtils.dateFormat.parse(newDate)
                // If either date fails to parse, the exception is swallowed and the entered value
                // is kept unchanged.
                if (d != null && d.before(BillUtils.dateFormat.parse(billData.orderdate))) {
                    DialogUtils.showToast(presenter.activity, "所选日期不能小于单据日期")
                    newDate = billData.orderdate
                }
            } catch (ignored: ParseException) {
            }

            return newDate
        }
    }

    private object ChangedPatternFn : Function2<String?, String, Boolean> {
        public override fun invoke(old: String?, newVal: String): Boolean {
            return isChangedAndMatching(old, newVal)
        }

        fun isChangedAndMatching(old: String?, newVal: String): Boolean {
            // Returns false when the value is unchanged, even if it matches DATE_PATTERN.
            return old != newVal && DATE_PATTERN.matcher(newVal).matches()
        }
    }

    private object MergeMaps : Function2<BillLoader.PermissionMap, BillLoader.PermissionMap, BillLoader.PermissionMap> {
        public override fun invoke(
            base: BillLoader.PermissionMap,
            override: BillLoader.PermissionMap
        ): BillLoader.PermissionMap {
            return merge(base, override)
        }

        fun merge(base: BillLoader.PermissionMap, override: BillLoader.PermissionMap): BillLoader.PermissionMap {
            // This mutates base in place and returns it; keys also in override take override's
            // value.
            base!!.putAll(override)
            return base
        }
    }

    private class UploadCallback : BillSubmitter {
        private val presenter: BillPresenter

        constructor(presenter: BillPresenter, activity: BillActivity) : super(activity) {
            this.presenter = presenter
        }

        public override fun removeItem(detailIndex: Int, itemIndex: Int) {
            val pager = presenter.activity.findViewById<ViewPager2>(R.id.viewPager)
            // Pager pages are offset by one from detail indexes, so detail 0 is shown on page 1.
            pager?.setCurrentItem(detailIndex + 1)
            // The row is flagged "illegal" on the map from getItemList before it is removed by
            // index from getDetailLists.
            val item = presenter.getItemList(detailIndex)[itemIndex] as MutableMap<String, Any>
            item.put("illegal", "true")
            presenter.getDetailLists()[detailIndex].removeAt(itemIndex)
        }

        public override fun showResult(
            success: Boolean,
            message: String?,
            isDraft: Boolean,
            result: BillData?
        ) {
            if (success) {
                val billData = presenter.billData
                // On success, result must be non-null or this throws.
                billData.setOrderid(result!!.orderid)
                billData.setOrderno(result.orderno)
                billData.setUUID(result.uuid)
                // The upload runs only for bills that are locked and saved and were not stored as
                // a local draft.
                if (billData.offmode && billData.bundle.containsKey("s_ID") && !isLocalDraft()) {
                    BaseApplication.getHelper()
                        .uploadBill(
                            billData.orderid.toString(),
                            billData.getBundle().getString("s_ID", "-1"),
                            false,
                            result.orderno,
                            result.uuid
                        )
                        .subscribe(presenter.activity.getLifecycle(), FlowConsumers.getEmptyConsume(), presenter.getErrorConsume())
                }
                BillUtils.cachedBundle = null
                if (presenter.isRestored()) {
                    val context = presenter.activity
                    // Falls back to internal storage when external storage is unavailable or
                    // missing.
                    var dir: File? = context!!.getExternalFilesDir("")
                    if (dir == null || !dir!!.exists()) {
                        dir = context!!.getFilesDir()
                    }
                    // The name joins book name, username and order type id with no separator.
                    val file = File(
                        dir,
                        BaseApplication.getBookName() +
                            BaseApplication.getUsername() +
                            billData.ordertypeid
                    )
                    file.delete()
                }
                // The submit type's ordinal is tested for flag 2 to merge goods and for flag 1 to
                // decide printing.
                presenter.setMergeGoods(getSubmitType()!!.ordinal.hasFlag(2))
                presenter.onSaveResult(getSubmitType()!!.ordinal.hasFlag(1))
            } else if (result != null && result.orderid > 0) {
                DialogUtils.showToast(presenter.activity, message)
                val billData = presenter.billData
                billData.setOrderid(result.orderid)
                billData.setOrderno(result.orderno)
                billData.setUUID(result.uuid)
            } else {
                DialogUtils.showToast(presenter.activity, message)
            }
        }
    }
}
