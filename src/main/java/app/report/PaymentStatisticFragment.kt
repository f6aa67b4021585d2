/*
 * Shows a paged, horizontally scrolling report of per-organization amount columns on top of
 * BillStatisticFragment2. onCreate fixes twenty column titles, which also serve as the keys of
 * each row map, and marks all of them visible. readArguments stores the filters that loadData
 * sends as request 153. Each successful page is appended to the adapter, the footer is redrawn
 * from the shared totals map, and page advances. bindItem and updateTotalText walk columnChecked
 * the same way, so row cells and footer cells line up by visible position, with the first two
 * visible columns pinned and the rest scrolling.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.network.NetApis
import app.order.parseDecimal
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class PaymentStatisticFragment : BillStatisticFragment2() {
    private var targetType = 0
    private var dateType = 0
    private var organizeCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "机构编号", "机构名称",
            "期前预收款", "期前预付款", "期前应收款", "期前应付款",
            "本期预收款", "本期预付款", "本期应收款", "本期应付款",
            "期末预收款", "期末预付款", "期末应收款", "期末应付款",
            "期前应收预收合计", "期前应付预付合计", "本期应收预收合计", "本期应付预付合计", "期末应收预收合计", "期末应付预付合计"
        )
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // Both incoming values are shifted up by one before use, so an absent or zero argument is
        // sent as 1.
        targetType = arguments.getInt("targetType", 0) + 1
        dateType = arguments.getInt("dateType", 0) + 1
        organizeCode = arguments.getString("organize_code", "")
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // ApiQueryParams takes its values by position, so this order is what request 153 receives;
        // the literal values stay the same on every page.
        dataCapture.postData(
            153, ApiQueryParams(
                pageSize, page, startDate, endDate, targetType, dateType, organizeCode, branchId, 0, 1, staffId, "", 0, BaseApplication.getUserID()
            )
        ).map(responseHandler)
            .subscribe(
                lifecycle,
                { response ->
                    val map = response.toMapList()
                    // the last row is left out of the list
                    adapter.addAll(map.subList(0, map.lastIndex))
                    // The footer is redrawn after each page from totals, which accumulateTotals
                    // adds into.
                    updateTotalText(totals)
                    // Page is incremented only on success, so a failed load leaves it unchanged.
                    page += 1
                },
                { error ->
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                    DialogUtils.showError(context, error)
                },
                {
                    binding.refreshLayout.finishRefresh()
                    binding.refreshLayout.finishLoadMore()
                }
            )
    }

    /**
     * Left empty, so opening a row does nothing.
     */
    override fun openItem(position: Int) {
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, canViewAmount: Boolean) {
        val map = adapter.getItem(position) as MutableMap<String, Any?>? ?: return
        val rowHolder = holder as BaseDetailAdapter.RowHolder
        // The first existing scroll cell is passed to addLimitedTextView whenever a row has fewer
        // cells than visible columns.
        val anchorTitle = (rowHolder.scrollLayout.getChildAt(0) as TextView)
        // Every cell gets one fifth of the screen width: 1080 px gives 216 px. The width is
        // assigned only when it differs, which avoids needless relayouts.
        val measuredWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var visibleIndex = 0
        for (index in columnTitles.indices) {
            if (!columnChecked[index]) continue
            // The first two visible columns go into titleColumn children 0 and 1, and later ones
            // into scrollLayout at visibleIndex - 2. With all 20 checked, column 2 lands at scroll
            // child 0 and column 19 at child 17. A missing or non-TextView child is replaced by a
            // newly added view.
            val textView = if (visibleIndex < 2) {
                rowHolder.titleColumn.getChildAt(visibleIndex)
            } else {
                rowHolder.scrollLayout.getChildAt(visibleIndex - 2)
            } as? TextView ?: adapter.addLimitedTextView(rowHolder.scrollLayout, anchorTitle)

            textView.visibility = View.VISIBLE
            // Columns 2 through 19 are amounts: they are formatted, or masked as *** without
            // permission, while the first two columns show raw map text.
            textView.text = if (index in 2..19) {
                if (canViewAmount) AppUtils.formatAmount(map[columnTitles[index]]) else "***"
            } else {
                map[columnTitles[index]] as CharSequence?
            }
            visibleIndex += 1
            if (textView.width != measuredWidth) {
                textView.width = measuredWidth
            }
        }
        // Hides scroll cells left over from a binding with more visible columns. With all 20
        // checked, visibleIndex ends at 20, so children 18 and 19 are hidden if present. A null
        // from getChildAt past the end is skipped by ?.
        for (child in (visibleIndex - 2)..columnTitles.lastIndex) {
            rowHolder.scrollLayout.getChildAt(child)?.visibility = View.GONE
        }
    }

    override fun accumulateTotals(source: List<Map<String, String>>) {
        val totals = totals
        for (map in source) {
            for ((flex, entry) in map.entries.withIndex()) {
                // Only keys containing one of these three substrings are summed into totals, so
                // the two leading identifier columns are never added.
                if (entry.key.contains("收款") || entry.key.contains("付款") || entry.key.contains("合计")) {
                    totals[entry.key] = AppUtils.toBigDecimal(totals[entry.key]).add(entry.value.parseDecimal())
                }
            }
        }
        // The base accumulation runs after these sums are already in totals.
        super.accumulateTotals(source)
    }

    override fun updateTotalText(data: Map<*, *>) {
        // The footer leaves out the two pinned columns, so all 20 checked gives 18 slots keyed 0
        // to 17, matching bindItem's scroll cell positions.
        val totalSize = columnChecked.count { it } - 2
        val sparse = SparseArray<String>(totalSize)
        var visibleIndex = 0
        columnChecked.forEachIndexed { index, it ->
            if (!it) {
                return@forEachIndexed
            }
            // the first two visible columns have no footer value
            if (visibleIndex < 2) {
                visibleIndex += 1
                return@forEachIndexed
            }
            val value = if (index in 2..19) {
                // Amounts are masked here as in bindItem, but the decision comes from
                // viewAmountPermission rather than a parameter.
                if (viewAmountPermission) AppUtils.formatAmount(data[columnTitles[index]]) else "***"
            } else {
                ""
            }
            sparse.put(visibleIndex - 2, value)
            visibleIndex += 1
        }
        (adapter as BaseDetailAdapter).apply {
            bindFooterValues(sparse, totalSize)
        }
    }

}
