/*
 * Shows a landscape bill statistics table whose visible columns and bill-status filter the user
 * picks in dialogs. Rows come page by page from a query, and the last row of each result is taken
 * as the totals row that fills the footer. The first two checked columns sit in a fixed title
 * column and the rest scroll, so row cells and footer slots are both offset by two. Column choices
 * are saved as a bitmask on destroy and restored in initViews, which must run before any binding.
 */
package app.report

import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import app.order.parseDecimal
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter

open class BillStatisticFragment2 : OrderListFragment4() {
    /**
     * Orientation in effect at creation, put back in onDestroyView after initViews forced
     * landscape.
     */
    private var savedOrientation = 0
    protected var columnTitles =
            arrayOf(
                    "单据编码",
                    "单据日期",
                    "单据时间", "单位名称", "经手人", "单据状态", "执行情况",
                    "订单数量",
                    "已执行数量",
                    "合计金额", "折后金额", "已执行金额", "已回款金额", "未回款金额", "已执行金额毛利", "已执行金额毛利率",
                    "订单成交率", "摘要", "附加说明"
            )
    /**
     * One flag per entry of columnTitles, all shown until a saved mask replaces them.
     */
    protected var columnChecked = BooleanArray(this.columnTitles.size) { true }
    /**
     * Footer totals keyed by column title; loadData replaces them and accumulateTotals adds to
     * them.
     */
    val totals: MutableMap<Any?, Any?> = LinkedHashMap()
    protected var linesEnabled = true
    private lateinit var choices: BooleanArray
    /**
     * Takes slotColumn's value, so it is true only for columns 7 and 8, the two quantity columns.
     */
    protected open fun isAmountColumn(index: Int): Boolean {
        val temp = index + 2
        return temp in 7..8
    }

    /** The column of a footer slot counted without hidden columns, as isAmountColumn takes it (column - 2). */
    protected fun slotColumn(slot: Int): Int = columnChecked.indices.filter { columnChecked[it] }.getOrElse(slot + 2) { -3 } - 2

    private lateinit var billStatus: String // 单据状态的字典码
    /**
     * Records the orientation before initViews changes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedOrientation = requireActivity().requestedOrientation
    }

    override fun onDestroyView() {

        super.onDestroyView()
        requireActivity().requestedOrientation = savedOrientation
        // Bit i is set when column i is shown; 19 columns fit in a Long. If no column is checked
        // the mask is 0, and restoreColumnChoices then keeps the defaults.
        var config = 0L
        columnChecked.indices
                .filter(columnChecked::get)
                .forEach { i -> config = config or (1L shl i) }
        PrefsHelper.setPrivateSpValue(requireContext(), "${javaClass.simpleName}config", config)
    }

    override fun createAdapter(): BaseListAdapter = object : BaseDetailAdapter(requireContext()) {
        // Refills the footer slots whose column is 7 or 8 from values; index caps how many slots
        // are scanned.
        override fun bindFooterValues(values: SparseArray<String>?, index: Int) {
            super.bindFooterValues(values, index)
            if (linesEnabled) {
                val sl = footerView.findViewById<LinearLayout>(R.id.scrolllayout)
                0.until(sl.childCount.coerceAtMost(index))
                        .filter { isAmountColumn(slotColumn(it)) }
                        .forEach {
                            (sl.getChildAt(it) as TextView).text = values?.get(it)
                        }
            }
        }

        override fun bindItem(viewHolder: BaseDetailAdapter.RowHolder, position: Int) {
            this@BillStatisticFragment2.bindItem(viewHolder, position, showAmount)
        }

        override fun onRowSelected(rowId: Int) {
            openItem(rowId)
        }
    }.apply {
        binding.containList.setPadding(0, 0, 0, 0)
        // The divider is one density-scaled pixel high.
        binding.containList.setDivider(ColorDrawable(-0x77333334))
        binding.containList.dividerHeight = resources.displayMetrics.density.toInt()
        attachToListView(binding.containList, linesEnabled)
        applyColumnTitles(this)
    }

    /**
     * Lazy so the string array is read only when first used.
     */
    private val statusTitlesLazy = lazy { resources.getStringArray(R.array.cs_dd_track_status) }
    private val statusTitles: Array<String> get() = statusTitlesLazy.value

