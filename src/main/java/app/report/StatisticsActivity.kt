/*
 * Shows a paged bill-detail report for one AutoID in a list whose rows have a fixed title column
 * and a horizontally scrolling part. onCreate sets sixteen column titles, all checked, and
 * readArguments stores the id. loadData posts query 160 for the current page, appends rows and
 * refreshes the footer totals. bindItem and updateTotalText both skip the first two checked
 * columns, so scroll child or footer slot n belongs to the (n+2)th checked column.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import flow.FlowConsume
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.network.ApiQueryParams
import app.network.NetApis

class StatisticsActivity : BillStatisticFragment2() {
    /**
     * Bundle.getInt gives 0 when the "AutoID" key is missing, and 0 is also used until
     * readArguments runs.
     */
    private var autoId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.columnTitles = arrayOf("单据类型", "单据日期", "单据编号", "往来机构", "商品编码", "商品名称",
                "单位", "商品数量", "经手人", "制单人", "审核人", "单据状态", "仓库编码", "仓库名称", "单据备注", "摘要")
        val checked = BooleanArray(columnTitles.size)
        for (i in checked.indices) checked[i] = true
        this.columnChecked = checked
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        autoId = arguments.getInt("AutoID")
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }


    override fun loadData() {
        // The page counter moves on only after a successful response, so a failed load asks for
        // the same page again.
        dataCapture.post(160, ApiQueryParams(pageSize, page, autoId, 0, BaseApplication.getUserID()))
            .map(responseHandler)
            .subscribe(lifecycle, FlowConsume { sql: SqlDataResponse ->
                val content = sql.toMapList()
                // The last map of each response is not added as a row.
                adapter.addAll(content.subList(0, content.lastIndex))
                updateTotalText(totals)
                this.page += 1
            }, FlowConsume { throwable: Throwable ->
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
                DialogUtils.showError(context, throwable)
            }, {
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
            })
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, isFooter: Boolean) {
        val dataMap = adapter.getItem(position) as MutableMap<String, String>? ?: return
        val holder = holder as BaseDetailAdapter.RowHolder
        val title = holder.scrollLayout.getChildAt(0) as TextView
        val screenWidth = (adapter as BaseDetailAdapter).getScreenWidth()
        // Every cell gets one fifth of the screen width, e.g. 1080 px gives 216 px.
        val lengthWidth = screenWidth / 5
        val lastIndex = columnTitles.lastIndex
        var k = 0
        if (lastIndex >= 0) {
            for (i in 0 until lastIndex + 1) {
                if (columnChecked[i]) {
                    // The first two shown columns sit in the fixed title column, the rest in the scrolling row
                    val innerView =
                            if (k < 2) holder.titleColumn.getChildAt(k) as? TextView ?: null else holder.scrollLayout.getChildAt(k - 2) as? TextView ?: null
                    // When no child exists at that slot yet, a new text view is added to the
                    // scroll layout, based on the title view.
                    val columnTv = if (innerView == null) adapter.addLimitedTextView(holder.scrollLayout, title) else innerView
                    columnTv.visibility = View.VISIBLE
                    // Row maps are keyed by column title.
                    val text = dataMap[columnTitles[i]]
                    columnTv.text = text
                    k++
                    if (columnTv.width != lengthWidth) columnTv.width = lengthWidth
                }
                if (i == lastIndex) break
            }
        }
        // Hides scroll children left over from a binding with more checked columns; with all 16
        // checked, k is 16, so children 14 onward are hidden.
        val addView = k - 2..columnTitles.lastIndex
        for (r in addView) {
            holder.scrollLayout.getChildAt(r)?.visibility = View.GONE
        }
    }

    override fun updateTotalText(values: Map<*, *>) {
        // Footer slots cover only the checked columns after the first two.
        val extraCount = columnChecked.count { it } - 2
        val totalTexts = SparseArray<String>(extraCount)
        val adapter = adapter as BaseDetailAdapter

        var k = 0
        var idx = 0
        for (c in columnChecked) {
            k++
            if (c) {
                if (idx >= 2) {
                    var str = ""
                    val keyIndex = k - 1
                    // Only column 7 gets a formatted total; the other footer slots hold empty
                    // strings. With all columns checked, column 7 lands in footer slot 5.
                    if (keyIndex == 7)
                        str = AppUtils.formatAmountScale(values[columnTitles[keyIndex]], BillUtils.amountScale)
                    totalTexts.put(idx - 2, str)
                }
                idx += 1
            }
        }
        adapter.bindFooterValues(totalTexts, extraCount)
    }

    override fun isAmountColumn(position: Int): Boolean {
        // Slot 5 maps to title index 7, which matches the footer layout only while columns 0 to 6
        // are all checked.
        return position + 2 == 7
    }
}
