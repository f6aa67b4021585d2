/*
 * Shows a paged bill detail report with 16 columns, plus a totals footer. The first two checked
 * columns sit in a fixed title column and the rest scroll sideways. loadData requests one page,
 * moves the server's final totals row into the shared totals map and appends the other rows to the
 * adapter. bindItem and updateTotalText walk columnChecked in the same order and skip unchecked
 * columns, so row cells and footer cells line up. The secondary action changes which trade types
 * are requested and then calls reload.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.order.parseDecimal
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.FlowConsume

class BillReportFragment : BillStatisticFragment2() {
    /**
     * Holds the two trade-type filters shown in the secondary-action dialog: index 0 adds 45 to
     * the request and index 1 adds 23.
     */
    private var selectedColumns = BooleanArray(2) { true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "单据日期",
            "单据编号",
            "单据类型",
            "标记",
            "账户名称",
            "金额增加",
            "金额减少",
            "合计金额",
            "摘要",
            "附加说明",
            "经手人",
            "审核人",
            "制单人",
            "单位名称",
            "数量",
            "成交金额"
        )
        // All columns start visible; bindItem, updateTotalText and applyColumnTitles each index
        // this array in step with columnTitles.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun initViews() {
        super.initViews()
        showSecAction = true
    }

    override fun loadData() {
        // With both flags set this gives "45,23", with only the first "45,", with only the second
        // "23", and with neither an empty string.
        val interTradeType = buildString {
            if (selectedColumns[0]) append("45,")
            if (selectedColumns[1]) append("23")
        }
        dataCapture.request(
            175,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                1,
                interTradeType,
                0,
                partnerId,
                BaseApplication.getUserID()
            )
        ).map(responseHandler).subscribe(lifecycle, FlowConsume {
            // 最后一行为合计数据
            val list = it.toMapList().toMutableList()
            // The server sends the totals as the last row, so it is removed before the rows reach
            // the adapter and each of its values is parsed into totals.
            list.removeAt(list.lastIndex).forEach { (k, v) -> totals[k] = v.parseDecimal() }
            // page advances only on success, so a failed request leaves the next load on the same
            // page.
            page += 1
            adapter.setLabels(it.keywords)
            adapter.addAll(list)
            updateTotalText(totals)
        }, FlowConsume { falter ->
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
            DialogUtils.showError(context, falter)
        }) {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
        }
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, canShowAmount: Boolean) {
        val item = adapter.getItem(position) as Map<*, *>? ?: return
        viewHolder as BaseDetailAdapter.RowHolder

        val firstView = viewHolder.scrollLayout.getChildAt(0) as TextView
        lateinit var tv: TextView
        // scrollIndex counts the filled cells; after the loop, scroll children from scrollIndex -
        // 2 onward are hidden, clearing cells left by a row that showed more columns, and
        // getChildAt returns null for out-of-range indexes, which are then filtered out.
        var scrollIndex = 0
        // Every cell gets a fixed fifth of the screen width.
        val viewWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5

        for (index in 0..columnTitles.lastIndex) {
            if (columnChecked[index]) {
                // The first two checked columns go into titleColumn; later ones go into
                // scrollLayout at scrollIndex - 2, and when no child exists there one is added
                // through addLimitedTextView with the first scroll child passed in.
                tv = (if (scrollIndex < 2) viewHolder.titleColumn.getChildAt(scrollIndex)
                    else viewHolder.scrollLayout.getChildAt(scrollIndex - 2)) as? TextView
                    ?: adapter.addLimitedTextView(viewHolder.scrollLayout, firstView)

                tv.visibility = View.VISIBLE
                // Matches indices 5, 6, 7 and 15, the money columns, which show *** without
                // canShowAmount; index 14 is the quantity, formatted with amountScale.
                if (((5..7) + 15).contains(index)) {
                    tv.text =
                        if (canShowAmount) AppUtils.formatAmount(item[columnTitles[index]]) else "***"
                } else if (index == 14) {
                    tv.text =
                        AppUtils.formatAmountScale(item[columnTitles[index]], BillUtils.amountScale)
                } else {
                    tv.text = item[columnTitles[index]] as CharSequence?
                }
                scrollIndex += 1
                if (tv.width != viewWidth) tv.width = viewWidth
            }
        }
        ((scrollIndex - 2)..columnTitles.lastIndex).map { viewHolder.scrollLayout.getChildAt(it) }
            .filterNotNull().forEach { it.visibility = View.GONE }
    }

    override fun isAmountColumn(position: Int): Boolean {
        // Only position 12 returns true (12 + 2 == 14).
        return position + 2 == 14
    }

    override fun updateTotalText(map: Map<*, *>) {
        // One footer cell per checked scrolling column; with all 16 checked, size is 14.
        val size = columnChecked.count { it } - 2
        val values = SparseArray<String>(size)
        var firstIndex = 0
        columnChecked.forEachIndexed { totalIndex, b ->
            if (b) {
                // The footer has no slots for the two title columns, so the rest are keyed from 0.
                if (firstIndex >= 2) {
                    // Only indices 5, 6 and 15 show money totals, masked without
                    // viewAmountPermission, and 14 shows the quantity total; every other column,
                    // index 7 included, gets an empty string.
                    values.put(
                        firstIndex - 2,

                        if (((5..6) + 15).contains(totalIndex))
                            (if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[totalIndex]]) else "***")

                        else if (totalIndex == 14) AppUtils.formatAmountScale(map[columnTitles[totalIndex]], BillUtils.amountScale)
                        else ""
                    )
                }
                firstIndex++
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(values, size)
    }

    /**
     * Footer labels are the titles of the checked columns only, kept in column order.
     */
    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        adapter.setFooterValues(columnTitles.filterIndexed { index, _ -> columnChecked[index] }
            .toTypedArray())
    }

    override fun onSecondaryAction() {
        val names = arrayOf("显示费用类明细", "显示收入类明细")
        // The dialog gets a copy, so selectedColumns changes only when the user confirms without
        // reset, and the list is then reloaded.
        DialogUtils.showMultiChoiceDialog(context, names, selectedColumns.copyOf(), { choice, reset ->
            if (!reset) {
                selectedColumns = choice
                reload()
            }
        }, false, 1)
    }
}
