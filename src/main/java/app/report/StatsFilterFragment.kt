/*
 * Provides the filter screen for goods sales statistics. createFilterItems lists the filter rows,
 * bindSpinner fills the two spinner rows and restores their stored choice, and onItemClick sends
 * the branch row to a multi-choice picker. The search button first loads a map for "ordergoods".
 * It opens GoodsSalesRankingFragment with a copy of this fragment's arguments only when the map's
 * 商品销售排行榜 entry is true, and shows a toast otherwise.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import app.util.BillLoader
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class StatsFilterFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                val fragment = this
                BillLoader(this, "ordergoods").load { b ->
                    val flag = (b as HashMap<*, *>)["商品销售排行榜"] as Boolean
                    if (flag) {
                        // The arguments are copied so the entries added below do not change this
                        // fragment's own bundle.
                        val args = Bundle(fragment.requireArguments())
                        // The name is also stored under ordertypename, and an absent name becomes
                        // an empty string.
                        args.putString("ordertypename", args.getString("name", ""))
                        args.putString("title", "商品销售排行榜列表")
                        val f = GoodsSalesRankingFragment()
                        f.arguments = args
                        (fragment.activity as BaseFragmentActivity).showFragment(f)
                    } else {
                        DialogUtils.showToast(fragment.context, "您尚未被授权执行该功能！")
                    }
                }
            }
            else -> {
                super.onClick(v)
            }
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // This runs for every item before the branch check, including the branch row.
        handleShownItem(showItem)
        if (showItem.key == "branchid") {
            // The branch row opens a multi-choice picker instead of the default handling in the
            // base class.
            val intent = Intent(context, BranchGroupChoice::class.java).apply {
                putExtra("callno", 142)
                putExtra("multiChoice", true)
                putExtra("title", "机构选择列表")
            }
            startActivityForCode(intent, 0)
        } else {
            super.onItemClick(view, showItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        val adapter = when (showItem.key) {
            "dateType" -> ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,
                    arrayListOf("单据日期", "审核日期"))
            "targetType" -> ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,
                    resources.getStringArray(R.array.goods_sale_status))
            else -> throw NotImplementedError(showItem.title)
        }
        spinner.adapter = adapter
        val i = (recordCreator as BillRecordCreator).findValue(Int::class.java, null, showItem.key)
        // Restores the stored index for this key, or falls back to the first entry when none is
        // stored.
        spinner.setSelection(i ?: 0)
    }

    override fun createFilterItems(): List<BillShownItem> {
        return mutableListOf<BillShownItem>(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("branchid", "机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
                BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM),
                BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
                BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
                BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        ).apply {
            if (ModeFlags.isModeOther()) {
                // Removes the 经手人 row at index 1, so that entry must stay second in the list
                // above.
                removeAt(1)
            }
        }
    }
}
