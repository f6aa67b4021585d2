/*
 * Shows a paged ranking of organizations by delivery figures and opens a detail screen for the
 * organization in a tapped row. Query settings come from readArguments and from the two switches
 * set in onSecondaryAction. loadData sends them as request 150, appends the returned rows and
 * redraws the footer from the shared totals map. bindItem puts the first two checked columns in a
 * fixed title column and the rest in a scrolling row, while updateTotalText fills the footer for
 * the scrolling part only. Cost and amount cells show *** when showCost or the matching permission
 * is off.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.order.parseDecimal
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.SqlDataResponse

/**
 * 机构发货排行榜
 */
class DeliveryRankFragment : BillStatisticFragment2() {
    /**
     * Each holds the incoming argument plus one, set in readArguments. Each is sent both in the
     * query and to the detail screen.
     */
    private var countType: Int = 0
    private var dateType: Int = 0
    /**
     * These are the two switches chosen in onSecondaryAction. Index 0 and index 1 go into separate
     * slots of the query as 1 or 0.
     */
    private var columnVisible = booleanArrayOf(false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "机构编码",
            "机构名称",
            "发货数量",
            "发货金额",
            "销售均价",
            "成本均价",
            "折前均价",
            "折前金额",
            "折扣金额",
            "赠送数量",
            "赠送成本金额",
            "赠送折后金额",
            "税额",
            "价税合计",
            "成本金额",
            "发货比重(%)",
            "利润比重(%)",
            "日销量",
            "毛利",
            "毛利率(%)",
            "整单优惠额"
        )
        // Every column starts checked, so columnChecked lines up index for index with
        // columnTitles.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun openItem(position: Int) {
        // Rows are maps keyed by column title, plus the S_id key used below. A position with no
        // row does nothing.
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val args = Bundle()
        args.putInt("organizeid", AppUtils.toInt(item["S_id"]))
        args.putString("startdate", startDate)
        args.putString("enddate", endDate)
        args.putInt("countType", countType)
        args.putInt("dateType", dateType)
        args.putInt("goodsid", goodsId)
        args.putInt("departid", departId)
        args.putInt("staffid", staffId)
        args.putString("title", "机构发货排行榜明细")
        // The detail screen gets this row's S_id as the organization id, plus the same dates and
        // filters, with countType and dateType already shifted. The host activity must be a
        // BaseFragmentActivity for the cast below.
        val salesStatisticFragment = SalesStatisticFragment()
        salesStatisticFragment.setArguments(args)
        (activity as BaseFragmentActivity).showFragment(salesStatisticFragment)
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // Both values are shifted up by one. A missing argument (default 1) becomes 2, and 0
        // becomes 1.
        countType = arguments.getInt("targetType", 1) + 1
        dateType = arguments.getInt("dateType", 1) + 1
        goodsId = arguments.getInt("goodsid", 0)
    }

    override fun initViews() {
        super.initViews()
        // This turns on the secondary action, which leads to onSecondaryAction and its two
        // switches.
        showSecAction = true
        showVane = false
    }

    override fun loadData() {
        // The request is paged by pageSize and page. The two switches travel as 0/1 flags, and the
        // user id is sent last.
        dataCapture.postData(
            150, ApiQueryParams(
                pageSize, page,
                startDate,
                endDate,
                countType,
                dateType,
                1,
                if (columnVisible[0]) 1 else 0,
                goodsId,
                departId,
                staffId,
                -1,
                branchId,
                if (columnVisible[1]) 1 else 0,
                0,
                BaseApplication.getUserID()
            )
        )
            .map(responseHandler)
            .subscribe(
                lifecycle,
                { v: SqlDataResponse ->
                    val allData = v.toMapList()
                    // Every returned row except the last is added. page advances only after a
                    // successful load, so a failed load asks for the same page again.
                    adapter.addAll(allData.subList(0, allData.lastIndex))
                    // The footer is redrawn from the shared totals map after each page.
                    updateTotalText(totals)
                    page += 1
                },
                { v: Throwable ->
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                    DialogUtils.showError(context, v)
                },
                {
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                }
            )
    }

    override fun bindItem(
        viewHolder: BaseListAdapter.ViewHolder,
        position: Int,
        showCost: Boolean
    ) {
        val item: Map<String, String>? = adapter.getItem(position) as Map<String, String>?
        if (item == null) return
        val holder = viewHolder as BaseDetailAdapter.RowHolder
        val row = holder.scrollLayout
        var logicColumnIndex = 0
        // 获取布局参数
        val template = (row.getChildAt(0) as TextView)
        // Each cell is one fifth of the screen width, so about five columns show at once. For
        // example, a 1080-pixel screen gives cells 216 pixels wide.
        val width: Int = (adapter as BaseDetailAdapter).getScreenWidth() / 5

        // 更新可见性和填充数据
        for (i in columnTitles.indices) {
            // logicColumnIndex counts only checked columns. The first two go into titleColumn, and
            // later ones go into the scrolling row at logicColumnIndex - 2. For example, if only
            // columns 0, 3 and 4 are checked, column 4 lands in scrolling child 0.
            if (columnChecked.get(i)) {
                // 获取或创建TextView
                val view =
                    if (logicColumnIndex < 2) holder.titleColumn.getChildAt(logicColumnIndex)
                    else row.getChildAt(logicColumnIndex - 2)
                var textView = view as? TextView
                if (textView == null) {
                    // A row with too few cells grows one cell at a time from the template.
                    textView = adapter.addLimitedTextView(row, template)
                }
                textView.visibility = View.VISIBLE

                val displayText: CharSequence?
                if (i in intArrayOf(3, 5, 6, 7, 8, 9, 13, 15)) {
                    displayText = if (showCost) {
                        if (i in intArrayOf(5, 6)) {
                            AppUtils.formatAmountScale(item[columnTitles[i]], BillUtils.priceScale)
                        } else {
                            AppUtils.formatAmountScale(item[columnTitles[i]], BillUtils.rateScale)
                        }
                    } else {
                        "***"
                    }
                } else {
                    if (i in intArrayOf(4)) {
                        displayText = AppUtils.formatAmountScale(
                            item[columnTitles[i]],
                            BillUtils.priceScale
                        )
                    } else if (i in intArrayOf(17)) {
                        displayText = AppUtils.formatAmountScale(
                            item[columnTitles[i]],
                            BillUtils.amountScale
                        )
                    } else if (i in intArrayOf(16, 19)) {
                        displayText = AppUtils.formatAmountScale(
                            item[columnTitles[i]],
                            BillUtils.discountScale
                        )
                    } else if (i in intArrayOf(10, 14)) {
                        // Columns 10 and 14 need both showCost and costPermission.
                        displayText = if (showCost && costPermission) {
                            AppUtils.formatAmountScale(item[columnTitles[i]], BillUtils.rateScale)
                        } else {
                            "***"
                        }
                    } else {
                        // All other columns show the stored text unformatted.
                        displayText = item[columnTitles[i]]
                    }
                }
                textView.text = displayText

                logicColumnIndex++
                if (textView.width != width) textView.width = width
            }
        }

        // 隐藏多余视图
        val iRef = intArrayOf(logicColumnIndex - 2)
        // A recycled row may carry more cells than this layout uses, so every cell from the first
        // unused one onward is hidden. With all 21 columns checked, 19 scrolling cells are filled
        // and hiding starts at child 19.
        for (i in iRef[0]..columnTitles.lastIndex) {
            val textView: View? = row.getChildAt(i)
            if (textView == null) continue
            textView.visibility = View.GONE
        }
    }

    override fun updateTotalText(totalRow: Map<*, *>) {
        // 调整总计数据的索引
        val dataOffset = 2

        // The footer covers only the scrolling columns, so its size is the checked count minus the
        // two title columns.
        val sparseArray = SparseArray<String>(columnChecked.count({ bool -> bool }) - dataOffset)

        // 填充总计数据
        var colIndex = 0
        for (i in columnChecked.indices) {
            if (columnChecked[i]) {
                if (colIndex >= dataOffset) {
                    // 数字格式化处理
                    val displayText: String?
                    if (i in intArrayOf(2, 12, 17)) {
                        displayText = AppUtils.formatAmountScale(
                            totalRow.get(columnTitles[i]),
                            BillUtils.amountScale
                        )
                    } else if (i in intArrayOf(
                            3, 7, 8, 9, 11, 13, 18, 20
                        )
                    ) {
                        displayText = if (viewAmountPermission) {
                            AppUtils.formatAmountScale(totalRow.get(columnTitles[i]), BillUtils.rateScale)
                        } else {
                            "***"
                        }
                    } else if (i in intArrayOf(10, 14)) {
                        displayText = if (viewAmountPermission && costPermission) {
                            AppUtils.formatAmountScale(totalRow.get(columnTitles[i]), BillUtils.rateScale)
                        } else {
                            "***"
                        }
                    } else {
                        displayText = ""
                    }
                    // The key is the position among the scrolling cells. With all columns checked,
                    // column 2 gets key 0 and column 20 gets key 18.
                    sparseArray.put(colIndex - dataOffset, displayText)
                }
                colIndex++
            }
        }

        // 更新适配器
        (adapter as BaseDetailAdapter).bindFooterValues(
            sparseArray,
            columnChecked.count({ bool -> bool }) - dataOffset
        )
    }

    override fun isAmountColumn(colIndex: Int): Boolean {
        // Adding 2 turns a footer position back into a column index, so 0 maps to 2. This holds
        // only while every earlier column is checked.
        return (colIndex + 2) in intArrayOf(2, 12, 17)
    }

    override fun accumulateTotals(items: List<Map<String, String>>) {
        val totals = this.totals
        for (item in items) {
            for ((key, value) in item) {
                // Totals whose keys contain the tax, whole-order discount or total markers are
                // summed here as decimals. The base class then handles the rest.
                if (key.contains("税额") || key.contains("整单优惠额") || key.contains("合计")) {
                    val currentVal =
                        AppUtils.toBigDecimal(totals[key])
                    val itemVal = value.parseDecimal()
                    totals[key] = currentVal.plus(itemVal)
                }
            }
        }
        super.accumulateTotals(items)
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // 构建可见列标题
        val visibleLogical: MutableList<String> = ArrayList()
        // Visible titles are kept in column order, matching the cells laid out in bindItem.
        for (i in columnTitles.indices) {
            if (columnChecked.get(i)) visibleLogical.add(columnTitles.get(i))
        }
        // 处理特殊标题
        for (i in visibleLogical.indices) {
            if (visibleLogical[i] == "EmpName") visibleLogical[i] = "经手人"
        }
        // 更新适配器
        adapter.setFooterValues(
            visibleLogical.toTypedArray()
        )
    }

    override fun onSecondaryAction() {
        // The dialog edits a copy, so cancelling leaves columnVisible unchanged.
        DialogUtils.showMultiChoiceWithState(
            context,
            arrayOf(
                "显示停用", "赠品计入销售成本"
            ),
            columnVisible.copyOf(), fun(choices, isCancel) {
                if (isCancel) return
                var i = 0
                for (bool in choices) {
                    // A null choice counts as off.
                    columnVisible[i] = (bool == true)
                    i++
                }
                // Reloading sends the query again with the new flags.
                reload()
            },
            true
        )
    }
}
