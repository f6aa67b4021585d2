/*
 * Shows a paged per-branch goods quantity report built on BillStatisticFragment2. readArguments
 * builds the column titles: eight fixed columns plus one quantity column per comma-separated
 * branch, all visible. loadData sends request 148 with the stop-state filter chosen in
 * onSecondaryAction and appends rows page by page. bindItem and updateTotalText place the visible
 * columns, with the first two in the fixed title column and the rest in the scroll layout.
 * onDestroyView saves the visible-column mask as a bit set and then clears the column arrays.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import app.network.ApiQueryParams
import app.network.NetApis
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.AppUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class StatisticFragment3 : BillStatisticFragment2() {
    private var branchId4: String = ""
    private var goodsName: String = ""
    private var branch: String = ""
    private var spCode: String = ""
    private var sjCode: String = ""
    private var barcode: String = ""
    private var choices2 = booleanArrayOf(false, false, false)

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        branchId4 = arguments.getString("branchid", "")
        goodsName = arguments.getString("goodsname", "")
        branch = arguments.getString("branch", "")
        spCode = arguments.getString("spcode", "")
        sjCode = arguments.getString("sjcod", "")
        barcode = arguments.getString("barcode", "")
        // Example: "A,B" adds "A（数量）" and "B（数量）", giving ten columns; an empty string splits into
        // one empty name and yields a single "（数量）" column.
        val branchList = branch.split(",")
        val columns = mutableListOf<String>()
        columnTitles = listOf(
            "商品编码", "单位", "速记码", "别名", "停用", "商品名称", "转换率",
            "合计数量"
        ).toTypedArray()
        columns.addAll(columnTitles)
        for (branch in branchList) {
            columns.add("$branch（数量）")
        }
        columnTitles = columns.toTypedArray()
        // Every column, including each branch column, starts visible.
        val defaultChecked = BooleanArray(columnTitles.size)
        defaultChecked.indices.forEach { defaultChecked[it] = true }
        columnChecked = defaultChecked
        applyColumnTitles(adapter as BaseDetailAdapter)
    }

    override fun initViews() {
        super.initViews()
        showSecAction = true
        showVane = false
    }

    override fun loadData() {
        // 1-based indices of the selected stop states, always followed by 0
        val stoplist = StringBuilder()
        // Example: choices2 [true, false, true] gives "1,3", which becomes "1,3,0"; with nothing
        // selected the list is just "0".
        for ((index, value) in choices2.sliceArray(0..2).withIndex()) {
            if (value) {
                stoplist.append("${index + 1},")
            }
        }
        if (stoplist.isNotEmpty()) {
            stoplist.deleteCharAt(stoplist.lastIndex)
        }
        if (stoplist.isNotEmpty()) {
            stoplist.append(",0")
        } else {
            stoplist.append("0")
        }
        dataCapture.postData(
            148,
            ApiQueryParams(
                pageSize, page, branchId4, 1, 1,
                0, stoplist, spCode, goodsName, sjCode, "",
                "", "", "", barcode, BaseApplication.getUserID()
            )
        )
            .map(responseHandler::invoke)
            .subscribe(
                lifecycle,
                {
                    val response = it.toMapList()
                    // The final row of each response is not added to the list.
                    adapter.addAll(response.subList(0, response.lastIndex))
                    updateTotalText(totals)
                    // The page number moves forward only after a successful load, so a failed page
                    // is requested again on the next load.
                    page++
                }, {
                    // Both the error path and the completion path stop the refresh and load-more
                    // indicators; only the error path shows a dialog.
                    binding.containList.stopLoadMore()
                    binding.containList.stopRefresh()
                    DialogUtils.showError(context, it)
                }, {
                    binding.containList.stopLoadMore()
                    binding.containList.stopRefresh()
                }
            )
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, isTop: Boolean) {
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        holder as BaseDetailAdapter.RowHolder
        val template = holder.scrollLayout.getChildAt(0) as TextView
        var currentIndex = 0
        val extra = (adapter as BaseDetailAdapter).getScreenWidth()
        // Every cell is a fifth of the screen width, e.g. 1080 px gives 216 px.
        val widthPartial = extra.div(5)
        for (titleIndex in columnTitles.indices) {
            if (columnChecked[titleIndex]) {
                // the first two visible columns live in the fixed title column
                val textview = if (currentIndex < 2) {
                    holder.titleColumn.getChildAt(currentIndex)
                } else {
                    holder.scrollLayout.getChildAt(currentIndex - 2)
                } as? TextView ?: adapter.addLimitedTextView(holder.scrollLayout, template)
                textview.visibility = View.VISIBLE
                // Column 2 is titled "速记码" but is filled from the "助记码" field; every other column
                // reads the field named by its title.
                textview.text = if (titleIndex == 2) {
                    item["助记码"]
                } else {
                    item[columnTitles[titleIndex]]
                }
                currentIndex++
                if (textview.width != widthPartial) {
                    textview.width = widthPartial
                }
            }
        }
        (currentIndex - 2..columnTitles.lastIndex).mapNotNull { holder.scrollLayout.getChildAt(it) }
            .forEach { it.visibility = View.GONE }
    }

    override fun updateTotalText(result: Map<*, *>) {
        // Footer slots cover only the visible columns after the first two.
        val footer = SparseArray<String>(columnChecked.count { it } - 2)
        var outIndex = 0
        var inIndex = 0
        for (enable in columnChecked) {
            outIndex++
            if (enable) {
                if (inIndex >= 2) {
                    // outIndex - 1 is the column index. Column 7 ("合计数量") and the branch columns
                    // from 8 on show formatted totals looked up by title; all other columns show
                    // "". With all ten visible, footer slots 0–4 are empty and slots 5–7 hold
                    // totals.
                    val text = when (outIndex - 1) {
                        7 -> {
                            AppUtils.formatAmountScale(result[columnTitles[outIndex - 1]], BillUtils.amountScale)
                        }
                        in 8..columnChecked.size -> {
                            AppUtils.formatAmountScale(result[columnTitles[outIndex - 1]], BillUtils.amountScale)
                        }
                        else -> ""
                    }
                    footer.put(inIndex - 2, text)
                }
                inIndex++
            }

        }
        (adapter as BaseDetailAdapter).bindFooterValues(footer, columnChecked.count { it } - 2)
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        val footer = mutableListOf<String>()
        // The adapter receives the titles of the visible columns only, in column order.
        columnTitles.forEachIndexed { index, title ->
            if (columnChecked[index]) {
                footer.add(title)
            }
        }
        adapter.setFooterValues(footer.map { it }.toTypedArray())
    }

    /**
     * The index is shifted by the two fixed columns, so indices 5 and 6 (columns 7 and 8) count as
     * amounts.
     */
    override fun isAmountColumn(index: Int): Boolean = index + 2 in 7 until 9


    override fun onSecondaryAction() {
        // The dialog edits a copy, so choices2 changes and the list reloads only when the dialog
        // is confirmed.
        DialogUtils.showMultiChoiceWithState(
            context,
            arrayOf("停用", "停购", "停销"),
            choices2.copyOf(),
            { choices, cancel ->
                if (!cancel) {
                    for ((index, value) in choices.withIndex()) {
                        choices2[index] = value
                    }
                    this.reload()
                }
            },
            true
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Bit i set means column i is visible, e.g. [true, false, true] saves 5.
        val result = columnChecked.indices
            .filter { columnChecked[it] }.fold(0L) { acc, i -> acc or (1L.shl(i)) }
        PrefsHelper.putLong(requireContext(), StatisticFragment3::class.java.simpleName + "config", result)
        columnChecked = booleanArrayOf()
        columnTitles = emptyArray()

    }

}
