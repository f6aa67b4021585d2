/*
 * Lists receipt orders page by page, with a footer of totals. loadData sends request 143 with the
 * date range, order number and filters, appends the rows and redraws the footer from totals.
 * bindItem places the first two checked columns in a fixed title column and the rest in a
 * scrolling row, masking money columns with *** when showCost is off. In updateTotalText, quantity
 * totals always show and money totals depend on viewAmountPermission.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.network.NetApis
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse

/**
 * 收货单
 */
class ReceiptOrderFragment : BillStatisticFragment2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "单据日期", "单据编号", "单据类型", "发货机构", "收货状态", "要货数量", "要货金额", "含税金额",
            "要货确认数量", "要货确认金额", "收货数量", "要货确认单状态", "未预付金额", "已预付金额", "到货日期"
        )
        // Every column starts checked, so columnChecked lines up index for index with
        // columnTitles.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun initViews() {
        super.initViews()
        // No secondary action is offered, so the query has no user switches.
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // Besides paging and dates, the query carries the order number, branch, department and
        // staff filters and, last, the user id.
        dataCapture.postData(
            143,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                orderNo,
                branchId,
                0,
                departId,
                staffId, 0, 0,
                BaseApplication.getUserID()
            )
        )
            .map(responseHandler)
            .subscribe(
                lifecycle,
                { v: SqlDataResponse ->
                    val allData = v.toMapList()
                    // Every returned row except the last is added. page moves on only after
                    // success, so a failed load retries the same page.
                    adapter.addAll(allData.subList(0, allData.lastIndex))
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
        // Each cell is one fifth of the screen width, so about five columns show at once.
        val width: Int = (adapter as BaseDetailAdapter).getScreenWidth() / 5

        // 更新可见性和填充数据
        for (i in columnTitles.indices) {
            // Only checked columns take a cell. The first two go into titleColumn, and later ones
            // go into the scrolling row at logicColumnIndex - 2.
            if (columnChecked[i]) {
                // 获取或创建TextView
                val view =
                    if (logicColumnIndex < 2) holder.titleColumn.getChildAt(logicColumnIndex) else row.getChildAt(
                        logicColumnIndex - 2
                    )
                var textView = view as? TextView
                if (textView == null) {
                    textView = adapter.addLimitedTextView(row, template)
                }
                textView.visibility = View.VISIBLE

                // 填充数据并处理金额和权限
                textView.text = if (i in intArrayOf(
                        6,
                        7,
                        9,
                        12,
                        13
                    )
                ) {
                    // Money columns 6, 7, 9, 12 and 13 use the default amount format. They show
                    // *** when showCost is off.
                    if (showCost) {
                        AppUtils.formatAmount(item.get(columnTitles[i]))
                    } else {
                        "***"
                    }
                } else {
                    // All other columns show the stored text as is.
                    item.get(columnTitles[i])
                }

                logicColumnIndex++
                if (textView.width != width) textView.width = width
            }
        }

        // 隐藏多余视图
        val iRef = intArrayOf(logicColumnIndex - 2)
        // Cells left over from an earlier, wider layout of this recycled row are hidden, starting
        // just past the last filled one.
        for (i in iRef[0]..columnTitles.lastIndex) {
            val textView: View? = row.getChildAt(i)
            if (textView == null) continue
            textView.visibility = View.GONE
        }
    }

    override fun updateTotalText(totalRow: Map<*, *>) {
        // 调整总计数据的索引
        val dataOffset = 2

        // The footer skips the two title columns, so with all 15 columns checked it holds 13
        // slots.
        val sparseArray = SparseArray<String>(columnChecked.count({ bool -> bool }) - dataOffset)

        // 填充总计数据
        var colIndex = 0
        for (i in columnChecked.indices) {
            if (columnChecked[i]) {
                if (colIndex >= dataOffset) {
                    // 数字格式化处理
                    sparseArray.put(
                        colIndex - dataOffset,
                        if (i in intArrayOf(5, 8, 10)) {
                            // Quantities 5, 8 and 10 always show at the amount scale.
                            AppUtils.formatAmountScale(
                                totalRow.get(columnTitles[i]),
                                BillUtils.amountScale
                            )
                        } else if (i in intArrayOf(
                                6,
                                7,
                                9,
                                12,
                                13
                            )
                        ) {
                            // Money totals need viewAmountPermission. Any other column gets an
                            // empty string so its slot still exists.
                            if (viewAmountPermission) {
                                AppUtils.formatAmount(totalRow.get(columnTitles[i]))
                            } else {
                                "***"
                            }
                        } else {
                            ""
                        }
                    )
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

    /**
     * Adding 2 turns a footer position into a column index. For example, position 3 maps to column
     * 5, a quantity column.
     */
    override fun isAmountColumn(i: Int): Boolean {
        return (i + 2) in intArrayOf(5, 8, 10)
    }
}