    override fun initViews() {
        if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        showActionView = true
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        showVane = true
        pullRefreshEnable = false
        binding.root.removeView(searchBinding.root)
        binding.root.findViewById<View>(R.id.emptyView)?.visibility = View.GONE
        // Must be sized before restoreColumnChoices writes into it.
        choices = BooleanArray(statusTitles.size)
       restoreColumnChoices()
        applyColumnTitles((adapter as BaseDetailAdapter))
        updateTotalText(totals)
    }

    override fun loadData() {
        // The status string built from the status bits goes in as a query argument.
        val args = mutableListOf<Any>(
                132, pageSize, page, startDate, endDate,
                partnerId, staffId, billStatus, BaseApplication.getUserID())
        dataCapture.query(
                buildDataResponseListener({ res, labels ->
                    if (!BillUtils.isEmptyValue(res)) {
                        // The page advances only after a non-empty result, so an empty page can be
                        // asked for again.
                        page++
                        adapter.setLabels(labels)
                        adapter.addAll(res!!)
                        totals.clear()
                        (adapter.removeAt(adapter.items.lastIndex) as Map<*, *>?)
                                ?.let {
                                    totals.putAll(it.entries.associate { it.key to AppUtils.parse(it.value) })
                                }
                        updateTotalText(totals)
                    }
                }), args)
    }

    override fun reload() {
        // Clears the footer before the first page is fetched again.
        totals.clear()
        updateTotalText(totals)
        super.reload()
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, showAmount: Boolean) {
        val item = adapter.getItem(position) as Map<*, *>? ?: return
        viewHolder as BaseDetailAdapter.RowHolder
        val sl = viewHolder.scrollLayout
        var i = 0
        val itemView = sl.getChildAt(0) as TextView
        // 每列宽度为屏幕宽度的1/5
        val w = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        val lastCol = columnTitles.lastIndex
        // i counts shown columns, so cells are filled left to right with hidden columns skipped;
        // missing scroll cells are added on demand.
        for (ii in 0..lastCol) {
            if (columnChecked[ii]) {
                val rg = if (i < 2) viewHolder.titleColumn.getChildAt(i) else viewHolder.scrollLayout.getChildAt(i - 2)
                val tv = rg as? TextView ?: adapter.addLimitedTextView(viewHolder.scrollLayout, itemView)
                tv.visibility = View.VISIBLE
                tv.text = when (ii) {
                    in 9..13 -> if (showAmount) AppUtils.formatAmount(item[columnTitles[ii]]) else "***"
                    in 14..15 -> if (costPermission && showAmount) AppUtils.formatAmount(item[columnTitles[ii]]) else "***"
                    else -> item[columnTitles[ii]] as CharSequence?
                }
                if (tv.width != w) {
                    tv.width = w
                }
                i++
            }
        }

        // 关闭不能显示的列
        (i - 2..columnTitles.lastIndex)
                .map { sl.getChildAt(it) }
                .forEach { it?.visibility = View.GONE }

    }

    override fun updateTotalText(map: Map<*, *>) {
        val totalsArray = SparseArray<String>()
        // The fold only carries the column index.
        columnTitles.fold(0) { index, s: String ->
            val text = when (index) {
                in 7..8 -> AppUtils.decimal2String(map[s], BillUtils.amountScale)
                in 9..13 -> AppUtils.formatAmount(map[s])
                in 14..15 -> if (viewAmountPermission && costPermission) AppUtils.formatAmount(map[s]) else "***"
                else -> "" // 占位
            }

            // Slot counts checked columns before this one, minus the two in the title column. With
            // all columns checked, column 9 goes to slot 7; with column 0 hidden it goes to slot
            // 6.
            val slot = columnChecked.take(index).count { it } - 2
            if (slot >= 0 && columnChecked[index])
                totalsArray.put(slot, text)

            return@fold index + 1
        }

        (adapter as BaseDetailAdapter).bindFooterValues(totalsArray, columnChecked.count { it } - 2)
    }

