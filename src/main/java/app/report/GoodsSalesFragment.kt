/*
 * Shows a paged goods sales statistic with a totals footer; the first two checked columns are
 * fixed title cells and the rest scroll sideways. Arguments supply a goods name and a query type,
 * and the secondary action picks which goods statuses to include. loadData sends these with the
 * date range and branch to request 152. Each successful page drops the server's trailing totals
 * row, appends the other rows, redraws the footer from totals and advances page. bindItem and
 * updateTotalText walk columnChecked in the same order, so row and footer cells line up.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

/**
 * 商品销售统计
 */
class GoodsSalesFragment : ColumnPickerFragment() {
    /**
     * Read from the queryType argument, defaulting to 0, and sent unchanged with every request.
     */
    private var queryType = 0

    // 商品名称
    private var goodsName = ""

    // 筛选的商品状态
    private var selectedStatus = booleanArrayOf(false, false, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "商品编码",
            "商品名称",
            "销售数量",
            "销售金额",
            "销售均价",
            "单位",
            "规格",
            "型号"
        )
        // All eight columns start visible.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        goodsName = bundle.getString("goodsname", "")
        queryType = bundle.getInt("queryType", 0)
    }

    override fun initViews() {
        super.initViews()
        showSecAction = true
        showVane = false
    }

    override fun loadData() {
        // 选中状态的序号(从1开始)以逗号连接,末尾总是带上0
        val goodsStatus = StringBuilder().apply {
            // Example: with the first and third flags set the builder holds "1,3,", the trailing
            // comma is dropped and ",0" appended, giving "1,3,0"; with nothing set the result is
            // "0".
            var number = 0
            for (checked in selectedStatus.sliceArray(0..2)) {
                number++
                if (checked) {
                    append(number)
                    append(',')
                }
            }
            if (isNotEmpty()) {
                deleteCharAt(lastIndex)
            }
            if (isNotEmpty()) {
                append(",0")
            } else {
                append("0")
            }
        }
        dataCapture.request(
            152,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                goodsName,
                branchId,
                1,
                goodsId,
                goodsStatus,
                queryType,
                1,
                BaseApplication.getUserID()
            )
        ).map(responseHandler).subscribe(lifecycle, {
            // The totals row is not copied into totals here, so the footer is redrawn from
            // whatever totals already holds.
            val list = it.toMapList()
            // 去掉最后的合计行
            adapter.addAll(list.subList(0, list.lastIndex))
            updateTotalText(totals)
            // page advances only after a successful response.
            page += 1
        }, { falter ->
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
            DialogUtils.showError(context, falter)
        }) {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
        }
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, canShowAmount: Boolean) {
        val item = adapter.getItem(position) as Map<*, *>? ?: return
        viewHolder as BaseDetailAdapter.RowHolder

        val firstView = viewHolder.scrollLayout.getChildAt(0) as TextView
        lateinit var tv: TextView
        // scrollIndex counts the filled cells; after the loop, scroll children from scrollIndex -
        // 2 onward are hidden to clear leftovers from wider rows, and out-of-range indexes give
        // null and are filtered out.
        var scrollIndex = 0
        // Every cell gets a fixed fifth of the screen width.
        val viewWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5

        for (index in 0..columnTitles.lastIndex) {
            if (columnChecked[index]) {
                // The first two checked columns fill titleColumn; later ones use scrollLayout at
                // scrollIndex - 2, and when no child exists there one is added through
                // addLimitedTextView.
                tv = (if (scrollIndex < 2) viewHolder.titleColumn.getChildAt(scrollIndex)
                else viewHolder.scrollLayout.getChildAt(scrollIndex - 2)) as? TextView
                    ?: adapter.addLimitedTextView(viewHolder.scrollLayout, firstView)

                tv.visibility = View.VISIBLE

                // 3..<5 covers 销售金额 (index 3, rateScale) and 销售均价 (index 4, priceScale), both
                // shown as *** without canShowAmount; the quantity and text columns are shown as
                // the raw CharSequence.
                tv.text = if (index in 3..<5) {
                    if (canShowAmount) {
                        when (index) {
                            3 -> AppUtils.formatAmountScale(item[columnTitles[index]], BillUtils.rateScale)
                            else -> AppUtils.formatAmountScale(item[columnTitles[index]], BillUtils.priceScale)
                        }
                    } else {
                        "***"
                    }
                } else {
                    item[columnTitles[index]] as CharSequence?
                }

                scrollIndex += 1
                if (tv.width != viewWidth) tv.width = viewWidth
            }
        }
        ((scrollIndex - 2)..columnTitles.lastIndex).map { viewHolder.scrollLayout.getChildAt(it) }
            .filterNotNull().forEach { it.visibility = View.GONE }
    }

    override fun isAmountColumn(position: Int): Boolean {
        // Only position 0 returns true, which is 销售数量 (index 2) when both leading columns are
        // checked.
        return position + 2 == 2
    }

    override fun updateTotalText(map: Map<*, *>) {
        // One footer cell per checked scrolling column; with all eight checked, size is 6.
        val size = columnChecked.count { it } - 2
        val values = SparseArray<String>(size)
        var firstIndex = 0
        columnChecked.forEachIndexed { totalIndex, b ->
            if (b) {
                if (firstIndex >= 2) {
                    // The quantity total is shown unmasked at amountScale, the sales amount uses
                    // rateScale and is masked without viewAmountPermission, and the average price
                    // and text columns stay blank.
                    values.put(
                        firstIndex - 2, when (totalIndex) {
                            2 -> AppUtils.formatAmountScale(map[columnTitles[totalIndex]], BillUtils.amountScale)
                            3 -> (if (viewAmountPermission) AppUtils.formatAmountScale(
                                map[columnTitles[totalIndex]],
                                BillUtils.rateScale
                            ) else "***")

                            else -> ""
                        }
                    )
                }
                firstIndex++
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(values, size)
    }

    override fun onSecondaryAction() {
        val names = arrayOf("停用", "停购", "停销")
        // The dialog gets a copy; when the user confirms without reset, the choices are written
        // back element by element into the same three-slot array and the list reloads.
        DialogUtils.showMultiChoiceWithState(context, names, selectedStatus.copyOf(), { choice, reset ->
            if (!reset) {
                choice.onEachIndexed { index, b ->
                    selectedStatus[index] = b
                }
                reload()
            }
        }, true)
    }
}
