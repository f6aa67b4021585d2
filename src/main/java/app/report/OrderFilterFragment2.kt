/*
 * Builds the filter form for ReceiptOrderFragment: five fixed rows (custom date, branch,
 * order-number input, staff, department) go to the base fragment. The search button opens
 * ReceiptOrderFragment with these arguments plus a title, and every other click is handled by
 * BaseBillFragment.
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

class OrderFilterFragment2 : BaseBillFragment() {

    override fun createFilterItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("branchid", "发货机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
    )

    override fun onClick(view: View?) {
        if (view?.id == R.id.search) {
            // Copying the arguments keeps the title out of this fragment's own bundle;
            // requireArguments throws if none were set.
            val bundle = Bundle(requireArguments())
            bundle.putString("title", "机构要货单列表")
            val fragment = ReceiptOrderFragment()
            fragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else {
            super.onClick(view)
        }
    }
}
