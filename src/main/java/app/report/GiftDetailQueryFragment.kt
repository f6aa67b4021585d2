/*
 * Builds the filter screen for the gift detail query and opens the results screen.
 * createFilterItems supplies the filter rows. Tapping the bill-type row opens a multi-choice
 * dialog, and onFilterChosen writes the chosen names and their type codes into the record creator.
 * Pressing search copies this fragment's arguments into a new StatisticsFragment and shows it
 * through the hosting BaseFragmentActivity.
 */
package app.report

import android.os.Bundle
import android.view.View

import app.bill.BillRecordCreator
import app.util.BillUtils
import app.util.DialogUtils

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class GiftDetailQueryFragment : BillFilterFragment2() {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearFocusedView()
                // The arguments are copied into a new Bundle, so the extra keys never reach this
                // fragment's own arguments. A missing "name" becomes an empty "ordertypename".
                val args = Bundle(requireArguments())
                args.putString("ordertypename", args.getString("name", ""))
                args.putString("title", "赠品按明细查询结果")
                val fragment = StatisticsFragment()
                saveFilters()
                fragment.arguments = args
                saveFilters()
                (requireActivity() as BaseFragmentActivity).showFragment(fragment)
            }
            else -> super.onClick(v)
        }
    }

    override fun onItemClick(view: View, detailFilter: BillShownItem) {
        selectItem(detailFilter)
        when (detailFilter.key) {
            "filterBills" -> {
                val items = arrayOf(
                    "销售单",
                    "销售退货单",
                    "销售换货单",
                    "委托结算单",
                    "零售单",
                    "赠送单"
                )
                // The dialog hands back one flag per entry of items, in the same order, plus a
                // cancelled flag. The items array is passed on so onFilterChosen can map indexes
                // back to names.
                DialogUtils.showMultiChoice(context, items, { checked, cancelled ->
                    onFilterChosen(detailFilter, items, checked, cancelled)
                }, true)
            }

            else -> super.onItemClick(view, detailFilter)
        }
    }

    /**
     * Does nothing on cancel. Otherwise it comma-joins the chosen names and their codes from
     * BillUtils.getBillTypes(). For example, checking entries 0 and 5 gives the names of the first
     * and sixth items and their two codes, in that same order.
     */
    private fun onFilterChosen(detailFilter: BillShownItem, items: Array<String>, checked: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            // first collects the chosen names, second their type codes
            val ref = StringBuffer() to StringBuffer()
            checked.forEachIndexed { index, b ->
                if (b) {
                    val name = items[index]
                    // Each selection appends to both buffers, so they are always empty or
                    // non-empty together.
                    ref.first.append(name).append(',')
                    ref.second.append(BillUtils.getBillTypes()[name]).append(',')
                }
            }
            // Runs only when at least one type is chosen, and then strips the trailing comma from
            // each buffer. Confirming with nothing checked writes nothing, so the previous filter
            // values stay.
            if (ref.first.isNotEmpty()) {
                ref.first.deleteCharAt(ref.first.lastIndex)
                ref.second.deleteCharAt(ref.second.lastIndex)
                (recordCreator as BillRecordCreator).writeValue(null, detailFilter.key, ref.second.toString())
                (recordCreator as BillRecordCreator).writeValue(null, detailFilter.showKey, ref.first.toString())
            }
        }
    }

    /**
     * The row keyed "filterBills" is the one onItemClick intercepts to open the bill-type dialog.
     * Every other row falls through to the base class handling.
     */
    override fun createFilterItems(): List<BillShownItem> {
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.GOODS)),
            BillShownItem("branchid", "营业机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
            BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.CUSTOM)),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
            BillShownItem("departid", "部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER))
        )
    }

}
