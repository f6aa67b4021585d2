package app.bill

import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BillActivity
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils

class OrderQueryBill(
    activity: BillActivity,
    billData: BillData,
    masterView: MasterView,
    goodsList: GoodsList
) : BillPresenter5(activity, billData, masterView, arrayOf(goodsList)) {

    init {
        masterView.attach(this)
        goodsList.attach(this)
    }

    /**
     * 保存后：印刷模式下打印，否则按“订单查询”权限继续，无权限则退出
     */
    public override fun onSaveResult(needPrint: Boolean) {
        if (isPrintMode()) {
            printBill(needPrint, true)
        } else if (getPermissions()["订单查询"] as Boolean) {
            exitAfterSave()
        } else {
            DialogUtils.showToast(getActivity(), "您尚未被授权执行该功能！")
            // The cached bundle is cleared before finishing, the same as after a successful
            // upload.
            BillUtils.cachedBundle = null
            (getActivity() as BaseActivity).finish()
        }
    }

    override fun initBill() {
        super.initBill()
        if (getBillData().getOrdertypeid2() == 6) {
            getBillData().setOnChangeListener("partnerid", { _, fieldId ->
                if (fieldId > 0) {
                    reload()
                }
            })
        }
    }

    public override fun applyDefaultContacts(defaultList: List<Map<String, Any>>) {
        super.applyDefaultContacts(defaultList)
        // Row 7 is used when an alternate set exists, otherwise row 6, so the list must be long
        // enough or this throws.
        val contact = if (hasAlternateSet(getBillData())) defaultList!![7] else defaultList!![6]
        if (AppUtils.toInt(contact.get("基本信息ID")) in intArrayOf(56, 57)) {
            getBillData().setAccountList(ArrayList<Any>())
            getBillData().clearFlags(8)
        }
        // History is queried and the bill reloaded only when detail rows already exist.
        if (getBillData().getDetailCount() > 0) {
            queryPartnerHistory().subscribe(getActivity().getLifecycle())
            reload()
        }
    }
}
