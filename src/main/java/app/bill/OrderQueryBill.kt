/*
 * Presents a goods bill with one row page. It binds itself to the header and the row page, reloads
 * the rows when a type 6 bill gets a partner, and adds an account rule to the user's defaults.
 * After a save it prints, leaves, or refuses, depending on the print mode and the order-query
 * right.
 */
package app.bill

import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BillActivity
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils

class OrderQueryBill(
    activity: BillActivity,
    billData: BillData,
    masterView: BillActionListener2,
    goodsList: BaseMarker
) : BillPresenter5(activity, billData, masterView, arrayOf(goodsList)) {

    init {
        masterView.setPresenterView(this)
        goodsList.setPresenterView(this)
    }

    /**
     * 保存后：印刷模式下打印，否则按“订单查询”权限继续，无权限则退出
     */
    public override fun onSaveResult(needPrint: Boolean) {
        if (isPrintMode()) {
            // needPrint comes from showResult's posted flag; exit is true, so the screen always
            // closes after printing.
            printBill(needPrint, true)
        } else if (permissions["订单查询"] as Boolean) {
            exitAfterSave()
        } else {
            // Without the right, the screen closes without RESULT_OK, but the parked bundle is
            // still cleared, as exitAfterSave would do.
            DialogUtils.showToast(activity, "您尚未被授权执行该功能！")
            BillUtils.cachedBundle = null
            (activity as BaseActivity).finish()
        }
    }

    override fun initBill() {
        super.initBill()
        if (billData.ordertypeid == 6) {
            // Only type 6 bills do this: a partner id above zero reloads the rows, while clearing
            // the partner to zero leaves them as they are.
            billData.after<Int>("partnerid", { _, fieldId ->
                if (fieldId > 0) {
                    reload()
                }
            })
        }
    }

    public override fun applyDefaultContacts(defaultList: List<Map<String, Any>>) {
        super.applyDefaultContacts(defaultList)
        // Defaults row 7 replaces row 6 when hasAlternateSet holds; an id of 56 or 57 empties the
        // accounts and clears flag 8.
        val contact = if (hasAlternateSet(billData)) defaultList!![7] else defaultList!![6]
        if (AppUtils.toInt(contact.get("基本信息ID")) in intArrayOf(56, 57)) {
            billData.setAccountList(ArrayList<Any>())
            billData.clearFlags(8)
        }
        // When the bill already has rows, the partner balances are fetched and the rows are
        // reloaded.
        if (billData.list1.size > 0) {
            queryPartnerHistory().subscribe(activity.lifecycle)
            reload()
        }
    }
}
