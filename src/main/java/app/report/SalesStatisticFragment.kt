/*
 * Shows a paged, horizontally scrolling fifteen-column report on top of BillStatisticFragment2,
 * with each column title doubling as the key into a row map. readArguments stores organization,
 * count-type and date-type filters, and loadData sends them with the goods, department and staff
 * filters as request 151. Each successful page is appended to the adapter minus its last row, the
 * footer is redrawn from the shared totals map, and page advances. bindItem and updateTotalText
 * both count visible columns through columnChecked, so the first two visible columns are pinned
 * and row and footer cells line up by scroll position.
 */
package app.report

import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import app.network.ApiQueryParams
import app.network.NetApis
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class SalesStatisticFragment : BillStatisticFragment2() {

    private var organizeId = 0
    private var countType = 0
    private var dateType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "单据日期", "单据编号", "赠品", "商品编码", "商品名称", "单价", "单据数量", "折后金额", "机构编码", "机构名称", "商品基本单位", "换算比率", "销售数量", "单位数量", "单据单位"
        )
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        organizeId = arguments.getInt("organizeid", 0)
        // Missing keys default to 1, and the values are sent as read, with no offset applied.
        countType = arguments.getInt("countType", 1)
        dateType = arguments.getInt("dateType", 1)
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // ApiQueryParams takes its values by position, so this order is what request 151 receives.
        dataCapture.postData(
            151,
            ApiQueryParams(pageSize, page, startDate, endDate, countType, dateType, organizeId, goodsId, departId, staffId, 0, 0, BaseApplication.getUserID())
        )
            .map(responseHandler)
            .subscribe(
                lifecycle,
                { response ->
                    val list = response.toMapList()
                    // the last row is left out of the list
                    adapter.addAll(list.subList(0, list.lastIndex))
                    updateTotalText(totals)
                    // Page advances only on success, so a failed load leaves it unchanged.
                    page += 1
                },
                { error ->
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                    DialogUtils.showError(context, error)
                },
                {
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                }
            )
    }

    override fun isAmountColumn(index: Int): Boolean {
        // Adds 2 before testing, so only indices 4 and 10 return true: for example, 4 + 2 = 6.
        return (index + 2) in intArrayOf(6, 12)
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, canViewAmount: Boolean) {
        val map = adapter.getItem(position) as MutableMap<String, Any?>? ?: return
        val rowHolder = holder as BaseDetailAdapter.RowHolder
        val anchorTitle = (rowHolder.scrollLayout.getChildAt(0) as TextView)
        // Each cell gets one fifth of the screen width: 1080 px gives 216 px.
        val measuredWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var visibleIndex = 0
        for (index in columnTitles.indices) {
            if (!columnChecked[index]) continue
            // With all 15 checked, columns 0 and 1 fill titleColumn, column 2 lands at scroll
            // child 0, and column 14 at child 12. A missing child is created through
            // addLimitedTextView.
            val textView = if (visibleIndex < 2) {
                rowHolder.titleColumn.getChildAt(visibleIndex)
            } else {
                rowHolder.scrollLayout.getChildAt(visibleIndex - 2)
            } as? TextView ?: adapter.addLimitedTextView(rowHolder.scrollLayout, anchorTitle)

            textView.visibility = View.VISIBLE
            // Column 2 shows one of two fixed labels depending on toBoolean, and column 7 is an
            // amount masked as *** without permission. The other columns show the raw map value
            // cast to CharSequence.
            textView.text = when (index) {
                2 -> {
                    if (AppUtils.toBoolean(map[columnTitles[index]])) "是" else "否"
                }

                7 -> {
                    if (canViewAmount) AppUtils.formatAmount(map[columnTitles[index]]) else "***"
                }

                else -> {
                    map[columnTitles[index]] as CharSequence?
                }
            }
            visibleIndex += 1
            if (textView.width != measuredWidth) {
                textView.width = measuredWidth
            }
        }
        // With all 15 checked, visibleIndex ends at 15, so scroll children 13 and 14 are hidden if
        // a wider earlier binding left them behind.
        for (child in (visibleIndex - 2)..columnTitles.lastIndex) {
            rowHolder.scrollLayout.getChildAt(child)?.visibility = View.GONE
        }
    }

    override fun updateTotalText(data: Map<*, *>) {
        // All 15 checked gives 13 footer slots keyed 0 to 12.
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
            val value = when (index) {
                // Columns 6 and 12 are formatted with BillUtils.amountScale and shown regardless
                // of permission. Column 7 is masked like in bindItem, and every other footer cell
                // is blank.
                6, 12 -> {
                    AppUtils.formatAmountScale(data[columnTitles[index]], BillUtils.amountScale)
                }

                7 -> {
                    if (viewAmountPermission) AppUtils.formatAmount(data[columnTitles[index]]) else "***"
                }

                else -> {
                    ""
                }
            }
            sparse.put(visibleIndex - 2, value)
            visibleIndex += 1
        }
        (adapter as BaseDetailAdapter).apply {
            bindFooterValues(sparse, totalSize)
        }
    }

}
