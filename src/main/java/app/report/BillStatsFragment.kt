/*
 * Lists sales statistics per trading unit in a paged table of 29 selectable columns, where the
 * first two checked columns stay fixed and the rest scroll sideways. loadData sends a positional
 * request built from the date range, filters and two option flags, adds each page of rows to the
 * adapter and takes the column totals from the last element of each response. bindItem fills each
 * row, and updateTotalText fills the footer totals. Both hide cost or amount values as "***" when
 * permissions are missing. Column choices persist as a bitmask: onDestroyView writes it and
 * restoreColumnChoices reads it back.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.order.parseDecimal
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication

open class BillStatsFragment : BillStatisticFragment2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rows and totals are looked up by these titles, and amountColumns, textColumns,
        // maskedColumns and the footer index lists refer to positions in this array, so reordering
        // it changes which columns get which formatting.
        columnTitles = arrayOf("往来单位编码","往来单位名称","销售比重","利润比重","一般费用","其它收入","赠送数量","销售数量","日销量","赠送成本金额","销售次数","赠送折后金额","销售金额","税额","价税合计","毛利","毛利率","整单优惠额","速记码","别名","联系人","联系电话","地区","销售均价","成本均价","成本金额","折前均价","折前金额","折扣金额")
        // By default only indices 0..16 are checked, that is every column up to and including 毛利率.
        val checked = BooleanArray(29)
        for (i in checked.indices) {
            checked[i] = i < 17
        }
        columnChecked = checked
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Bit i is set for each checked column i, and all 29 columns fit in a Long. With the
        // defaults this gives 2^17 - 1 = 131071.
        var bits: Long = 0
        columnChecked.indices.filter { columnChecked[it] }
            .forEach {
                val mask: Long = 1L shl it
                bits = bits or mask
            }
        // The key uses the runtime class name, so each subclass stores its own column choices.
        PrefsHelper.putLong(
            requireContext(),
            this::class.java.simpleName + "config",
            bits
        )
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Both spinner positions are sent shifted up by one, so position 0 becomes 1 in the
        // request.
        dateTypeIndex = bundle.getInt("dateType", 0) + 1
        targetTypeIndex = bundle.getInt("targetType", 0) + 1
        pageSize = 100
    }

    override fun loadData() {
        // The request is purely positional, so the order of these elements and of the additions
        // below must be kept.
        val url = java.util.ArrayList<Any?>(
            listOf(
                134,
                pageSize,
                page,
                startDate,
                endDate,
                staffId,
                stockId,
                goodsId
            )
        )
        // Adds one 0/1 flag per option in selectedFields, which means two flags.
        selectedFields.forEach {
            if (it) {
                url.add(1)
            } else {
                url.add(0)
            }
        }
        // add(lastIndex, …) inserts the user id before the last option flag. For example, [...,
        // goodsId, f0, f1] becomes [..., goodsId, f0, userId, f1].
        url.add(url.lastIndex, BaseApplication.getUserID())
        url.add(targetTypeIndex)
        url.add(dateTypeIndex)
        val filter = filterBills
        url.add(filter)
        dataCapture.request(buildDataResponseListener({ result, _ ->
            val list = result.toMutableList()
            // the last element of the result holds the column totals
            val map =
                list.removeAt(list.lastIndex) as Map<String, String>
            for ((key, value) in map) {
                // Each response overwrites the totals for its keys, so the footer shows the totals
                // from the latest page.
                totals[key] = value.parseDecimal()
            }
            adapter.addAll(list)
            // Advancing the page only after a successful response means the next loadData asks for
            // the following page.
            page++
            updateTotalText(totals)
        }), url)
    }

    override fun createAdapter(): BaseListAdapter = object : BaseDetailAdapter(
        requireContext()
    ) {
        // Only footer cells whose column passes isAmountColumn(slotColumn(it)) are overwritten,
        // and at most min(child count, columnCount) cells are touched.
        override fun bindFooterValues(values: SparseArray<String>?, columnCount: Int) {
            super.bindFooterValues(values, columnCount)
            val scrollView =
                footerView.findViewById<LinearLayout>(R.id.scrolllayout)
            val count = scrollView.childCount
            (0 until Math.min(count, columnCount)).filter { isAmountColumn(slotColumn(it)) }
                .forEach {
                    val view = scrollView.getChildAt(it) as TextView
                    view.text = values?.get(it)
                }
        }

        override fun bindItem(viewHolder: BaseDetailAdapter.RowHolder, position: Int) {
            this@BillStatsFragment.bindItem(viewHolder, position, this.showAmount)
        }

        override fun onRowSelected(position: Int) {
            openItem(position)
        }
    }.apply {
        binding.containList.setPadding(0, 0, 0, 0)
        binding.containList.setDivider(ColorDrawable(-0x77333334))
        // The divider height is one density unit converted to pixels and truncated to an Int.
        binding.containList.dividerHeight = resources.displayMetrics.density.toInt()
        attachToListView(binding.containList, true)
    }

    /**
     * Columns 0, 1 and 18..22 are shown as raw text with no number formatting.
     */
    protected var textColumns: List<Int> = (0..1) + (18..22)

    /**
     * Columns 6, 7, 8 and 10 use the amount scale and are never masked in rows.
     */
    protected var amountColumns: List<Int> = (6..8) + 10

    override fun isAmountColumn(index: Int): Boolean {
        // A footer slot excludes the two fixed columns, so slot 4 maps to column 6 here.
        return amountColumns.contains(index + 2)
    }

    /**
     * These cost and profit columns show "***" in rows unless showAmount and costPermission are
     * both true.
     */
    protected var maskedColumns: IntArray = intArrayOf(3, 9, 15, 16, 24, 25)

    /**
     * Walks every column and uses columnIndex to count only the checked ones. The first two
     * checked columns go into titleColumn and each later one goes into scroll slot columnIndex -
     * 2.
     */
    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, showAmount: Boolean) {
        val item = adapter.getItem(position) as Map<String, Any?>? ?: return
        val holder = viewHolder as BaseDetailAdapter.RowHolder
        val scrollView = holder.scrollLayout
        val first = scrollView.getChildAt(0) as TextView
        val masks = this.maskedColumns
        val width: Int = (adapter as BaseDetailAdapter).getColumnWidth2()
        var columnIndex = 0
        for (i in 0..this.columnChecked.lastIndex) {
            if (this.columnChecked[i]) {
                var view: TextView? = null
                // the first two columns are fixed, the rest scroll
                if (columnIndex < 2) {
                    val titleView = holder.titleColumn.getChildAt(columnIndex)
                    if (titleView is TextView) view = titleView
                } else {
                    val scrollChild = holder.scrollLayout.getChildAt(columnIndex - 2)
                    if (scrollChild is TextView) view = scrollChild
                }
                if (view == null) {
                    // If the row has no view for this slot yet, a new one is created from the
                    // first scroll child.
                    view = adapter.addLimitedTextView(holder.scrollLayout, first)
                }

                view.visibility = View.VISIBLE
                // The branch order matters here. Column 2 always uses 2 decimals, amount columns
                // come next, then masked columns, then text columns, and any other column depends
                // on showAmount alone.
                val text: CharSequence? = when {
                    i == 2 -> AppUtils.formatAmountScale(
                        item[columnTitles[i]],
                        2
                    )

                    amountColumns.contains(i) -> AppUtils.formatAmountScale(
                        item[columnTitles[i]],
                        BillUtils.amountScale
                    )

                    i in masks -> {
                        if (showAmount && costPermission) {
                            AppUtils.formatAmountScale(
                                item[columnTitles[i]],
                                BillUtils.priceScale
                            )
                        } else {
                            "***"
                        }
                    }

                    textColumns.contains(i) -> item[columnTitles[i]] as CharSequence?
                    showAmount -> AppUtils.formatAmountScale(
                        item[columnTitles[i]],
                        BillUtils.priceScale
                    )

                    else -> "***"
                }
                view.text = text

                columnIndex++

                if (view.width != width) view.setWidth(width)
            }
        }
        ((columnIndex - 2)..this.columnChecked.lastIndex).map { holder.scrollLayout.getChildAt(it) }
            .forEach { it?.visibility = View.GONE }
    }

    override fun updateTotalText(totals: Map<*, *>) {
        // This is the number of footer slots: the checked columns minus the two fixed ones.
        val fmt = columnChecked.filter { it }.count() - 2

        val arr = SparseArray<String>(fmt).apply {
            // Columns 4, 5, 9, 11..15, 17, 25, 27 and 28 are summed in the footer and need only
            // viewAmountPermission.
            val sumIndices: List<Int> = java.util.ArrayList<Int>().apply {
                addAll((4..5).toList())
                add(9)
                addAll((11..15).toList())
                add(17)//整单优惠额
                add(25)//成本金额
                add(27)
                add(28)
            }
            // After the removals this leaves 9, 15 and 25. Because this check runs first, those
            // three also need costPermission, even though 9 and 25 appear in sumIndices.
            val textIndices = maskedColumns.toMutableList().apply {
                remove(3)
                remove(16)
                remove(24)
            }
            var index = 0
            // Removing the value 8 (日销量) leaves 6, 7 and 10, which are shown with the amount scale
            // without any permission check. Any other column gets an empty string.
            val foo = amountColumns.toMutableList()
            foo.remove(8)
            columnChecked.forEachIndexed { i, it ->
                if (it) {
                    // The first two checked columns are fixed and get no footer slot, so slot
                    // index - 2 is used.
                    if (index >= 2) {
                        val a = textIndices.contains(i)
                        val b = a
                        put(
                            index - 2,
                            if (b) {
                                if (costPermission && viewAmountPermission)
                                    AppUtils.formatAmount(totals[columnTitles[i]])
                                else "***"
                            } else if (sumIndices.contains(i)) {
                                if (viewAmountPermission)
                                    AppUtils.formatAmount(totals[columnTitles[i]])
                                else "***"
                            } else if (foo.contains(i)) {
                                AppUtils.formatAmountScale(
                                    totals[columnTitles[i]],
                                    BillUtils.amountScale
                                )
                            } else
                                ""
                        )
                    }
                    index++
                }
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(arr, fmt)
    }

    override fun restoreColumnChoices() {
        val bits: Long =
            PrefsHelper.getLong(requireContext(), this::class.java.simpleName + "config", 0)
        // A stored value of 0 means nothing was saved, so the defaults from onCreate stay in
        // place.
        if (bits > 0) {
            columnChecked.fill(false)
            var bits1 = bits
            run loop@{
                columnChecked.indices.forEachIndexed { index, _ ->
                    if (bits1 <= 0) return@loop
                    val flag: Long = bits1 and 1
                    columnChecked[index] = flag == 1L
                    bits1 = bits1 ushr 1
                }
            }
        }
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        adapter.setFooterValues(columnTitles
            .filterIndexed { index: Int, _: String -> columnChecked[index] }.map {
                // Ratio titles (比重) and 毛利率 get a "(%)" suffix in the header.
                if (it.contains("比重") || "毛利率" == it) "$it(%)" else it
            }.toTypedArray())
    }

    /**
     * Rows reach this method through onRowSelected, so selecting a row has no effect.
     */
    override fun openItem(position: Int) {}
    private var dateTypeIndex = 0
    private var targetTypeIndex = 0
    /**
     * Each flag matches the title at the same index in fieldTitles and is sent as 0 or 1 by
     * loadData.
     */
    protected val selectedFields = booleanArrayOf(
        false, false
    )
    protected var fieldTitles = arrayOf(
        "包含停用的往来单位",
        "赠品是否计入成本"
    )

    override fun onSecondaryAction() {
        DialogUtils.showMultiChoiceWithState(
            context,
            fieldTitles,
            selectedFields.clone(),
            { choice, canceled ->
                if (!canceled) {
                    choice.forEachIndexed { index, it ->
                        selectedFields[index] = it
                    }
                    reload()
                }
            },
            true
        )
    }

    override fun onPrimaryAction() {
        DialogUtils.showMultiChoiceWithState(
            context,
            columnTitles,
            columnChecked.clone(),
            { choice, canceled ->
                if (!canceled) {
                    choice.forEachIndexed { index, it ->
                        columnChecked[index] = it
                    }
                    val adapter = this.adapter as BaseDetailAdapter
                    // After confirming, the header, the footer (built from the totals already
                    // held, without a new request) and the visible rows are all rebuilt for the
                    // new column set.
                    applyColumnTitles(adapter)
                    updateTotalText(this.totals)
                    this@BillStatsFragment.adapter.notifyDataSetChanged()
                }
            },
            true
        )
    }
}
