/*
 * Builds the filter screen for a goods statistic by requesting branch. Taps on the
 * requesting-branch row open a branch picker activity. A search hands a copy of this fragment's
 * arguments, plus a title, to GoodsOrgStatFragment, which the hosting BaseFragmentActivity shows.
 * All other clicks and rows fall through to BaseBillFragment.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BranchGoodsFragment : BaseBillFragment() {

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.search ->{
                // Copying the arguments leaves this fragment's own bundle unchanged, and the next
                // screen receives the same entries plus its title.
                val bundle = Bundle(requireArguments())
                bundle.putString("title", "商品机构要货统计")
                val fragment = GoodsOrgStatFragment()
                fragment.arguments = bundle
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
          else ->  super.onClick(v)
        }

    }

    override fun onItemClick(view: View, item: BillShownItem) {
        // selectItem runs for every tapped row, including the one that opens the picker, before
        // the key is checked.
        selectItem(item)
        if (item.key == "organizeid_yh") {
            // Only the "organizeid_yh" row opens BranchGroupChoice here. The "organizeid_fh" row
            // is also ClickType.ORGANIZED but goes to the base handler.
            val intent = Intent(context, BranchGroupChoice::class.java)
            intent.putExtra("callno", 142)
            intent.putExtra("queryBranch", 91)
            intent.putExtra("title", "机构选择列表")
            startActivityForCode(intent, 0)
        } else super.onItemClick(view, item)
    }

    override fun createFilterItems(): List<BillShownItem> {
        // The date row is custom-drawn, the code and shorthand rows are typed in, and the
        // remaining rows open pickers chosen by their ClickType.
        return listOf(
            BillShownItem(
                "日期", "日期", "日期",
                ViewType.Custom.toFlag()
            ),
            BillShownItem(
                "organizeid_yh",
                "要货机构",
                "organize_yh",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
            ),
            BillShownItem(
                "organizeid_fh",
                "发货机构",
                "organize_fh",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
            ),

            BillShownItem(
                "goodsid",
                "商品名称",
                "goodsname",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
            ),
            BillShownItem("spcode", "商品编码", "spcode", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("sjcod", "速记码", "sjcod", ViewType.InputText + ShowType.NORMAL_TEXT),
        )
    }
}
