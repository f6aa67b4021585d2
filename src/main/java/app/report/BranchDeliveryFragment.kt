/*
 * Collects filter values for a branch delivery query and, on search, opens a StockOrderFragment
 * with them. The rows come from createFilterItems. onItemClick opens a branch picker for the
 * organizeid_yh row and passes other rows to the base class. onClick reads organizeid_fh back from
 * the bill view and checks it before navigating.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BranchDeliveryFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // Copies the fragment's own arguments, so adding the title below leaves this
                // fragment's Bundle unchanged; the copy is made even when validation then fails.
                val arguments = Bundle(requireArguments())
                val organizeidFh = getBillView().getInt("organizeid_fh")
                // A missing or non-positive organizeid_fh, for example 0, blocks the search: a
                // toast is shown and no fragment is opened.
                if(organizeidFh<=0){
                    DialogUtils.showToast(activity,"营业机构不能为空!")
                    return
                }
                arguments.putString("title", "机构要货确认单执行情况查询")

                var fragment = StockOrderFragment().apply { this.arguments = arguments }
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else -> super.onClick(v)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // selectItem runs for every tapped row, including the organizeid_yh row handled here,
        // before dispatch by key.
        selectItem(showItem)
        when (showItem.key) {
            "organizeid_yh" -> {
                val branch = Intent(context, BranchGroupChoice::class.java)
                branch.putExtra("callno", 142)
                branch.putExtra("queryBranch", 91)
                branch.putExtra("title", "机构选择列表")
                startActivityForCode(branch, 0)
            }
            else -> super.onItemClick(view, showItem)
        }
    }

    override fun createFilterItems(): MutableList<BillShownItem> {
        // The organizeid_fh key here is the one onClick reads with getInt; each row's flags are
        // built by adding ViewType, ShowType and ClickType values.
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("organizeid_yh","要货机构","organize_yh",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.ORGANIZED),
            BillShownItem("organizeid_fh","营业机构","organize_fh",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.ORGANIZED),
            BillShownItem("orderno","单据编号","orderno",ViewType.InputText+ShowType.NORMAL_TEXT),
            BillShownItem("goodsid","商品名称","goodsname",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.GOODS),
            BillShownItem("staffid","分管业务员","staff",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.STAFF),
            BillShownItem("departid","分管部门","depart",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.DEPART)
        )
    }
}