    /**
     * Sums, per key, every value whose key names a quantity, an amount or a profit, on top of any
     * total already held.
     */
    protected open fun accumulateTotals(list: List<Map<String, String>>) {
        val totals = totals
        list.forEach { item ->
            item.entries.fold(0) { index, element ->
                // 含有特定字符的
                if (element.key.contains("数量")
                        || element.key.contains("金额")
                        || element.key.contains("毛利")) {
                    totals[element.key] = AppUtils.parse(totals[element.key])
                            .add(element.value.parseDecimal())
                }
                index + 1
            }
        }
    }

    /**
     * An empty response fails with an exception; otherwise its rows are added to totals before it
     * is passed on.
     */
    val responseHandler: (SqlDataResponse) -> SqlDataResponse = { response ->
        response.apply {
            if (isEmpty) {
                throw IllegalStateException("没有找到符合条件的条目数据")
            }
            accumulateTotals(response.toMapList())
        }
    }

    protected open fun restoreColumnChoices() {
        // Seven set bits, so every status is selected by default.
        val defaultStatus = 127L
        var status = arguments?.getLong("status", defaultStatus) ?: defaultStatus
        val bits = StringBuilder()
        var i = 0
        // Reads the mask lowest bit first. A mask of 6 gives "011" and selects statuses 1 and 2;
        // the string ends at the highest set bit.
        while (status > 0) {
            if (status and 1L == 1L) {
                bits.append("1")
                choices[i] = true
            } else {
                bits.append("0")
            }
            status = status ushr 1
            i++
        }

        billStatus = bits.toString()

        // A saved mask of 0 is treated as nothing saved and keeps the current column flags.
        var config = (PrefsHelper.getPrivateSpValue(requireContext(), "${javaClass.simpleName}config", 0L) as Number).toLong()
        if (config > 0) {
            columnChecked.fill(false)
            var ci = 0
            while (config > 0 && ci < columnChecked.size) {
                columnChecked[ci] = config and 1L == 1L
                config = config ushr 1
                ci++
            }
        }
    }

    protected open fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // Headers for the shown columns only; rate columns get a "(%)" suffix.
        adapter.setFooterValues(columnTitles.filterIndexed { ic, cs -> columnChecked[ic] }
                .map {
                    when {
                        it.endsWith("率") -> "$it(%)"
                        it == "备注" -> "附加说明"
                        else -> it
                    }
                }
                .toTypedArray())
    }

    override fun openItem(rowId: Int) {

    }


    override fun onPrimaryAction() {
        // Works on a copy, so a cancelled dialog leaves the column flags as they were.
        DialogUtils.showMultiChoiceDialog(context, columnTitles, columnChecked.copyOf(), this::applyColumnChoice, false, 2)
    }

    override fun onSecondaryAction() {
        DialogUtils.showMultiChoiceWithState(context, statusTitles, choices.copyOf(), this::applyStatusChoice, true)
    }

    /**
     * Footer labels, totals and rows are all rebuilt, as each depends on which columns are shown.
     */
    private fun applyColumnChoice(choice: BooleanArray, canceled: Boolean) {
        if (canceled) return
        choice.forEachIndexed { i, b -> columnChecked[i] = b }
        applyColumnTitles((adapter as BaseDetailAdapter))
        updateTotalText(totals)
        adapter.notifyDataSetChanged()
    }

    private fun applyStatusChoice(choices: BooleanArray, canceled: Boolean) {
        if (canceled) return
        choices.indices.forEach { i -> this.choices[i] = choices[i] }
        // Unlike restoreColumnChoices, the string here has one digit per status, trailing zeros
        // included.
        billStatus = buildString {
            this@BillStatisticFragment2.choices.indices.forEach { append(if (this@BillStatisticFragment2.choices[it]) '1' else '0') }
        }
        // A new status filter needs fresh data from the first page, with totals cleared.
        reload()
    }

}
