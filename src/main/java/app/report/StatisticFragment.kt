/*
 * Shows a report whose columns the user can pick, with each row a map keyed by the column titles,
 * a footer of totals, and a dialog to filter by reconciliation state. onCreate sets the titles and
 * checks every column, and loadData requests one page using the three dialog flags. bindItem and
 * updateTotalText lay out the checked columns in the same order: the first two checked columns go
 * in the fixed title column and the rest in the scrolling area. accumulateTotals sums every field
 * named with 增加 or 减少 before the parent's totaling runs.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import app.network.ApiQueryParams
import app.order.parseDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.BillUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

/**
 * 按列展示的统计报表页面，可筛选对账状态。
 */
internal class StatisticFragment : ColumnPickerFragment() {
    /**
     * Flags for 已对账, 未对账 and 显示红冲单, in the same order as the dialog items; the first two start on.
     */
    private var checkedItems = booleanArrayOf(true, true, false)

    /**
     * 设置列标题，默认全部列选中。
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Indices into this array act as fixed positions elsewhere: 4, 5, 13 and 15 to 18 are
        // money columns, 10 is the quantity, and 20 is the reconciliation flag.
        columnTitles = arrayOf(
            "单据日期",
            "单据编号",
            "往来机构",
            "商品编码",
            "应收增加",
            "应收减少",
            "应收余额",
            "商品名称",
            "条码",
            "商品单位",
            "数量",
            "单价",
            "折后单价",
            "折后金额",
            "仓库",
            "预收增加",
            "预收减少",
            "预付增加",
            "预付减少",
            "应收预收付余额",
            "对账"
        )

        val checked = BooleanArray(columnTitles.size)
        for (i in checked.indices) checked[i] = true

        columnChecked = checked
    }

    /**
     * 初始化视图，显示次要操作按钮。
     */
    override fun initViews() {
        super.initViews()
        // Turns on the secondary action button, which opens the filter dialog, and turns off the
        // vane.
        setShowSecAction(true)
        setShowVane(false)
    }

    /**
     * 按筛选条件加载分页数据。
     */
    override fun loadData() {
        val a = if (checkedItems[0]) 1 else 0
        val b = if (checkedItems[1]) 1 else 0
        // The first two flags become 1 or 0. The third flag picks which status string is sent,
        // using the longer list when the third dialog item is checked.
        val c = if (checkedItems[2]) "0,-1,-2" else "0"
        val itemPage = ApiQueryParams(
            pageSize,
            page,
            1,
            1,
            startDate,
            endDate,
            -1,
            branchId,
            c,
            orderNo,
            staffId,
            departId,
            goodsId,
            "",
            "",
            "",
            a,
            b,
            BaseApplication.getUserID()
        )
        dataCapture.postData(
            call = 158,
            params = itemPage
        ).map(responseHandler).subscribe(lifecycle, {
            // 最后一行不加入列表
            val items = it.toMapList()
            val limit = items.lastIndex
            // Rows are added after dropping the final one. Then the totals footer is refreshed and
            // the page counter advances for the next load.
            adapter.addAll(items.subList(0, limit))
            updateTotalText(totals)
            page += 1
        }, {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
            DialogUtils.showError(context, it)
        }, {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
        })
    }

