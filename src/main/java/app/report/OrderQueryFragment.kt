/*
 * Builds the filter screen for querying inbound ("调入") orders and, on search, hands the filter
 * arguments to a product-selection screen. The search button first loads the user's permission map
 * through BillLoader, and the next screen opens only from that callback, once the permission is
 * granted. The filter rows depend on the record creator's order type: type 7 swaps the partner and
 * single-warehouse rows for an inbound and an outbound warehouse pair. Picking either of those
 * warehouse rows opens a warehouse chooser activity. The date range defaults to yesterday through
 * today.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.util.Calendar
import java.util.Locale
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils

/**
 * 调入订单查询
 */
class OrderQueryFragment : BaseBillFragment() {

    /**
     * Runs as the BillLoader callback. Order type 7 bypasses the "订单查询" permission check entirely;
     * any other type needs that entry to be exactly true, so a missing key counts as denied.
     */
    private fun onAuthorizedSearch(permissions: BillLoader.PermissionMap) {
        val authorized: Boolean = permissions["订单查询"] == true
        if (authorized || recordCreator.getOrderTypeId() == 7) {
            // Copies the fragment's own arguments so the next screen gets every incoming filter
            // value plus the order type name and the title built in onViewCreated.
            val bundle = Bundle(requireArguments()).apply {
                putString("ordertypename", getString("name", ""))
                putString("title", fragmentTitle)
            }
            val fragment: Fragment = if (recordCreator.getOrderTypeId() == 7 ||
                bundle.getInt("importBillId", 0) == 6 || bundle.getInt("importBillId", 0) == 5) {
                ProductSelectFragment()
            } else {
                ProductSelectFragment()
            }
            fragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else {
            DialogUtils.showToast(context, "您尚未被授权执行该功能！")
        }
    }

    override fun onClick(view: View?) {
        // A null view maps to id 0 and falls through to the base handler.
        when (view?.id ?: 0) {
            R.id.search -> {
                // Drops focus from any input first, so text still being edited is committed before
                // the filters are read.
                clearFocusedView()
                BillLoader(this, "ordergoods").load { onAuthorizedSearch(it) }
            }

            else -> super.onClick(view)
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // With no "name" argument the title falls back to "订单", giving "调入订单查询".
        fragmentTitle = "调入" + arguments?.getString("name", "订单") + "查询"
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // The row is marked as selected before the chooser opens, so the activity result can be
        // matched to this row.
        selectItem(showItem)
        when (showItem.key) {
            "storeid", "outstockid" -> {
                // Both warehouse rows share one chooser configuration; they differ only in which
                // selected row receives the result.
                val intent = Intent(context, EDchoiceActivility::class.java).apply {
                    putExtra("callno", 62)
                    putExtra("title", "仓库选择列表")
                    putExtra("includestop", "1")
                    putExtra("inorout", 0)
                    putExtra("userAuth", 0)
                }
                startActivityForCode(intent, 0)
            }

            else -> super.onItemClick(view, showItem)
        }
    }

    /**
     * Both variants keep the date, bill number, handler and note rows. Only the partner and
     * warehouse rows change with order type 7.
     */
    override fun createFilterItems() =
        if (recordCreator.getOrderTypeId() != 7) {
            listOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),
            )
        } else {
            listOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("storeid", "入库仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("outstockid", "出库仓库", "outstock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
            )
        }

    override fun loadSavedFilters() {
        // The day is shifted back, formatted as the start date, then shifted forward again, so for
        // a query run on the 10th the range is the 9th to the 10th.
        val calendar = Calendar.getInstance(Locale.CHINA)
        calendar.add(Calendar.DAY_OF_YEAR, -1)
        val format = BillUtils.dateFormat
        recordCreator[null, "startdate"] = format.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        recordCreator[null, "enddate"] = format.format(calendar.time)
    }
}
