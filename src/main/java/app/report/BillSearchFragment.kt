/*
 * Lets the user set bill search filters, then on search loads the "ordergoods" permission map
 * through BillLoader and opens a bill list fragment. onClick starts the load. openBillFragment
 * checks the map against the chosen bill state and builds the list's arguments from this
 * fragment's own arguments. createFilterItems defines the filter rows whose values recordCreator
 * holds.
 */
package app.report

import android.os.Bundle
import android.view.View

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import app.bill.BillRecordCreator
import app.util.BillLoader
import app.util.DialogUtils

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillSearchFragment : BaseBillFragment() {
    private fun openBillFragment(permList: BillLoader.PermissionMap){
        // The stored spinner position is shifted down by one: position 1 gives n = 0, 2 gives 1,
        // and an unset or 0 value gives -1.
        val n = (recordCreator as BillRecordCreator).getInt("billState",0) - 1
        // A missing or null permission counts as denied, since only true passes; states other than
        // 0 and 1 skip the check.
        if (n == 0 && permList["业务草稿"] != true  || n == 1 && permList ["经营历程"] != true ) {
            DialogUtils.showToastRes(context, R.string.author_forbidden)
            return
        }
        // Copies the incoming arguments so the list inherits them, then overrides billState with
        // the shifted value.
        val mArgs = Bundle(requireArguments())
        mArgs.putInt("billState", n)
        mArgs.putString("ordertypename", arguments?.getString("name"))
        // If no "name" argument exists, the string template yields "null" followed by the suffix.
        mArgs.putString("title", arguments?.getString("name") + "列表")
        // Order type 158 opens SalesOrderFragment; any other type opens OrderListFragment4.
        val fmPnl = when(recordCreator.getOrderTypeId()){
            158->SalesOrderFragment()
            else->OrderListFragment4()}
        fmPnl.arguments=mArgs
        (activity as BaseFragmentActivity).showFragment(fmPnl)
    }

    override fun onClick(v: View?) {
        if(v?.id==R.id.search) {
            // The fragment opens only after the loader hands back the permission map.
            BillLoader(this,"ordergoods").load{openBillFragment(it)}
        } else super.onClick(v)
    }

    override fun createFilterItems() = listOf(
        BillShownItem("日期","日期","日期",ViewType.Custom.toFlag()),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem(
            "staffid", "经手人", "staff",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
        ),
        BillShownItem(
            "branchid", "往来机构", "branch",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
        ),
        BillShownItem(
            "stockid", "仓库", "stock",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
        ),
        BillShownItem(
            "departid", "部门", "depart",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
        ),
        BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
        BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
        BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
    )
}
