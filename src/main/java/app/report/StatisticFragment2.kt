/*
 * Shows a paged report with a totals footer and a configurable set of columns for requested,
 * confirmed, shipped, received and outstanding goods per bill line. onCreate fixes the column
 * titles, which also serve as the keys of each row map, and marks every column visible. loadData
 * posts one page and appends its rows to the adapter. bindItem and updateTotalText lay out only
 * the checked columns: the first two go in a fixed title column and the rest in a scrolling
 * layout. Indexes 6 to 16 (even) are amounts masked without permission, and 5 to 15 (odd) are
 * quantities.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import app.network.ApiQueryParams
import app.util.BillUtils
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class StatisticFragment2 : BillStatisticFragment2() {

    /**
     * readArguments sets this to the "dateType" argument plus one, so an absent argument gives 2.
     * The value is sent with the query.
     */
    private var dateType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "单据日期", "单据编号", "商品编码",
            "商品名称", "单位", "要货数量",
            "要货金额", "确认数量", "确认金额",
            "发货数量", "发货金额", "收货数量",
            "收货金额", "未发货数量", "未发货金额",
            "未收货数量", "未收货金额", "库存数量",
            "审核人", "制单人", "经手人",
            "发货机构编码", "发货机构", "部门名称",
            "到货日期",
        )
        val size = columnTitles.size
        // Every column starts checked, and both layout methods read this array to decide which
        // columns appear.
        columnChecked = BooleanArray(size) { true }
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        dateType = args.getInt("dateType", 1) + 1
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // Paging uses pageSize and page, and page advances only after a successful response. The
        // user id is passed in two positions of the params.
        val response =
            dataCapture.postData(
                call = 163,
                params = ApiQueryParams(
                    pageSize, page,
                    this.startDate, this.endDate,
                    this.goodsId, this.branchId, this.departId, 0,
                    BaseApplication.getUserID(), this.staffId,
                    this.dateType, "", "", "", BaseApplication.getUserID(),
                ))
        // On error, both the refresh and load-more indicators stop and the error is shown. On
        // completion, the indicators stop without a message.
        response.map(responseHandler).subscribe(lifecycle,
            {
                val list = it.toMapList()
                // the last row is left out of the list
                adapter.addAll(list.subList(0, list.lastIndex))
                updateTotalText(totals)
                page++
            },
            {
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
                DialogUtils.showError(context, it)
            },
            {
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
            }
        )
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, viewAmount: Boolean) {
        // Rows are maps keyed by the column titles, so the title at index i is also the field read
        // for that column.
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val holder1 = holder as BaseDetailAdapter.RowHolder
        val titles = (holder1.scrollLayout.getChildAt(0) as TextView)
        // Each visible column is one fifth of the screen width, so five columns fit across.
        val columnWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5

        var index = 0
        val endIndex = columnTitles.lastIndex

        for (i in 0..endIndex) {
            if (!columnChecked[i]) continue
            // the first two visible columns sit in the fixed title column
            var tv: TextView? = if (index < 2) {
                holder1.titleColumn.getChildAt(index) as? TextView
            } else {
                holder1.scrollLayout.getChildAt(index - 2) as? TextView
            }
            if (tv == null) {
                // When the scroll layout has too few cells, addLimitedTextView creates one from
                // the scroll layout and its first child.
                tv = (adapter).addLimitedTextView(holder1.scrollLayout, titles)
            }
            tv.visibility = View.VISIBLE
            // Amount cells show "***" when viewAmount is false, and every other cell shows the raw
            // map value.
            tv.text = if (i in intArrayOf(6, 8, 10, 12, 14, 16)) {
                if (viewAmount) AppUtils.formatAmount(item[columnTitles[i]])
                else "***"
            } else {
                item[columnTitles[i]]
            }
            index++
            if (tv.width != columnWidth) {
                tv.width = columnWidth
            }
        }

        // This hides the scroll cells past the last used one. With 10 checked columns, cells 0 to
        // 7 hold columns, and cells 8 to 24 are hidden where they exist.
        for (tv in (index - 2..columnTitles.lastIndex)
            .map { holder1.scrollLayout.getChildAt(it) }) {
            tv ?: continue
            tv.visibility = View.GONE
        }
    }

    override fun updateTotalText(total: Map<*, *>) {
        val colCount = columnChecked.count { it }
        // Footer keys match scroll positions. For example, with only column 1 unchecked, column 6
        // is counted with col2 = 5 and is stored at key 3.
        val sparseArray = SparseArray<String>(colCount - 2)
        var col = 0
        var col2 = 0
        for (checked in columnChecked) {
            if (checked) {
                if (col2 >= 2) {
                    // col indexes columnTitles while col2 counts only checked columns. Amounts are
                    // masked without permission, quantities use the amount scale, and the rest
                    // stay blank.
                    sparseArray.put(col2 - 2, if (col in intArrayOf(6, 8, 10, 12, 14, 16)) {
                        if (viewAmountPermission) AppUtils.formatAmount(total[columnTitles[col]])
                        else "***"
                    } else if (col in intArrayOf(5, 7, 9, 11, 13, 15)) {
                        AppUtils.formatAmountScale(total[columnTitles[col]], BillUtils.amountScale)
                    } else ""
                    )
                }
                col2++
            }
            col++
        }
        (adapter as BaseDetailAdapter).bindFooterValues(sparseArray, colCount - 2)
    }

    override fun isAmountColumn(column: Int): Boolean {
        // The given column is shifted up by two before testing against 5, 7, 9, 11, 13 and 15. So
        // 3 gives 5 and returns true, while 4 gives 6 and returns false.
        return (column + 2) in intArrayOf(5, 7, 9, 11, 13, 15)
    }
}
