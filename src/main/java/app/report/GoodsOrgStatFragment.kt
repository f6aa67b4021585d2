/*
 * Shows a per-goods statistics table with 20 columns, paged from a remote query. readArguments
 * sets the filters. loadData sends those filters and the three-flag status filter from
 * onSecondaryAction, then appends each page of rows. bindItem and updateTotalText both walk
 * columnChecked in the same order, so the first two visible columns stay in the fixed title column
 * and the rest map to scrolling cells and footer slots. Money columns show *** when values may not
 * be shown, and tapping a row opens DeliveryStatisticPage for that goods.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.network.ApiQueryParams
import app.util.BillUtils
import app.util.AppUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import app.order.parseDecimal

class GoodsOrgStatFragment : BillStatisticFragment2() {
    override fun openItem(position: Int) {
        // Takes the goods id from the row's "s_ID" value and carries every current filter over, so
        // the detail page covers the same organisations, dates, staff and department.
        val row = adapter.getItem(position) as Map<String, Any?>? ?: return
        
        val f = DeliveryStatisticPage()
        f.arguments = Bundle().apply {
            putInt("goodsid", AppUtils.toInt(row["s_ID"]))
            putInt("organizeid_fh", fhOrganizeId)
            putInt("organizeid_yh", yhOrganizeId)
            putString("startdate", startDate)
            putString("enddate", endDate)
            putInt("staffid", staffId)
            putInt("departid", departId)
            putString("title", "机构要货明细统计")
        }
        (activity as BaseFragmentActivity).showFragment(f)
    }
    
    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        // The organisation ids arrive as strings and are converted here, while queryType is read
        // directly as an Int.
        fhOrganizeId = AppUtils.toInt(args.getString("organizeid_fh", ""))
        yhOrganizeId = AppUtils.toInt(args.getString("organizeid_yh", ""))
        goodsName = args.getString("goodsname", "")
        spCode = args.getString("spcode", "")
        sjCode = args.getString("sjcod", "")
        queryType = args.getInt("queryType", 0)
    }
    
    override fun initViews() {
        super.initViews()
        setShowSecAction(true)
        setShowVane(false)
    }
    
    override fun loadData() {
        // Checked status filters as 1-based positions, always followed by 0
        val sb = StringBuilder()
        // Only the first three flags are read. For example, [true, false, true] appends "1,3,"
        // here; after the two steps below it becomes "1,3,0".
        for ((v, keep) in selectedColumns.sliceArray(0..2).withIndex()) {
            if (keep) sb.append(v + 1).append(',')
        }
        // Drops the trailing comma left by the loop before ",0" is appended.
        if (sb.length > 0) sb.deleteCharAt(sb.lastIndex)
        if (sb.length > 0) sb.append(",").append("0") else sb.append("0")
        // The status string sb is passed along with the paging values and filters; the user id
        // goes last.
        dataCapture.querySql(
            144,
            ApiQueryParams(
                pageSize,
                page,
                startDate, endDate, goodsName, sjCode,
                spCode, "", yhOrganizeId, fhOrganizeId,
                staffId, departId,
                1, queryType, sb,
                BaseApplication.getUserID()
            )
        ).map(responseHandler).subscribe(
            lifecycle, { data ->
                val rows = data.toMapList()
                // Every row but the last one goes into the list
                adapter.addAll(rows.subList(0, rows.lastIndex))
                updateTotalText(totals)
                // The page counter advances only after a successful load, so the next load-more
                // asks for the following page.
                page += 1
            }, { e ->
                binding.containList.stopRefresh()
                // The refresh and load-more indicators are stopped in both the error and
                // completion callbacks, so neither stays spinning.
                binding.containList.stopLoadMore()
                DialogUtils.showError(context, e)
            }, {
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
            })
    }
    
    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, canShowValues: Boolean) {
        val map = adapter.getItem(position) as Map<String, Any?>? ?: return
        val vh = holder as BaseDetailAdapter.RowHolder
        val vt = (vh.scrollLayout.getChildAt(0) as TextView)
        var k = 0
        // Every cell gets a fifth of the screen width, e.g. 1080 px gives 216 px, and it is only
        // reset when it differs.
        val width = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        
        // The first two visible columns sit in the fixed title column, the rest in the scrolling part
        for (i in 0..columnTitles.lastIndex) {
            if (columnChecked[i]) {
                // k counts visible columns. Visible columns 0 and 1 use title-column children 0
                // and 1, and visible column k ≥ 2 uses scroll child k - 2. A missing cell is
                // created with addLimitedTextView on the scroll layout, with its first child vt
                // passed in.
                var tv = if (k < 2) {
                    vh.titleColumn.getChildAt(k) as? TextView
                } else {
                    vh.scrollLayout.getChildAt(k - 2) as? TextView
                }
                if (tv == null) {
                    tv = adapter.addLimitedTextView(vh.scrollLayout, vt)
                }
                tv.visibility = View.VISIBLE
                // Columns 7, 9 and 16–19 are the 金额 columns. Their text is formatted, or masked
                // when canShowValues is false. Other columns are shown as stored in the row,
                // looked up by the column title.
                tv.text = if (intArrayOf(7, 9, 16, 17, 18, 19).contains(i)) {
                    if (canShowValues) {
                        AppUtils.formatAmount(map[columnTitles[i]])
                    } else {
                        "***"
                    }
                } else {
                    map[columnTitles[i]] as CharSequence?
                }
                k++
                if (tv.width != width) tv.setWidth(width)
            }
        }
        
        // Scroll children from k - 2 onward were not used for this row and are hidden. getChildAt
        // yields null past the end, and filterNotNull skips those entries.
        val removeLast = IntRange(
            k - 2, columnTitles.lastIndex
        ).map { vh.scrollLayout.getChildAt(it) }
        removeLast.filterNotNull().forEach { it.visibility = View.GONE }
    }
    
    override fun updateTotalText(totals: Map<*, *>) {
        val visibleCount = columnChecked.count { it }
        // Footer slots cover only the scrolling columns. With all 20 columns visible, maxCols is
        // 18, and column 2 fills slot 0.
        val maxCols = visibleCount - 2
        val footersArray = SparseArray<String>(maxCols)
        var col = 0
        columnChecked.forEachIndexed { index, show ->
            if (show) {
                if (col >= 2) {
                    val tmpIndex = col - 2
                    footersArray.put(tmpIndex,
                        if (intArrayOf(2, 3, 4, 5, 6, 8).contains(index)) {
                            AppUtils.formatAmountScale(totals[columnTitles[index]], BillUtils.amountScale)
                        } else if (intArrayOf(7, 9, 16, 17, 18, 19).contains(index)) {
                            if (viewAmountPermission) AppUtils.formatAmount(totals[columnTitles[index]]) else "***"
                        } else {
                            ""
                        }
                    )
                }
                col++
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(
            footersArray,
            maxCols
        )
    }
    
    /**
     * For every row, each value whose key mentions 数量, 金额 or 毛利 is parsed and added to the running
     * total kept under the same key.
     */
    override fun accumulateTotals(rows: List<Map<String, String>>) {
        val totals = totals
        rows.forEach { m ->
            m.entries.forEachIndexed { i, e ->
                if (e.key.contains("数量") || e.key.contains("金额") || e.key.contains("毛利")) {
                    totals[e.key] =
                        AppUtils.toBigDecimal(totals[e.key]).add(e.value.parseDecimal())
                }
            }
        }
    }
    
    override fun onSecondaryAction() {
        val items = arrayOf("停用", "停购", "停销")
        // The dialog edits a copy, so cancelling leaves selectedColumns unchanged. Confirming
        // copies every choice back and reloads with the new status filter.
        DialogUtils.showMultiChoiceWithState(
            context, items, selectedColumns.copyOf(),
            { choice, cancelled ->
                if (!cancelled) {
                    for ((v, newVal) in choice.withIndex()) {
                        selectedColumns[v] = newVal
                    }
                    reload()
                }
            }, true
        )
    }
    
    override fun isAmountColumn(i: Int): Boolean {
        // The index is shifted by 2, so i = 0 checks column 2. This matches the footer slot
        // numbering used in updateTotalText.
        return intArrayOf(2, 3, 4, 5, 6, 8).contains(i + 2)
    }
    
    /**
     * The shipping (fh) and requesting (yh) organisation ids are both sent with the query and
     * forwarded in openItem.
     */
    private var fhOrganizeId: Int = 0
    
    private var yhOrganizeId: Int = 0
    
    private var goodsName: String = ""
    
    private var spCode: String = ""
    
    private var sjCode: String = ""

    /** The query type chosen on the filter (argument "queryType"), sent with the query. */
    private var queryType: Int = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    
        // The titles also serve as keys into each row map and the totals map, so their order fixes
        // the column indices used in bindItem and updateTotalText.
        columnTitles = (
            arrayOf(
                "商品编码", "商品名称", "要货数量", "确认数量",
                "发货数量", "收货数量", "发货退货数量", "发货退货金额",
                "收货退货数量", "收货退货金额", "速记码", "单位",
                "规格", "型号", "产地", "条码",
                "要货金额", "确认金额", "发货金额", "收货金额"
            )
        )
        // All columns start visible.
        columnChecked = (BooleanArray(columnTitles.size) { true })
    }
    
    // Status filter picked in onSecondaryAction() and sent with the query
    private var selectedColumns: BooleanArray = booleanArrayOf(false, false, false)
    
}
