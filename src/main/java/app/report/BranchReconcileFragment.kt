/*
 * Sets up the filter form for reconciling against a partner organization and opens a statistics
 * screen when a search is requested. The filter list feeds the base bill form. onClick handles
 * only the search button: it requires a selected organization, then passes a copy of this
 * fragment's arguments plus a title to the host activity.
 */
package app.report

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

import app.util.DialogUtils

class BranchReconcileFragment : BaseBillFragment() {
    override fun createFilterItems(): List<BillShownItem> = listOf(
        BillShownItem("日期","日期","日期",ViewType.Custom.toFlag()),
        BillShownItem("branchid","往来机构","branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
        BillShownItem("orderno","单据编号","orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("goodsid","商品名称","goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
        BillShownItem("staffid","经手人","staff",ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("departid","部门","depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
    )

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            // A branchid of 0, the default when none was picked, means no organization was chosen,
            // so the search stops with a toast.
            if (recordCreator.getInt("branchid",0)==0) {
                DialogUtils.showToast(activity,"机构名称不能为空!")
                return
            }
            clearFocusedView()
            // Copying the bundle keeps the added title out of this fragment's own arguments.
            val args = Bundle(requireArguments())
            args.putString("title","机构往来对账")
            var fragment: Fragment = StatisticFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else super.onClick(v)
    }
}
