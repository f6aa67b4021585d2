/*
 * Shows a paged goods sales ranking with twelve columns. loadData posts a positional parameter
 * list to call 131, splits off the last row as totals, adds the other rows and updates the footer.
 * bindItem fills each row's checked columns: the first two go to a fixed title column and the rest
 * to a scrolling layout. Money columns show "***" unless the row is primary, and cost and profit
 * also need the showstock preference. The primary action edits five flags in columnChoices and the
 * secondary action sets filterType and keyword, and both feed the next loadData.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import adapter.BaseDetailAdapter
import adapter.BaseListAdapter

import app.network.ApiQueryParams

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.SalesHistory

import java.math.RoundingMode

import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper

class GoodsSalesRankingFragment : BillStatisticFragment2() {

    /**
     * Holds the spinner position chosen in the filter dialog, sent as a query parameter.
     */
    private var filterType = 0
    /**
     * dateType and targetType hold the argument values plus one, see readArguments.
     */
    private var dateType = 0
    private var targetType = 0
    /**
     * Holds one flag per option in onPrimaryAction's list, in the same order, and only the last
     * option is on by default.
     */
    private var columnChoices = booleanArrayOf(
        false, false, false, false, true
    )

    /**
     * Covers gross profit and gross margin (columns 10 and 11), which need both a primary row and
     * showstock.
     */
    private var hiddenRange = 10..11

    private var keyword = ""

    /** The showstock preference: cost and profit are shown only with it on. */
    private val showStock by lazy { PrefsHelper.getPreferences(requireContext()).getBoolean("showstock", true) }

    private fun isShowStock(): Boolean = showStock

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "商品名称",
            "商品编码",
            "规格",
            "型号",
            "数量",
            "赠送数量",
            "成本均价",
            "平均售价",
            "金额",
            "赠送金额",
            "毛利",
            "毛利率",
        )
        // Every column starts checked, and columnChecked must match columnTitles in length because
        // bindItem and updateTotalText index both by column.
        val length = columnTitles.size
        val ary = BooleanArray(length)
        for (i in 0 until length) {
            ary[i] = true
        }
        columnChecked = ary
    }

    override fun openItem(position: Int) {
        val item: Any? = adapter.getItem(position)
        // Rows that are not maps open nothing.
        val item2 = item as? Map<*, *>? ?: return
        val intent = Intent(context, SalesHistory::class.java)
        intent.putExtra("商品ID", AppUtils.toInt(item2["ProdId"]))
        intent.putExtra("title", BillUtils.nullToEmpty(item2["商品名称"]) + "历史售价")
        intent.putExtra("storeId", branchId)
        intent.putExtra("partnerid", partnerId)
        startActivity(intent)
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // The stored value is one above the argument, so an argument of 0, or a missing one, is
        // sent as 1.
        dateType = args.getInt("dateType", 0) + 1
        targetType = args.getInt("targetType", 0) + 1
        pageSize = 100
    }

    override fun initViews() {
        super.initViews()
        showActionView = false
        binding.root.findViewById<View>(R.id.extraView)?.visibility = View.GONE
        actionResId = R.drawable.ic_baseline_filter_alt_24
    }

    override fun loadData() {
        // The server reads these by position, so the order of every add below matters.
        val params = mutableListOf<Any?>(
            pageSize,
            page,
            startDate,
            endDate,
            partnerId,
            branchId,
            departId,
            staffId,
            BaseApplication.getUserID()
        )
        // Options 3 and 4 are sent as 0/1 numbers, and the default flags give [0, 1].
        val selects = columnChoices.sliceArray(3..4).map { (if (it) 1 else 0) }
        params.addAll(selects)
        params.addAll(listOf(filterType, keyword))
        params.add(targetType)
        params.add(dateType)
        // Options 0 to 2 are sent as a comma list of 1-based positions. For example, flags [true,
        // false, true] give "1,3", and none checked gives "".
        val selects2 = columnChoices.sliceArray(0..2)
        val sb = StringBuilder()
        selects2.forEachIndexed { i, d ->
            if (d) {
                sb.append(i + 1).append(',')
            }
        }
        // The guard skips the trailing comma removal when nothing was appended.
        if (sb.isNotEmpty()) {
            sb.deleteCharAt(sb.lastIndex)
        }
        val s = sb.toString()
        params.add(s)
        params.add("")
        // The filter's bill types and warehouse, the two filter values not sent above.
        params.add(filterBills)
        params.add(stockId)
        // the first parameter keeps its default value
        val observable = dataCapture.postData(131, ApiQueryParams(params))
            .map(responseHandler)
        observable.subscribe(lifecycle, { result ->
            val rows = result.toMapList().toMutableList()
            // the last row holds the totals
            val values = (rows.removeAt(rows.lastIndex) as Map<*, *>).entries
            // The removed last row is the totals row, so it is never shown as an item. Each of its
            // values is parsed into totals under its column name.
            for (entry in values) {
                totals[entry.key as String] = AppUtils.toBigDecimal(entry.value as String)
            }
            // The page moves ahead only after a successful load, so a failed page is asked for
            // again.
            page++
            adapter.setLabels(result.keywords)
            adapter.addAll(rows as Collection<Map<String, String>>)
            updateTotalText(totals)
        }, {
            // Both the error and completion callbacks stop the refresh and load-more indicators.
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
            DialogUtils.showError(context, it)
        }, {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
        })
    }

    override fun bindItem(vh: BaseListAdapter.ViewHolder, position: Int, primary: Boolean) {
        vh as BaseDetailAdapter.RowHolder
        val item = adapter.getItem(position) as? Map<*, *>? ?: return
        val referenceChild = vh.scrollLayout.getChildAt(0) as TextView
        // Every column is one fifth of the screen width.
        val columnWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        // index counts the views that are filled, and column walks every title. Unchecked columns
        // are skipped without using a view.
        var index = 0
        var column = 0
        val size = columnTitles.size
        while (column < size) {
            if (!columnChecked[column]) {
                ++column
                continue
            }
            // The first two shown columns fill the fixed title column, and later ones go to
            // scrollLayout at index - 2.
            val child = if (index < 2)
                vh.titleColumn.getChildAt(index)
            else vh.scrollLayout.getChildAt(index - 2)
            // Missing scroll views are created in the style of the first scroll child.
            val view = child as? TextView ?: adapter.addLimitedTextView(vh.scrollLayout, referenceChild)
            ++index
            view.visibility = View.VISIBLE
            // Columns 4 and 5 are quantities, formatted with amountScale.
            if (column in 4..5) {
                view.text = AppUtils.formatAmountScale(item[columnTitles[column]], BillUtils.amountScale)
            } else if (column == 6) {
                // Average cost needs both a primary row and showstock, and otherwise shows "***".
                var value: String? = "***"
                if (primary && isShowStock()) {
                    value = AppUtils.formatAmountScale(item[columnTitles[column]], BillUtils.priceScale)
                }
                view.text = value
            } else if (column == 7) {
                view.text = if (primary) AppUtils.formatAmountScale(item[columnTitles[column]], BillUtils.priceScale) else "***"
            } else if (column == 8 || column == 9) {
                view.text = if (primary) AppUtils.formatAmount(item[columnTitles[column]]) else "***"
            } else if (column in hiddenRange) {
                if (primary && isShowStock()) {
                    view.text = AppUtils.formatAmount(item[columnTitles[column]])
                } else {
                    view.text = "***"
                }
            } else {
                view.text = item[columnTitles[column]] as CharSequence?
            }
            // Width is set only when it differs from the target.
            if (view.width != columnWidth) {
                view.width = columnWidth
            }
            ++column
        }
        // Hides scroll children past those filled. For example, 7 shown columns fill 5 scroll
        // views, so hiding starts at child 5.
        for (k in index - 2..columnTitles.lastIndex) {
            vh.scrollLayout.getChildAt(k)?.visibility = View.GONE
        }
    }


    override fun updateTotalText(datas: Map<*, *>) {
        // The footer covers only scroll columns, so the two title columns are left out of the
        // count.
        val count = columnChecked.count { it } - 2
        val values = SparseArray<String>(count)
        var column = 0
        columnChecked.forEachIndexed { i, b ->
            if (b) {
                if (column >= 2) {
                    // Only the gross profit total needs viewAmountPermission and showstock.
                    // Average cost, average price and gross margin get an empty footer.
                    var value = if (i == 10) {
                        if (viewAmountPermission && isShowStock()) {
                            AppUtils.formatAmount(datas[columnTitles[i]])
                        } else "***"
                    } else if (i == 8 || i == 9) {
                        AppUtils.formatAmount(datas[columnTitles[i]])
                    } else if (i in 4..5) {
                        AppUtils.formatAmountScale(datas[columnTitles[i]], BillUtils.amountScale)
                    } else {
                        ""
                    }
                    // Footer slots are numbered from the first scroll column, so the third shown
                    // column goes to slot 0.
                    values.put(column - 2, value)
                }
                column++
            }
        }

        (adapter as BaseDetailAdapter).bindFooterValues(values, count)
    }

    override fun accumulateTotals(datas: List<Map<String, String>>) {
        super.accumulateTotals(datas)
        datas.forEach {
            // super runs first with the raw margin. Each row's margin is then rounded to two
            // places, half up (12.345 becomes 12.35), and written back into the row, which must be
            // a mutable map.
            val value = AppUtils.toBigDecimal(it["毛利率"]).setScale(2, RoundingMode.HALF_UP).toPlainString()
            (it as MutableMap<String, String>)["毛利率"] = value
        }
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // Footer titles gain "(%)" when they contain 率, so 毛利率 becomes 毛利率(%).
        adapter.setFooterValues(columnTitles.map {
            var title = it
            if (title.contains("率")) {
                title += "(%)"
            }
            title
        }.toTypedArray())
    }

    override fun onSecondaryAction() {
        val view = View.inflate(context, R.layout.listfilter, null)
        val filterContent = view.findViewById<TextView>(R.id.textView)
        val keyword = view.findViewById<TextView>(R.id.accountno)
        view.findViewById<View>(R.id.ordername).visibility = View.GONE
        view.findViewById<View>(R.id.ordertype).visibility = View.VISIBLE
        val filterType = view.findViewById<TextView>(R.id.textView3)
        val spinner = view.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinneritem,
            R.id.textView,
            resources.getStringArray(R.array.goods_sales_ranking_filter)
        )
        filterType.text = "过滤类型"
        filterContent.text = "过滤内容"
        // Confirm stores the spinner position and keyword, goes back to page 1, clears the list
        // and loads again. Cancel changes nothing.
        AlertDialog.Builder(requireContext())
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.confirm) { _, _ ->
                this.filterType = spinner.selectedItemPosition
                this.keyword = keyword.text.toString()
                page = 1
                adapter.clearItems()
                loadData()
            }
            .show()
    }

    override fun isAmountColumn(column: Int): Boolean {
        // The column is counted from the first scroll column, so 2 and 3 map to the quantity
        // columns 4 and 5.
        return column + 2 in 4..5
    }

    override fun onPrimaryAction() {
        val context = context
        val items = arrayOf("停用", "停购", "停销", "赠品计入销售成本", "只显示数量不为0商品")
        // The dialog edits a copy, so columnChoices changes only when the choice is confirmed.
        DialogUtils.showMultiChoiceWithState(
            context,
            items,
            columnChoices.copyOf(columnChoices.size),
            { choice, cancelled ->
                if (!cancelled) {
                    choice.forEachIndexed { index, checked ->
                        columnChoices[index] = checked
                    }
                    // The new flags take effect through reload.
                    reload()
                }
            },
            true
        )
    }
}
