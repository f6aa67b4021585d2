/*
 * Shows the filter form for branch order confirmation and, on search, opens BranchOrderFragment
 * with the same arguments. createFilterItems supplies a date field, a requesting-branch picker and
 * an order number input, and onClick passes every other click to OrderFilterFragment.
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

class BranchOrderConfirmFragment : OrderFilterFragment() {
    /** 点击事件处理。*/
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // Copies the arguments so the new fragment gets the current filters plus its own
                // title without changing this fragment's bundle.
                val bundle = Bundle(requireArguments()).apply {
                    putString("title", "机构要货确认单处理")
                }
                val fragment = BranchOrderFragment()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else -> super.onClick(v)
        }
    }

    /** 创建筛选条件各项内容。*/
    override fun createFilterItems(): List<BillShownItem> {
        val o = ShowType.NORMAL_TEXT
        return listOf(
            BillShownItem("日期","日期","日期", ViewType.Custom.toFlag()),
            BillShownItem("branchid","要货机构","branch", ViewType.Text+o+ClickType.ORGANIZED),
            BillShownItem("orderno","单据编号","orderno", ViewType.InputText+o),
        )
    }
}
