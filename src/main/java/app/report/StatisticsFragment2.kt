/*
 * A paged bill-detail report. loadData posts query 93 with positional parameters, and onDataLoaded
 * splits off the trailing totals row, appends the other rows, advances the page and refreshes the
 * footer. bindItem places the first two checked columns in a fixed title column and the rest in a
 * scrolling area, showing "***" for gated values. updateTotalText builds footer texts for the
 * checked columns after those two. A lazily built dialog holding BillFilterFragment2 with the same
 * arguments opens as the secondary action, and readArguments dismisses it when new arguments
 * arrive.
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
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import flow.FlowConsume

internal class StatisticsFragment2 : BillStatisticFragment2() {
    /**
     * These are the only columns accumulateTotals sums. The names must equal the row keys.
     */
    private val statisticTitles = arrayOf("数量", "赠送数量", "金额", "销售成本", "毛利")
    /**
     * The dialog and its child fragment are created on first access, and getArguments() is read at
     * that moment.
     */
    private val detailDialog: ChildFragmentDialog by lazy {
        ChildFragmentDialog(BillFilterFragment2().also {
            it.setArguments(getArguments())
        })
    }
    private var branchIds = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The titles serve both as headers and as row map keys. bindItem and updateTotalText refer
        // to them by index: 9–10 quantities, 11–12 prices, 14 amount, and 15–17 cost, profit and
        // margin.
        val titles = arrayOf("单据日期", "单据编号", "单据类型", "往来单位", "仓库", "商品名称", "商品编码", "规格", "型号", "数量", "赠送数量", "单价", "折后单价", "折扣", "金额", "销售成本", "毛利", "毛利率")
        columnTitles = titles
        // Every column starts checked. columnChecked must stay the same length as columnTitles.
        val checks = BooleanArray(columnTitles.size) { true }
        columnChecked = checks
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Missing branch or bill-filter arguments become empty strings.
        branchIds = bundle.getString("branchid", "")
        val filterIds = bundle.getString("filterBills", "")
        filterBills = filterIds
        // Calling getDetailFragment here builds the lazy dialog if it does not exist yet.
        if (getDetailFragment().isAdded) {
            getDetailFragment().dismiss()
        }
    }

    override fun loadData() {
        // The query reads parameters by position, so this order must not change. The markers note
        // positions 0 and 7.
        val list = ArrayList<Any?>()
        list.add(orderNo)//0
        list.add(goodsId)
        list.add(partnerId)
        list.add(stockId)
        list.add(staffId)
        list.add(startDate)
        list.add(endDate)
        list.add(BaseApplication.getUserID())//7
        list.add(pageSize)
        list.add(page)
        list.add(trayId)
        list.add(departId)
        list.add(branchIds)
        list.add(filterBills)
        // The subscription is bound to the fragment lifecycle. Success and failure both stop the
        // list's loading indicators.
        dataCapture.postData(call = 93, params = ApiQueryParams(list))
                .subscribe(getLifecycle(), FlowConsume { data: SqlDataResponse -> onDataLoaded(this, data) }, FlowConsume { error: Throwable -> onDataError(this, error) })
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, costPermission: Boolean) {
        // A null item leaves the row unbound.
        val currentItem = adapter.getItem(position) as MutableMap<String, Any?>? ?: return

        val rowHolder = holder as BaseDetailAdapter.RowHolder
        val scroller = rowHolder.scrollLayout
        //可滚动区域--》第一个
        val scrollViewChild = scroller.getChildAt(0)
        // titleNum counts the checked columns bound so far. Counts 0 and 1 go to titleColumn, and
        // later ones go to scrollLayout at titleNum - 2.
        var titleNum = 0
        val title = scrollViewChild as TextView
        // Each column gets a fifth of the screen width; for example, 1080 px gives 216 px.
        val viewWidth: Int = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        for (i in 0..columnTitles.lastIndex) {
            if (columnChecked[i]) {
                //反向查找固定列的TV
                val noScrollTv = (if (titleNum < 2) {
                    rowHolder.titleColumn.getChildAt(titleNum)
                } else {
                    rowHolder.scrollLayout.getChildAt(titleNum - 2)
                } as? TextView) ?: adapter.addLimitedTextView(rowHolder.scrollLayout, title)
                //设置数据，设置tv
                noScrollTv.setVisibility(View.VISIBLE)
                val value: CharSequence? = when (i) {
                    // Quantities use amountScale. Prices use priceScale and the costPermission
                    // parameter. Amount uses the parameter, and 15–17 use the fragment's
                    // costPermission property. Other values are cast to CharSequence.
                    9, 10 -> AppUtils.formatAmountScale(currentItem[columnTitles[i]], BillUtils.amountScale)
                    11, 12 -> if (costPermission) AppUtils.formatAmountScale(currentItem[columnTitles[i]], BillUtils.priceScale) else "***"
                    14 -> if (costPermission) AppUtils.formatAmount(currentItem[columnTitles[i]]) else "***"
                    15, 16, 17 -> if (this.costPermission) AppUtils.formatAmount(currentItem[columnTitles[i]]) else "***"
                    else -> currentItem[columnTitles[i]] as CharSequence?
                }
                noScrollTv.setText(value)
                titleNum++
                if (noScrollTv.getWidth() != viewWidth) {//修正宽度
                    noScrollTv.setWidth(viewWidth)
                }
            }
        }
        //对于表头-固定列后面，有多余文本框，一律隐藏
        (titleNum - 2..columnTitles.lastIndex).map {
            rowHolder.scrollLayout.getChildAt(it)
        }.filterNotNull().forEach { it.setVisibility(View.GONE) }
    }

    override fun updateTotalText(totals: Map<*, *>) {
        //匹配,首先根据类型填充合计（有权限显示，显示，否则***）
        //初始化数组 size==列数-2
        //计算newCheckList数量
        val newCheckList = columnChecked.filter { it }
        // The footer covers only the scrolling columns, so 18 checked columns give 16 slots.
        val newTotalTv = SparseArray<String>(newCheckList.size - 2)
        //遍历所有字段，匹配逻辑，按顺序插入数组中
        var tmpIndex = -1
        for (i in columnChecked.indices) {
            if (columnChecked[i]) {
                tmpIndex++
                if (tmpIndex >= 2) {
                    //需要填充数据
                    var limitedValue = "***"
                    when (i) {
                        // Quantity totals always show. Amount needs viewAmountPermission, and cost
                        // and profit need costPermission; without those permissions the slot keeps
                        // "***". Every other column, including margin, gets an empty string.
                        9, 10 -> limitedValue = AppUtils.formatAmountScale(totals[columnTitles[i]], BillUtils.amountScale)
                        14 -> if (viewAmountPermission) limitedValue = AppUtils.formatAmount(totals[columnTitles[i]])
                        15, 16 -> if (costPermission) limitedValue = AppUtils.formatAmount(totals[columnTitles[i]])
                        else -> limitedValue = ""
                    }
                    newTotalTv.put(tmpIndex - 2, limitedValue)
                }
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(newTotalTv, newCheckList.size - 2)
    }

    /**
     * Adds each row's statistics values into totals as BigDecimal and ignores other keys. For
     * example, totals["数量"] of 5 plus a row value "3" gives 8.
     */
    override fun accumulateTotals(pageData: List<Map<String, String>>) {
        val totals = totals
        pageData.forEach { item: Map<String, String> ->
            for ((key, value) in item) {
                if (key in statisticTitles) {
                    totals[key] = AppUtils.toBigDecimal(totals[key]).add(value.parseDecimal())
                }
            }
        }
    }

    private fun getDetailFragment(): ChildFragmentDialog {
        return detailDialog
    }

    override fun onSecondaryAction() {
        getDetailFragment().show(getChildFragmentManager(), "search")
    }

    private fun onDataLoaded(fragment: StatisticsFragment2, response: SqlDataResponse) {
        val data = response.toMapList().toMutableList()
        // the last row carries the totals
        val metaInfo = data.removeAt(data.lastIndex)
        val totals = fragment.totals
        for ((key, value) in metaInfo) {
            // Each load overwrites totals with the server's totals row rather than adding to it.
            totals[key] = AppUtils.toBigDecimal(value)
        }
        fragment.adapter.addAll(data)
        // The page advances only on success, so after an error the same page is requested again.
        fragment.page = fragment.page + 1
        fragment.updateTotalText(fragment.totals)
        // Both indicators are stopped because either a refresh or a load-more may have started
        // this request.
        fragment.binding.containList.stopLoadMore()
        fragment.binding.containList.stopRefresh()
    }

    private fun onDataError(fragment: StatisticsFragment2, throwable: Throwable) {
        // The page counter is left unchanged, so a retry asks for the same page.
        DialogUtils.showError(fragment.getContext(), throwable)
        fragment.binding.containList.stopLoadMore()
        fragment.binding.containList.stopRefresh()
    }

}
