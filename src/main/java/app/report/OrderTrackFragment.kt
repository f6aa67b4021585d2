/*
 * Provides the filter screen for the order tracking report, with date, staff, partner and
 * bill-status filters. The selected statuses live in a bit mask that is restored from preferences
 * in onCreate and saved in onDestroyView. Clicking the status item converts the mask into dialog
 * checks and then back again. It stores both the raw mask and the comma-joined labels. The search
 * button loads "ordergoods" through BillLoader and then opens the statistics fragment.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.bill.BillRecordCreator
import app.util.BillLoader
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

 class OrderTrackFragment : BaseBillFragment() {

    // bit i set = status i selected
    private var statusMask = 0b1111111L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored value of zero or less, including a missing key, falls back to the default
        // 0b1111111 (the lowest seven bits set). So an empty selection that was saved as 0 comes
        // back as the default on the next start.
        statusMask = PrefsHelper.getLong(
            requireContext(),
            OrderTrackFragment::class.java.simpleName + "status", 0L
        )
            .takeIf { it > 0L }
            ?: statusMask
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the same key that onCreate reads, so the mask survives the fragment being
        // recreated.
        PrefsHelper.putLong(
            requireContext(),
            OrderTrackFragment::class.java.simpleName + "status", statusMask
        )
    }

    override fun onItemClick(v: View, showItem: BillShownItem) {
        prepareItem(showItem)
        when (showItem.clickType()) {
            ClickType.CUSTOM -> {
                val states = resources.getStringArray(R.array.cs_dd_track_status)
                var stateMask = statusMask
                // When the mask is 0, every box starts checked; otherwise boxes start unchecked
                // and the loop below sets them from the bits.
                val checks =
                    BooleanArray(states.size) { if (stateMask > 0L) false else true }
                var i = 0
                // Bit i maps to checks[i], e.g. mask 5 (0b101) gives [true, false, true, false,
                // ...]. The loop stops once no bits remain or the labels run out, so bits past
                // states.size are ignored.
                while (stateMask > 0L && i < states.size) {
                    checks[i] = stateMask and 0b1L == 1L
                    stateMask = stateMask ushr 1
                    i++
                }
                DialogUtils.showMultiChoiceDialog(
                    context,
                    states,
                    checks,
                    { choices, cancel ->
                        if (!cancel) {
                            for ((index, value) in choices.withIndex()) {
                                checks[index] = value
                            }
                            // Rebuilds the mask from the checks, e.g. [true, false, true] gives 1
                            // or 4 = 5; no selection gives 0.
                            this.statusMask = checks.indices.filter { checks[it] }.fold(0L) { acc, i -> acc or (1L.shl(i)) }
                            // The numeric mask goes under the item key for the query, while the
                            // readable labels go under showKey for display.
                            recordCreator.putValue(null, showItem.key, statusMask)
                            val sb = StringBuilder()
                            checks.forEachIndexed { index, b ->
                                if (b) {
                                    sb.append(states[index]).append(',')
                                }
                            }
                            // Removes the trailing comma, so "A,B," becomes "A,B"; an empty
                            // selection leaves an empty string.
                            if (sb.isNotEmpty()) {
                                sb.deleteCharAt(sb.lastIndex)
                            }
                            recordCreator.putValue(null, showItem.showKey, sb.toString())
                        }
                    },
                    false,
                    1
                )
            }
            else -> super.onItemClick(v, showItem)
        }

    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.search) {
            clearFocusedView()
            BillLoader(this, "ordergoods").load {
                openTrackList(it)
            }
        } else {
            super.onClick(v)
        }
    }

    private fun openTrackList(permissions: BillLoader.PermissionMap) {
        // Copies the arguments so the new fragment's extra keys do not touch this fragment's own
        // bundle; "ordertypename" takes the value of "name", or "" if it is absent.
        val args = Bundle(requireArguments())
        args.putString("ordertypename", args.getString("name", ""))
        args.putString("title", "销售订单全程跟踪表")
        val fragment = BillStatisticFragment2()
        fragment.arguments = args
        (activity as BaseFragmentActivity).showFragment(fragment)
    }

    override fun createFilterItems(): List<BillShownItem> {
        // Only the status item uses ClickType.CUSTOM, so it is the only one that reaches the
        // dialog branch in onItemClick.
        return listOf(
            *arrayOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem(
                    "staffid",
                    "经手人",
                    "staff",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT)
                        .plus(ClickType.STAFF)
                ),
                BillShownItem(
                    "partnerid",
                    "往来单位",
                    "partner",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT)
                        .plus(ClickType.PARTNER),
                ),
                BillShownItem(
                    "status",
                    "单据状态",
                    "billState",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT)
                        .plus(ClickType.CUSTOM),
                )
            )
        )
    }
}
