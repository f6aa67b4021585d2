/*
 * Shows a paged list of goods bill lines with selectable columns and a totals footer. loadData
 * sends call 146 with the current filter state. It appends every returned row except the last to
 * the adapter, then refreshes the footer through updateTotalText, and the page advances only on
 * success. bindItem and updateTotalText walk columnTitles the same way and skip unchecked columns,
 * so the first two visible columns go to the fixed title area and the rest are offset by two.
 * Amount and cost columns show "***" unless the matching permission holds.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.network.ApiQueryParams
import com.fensatra.t1fxzyb.activity.BaseApplication

class GoodsBillStats : BillStatisticFragment2() {
    private var targetType: Int = 0
    private var dateType: Int = 0
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf("审核日期", "单据日期", "单据编号", "仓库货位", "标记", "单据类型",
                "往来机构名称", "仓库名称", "商品名称",
                "数量", "单位", "单位换算率", "单据数量", "单据单位", "单据价格",
                "换算比率", "折扣(%)", "赠送数量", "赠送成本金额", "赠送折后金额",
                "成本金额", "折后金额", "单价", "零售价", "折后单价", "含税单价",
                "含税金额", "税额", "折前金额", "成本单价", "毛利", "毛利率%", "单据摘要", "单据附加说明")
        // Every column starts visible. bindItem and updateTotalText both index columnChecked by
        // position in columnTitles, so the two arrays must stay the same length.
        columnChecked = BooleanArray(columnTitles.count(), { true })
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        targetType = bundle.getInt("targetType")
        // The bundle value is shifted by one before it is sent, so a bundle value of 0 goes out as
        // 1.
        dateType = bundle.getInt("dateType") + 1
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // The parameters are positional, so inserting or reordering one entry shifts every later
        // argument the call receives.
        dataCapture.request(146, ApiQueryParams(*arrayOf(pageSize, page, targetType, dateType,
                startDate, endDate, orderNo, 1,
                branchId, stockId, "", departId, 0, BaseApplication.getUserID(),
                staffId, -1, 1, 0, goodsId, "", "",
                "", trayId, 0, BaseApplication.getUserID())))
                .map(responseHandler).subscribe(lifecycle, { response ->
            val array = response.toMapList()
            // The last row carries the totals
            adapter.addAll(array.subList(0, array.lastIndex))
            updateTotalText(totals)
            // The page advances only after a successful load, so a failed request fetches the same
            // page again next time.
            ++page
        }, { t ->
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
            DialogUtils.showError(context, t)
        }, {
            binding.containList.stopRefresh()
            binding.containList.stopLoadMore()
        })
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, index: Int, visibility: Boolean) {
        val item = adapter.getItem(index) as Map<String, Any?>?
        if (item == null) {
            return
        }
        // count is the position among visible columns, not the index in columnTitles.
        var count = 0
        val holder = viewHolder as BaseDetailAdapter.RowHolder
        val layout = holder.scrollLayout
        val first = layout.getChildAt(0) as TextView
        val width = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        (0..columnTitles.lastIndex).forEach {
            if (!columnChecked[it]) {
                return@forEach
            }
            // The first two visible columns live in the fixed title area
            val view = if (count < 2) holder.titleColumn.getChildAt(count) else layout.getChildAt(count - 2)
            val txtView = if (view is TextView) view else null
            // When that slot holds no TextView, a new one is added to the scroll layout through
            // addLimitedTextView, with the first child passed along.
            val textView = txtView ?: adapter.addLimitedTextView(layout, first)
            textView.visibility = View.VISIBLE
            // Columns 14 and 19 to 28 except 20 are amounts hidden by the visibility flag, while
            // 18, 20 and 29 to 31 also need costPermission. Any other value must already be a
            // CharSequence or null, or the cast fails.
            val value: CharSequence? = if (intArrayOf(14, 19, 21, 22, 23, 24, 25, 26, 27, 28).contains(it)) {
                if (visibility) AppUtils.formatAmount(item[columnTitles[it]]) else "***"
            } else if (intArrayOf(18, 20, 29, 30, 31).contains(it)) {
                if (visibility && costPermission) AppUtils.formatAmount(item[columnTitles[it]])
                else "***"
            } else item[columnTitles[it]] as CharSequence?
            textView.text = value
            count++
            if (textView.width != width) {
                textView.width = width
            }
        }
        (count - 2 until columnTitles.lastIndex + 1).forEach {
            layout.getChildAt(it)?.visibility = View.GONE
        }
    }

    override fun updateTotalText(map: Map<*, *>) {
        // There is one footer slot per visible column after the two fixed ones, so with all 34
        // columns checked, size is 32.
        val size = columnChecked.count { it } - 2
        val array = SparseArray<String>(size)
        // The first two visible columns are fixed titles and get no footer value
        columnChecked.foldIndexed(0, { index, i, b ->
            if (b) {
                if (i >= 2) {
                    // Quantity columns 9, 12 and 17 use BillUtils.amountScale with no permission
                    // check, and columns not listed here get an empty string.
                    val value = if (intArrayOf(9, 12, 17).contains(index)) {
                        AppUtils.formatAmountScale(map[columnTitles[index]], BillUtils.amountScale)
                    } else if (intArrayOf(19, 21, 26, 27, 28).contains(index)) {
                        if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[index]])
                        else "***"
                    } else if (intArrayOf(18, 20, 30).contains(index)) {
                        if (viewAmountPermission && costPermission) AppUtils.formatAmount(map[columnTitles[index]])
                        else "***"
                    } else ""
                    array.put(i - 2, value)
                }
                // The accumulator grows only on checked columns, which matches how bindItem counts
                // them.
                i + 1
            } else i
        })
        (adapter as BaseDetailAdapter).bindFooterValues(array, size)
    }

    override fun isAmountColumn(index: Int): Boolean {
        // index is a footer position, so adding two gives the column index, and footer 7 maps to
        // column 9 (数量). The mapping assumes no unchecked column comes before that position.
        return intArrayOf(9, 12, 17).contains(index + 2)
    }
}
