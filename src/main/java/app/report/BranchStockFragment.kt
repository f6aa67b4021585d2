/*
 * Shows the filter form for the branch stock distribution report, with five rows: branch, goods,
 * goods code, shorthand code and barcode. Tapping the branch row opens a multi-choice branch
 * chooser, and other rows and clicks go to the base class. Search needs a branch in recordCreator.
 * It then opens StatisticFragment3 with this fragment's arguments plus a title.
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

import app.util.DialogUtils

class BranchStockFragment : BaseBillFragment() {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // Only the branch value is checked here, so search is blocked with a toast while
                // it is empty and every other filter may stay blank.
                if (recordCreator.getString("branchid").isEmpty()) {
                    DialogUtils.showToast(activity, "机构名称不能为空!")
                } else {
                    // Copying into a new Bundle adds the title to the report's arguments while
                    // this fragment's own arguments stay unchanged.
                    val bundle = Bundle(requireArguments())
                    bundle.putString("title", "机构库存分布")
                    val fragment = StatisticFragment3()
                    fragment.arguments = bundle

                    (activity as BaseFragmentActivity).showFragment(fragment)
                }
            }
            else -> super.onClick(v)
        }
    }

    override fun onItemClick(view: View, item: BillShownItem) {
        // selectItem runs for every tapped row, so the branch row is already selected when the
        // chooser starts.
        selectItem(item)
        if (item.key == "branchid") {
            val intent = Intent(context, BranchGroupChoice::class.java)
            intent.putExtra("callno", 142)
            intent.putExtra("multiChoice", true)
            intent.putExtra("title", "机构选择列表")
            // The chooser is started with request code 0, so any result handling must match on
            // that code.
            startActivityForCode(intent, 0)
        } else {
            super.onItemClick(view, item)
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        val item = BillShownItem(
            "branchid",
            "机构名称",
            "branch",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
        )

        val goods = BillShownItem(
            "goodsid",
            "商品名称",
            "goodsname",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
        )

        val spCode = BillShownItem(
            "spcode",
            "商品编码",
            "spcode",
            ViewType.InputText + ShowType.NORMAL_TEXT
        )

        val sjCode = BillShownItem(
            "sjcod",
            "速记码",
            "sjcod",
            ViewType.InputText + ShowType.NORMAL_TEXT
        )

        val barCode = BillShownItem(
            "barcode",
            "条码",
            "barcode",
            ViewType.InputText + ShowType.NORMAL_TEXT
        )

        return listOf(item, goods, spCode, sjCode, barCode)
    }
}
