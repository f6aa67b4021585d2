/*
 * Shows a paged statistic report with 36 columns, the first 22 visible at first, and lets the user
 * change both the visible columns and two query flags. loadData sends the filter fields as a
 * positional list. Its listener moves the last returned row into totals as BigDecimal values and
 * appends the remaining rows. bindItem and updateTotalText place the first two visible columns in
 * the fixed title column and number the later ones from zero, masking columns 2 to 21 with "***"
 * when their flag is false. Confirming the dialogs of onPrimaryAction and onSecondaryAction either
 * redraws or reloads the list.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.order.parseDecimal
import app.util.AppUtils
import app.util.DialogUtils

class SettlementStatisticPage : BillStatisticFragment2() {

    /**
     * Holds 0 or 1, starts at 0 and is changed only in onSecondaryAction.
     */
    private var showDisabled = 0
    private var showZeroBalance = 0
    private var dateType = 0
    private var targetType = 0
    private var filterText: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf<String>(
            "结算单位编码",
            "结算单位名称",
            "期前预收款",
            "期前预付款",
            "期前应收款",
            "期前应付款",
            "本期应收款",
            "本期已收款",
            "本期已付款",
            "本期应付款",
            "本期预收款",
            "本期预付款",
            "期末应收款",
            "期末应付款",
            "期末预收款",
            "期末预付款",
            "期前应收预收合计",
            "期前应付预付合计",
            "本期应收预收合计",
            "本期应付预付合计",
            "期末应收预收合计",
            "期末应付预付合计",
            "编码",
            "速记码",
            "别名",
            "所属地区",
            "单位税号",
            "开户账号",
            "对口联系人",
            "联系人",
            "电子邮件",
            "移动电话",
            "联系电话",
            "传真",
            "邮政编码",
            "地址"
        )
        // Columns 0 to 21 start checked and 22 to 35 start unchecked, so the first view shows 22
        // columns.
        columnChecked = BooleanArray(columnTitles.size) { (it < 22) }
    }


    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // Kept as 0 or 1 to match the dialog in onSecondaryAction; an absent argument gives 1.
        showZeroBalance = args.getInt("showZero", 1)
        // Both types are shifted up by one, so an argument of 0, or an absent one, is sent as 1.
        dateType = args.getInt("dateType", 0) + 1
        targetType = args.getInt("targetType", 0) + 1
    }


    override fun initViews() {
        super.initViews()
        showSecAction = true
        showVane = false
    }


    override fun loadData() {
        // The request values go in a positional list, so their order must stay as is. showDisabled
        // and showZeroBalance are read at call time, which is why onSecondaryAction reloads after
        // changing them.
        dataCapture.load(
            buildDataResponseListener({ rows, _ ->
                val totals = totals
                // the last row holds the totals
                val footer = (rows as MutableList<*>).removeAt(rows.lastIndex) as Map<*, *>
                // Every value of that row is converted with AppUtils.toBigDecimal and stored under
                // its key in the inherited totals map, replacing any earlier entry with the same
                // key.
                for ((key, value) in footer.entries) {
                    totals[key] = AppUtils.toBigDecimal(value)
                }
                // Only the remaining rows reach the adapter, because removeAt has already taken
                // the last one out of the list.
                adapter.addAll(rows)
                updateTotalText(totals)
                // page advances only after a successful page, so the next call fetches the
                // following one.
                page++
            }),
            listOf<Any?>(
                173,
                pageSize,
                page,
                startDate,
                endDate,
                partnerId,
                staffId,
                "-1",
                showDisabled,
                targetType,
                dateType,
                1,
                showZeroBalance,
                BaseApplication.getUserID(),
                0,
                0,
                branchId
            )
        )
    }


    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, clearHeights: Boolean) {
        val row = adapter.getItem(position)?.let { it as Map<String, String> } ?: return
        val state = { holder as BaseDetailAdapter.RowHolder }.invoke()
        val labels = columnTitles
        var columnIndex = 0
        var matchedIndex = 0
        val template = state.scrollLayout.getChildAt(0) as TextView
        val columnWidth = (adapter as BaseDetailAdapter).columnWidth2
        val endIndex = labels.lastIndex
        if (endIndex >= 0) {
            columnIndex = 0
            while (true) {
                if (columnChecked[columnIndex]) {
                    // the first two visible columns live in the fixed title column
                    val target = if (matchedIndex < 2) {
                        state.titleColumn.getChildAt(matchedIndex)
                    } else {
                        state.scrollLayout.getChildAt(matchedIndex - 2)
                    }
                    val view = target as? TextView
                        ?: adapter.addLimitedTextView(state.scrollLayout, template)
                    view.visibility = View.VISIBLE
                    // Columns 2..21 show formatted amounts only when clearHeights is true.
                    // Otherwise they show "***".
                    if (columnIndex in 2..21) {
                        view.text = if (clearHeights) AppUtils.formatAmount(row.get(labels[columnIndex])) else "***"
                    } else {
                        // Columns outside 2 to 21 (the two leading columns and 22 to 35) show the
                        // row text unchanged.
                        view.text = row.get(labels[columnIndex])
                    }
                    matchedIndex++
                    if (view.width != columnWidth) {
                        view.setWidth(columnWidth)
                    }
                }
                if (columnIndex == endIndex) {
                    break
                }
                columnIndex++
            }
        }
        // Scroll slots from matchedIndex - 2 onward are hidden. With the default 22 columns, slots
        // 0 to 19 show data and slots 20 up to 35 are hidden where they exist.
        columnIndex = matchedIndex - 2
        for (childIndex in columnIndex..labels.lastIndex) {
            state.scrollLayout.getChildAt(childIndex)?.visibility = View.GONE
        }
    }


    override fun updateTotalText(totals: Map<*, *>) {
        // Footer slots cover only the visible columns after the first two, so the default 22
        // columns give 20 slots.
        val footerCount = columnChecked.count { it } - 2
        val footerValues = SparseArray<String>(footerCount)
        var sourceIndex = 0
        var targetIndex = 0
        for (isChecked in columnChecked) {
            val currentIndex = sourceIndex
            sourceIndex++
            if (isChecked) {
                if (targetIndex >= 2) {
                    // Here viewAmountPermission, not clearHeights, decides whether amounts are
                    // formatted or masked; columns outside 2 to 21 get an empty footer.
                    val value = when (currentIndex) {
                        in 2..21 -> (if (viewAmountPermission) AppUtils.formatAmount(
                            totals.get(
                                columnTitles[currentIndex as Int]
                            )
                        ) else "***")

                        else -> ""
                    }
                    // Keys start at zero for the third visible column, so by default column 2
                    // lands at key 0 and column 21 at key 19.
                    footerValues.put(targetIndex - 2, value)
                }
                targetIndex++
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(
            footerValues,
            footerCount
        )
    }


    override fun accumulateTotals(rows: List<Map<String, String>>) {
        val mutableTotals = totals
        for (row in rows!!) {
            for ((key, value) in row!!.entries) {
                // For every key in every row, the value parsed with parseDecimal is added to that
                // key's running total, so two rows holding 10 and 5 under one key raise it by 15.
                mutableTotals[key] = AppUtils.toBigDecimal(mutableTotals.get(key))
                    .add(value.parseDecimal())
            }
        }
    }


    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        val visibleTitles = ArrayList<String>()
        // Titles of checked columns are collected in column order, the same order in which
        // bindItem fills the slots.
        for ((index, title) in columnTitles.withIndex()) {
            if (columnChecked[index]) {
                visibleTitles.add(title)
            }
        }
        adapter.setFooterValues(visibleTitles.toTypedArray<String>())
    }


    override fun onSecondaryAction() {
        val labels = arrayOf<String>(
            "显示停用",
            "显示期末余额为零的往来单位"
        )
        val currentValues = arrayOf<Int>(
            showDisabled, showZeroBalance
        )
        val checked = ArrayList<Boolean>(2)
        // Each stored flag becomes a checkbox state: 1 is checked and anything else is unchecked.
        for (index in 0..1) {
            checked.add(currentValues[index] == 1)
        }
        DialogUtils.showMultiChoiceWithState(
            context,
            labels,
            checked.toBooleanArray(),
            { selection, cancelled ->
                if (!cancelled) {
                    // Confirmed choices are written back as 1 or 0; cancelling leaves both flags
                    // unchanged.
                    showDisabled = if (selection[0]) 1 else 0
                    showZeroBalance = if (selection[1]) 1 else 0
                    // Clearing the items and resetting page to 1 makes the reload start from the
                    // first page instead of appending to the old list.
                    adapter.clearItems()
                    page = 1
                    loadData()
                }
            },
            true
        )
    }


    override fun onPrimaryAction() {
        val labels = columnTitles
        // The dialog works on a copy, so a cancelled dialog leaves columnChecked untouched.
        val selection = columnChecked.copyOf()
        DialogUtils.showMultiChoiceDialog(
            context,
            labels,
            selection,
            { checked, cancelled ->
                if (!cancelled) {
                    // The confirmed array is copied into the existing columnChecked. Titles,
                    // footer and rows are then redrawn from the new selection without reloading
                    // data.
                    System.arraycopy(checked, 0, columnChecked, 0, checked.size)
                    applyColumnTitles(adapter as BaseDetailAdapter)
                    updateTotalText(totals)
                    adapter.notifyDataSetChanged()
                }
            },
            false,
            2
        )
    }
}
