/*
 * Provides the filter screen for branch order-confirmation queries. It lists five filter rows and
 * opens a branch picker for the branch row. On search it hands its arguments to an
 * order-confirmation list fragment.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/*机构要货确认查询*/
class BranchConfirmQueryFragment : OrderFilterFragment() {

    override fun onItemClick(view: View, showItem: BillShownItem) {
        selectItem(showItem)
        when (showItem.key) {
            "branchid" -> startActivityForCode(Intent(context, BranchGroupChoice::class.java).apply {
                putExtra("callno", 142)
                putExtra("queryBranch", 910)
                putExtra("title", "机构选择列表")
            }, 0)

            else -> super.onItemClick(view, showItem)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // Copies the arguments so that setting the new title leaves this fragment's bundle
                // unchanged; requireArguments throws if no arguments were set.
                val bundle = Bundle(requireArguments())
                bundle.putString("title", "机构要货确认单查询")
                val fragment: Fragment = OrderConfirmListFragment()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }

            else -> super.onClick(v)
        }

    }

    /**
     * Flags combine view, display and click types with +, and the date row uses a custom view.
     */
    override fun createFilterItems() = mutableListOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("branchid", "要货机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("staffid", "分管业务员", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("departid", "分管部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
    )
}
