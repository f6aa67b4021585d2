/*
 * Filter screen for incoming-branch order queries. loadSavedFilters seeds startdate with yesterday
 * and enddate with today, and reads targetTypeId from the arguments; onViewCreated maps that id to
 * a title. createFilterItems supplies three filter rows. After a permission check through
 * BillLoader, the search button opens OrderListFragment2 with the arguments copied.
 */
package app.report

import android.os.Bundle
import android.view.View
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import java.util.Calendar
import java.util.Locale

class OrderQueryFragment2 : BaseBillFragment() {
    /**
     * -1 means no type was given and selects the generic title in onViewCreated.
     */
    private var targetTypeId = -1

    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            clearFocusedView()
            val loader = BillLoader(this, "ordergoods")
            loader.load { value ->
                val functions = value as Map<String, Boolean>
                if (functions["订单查询"]!!) {
                    // The copied arguments carry targetTypeId and the other incoming keys to
                    // OrderListFragment2, with ordertypename and title added.
                    val args = Bundle(requireArguments())
                    args.putString("ordertypename", args.getString("name", ""))
                    args.putString("title", "订单查询")
                    val fm = OrderListFragment2()
                    fm.arguments = args
                    (activity as BaseFragmentActivity).showFragment(fm)
                } else {
                    DialogUtils.showToast(context, "您尚未被授权执行该功能！")
                }
            }
        } else {
            super.onClick(v)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only ids 150, 151, 153 and 159 have their own titles; any other value, including the
        // default -1, gets the generic conditional-query title.
        fragmentTitle = when (targetTypeId) {
            150 -> "调入机构发货单查询"
            151 -> "调入机构收货单查询"
            153 -> "调入机构收货退货单查询"
            159 -> "调入机构要货确认单查询"
            else -> "调入订单条件查询"
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        // Shared flag for the two free-text rows; the branch row instead uses a plain text view
        // with the ORGANIZED click type.
        val boolCommon = ViewType.InputText + ShowType.NORMAL_TEXT
        return arrayOf(
                BillShownItem("orderno", "单据编号", "orderno", boolCommon),
                BillShownItem("branchid", "往来机构", "branch",
                        ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
                BillShownItem("additional", "附加说明", "additional", boolCommon)
        ).toList()
    }

    override fun loadSavedFilters() {
        // Without arguments nothing is seeded, so the dates stay unset and targetTypeId keeps -1.
        val args = arguments ?: return
        // Yesterday is formatted first, then the calendar moves forward one day, so a device date
        // of the 10th gives a range from the 9th to the 10th in BillUtils.dateFormat.
        val c = Calendar.getInstance(Locale.CHINA)
        c.add(Calendar.DAY_OF_YEAR, -1)
        val df = BillUtils.dateFormat
        recordCreator.putValue(null, "startdate", df.format(c.time))
        c.add(Calendar.DAY_OF_YEAR, 1)
        recordCreator.putValue(null, "enddate", df.format(c.time))
        targetTypeId = args.getInt("targetTypeId", -1)
    }
}
