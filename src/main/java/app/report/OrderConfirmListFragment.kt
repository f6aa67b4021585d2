/*
 * Shows a paged, 21-column list of order-confirmation bills for order type 159, with a footer of
 * totals. loadData posts the current filter fields and page, appends all but the last response row
 * to the adapter, and advances page only on success. bindItem and updateTotalText lay out only the
 * checked columns: the first two visible ones go in the fixed title column and the rest in the
 * scroll area. Amount columns 6, 7 and 9 are masked without the amount permission. Tapping a row
 * offers the bill detail or, for executed rows, the execution detail fragment.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.OrdersDetail

import entry.SqlDataResponse

import app.network.ApiQueryParams

import app.order.parseDecimal

import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.AppUtils

class OrderConfirmListFragment : BillStatisticFragment2() {

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        columnTitles = arrayOf(
            "单据日期",
            "单据编号",
            "单据类型",
            "要货机构",
            "单据状态",
            "要货数量",
            "要货金额",
            "要货含税金额",
            "确认数量",
            "确认总额",
            "执行数量",
            "未执行数量",
            "已收货数量",
            "未收货数量",
            "执行状态",
            "单据摘要",
            "附加说明",
            "分管业务员",
            "分管部门",
            "审核人",
            "制单人",
        )
        // Every column starts checked. bindItem and updateTotalText index columnChecked by the
        // same positions as columnTitles, so the two arrays must keep equal length.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // Request 159 carries the current page. Because page is incremented only in the success
        // callback, a failed load retries the same page on the next call.
        dataCapture.postData(
            159,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                orderNo,
                branchId,
                departId,
                staffId,
                0,
                BaseApplication.getUserID(),
                BaseApplication.getUserID(),
            ),
        )
            .map(responseHandler)
            .subscribe(lifecycle, { response: SqlDataResponse ->
                // the last row of the response is left out of the list
                val list = response.toMapList()
                adapter.addAll(list.subList(0, list.lastIndex))
                // totals is the map that accumulateTotals adds into, and the footer is redrawn
                // from it after each page.
                updateTotalText(totals)
                page++
            }, { t ->
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, t)
            }, {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
            })
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, amountAuthor: Boolean) {
        var map: Map<String, String>? = null
        // Positions with no adapter item are skipped; otherwise the item is treated as a map from
        // column title to text.
        if (adapter.getItem(position).also {
                @Suppress("UNCHECKED_CAST")
                map = it as Map<String, String>?
            } == null) return
        val holder: BaseDetailAdapter.RowHolder = viewHolder as BaseDetailAdapter.RowHolder
        val scrollColumn: ViewGroup = holder.scrollLayout
        var index: Int = 0
        val sampleTextView = scrollColumn.getChildAt(0) as TextView
        val scrollAdapter = adapter as BaseDetailAdapter
        // Each cell is a fifth of the screen width; for example, 1080 px gives 216 px per column.
        val width: Int = scrollAdapter.getScreenWidth() / 5

        val scrollLastIndex = columnTitles.lastIndex
        for (i in 0..scrollLastIndex) {
            // index counts only checked columns. With all columns checked, columns 0 and 1 become
            // titleColumn children 0 and 1, and column 2 becomes scrollLayout child 0.
            if (columnChecked[i]) {
                // the first two visible columns sit in the fixed title column
                val column = (if (index < 2) {
                    holder.titleColumn.getChildAt(index)
                } else {
                    holder.scrollLayout.getChildAt(index - 2)
                }) as? TextView
                // When the scroll layout has fewer children than visible columns, a new text view
                // modelled on its first child is added.
                val textView = column ?: adapter.addLimitedTextView(holder.scrollLayout, sampleTextView)
                textView.visibility = View.VISIBLE
                val value: String? = when (i) {
                    in intArrayOf(6, 7, 9) -> {
                        // Columns 6, 7 and 9 are amounts: they are formatted when amountAuthor is
                        // true and shown as *** otherwise.
                        if (amountAuthor) AppUtils.formatAmount(map!![columnTitles[i]]) else "***"
                    }
                    else -> map!![columnTitles[i]]
                }
                textView.text = value
                index++
                if (textView.width != width) {
                    textView.width = width
                }
            }
            if (i == scrollLastIndex) {
                break
            }
        }

        (index - 2..columnTitles.lastIndex).map { i ->
            holder.scrollLayout.getChildAt(i)
        }.forEach { textView ->
            textView?.visibility = View.GONE
        }
    }

    override fun updateTotalText(map: Map<*, *>) {
        // Footer slots exclude the two title columns. With all 21 columns checked, length is 21
        // and 19 slots exist, and column 5 lands in slot 3.
        val length: Int = columnChecked.count { it }
        val value = SparseArray<String>(length - 2).apply {
            var index = 0
            columnChecked.forEachIndexed { i, checked ->
                if (checked) {
                    // Checked columns in the first two visible positions still advance index but
                    // get no footer value.
                    if (index >= 2) {
                        put(index - 2, when (i) {
                            in intArrayOf(6, 7, 9) -> {
                                if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[i]]) else "***"
                            }
                            in intArrayOf(5, 8, 10, 11, 12, 13) -> {
                                // Quantity columns are formatted to BillUtils.amountScale
                                // decimals; any other non-amount column gets an empty footer.
                                AppUtils.formatAmountScale(map[columnTitles[i]], BillUtils.amountScale)
                            }
                            else -> ""
                        })
                    }
                    index++
                }
            }
        }
        (adapter as BaseDetailAdapter).bindFooterValues(value, length - 2)
    }

    override fun accumulateTotals(totalList: List<Map<String, String>>) {
        totals.apply {
            totalList.forEach { result ->
                result.entries.forEachIndexed { _, u ->
                    if (u.key.contains("总额")) {
                        // For every key containing the substring in the check, the value is summed
                        // as BigDecimal into totals; for example, 100 and 50 across two rows give
                        // 150. super then runs on the same list.
                        this[u.key] = (AppUtils.toBigDecimal(this[u.key]) + u.value.parseDecimal())
                    }
                }
            }
        }
        super.accumulateTotals(totalList)
    }

    override fun isAmountColumn(column: Int): Boolean {
        // column is a scroll-area position, so 2 is added to map it back to a columnTitles index;
        // scroll position 3 is index 5 and returns true. The indexes are fixed and columnChecked
        // is not consulted.
        return column + 2 in intArrayOf(5, 8, 10, 11, 12, 13)
    }

    override fun openItem(position: Int) {
        DialogUtils.showSingleChoiceDefault(
            activity,
            "请选择",
            arrayOf("查看单据", "查看执行情况"),
            false
        ) { _: String, which: Int ->
            if (which == -1) return@showSingleChoiceDefault
            when (which) {
                0 -> {
                    // Loads the permission configuration for bill type 159 first; the view flag in
                    // the loaded map decides between opening the detail and showing the forbidden
                    // toast.
                    BillLoader(this, "order_type_conf")
                        .apply {
                            setOrderType(159)
                        }
                        .load {
                            val flag: Boolean = @Suppress("UNCHECKED_CAST") (it as HashMap<String, Boolean>)["查看"]!!
                            if (flag) {
                                var map: MutableMap<String, String>? = null
                                // The row is looked up again inside the callback, after loading
                                // finishes; if it is missing, the callback ends without any
                                // message.
                                if (adapter.getItem(position)
                                        .also {
                                            @Suppress("UNCHECKED_CAST")
                                            map = it as MutableMap<String, String>?
                                        } == null) {
                                    return@load
                                }
                                val intent = Intent(context, OrdersDetail::class.java)
                                // Opens the bill detail as type 159 with the row's AutoID, status
                                // and branch fields; any key missing from the row map yields a
                                // null extra.
                                val bundle = Bundle().apply {
                                    putInt("auditStatus", 2)
                                    putInt("billState", 2)
                                    putString("单据ID", map!!["AutoID"])
                                    putString("审核状态", map!!["审核状态"])
                                    putString("单据状态", map!!["单据状态"])
                                    putString("单据类型", 159.toString())
                                    putBoolean("inspector", false)
                                    putString("机构名称", map!!["要货机构"])
                                    putString("机构ID", map!!["机构ID"])

                                    putString(
                                        "title",
                                        BillUtils.concatObjects("机构要货确认单" + "单据详情")
                                    )
                                    putInt("ordertypeid", 159)
                                    putBoolean("offline", false)
                                    putBoolean("importDD", true)
                                }
                                intent.putExtras(bundle)
                                startActivityForCode(intent, 0)
                            } else {
                                DialogUtils.showToastRes(context, R.string.author_forbidden)
                            }
                        }
                }
                1 -> {
                    var map: MutableMap<String, Any?>? = null
                    // Execution detail opens only when the row's execution status differs from the
                    // literal in the check; otherwise a toast says there is nothing to view.
                    if (adapter.getItem(position).also {
                            @Suppress("UNCHECKED_CAST")
                            map = it as MutableMap<String, Any?>?
                        }.let { map!! }["执行状态"] != "未执行") {
                        val bundle = Bundle().apply {
                            // AutoID is converted with AppUtils.toInt because this row map holds
                            // untyped values.
                            putInt("AutoID", AppUtils.toInt(map!!["AutoID"]))
                            putString(
                                "title",
                                "机构要货确认单执行明细",
                            )
                        }
                        (activity as BaseFragmentActivity).showFragment(StatisticsActivity()
                            .apply {
                                arguments = bundle
                            })
                    } else {
                        DialogUtils.showToast(activity, "该单未执行,无执行情况可查看!")
                    }
                }
            }
        }
    }
}
