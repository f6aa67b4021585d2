/*
 * Shows a paged serial-number stock list with fifteen fixed columns. onCreate sets the titles and
 * checks every column. loadData requests one page through dataCapture and appends the rows to the
 * adapter. bindItem puts the first two checked columns in the fixed title area and the rest in the
 * scrolling area, then hides leftover cells. The column titles also serve as the keys read from
 * each row map.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.BillUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class StockStatisticsFragment : BillStatisticFragment2() {
    /**
     * Stays empty when the arguments have no serial key.
     */
    private var serial = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
                "商品编码", "商品名称", "规格", "型号", "仓库", "货位", "最近经手人", "客户", "供应商", "序列号",
                "当前状态", "入库时间", "出库时间", "在库天数", "成本单价")
        //显示所有列
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before the base onViewCreated runs, so the value is already in place during
        // that setup.
        linesEnabled = false
        super.onViewCreated(view, savedInstanceState)
    }

    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        serial = args.getString("serial", "")
    }

    override fun initViews() {
        super.initViews()
        showVane = false
        showActionView = false
        showSecAction = false
    }

    override fun loadData() {
        val dataCapture = dataCapture
        val dataCallback = buildDataResponseListener({ value, _ ->
            adapter!!.addAll(value as List<Map<String, Any?>?>)
            // page advances only after the rows arrive, so the next loadData asks for the
            // following page.
            page++
        })
        // The list is positional: page, the date range, serial, goods, stock, partner and staff
        // ids fill fixed slots between constants, ending with the current user id.
        dataCapture.load(dataCallback, listOf(
                178, 20, page, startDate, endDate, serial, goodsId, stockId, 0,
                partnerId, staffId, 0, 0, 0, 0, BaseApplication.getUserID()))
    }

    /**
     * 设置ListView的item子项
     */
    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, reuseable: Boolean) {
        val adapter = adapter!!
        val item = adapter.getItem(position) as Map<*, *>?
        if (item != null) {
            val h = holder as BaseDetailAdapter.RowHolder
            val fixedEnd = h.scrollLayout.getChildAt(0) as TextView
            // Each column gets a fifth of the screen width, e.g. 1080 px gives 216 px.
            val screenWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
            val titles = columnTitles
            // vOff counts visible columns placed so far: slots 0 and 1 are titleColumn children,
            // and slot n from 2 on is scrollLayout child n - 2.
            var vOff = 0
            for (i in titles.indices) {
                if (columnChecked[i]) {
                    var child: TextView? = null
                    if (vOff < 2) child = h.titleColumn.getChildAt(vOff) as? TextView
                    else child = h.scrollLayout.getChildAt(vOff - 2) as? TextView
                    // A missing scroll cell is created on demand, with fixedEnd, the first scroll
                    // child, passed along.
                    if (child == null) child = adapter.addLimitedTextView(h.scrollLayout, fixedEnd)
                    child.visibility = android.view.View.VISIBLE
                    // Index 14 is the cost price column; it is formatted to BillUtils.priceScale
                    // when costPermission is set and shown as "***" otherwise.
                    if (i == 14)    //成本单价 价格单位位数
                        child.text = if (costPermission) AppUtils.formatAmountScale(item[titles[i]],
                                BillUtils.priceScale) else "***"
                    else child.text = item[titles[i]] as CharSequence?
                    vOff++
                    if (child.width != screenWidth) {
                        child.width = screenWidth
                    }
                }
            }

            //隐藏多余的列
            run {
                // Scroll children from vOff - 2 on were not filled for this row, so they are
                // hidden; with all 15 columns checked, vOff is 15 and children 13 and 14 are
                // hidden.
                val childCount = vOff - 2
                for (i in childCount until titles.size) {
                    val child = h.scrollLayout.getChildAt(i)
                    child?.visibility = android.view.View.GONE
                }
            }
        }
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // The column titles are handed to the adapter as its footer values.
        adapter.setFooterValues(columnTitles)
    }
}