    /**
     * 绑定列表项，按选中的列填充文本。
     */
    override fun bindItem(holder: BaseListAdapter.ViewHolder, index: Int, moreDetail: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(index) as Map<String, Any?>? ?: return
        val row = holder as BaseDetailAdapter.RowHolder
        val scrollLayout = row.scrollLayout
        val cloneTextView = scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the screen width, so five columns fill the screen.
        val textWidth: Int = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        val sizes = columnTitles.lastIndex
        var count = 0
        // 按布局顺序映射展示列
        for (i in 0..sizes) {
            // 根据选择框填充
            if (columnChecked[i]) {
                // The first two checked columns reuse children of titleColumn. Later columns go to
                // scrollLayout at count - 2, and a view cloned from the first scroll cell is
                // created when none exists there. Example: with columns 0, 1 and 3 checked, column
                // 3 lands in scroll child 0.
                val view: TextView = (when (val child = if (count < 2) row.titleColumn.getChildAt(count) else row.scrollLayout.getChildAt(count - 2)) {
                    is TextView -> child
                    else -> adapter.addLimitedTextView(row.scrollLayout, cloneTextView)
                })

                // Visibility is set again because the step after this loop hides leftover cells,
                // and a view hidden by an earlier bind must show again.
                view.visibility = View.VISIBLE
                // Money columns 4, 5, 13 and 15 to 18 show "***" unless moreDetail is true. Column
                // 20 shows 是 or 否, and every other column is cast directly from the row.
                val text: CharSequence? = if (i in intArrayOf(4, 5, 13))
                    if (moreDetail) AppUtils.formatAmount(item[columnTitles[i]]) else "***"
                else if (i in 15..<19)
                    if (moreDetail) AppUtils.formatAmount(item[columnTitles[i]]) else "***"
                else if (i == 20) {
                    // 是否对账
                    if (AppUtils.toBoolean(item[columnTitles[i]]))
                        "是"
                    else
                        "否"
                } else {
                    item[columnTitles[i]] as CharSequence?
                }

                view.text = text

                count++
                // 宽度相同时不再设置，尽量不调用以优化性能
                if (view.width != textWidth) view.width = textWidth
            }
        }
        // 隐藏多余的列
        (count - 2..columnTitles.lastIndex).map { row.scrollLayout.getChildAt(it) }.forEach { it?.visibility = View.GONE }
    }

    /**
     * 刷新底部汇总区域文本，保持与列布局一致。
     */
    override fun updateTotalText(total: Map<*, *>) {
        var count = 0
        // The footer has one cell per checked column minus the two in the title column, keyed by
        // the same count - 2 positions that bindItem uses.
        val size = columnChecked.count { it } - 2
        val sparseArray = SparseArray<String>(size)
        for ((index, c) in columnChecked.withIndex()) {
            if (c) {
                if (count >= 2) {
                    sparseArray.put(count - 2, when (index) {
                        // Footer money values need viewAmountPermission. Quantity column 10 is
                        // shown without that check and is formatted with BillUtils.amountScale;
                        // every other column gets an empty string.
                        4, 5, 13 -> if (viewAmountPermission) AppUtils.formatAmount(total[columnTitles[index]]) else "***"
                        10 -> AppUtils.formatAmountScale(total[columnTitles[index]], BillUtils.amountScale)
                        in 15..<19 -> if (viewAmountPermission) AppUtils.formatAmount(total[columnTitles[index]]) else "***"
                        else -> ""
                    })
                }
                count++
            }
        }

        (adapter as BaseDetailAdapter).bindFooterValues(sparseArray, size)
    }

    /**
     * 累计合计数据，根据行数据中包含“增加”或“减少”的字段进行累加。
     */
    override fun accumulateTotals(items: List<Map<String, String>>) {
        val total = totals
        for (item in items) {
            for (map in item) {
                // Only keys containing 增加 or 减少 are summed as BigDecimal values. Example: two rows
                // with 应收增加 values of 10 and 5 add 15 to that total.
                if (map.key.contains("增加") || map.key.contains("减少")) {
                    total[map.key] =
                        AppUtils.toBigDecimal(total[map.key]).add(map.value.parseDecimal())
                }
            }
        }
        super.accumulateTotals(items)
    }

    override fun isAmountColumn(headerPosition: Int): Boolean {
        // Matches footer position 8, which is where column 10 lands when every column before it is
        // checked.
        return headerPosition + 2 == 10
    }

    /**
     * 打开对账状态筛选对话框，确认后重新加载。
     */
    override fun onSecondaryAction() {
        val items = arrayOf(
            "已对账",
            "未对账",
            "显示红冲单"
        )

        // The dialog works on a copy, so checkedItems changes only when the callback copies the
        // choices back. That happens when the callback's second argument is false, and a reload
        // follows.
        DialogUtils.showMultiChoiceWithState(
            context, items, checkedItems.copyOf(),
            { choice, isChecked ->
                if (!isChecked) {
                    for (i in choice.indices) {
                        checkedItems[i] = choice[i]
                    }
                    this.reload()
                }
            },
            true
        )
    }
}
