/*
 * Builds the filter form for an order bill list and checks permissions when search is pressed.
 * Search first drops focus, then loads the permission map for "ordergoods" through BillLoader.
 * Only then does it build the list fragment from a copy of this fragment's arguments, with
 * billState shifted down by one.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.util.BillLoader
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillMenuFragment : OrderFilterFragment() {

    /**
     * Each item's flag combines a ViewType with optional ShowType and ClickType parts. The two
     * Spinner rows carry an empty third value.
     */
    override fun createFilterItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
            ),
            BillShownItem(
                "stockid",
                "仓库",
                "stock",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
            ),
            BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearFocusedView()
                BillLoader(this, "ordergoods").load { openBillList(it) }
            }
            else -> super.onClick(v)
        }
    }

    private fun openBillList(permissions: BillLoader.PermissionMap) {
        // The argument is one above the state passed to the list. An argument of 1 becomes 0 and
        // needs "业务草稿", and 2 becomes 1 and needs "经营历程". A missing argument becomes -1 and skips
        // both checks.
        var billState = requireArguments().getInt("billState", 0)
        billState--
        if (billState == 0 && !permissions["业务草稿"]!! ||
            billState == 1 && !permissions["经营历程"]!! ) {
            DialogUtils.showToastRes(context, R.string.author_forbidden)
            return
        }

        // Copying leaves this fragment's own arguments unchanged.
        val args = Bundle(requireArguments())
        args.putInt("billState", billState)
        args.putString("ordertypename", arguments?.getString("name"))
        args.putString("title", arguments?.getString("name") + "列表")
        val orderList = OrderListFragment4()
        orderList.setArguments(args)
        (activity as BaseFragmentActivity).showFragment(orderList)
    }
}
