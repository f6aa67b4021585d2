/*
 * Shows staff sales statistics with a totals footer, up to 100 rows per page. loadData builds a
 * positional parameter list that starts with call 139 and appends the selectedFields toggles as 1
 * or 0. The last returned row is parsed into totals, and the other rows go to the adapter.
 * updateTotalText then formats one footer value for each visible column after the two fixed ones,
 * masking amount and cost columns when permission is missing.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import adapter.BaseDetailAdapter
import app.order.parseDecimal
import app.util.AppUtils
import app.util.BillUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class StaffSalesStats : BillStatsFragment() {
    private var dateType = 0
    private var targetType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fieldTitles = arrayOf("赠品是否计入成本", "包含停用的职员")
        columnTitles = arrayOf("职员名称", "部门", "销售比重",
                "利润比重", "销售数量", "一般费用",
                "其它收入", "赠送数量", "销售金额", "赠送成本金额",
                "赠送折后金额", "价税合计", "成本金额", "毛利", "毛利率",
                "整单优惠金额", "折扣金额", "折前金额", "折前均价",
                "成本均价", "税额", "销售均价", "日销量", "速记码",
                "别名", "职员编码")
        maskedColumns = intArrayOf(3, 9, 12, 13, 14, 19)
        textColumns = listOf(0, 1, 23, 24, 25)
        amountColumns = listOf(4, 7, 22)
        // Only columns 0 to 16 start visible, so 折前金额 and every column after it are off by
        // default.
        columnChecked = BooleanArray(columnTitles.count(), { it < 17 })
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        dateType = bundle.getInt("dateType") + 1
        // Both values are shifted by one from the bundle, so a selection of 0 is sent as 1.
        targetType = bundle.getInt("targetType") + 1
        pageSize = 100
    }

    override fun loadData() {
        val list = mutableListOf<Any?>(139, pageSize, page, startDate, endDate, goodsId,
                departId, partnerId, "", stockId, "", "", filterBills, "", "", "", "")
        // Each selectedFields entry adds one 1 or 0, so the user ID, targetType and dateType that
        // follow move with the number of fields.
        list.addAll(selectedFields.map { if (it) 1 else 0 })
        list.add(BaseApplication.getUserID())
        list.add(targetType)
        list.add(dateType)
        dataCapture.load(buildDataResponseListener({ array, keys ->
            // The last row carries the totals
            ((array as MutableList<*>).removeAt(array.lastIndex) as Map<String, String>).forEach { item ->
                totals.put(item.key, item.value.parseDecimal())
            }
            adapter.addAll(array)
            ++page
            updateTotalText(totals)
        }), list)
    }

    override fun updateTotalText(map: Map<*, *>) {
        val size = columnChecked.count { it } - 2
        val array = SparseArray<String>(size)
        // Covers columns 5, 6, 8 to 12, 15 to 17 and 20.
        val amountsColumns = (5..6) + (8..12) + (15..17) + 20
        // The ratio and average columns (3, 14 and 19) leave the masked list. None of them is in
        // amountsColumns or amountColumns, so their footer stays blank. Columns 9, 12 and 13
        // remain masked and need cost permission even though 9 and 12 are also in amountsColumns.
        val masked = maskedColumns.toMutableList().apply {
            this.remove(3)
            this.remove(14)
            this.remove(19)
        }
        // The first two visible columns are fixed titles and get no footer value
        columnChecked.foldIndexed(0) { index, count, b ->
            if (b) {
                if (count >= 2) {
                    // masked is checked first, so 9 and 12 need cost permission. The quantity
                    // columns in amountColumns are formatted with amountScale and need no
                    // permission.
                    val str = if (masked.contains(index)) {
                        if (costPermission && viewAmountPermission) AppUtils.formatAmount(map[columnTitles[index]])
                        else "***"
                    } else if (amountsColumns.contains(index)) {
                        if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[index]])
                        else "***"
                    } else if (amountColumns.contains(index)) {
                        AppUtils.formatAmountScale(map[columnTitles[index]], BillUtils.amountScale)
                    } else ""
                    array.put(count - 2, str)
                }
                count + 1
            } else count
        }
        (adapter as BaseDetailAdapter).bindFooterValues(array, size)
    }

    override fun isAmountColumn(index: Int): Boolean {
        // Adding two to the footer position gives the column index, as in updateTotalText when no
        // earlier column is hidden.
        return amountColumns.contains(index + 2)
    }
}
