/*
 * Shows the filter form for sales order execution and, on search, lets the user pick an item
 * through BillLoader before opening BasicStatisticFragment. The filter offers a date field, an
 * order number input and pickers for goods, staff, partner and department. The picked item carries
 * a permission flag under the key 销售订单执行情况. When it is true, the report opens with the current
 * arguments plus an order type name and a title; otherwise a not-authorised toast is shown.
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
import app.util.BillLoader
import app.util.DialogUtils

class SalesOrderExecFragment : OrderFilterFragment() {
    /** 创建筛选条件各项内容。*/
    override fun createFilterItems(): List<BillShownItem> {
        val o = ShowType.NORMAL_TEXT
        val t = ViewType.Text
        return listOf(
            BillShownItem("日期","日期","日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno","单据编号","orderno", ViewType.InputText+o),
            BillShownItem("goodsid","商品名称","goodsname", t+o+ClickType.GOODS),
            BillShownItem("staffid","经手人","staff", t+o+ClickType.STAFF),
            BillShownItem("partnerid","往来单位","partner", t+o+ClickType.PARTNER),
            BillShownItem("departid","部门","depart", t+o+ClickType.DEPART),
        )
    }

    /**
     * 点击事件处理。
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            clearFocusedView()
            BillLoader(this, "ordergoods").load { item -> onOrderItemChosen(item) }
        } else super.onClick(v)
    }

    /** 有权限时打开销售订单执行情况，否则提示未授权。*/
    private fun onOrderItemChosen(item: Map<String, *>) {
        if (item["销售订单执行情况"] as Boolean) {
            // Copies the arguments so the filters chosen here reach the report while this
            // fragment's own bundle stays unchanged.
            val args = Bundle(requireArguments()).apply {
                // The order type name is the value getString returns for the name key, with an
                // empty default.
                putString("ordertypename", getString("name", ""))
                putString("title", "销售订单执行情况")
            }
            val fragment = BasicStatisticFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else {
            DialogUtils.showToast(context, "您尚未被授权执行该功能！")
        }
    }
}
