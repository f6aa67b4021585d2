/*
 * Filter screen for serial-number status. createFilterItems lists a custom date row, a serial text
 * input and four picker rows for goods, staff, partner and stock. The search button opens
 * StockStatisticsFragment with this fragment's arguments plus an ordertypename and title, and,
 * unlike the other search screens here, does so without a permission check.
 */
package app.report

import android.os.Bundle
import android.view.View
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

class SerialStatusFragment : BaseBillFragment() {

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            clearFocusedView()
            // StockStatisticsFragment reads its serial filter from the "serial" key of these
            // copied arguments.
            val args = Bundle(requireArguments())
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "序列号状态列表")
            val fm = StockStatisticsFragment()
            fm.arguments = args
            (activity as BaseFragmentActivity).showFragment(fm)
        } else {
            super.onClick(v)
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        val normal = ShowType.NORMAL_TEXT
        return arrayOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("serial", "序列号", "serial", ViewType.InputText + normal),
                BillShownItem("goodsid", "商品名称", "goodsname",
                        ViewType.Text + normal + ClickType.GOODS),
                BillShownItem("staffid", "经手人", "staff",
                        ViewType.Text + normal + ClickType.STAFF),
                BillShownItem("partnerid", "往来单位", "partner",
                        ViewType.Text + normal + ClickType.PARTNER),
                BillShownItem("stockid", "仓库", "stock",
                        ViewType.Text + normal + ClickType.STOCK)
        ).toList()
    }
}
