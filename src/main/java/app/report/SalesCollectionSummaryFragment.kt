/*
 * Filter screen for the sales collection summary list. It offers date, staff, partner and stock
 * filter rows. On search it opens a ReportFragment with a copy of its own arguments, plus an order
 * type name taken from "name" and a fixed title.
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

/**
 * 销售收款汇总列表
 */
class SalesCollectionSummaryFragment : OrderFilterFragment() {

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // The copy leaves this fragment's arguments untouched. A missing "name" gives an
                // empty "ordertypename".
                val args = Bundle(requireArguments())
                args.putString("ordertypename", args.getString("name", ""))
                args.putString("title", "销售收款汇总列表")
                val fragment = ReportFragment()
                fragment.arguments = args
                (activity as BaseFragmentActivity).showFragment(fragment)
            }

            else -> super.onClick(v)
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("staffid", "职员", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK))
        )
    }
}
