/*
 * Builds the search form for one order type and, when search is pressed, checks permissions before
 * opening the matching bill list. getShownItems picks its rows from the record creator's order
 * type and the audit mode flag. onClick passes the search to BillLoader, and the resulting
 * permission map arrives in openBillList. openBillList reads the chosen state from binder, blocks
 * the states whose permission is missing, and otherwise hands the state, type name and title to
 * OrderListFragment4.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BillLoader
import app.util.DialogUtils
import app.util.ModeFlags

class OrderSearchFragment : BaseBillFragment() {

    override fun getShownItems(): List<BillShownItem> {
        // bill types 102 and 105 have no partner filter
        val m = if (recordCreator.getOrderTypeId() != 102 && recordCreator.getOrderTypeId() != 105) {
            mutableListOf(
                BillShownItem("日期", "日期", "日期",ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
                BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
                BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
            )
        } else {
            mutableListOf(
                BillShownItem("日期", "日期", "日期",ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
                BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
                BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
            )
        }
        // Removing after building means the audit row is defined once per list; matching by title
        // drops it from either list.
        if (!ModeFlags.isAuditEnabled()) {
            // 去掉审核状态对应选项
            m.removeAll { it.title == "审核状态" }
        }
        return m
    }
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.search -> {
                clearFocusedView()
                BillLoader(this, "ordergoods")
                    .load { openBillList(it) }
            }

            else -> super.onClick(view)
        }
    }

    private fun openBillList(b: BillLoader.PermissionMap) {
        // The stored value is shifted down by one. Stored 1 becomes 0 and needs 业务草稿; stored 2
        // becomes 1 and needs 经营历程; any other result opens the list without a permission check.
        val billState = binder.getInt("billState") - 1
        var notHasPermission = false
        if (billState == 0) {
            if (!b["业务草稿"]!!) {
                notHasPermission = true
            }
        } else if (billState == 1) {
            if (!b["经营历程"]!!) {
                notHasPermission = true
            }
        }
        if (notHasPermission) {
            DialogUtils.showToastRes(context, R.string.author_forbidden)
            return
        }
        // The list fragment gets a copy of this fragment's arguments plus the extra keys, so this
        // fragment's own arguments stay unchanged; billState carries the shifted value.
        val bundle = Bundle(requireArguments())
        bundle.putInt("billState", billState)
        bundle.putString("ordertypename", this.arguments?.getString("name"))
            bundle.putString("title", arguments?.getString("name") + "列表")

        val fragment = OrderListFragment4()
        fragment.arguments = bundle
        (activity as BaseFragmentActivity).showFragment(fragment)
    }
}
