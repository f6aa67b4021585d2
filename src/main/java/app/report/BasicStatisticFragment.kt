/*
 * Shows a report table whose visible columns the user picks, loading it page by page from a server
 * query. Column titles also serve as keys into each row map and into the totals map. columnChecked
 * records which columns are visible; it is saved as a bit mask when the view is destroyed and
 * rebuilt from that mask in restoreColumnChoices. Each loaded page ends with a totals row, which
 * is split off into totals before the other rows are appended and the footer is recomputed. The
 * first two visible columns are pinned, and only the scrolling columns after them get footer
 * totals.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.view.View
import com.fensatra.lite.R
import android.os.Bundle
import android.util.SparseArray
import android.widget.TextView
import androidx.core.view.isVisible
import app.network.ApiQueryParams
import app.order.parseDecimal
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse

class BasicStatisticFragment : BillStatisticFragment2() {
    /**
     * Read from preferences once, on first use, with a default of true; it calls requireContext,
     * so the fragment must be attached. It decides whether column 27 shows its value or ***.
     */
    private val showStockLazy by lazy { PrefsHelper.get(requireContext(), "showstock", true) as Boolean }
    /**
     * Sent to the server as 1 or 0 in loadData and changed only through onSecondaryAction.
     */
    private var showGiftsOnly = false

    private fun isShowStock(): Boolean {
        return showStockLazy
    }

    override fun onCreate(instanceState: Bundle?) {
        super.onCreate(instanceState)
        // Each title is also the key for a cell in a row map and for a total in the totals map, so
        // renaming one cuts it off from its data. Indices 13 to 19 are formatted as amounts, 20 to
        // 26 as scaled quantities and 27 as stock.
        columnTitles = arrayOf(
            "单据日期",
            "单据编号",
            "往来单位编码",
            "往来单位",
            "地区名称",
            "部门名称",
            "商品编码",
            "商品名称",
            "规格",
            "型号",
            "产地",
            "单位",
            "交货日期",
            "已销售金额",
            "未销售金额",
            "已开票金额",
            "未开票金额",
            "已结款金额",
            "未结款金额",
            "订单含税金额",
            "订单数量",
            "已销售数量",
            "未销售数量",
            "已出库数量",
            "未出库数量",
            "已开票数量",
            "未开票数量",
            "库存数量",
            "联系人",
            "移动电话",
            "联系电话",
            "送货地址",
            "经手人",
            "制单人",
            "审核人",
            "审核日期",
            "单据摘要",
            "单据明细备注",
            "单据附加说明"
        )
        // Default visibility checks indices 0 to 13 and leaves the rest unchecked.
        columnChecked = columnTitles.mapIndexed { index, _ ->
            index < 14
        }.toBooleanArray()
    }

    /**
     * Adds two to i before the range check, so it is true for i from 18 through 25; for example, i
     * = 18 tests 20.
     */
    override fun isAmountColumn(i: Int): Boolean {
        return (i + 2) in 20..27
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // 将选中的列保存为位掩码
        val index = columnChecked.indices.filter { columnChecked[it] }.fold(0L) { acc, i ->
            acc or (1L.shl(i))
        }
        // Bit i is set for each checked column i, and 39 columns fit in a Long. For example,
        // checking columns 0, 1 and 3 stores 1 + 2 + 8 = 11 under the class simple name followed
        // by config.
        PrefsHelper.put(requireContext(), "${javaClass.simpleName}config", index)
    }

    override fun restoreColumnChoices() {
        // A stored default of 0 skips the loop and keeps the defaults from onCreate.
        val index = (PrefsHelper.get(requireContext(), "${javaClass.simpleName}config", 0L) as Number).toLong()
        var bitPosition = 0
        var option = index
        // The condition tests the stored value, which stays fixed, so any positive mask walks
        // every column and copies bit n into column n. A mask of 11 checks columns 0, 1 and 3 and
        // unchecks all the others.
        while (index > 0 && bitPosition < columnChecked.size) {
            val lBit = option and 0x01L
            columnChecked[bitPosition] = lBit == 1L
            option = option ushr 1
            bitPosition++
        }
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        val chosens = columnTitles.filterIndexed { index, _ ->
            columnChecked[index]
        }
        // Passes the titles of the checked columns in column order, which is the same order
        // bindItem fills cells in.
        adapter.setFooterValues(chosens.toTypedArray())
    }

    override fun initViews() {
        super.initViews()
        // Hides the empty view if the layout contains one.
        binding.root.findViewById<View>(R.id.emptyView)?.isVisible = false
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, viewAmountPermission: Boolean) {
        // Rows are maps from column title to text; a missing row leaves the holder as it was.
        val item = adapter.getItem(position) as Map<String, String>? ?: return

        val vh = holder as BaseDetailAdapter.RowHolder
        val parent = vh.scrollLayout
        // The first scroll child serves as the template for any extra cells that have to be
        // created.
        val template = parent.getChildAt(0) as TextView
        var columnIndex = 0
        // Every cell is one fifth of the screen width.
        val itemWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        for (i in columnChecked.indices) {
            if (columnChecked[i]) {
                // 前两列位于固定列，其余位于滚动区域
                val view = if (columnIndex < 2) vh.titleColumn.getChildAt(columnIndex) else vh.scrollLayout.getChildAt(columnIndex - 2)
                // getChildAt returns null past the last child, so a missing cell is created from
                // the template and added to the scroll area.
                val child = view as? TextView ?: adapter.addLimitedTextView(vh.scrollLayout, template)
                columnIndex++
                val key = columnTitles[i]
                child.isVisible = true
                // A row without this title shows an empty string.
                val value = item[key] ?: ""
                child.text = formatValue(i, value, viewAmountPermission)
                if (child.width != itemWidth)
                    child.width = itemWidth
            }
        }
        // Hides scroll cells left over from earlier bindings. With five checked columns, scroll
        // children 0 to 2 are used and 3 onward are hidden; indices past the child count give null
        // and are skipped.
        for (i in columnIndex - 2 until columnChecked.size) {
            vh.scrollLayout.getChildAt(i)?.isVisible = false
        }
    }

    /**
     * name is the column index. Amount columns 13 to 19 need the amount permission and stock
     * column 27 needs the showstock preference. Quantity columns 20 to 26 always use the bill
     * amount scale, and every other column passes through unchanged.
     */
    private fun formatValue(name: Int, value: String, viewAmountPermission: Boolean): String {
        return when (name) {
            in 15..18 -> if (viewAmountPermission) AppUtils.formatAmount(value) else "***" // 金额字段
            13, 14, 19 -> if (viewAmountPermission) AppUtils.formatAmount(value) else "***"
            27 -> if (isShowStock()) AppUtils.formatAmountScale(value, BillUtils.amountScale) else "***"
            in 20..26 -> AppUtils.formatAmountScale(value, BillUtils.amountScale)
            else -> value
        }
    }

    override fun updateTotalText(itemMap: Map<*, *>) {
        val size = columnChecked.count { it } - 2 // 前两个可见列不参与合计
        // Holds one slot per scroll column, and slot column - 2 matches the scroll child index
        // that bindItem uses for the same column.
        val totals = SparseArray<String>(size)
        var column = 0
        for (index in columnChecked.indices) {
            if (columnChecked[index]) {
                if (column >= 2) {
                    // Follows the same rules as formatValue, except that stock column 27 and all
                    // non-numeric columns get an empty total.
                    val content = if (index in 15..18) {
                        // 金额字段
                        if (viewAmountPermission) AppUtils.formatAmount(itemMap[columnTitles[index]]) else "***"
                    } else if (index == 13 || index == 14 || index == 19) {
                        if (viewAmountPermission) AppUtils.formatAmount(itemMap[columnTitles[index]]) else "***"
                    } else if (index in 20..26) {
                        AppUtils.formatAmountScale(itemMap[columnTitles[index]], BillUtils.amountScale)
                    } else ""
                    totals.put(column - 2, content)
                }
                column++
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(totals, size)
    }

    private fun handleResponse(values: SqlDataResponse) {
        // The server sends the totals as the last row, so the list needs at least one row;
        // removeAt throws on an empty list.
        val list = values.toMapList().toMutableList()
        // 最后一行为合计
        list.removeAt(list.lastIndex).forEach { entry ->
            totals[entry.key] = entry.value.parseDecimal()
        }
        // The page advances only after a successful response, so the next loadData asks for the
        // following page.
        page++
        adapter.setLabels(values.keywords)
        adapter.addAll(list)
        // Rebuilds the footer from the totals just read off the last row.
        updateTotalText(totals)
    }

    /**
     * Stops both the refresh and the load-more indicators, as hideLoading does, then shows the
     * error.
     */
    private fun handleError(e: Throwable) {
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
        DialogUtils.showError(context, e)
    }

    private fun hideLoading() {
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
    }

    /**
     * Requests one page with the current filters and passes the result through responseHandler.
     * The lifecycle-bound subscription sends rows to handleResponse, errors to handleError and
     * completion to hideLoading.
     */
    override fun loadData() {
        dataCapture.postData(
            135,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                partnerId,
                departId,
                staffId,
                BaseApplication.getUserID(),
                goodsId,
                if (showGiftsOnly) 1 else 0,
                orderNo,
                1
            )
        ).map(responseHandler).subscribe(lifecycle, { values ->
            handleResponse(values)
        }, { e ->
            handleError(e)
        }, {
            hideLoading()
        })
    }

    /**
     * Opens a column picker on a copy of the choices. When all is false, the choices are copied
     * back, the header titles are reset and notifyDataSetChanged makes every row rebind through
     * bindItem.
     */
    override fun onPrimaryAction() {
        // The dialog gets a copy, so columnChecked changes only when the callback copies the
        // choices back with all false.
        DialogUtils.showMultiChoiceDialog(context, columnTitles, columnChecked.copyOf(), { chosens, all ->
            if (!all) {
                for (i in columnChecked.indices) {
                    columnChecked[i] = chosens[i]
                }
                (adapter as BaseDetailAdapter).setFooterValues(columnTitles.filterIndexed { index, _ -> columnChecked[index] }.toTypedArray())
                adapter.notifyDataSetChanged()
            }
            // Runs whether or not the choices were copied back, rebuilding the footer from the
            // stored totals.
            updateTotalText(totals)
        }, false, 2)
    }

    /**
     * Offers a single option, showing gift items only. When all is false, the option's state is
     * stored and reload is called; loadData sends the flag as 1 or 0.
     */
    override fun onSecondaryAction() {
        val titles = arrayOf("只显示赠品")
        DialogUtils.showMultiChoiceWithState(context, titles, booleanArrayOf(showGiftsOnly), { states, all ->
            if (!all) {
                showGiftsOnly = states[0]
                reload()
            }
        }, true)
    }
}
