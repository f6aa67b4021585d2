/*
 * Shows a paged statistic report whose rows are maps keyed by column title, with all 18 columns
 * visible at first. readArguments sets the two organize ids and the date range. loadData posts
 * them with the inherited paging and filter fields, and each successful page is appended to the
 * adapter before page advances. bindItem and updateTotalText walk columnChecked the same way: the
 * first two visible columns go to the fixed title column, and every later visible column maps to a
 * scroll-area or footer slot numbered from zero.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils

class DeliveryStatisticPage : BillStatisticFragment2() {

    private var fhOrganizeId = 0
    private var yhOrganizeId = 0
    private var reportTitle: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf<String>(
            "单据日期",
            "单据编号",
            "商品编码",
            "商品名称",
            "审核状态",
            "要货机构",
            "要货数量",
            "确认数量",
            "发货数量",
            "收货数量",
            "要货金额",
            "确认金额",
            "发货金额",
            "收货金额",
            "收货退货数量",
            "收货退货金额",
            "发货退货数量",
            "发货退货金额"
        )
        // Every column starts checked, and the array stays index-aligned with columnTitles, which
        // bindItem and updateTotalText both rely on.
        columnChecked = BooleanArray(columnTitles.size, init = {true})
    }


    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // The ids arrive as strings and are converted with AppUtils.toInt before loadData sends
        // them.
        fhOrganizeId = AppUtils.toInt(args.getString("organizeid_fh"))
        yhOrganizeId = AppUtils.toInt(args.getString("organizeid_yh"))
        // Both dates default to an empty string when the argument is absent.
        startDate = args.getString("startdate", "")
        endDate = args.getString("enddate", "")
    }


    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }


    override fun loadData() {
        // ApiQueryParams takes its values by position, so swapping yhOrganizeId and fhOrganizeId
        // would send each id in the other's slot.
        val request = dataCapture.postData(
            145,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                goodsId,
                yhOrganizeId,
                fhOrganizeId,
                staffId,
                departId,
                0,
                BaseApplication.getUserID()
            )
        )
        request.map { responseHandler(it) }.subscribe(
            lifecycle,
            {
                val rows = it.toMapList()
                // Only the rows before the final one are added, so a response of 21 rows adds 20
                // items.
                adapter.addAll(rows.subList(0, rows.lastIndex))
                // The inherited totals map is not changed here; the footer is redrawn from
                // whatever it already holds.
                updateTotalText(totals)
                // page advances only on success, so after a failed load the next call asks for the
                // same page again.
                page++
            },
            {
                // On error, both the refresh and load-more indicators are stopped before the error
                // dialog is shown.
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
                DialogUtils.showError(context, it)
            },
            {
                // The completion callback stops both indicators as well.
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
            }
        )
    }


    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, clearHeights: Boolean) {
        // A missing item makes the method return without touching the row views; a present item is
        // read as a map from column title to text.
        val row = adapter.getItem(position)?.let { it as Map<String, String> } ?: return
        val heightState = { holder as BaseDetailAdapter.RowHolder }.invoke()
        var columnIndex = 0
        var matchedIndex = 0
        val labels = columnTitles
        // The first scroll child is the template for any TextView that has to be added, so the row
        // layout must already hold at least one.
        val template = heightState.scrollLayout.getChildAt(0) as TextView
        // Each column gets a fifth of the screen width, for example 216 px on a 1080 px screen.
        val columnWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        val endIndex = labels.lastIndex
        // The loop visits columnIndex 0 through endIndex, while matchedIndex counts only the
        // checked columns seen so far.
        if (endIndex >= 0) {
            columnIndex = 0
            while (true) {
                if (columnChecked[columnIndex]) {
                    // the first two visible columns live in the fixed title column
                    val target = if (matchedIndex < 2) {
                        heightState.titleColumn.getChildAt(matchedIndex)
                    } else {
                        heightState.scrollLayout.getChildAt(matchedIndex - 2)
                    }
                    // If the slot does not exist yet, a new TextView built from the template is
                    // appended to the scroll layout.
                    val view = target as? TextView
                        ?: adapter.addLimitedTextView(heightState.scrollLayout, template)
                    view.visibility = View.VISIBLE
                    view.text = row.get(columnTitles[columnIndex])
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
        // Scroll children from matchedIndex - 2 onward are hidden. With all 18 columns checked,
        // slots 0 to 15 hold data and 16 to 17 are hidden; getChildAt past the last child returns
        // null, which the safe call skips.
        columnIndex = matchedIndex - 2
        for (childIndex in columnIndex..labels.lastIndex) {
            heightState.scrollLayout.getChildAt(childIndex)?.visibility = View.GONE
        }
    }


    override fun updateTotalText(totals: Map<*, *>) {
        // The first two visible columns sit in the title column and get no footer slot, so all 18
        // checked gives 16 footer values.
        val footerCount = columnChecked.count { it } - 2
        val footerValues = SparseArray<String>(footerCount)
        val labels = columnTitles
        var sourceIndex = 0
        var targetIndex = 0
        for (isChecked in columnChecked) {
            val currentIndex = sourceIndex
            sourceIndex++
            if (isChecked) {
                if (targetIndex >= 2) {
                    // The scale depends on the original column index: 6 to 9, 14 and 16 use
                    // BillUtils.amountScale; 10 to 13, 15 and 17 use BillUtils.rateScale; any
                    // other column gets an empty string.
                    val value = when (currentIndex) {
                        in 6..9 -> AppUtils.formatAmountScale(
                            totals.get(labels[currentIndex as Int]),
                            BillUtils.amountScale
                        )

                        in 10..13 -> AppUtils.formatAmountScale(
                            totals.get(labels[currentIndex as Int]),
                            BillUtils.rateScale
                        )

                        14, 16 -> AppUtils.formatAmountScale(
                            totals.get(labels[currentIndex as Int]),
                            BillUtils.amountScale
                        )

                        15, 17 -> AppUtils.formatAmountScale(
                            totals.get(labels[currentIndex as Int]),
                            BillUtils.rateScale
                        )

                        else -> ""
                    }
                    // Footer keys start at zero for the third visible column, so with every column
                    // checked, column 6 lands at key 4.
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


    /**
     * True when columnIndex + 2 is 6, 7, 8, 9, 14 or 16, so columnIndex 4 gives true and
     * columnIndex 10 gives false.
     */
    override fun isAmountColumn(columnIndex: Int): Boolean {
        return arrayOf<Int>(6, 7, 8, 9, 14, 16).contains(
            columnIndex + 2
        )
    }
}
