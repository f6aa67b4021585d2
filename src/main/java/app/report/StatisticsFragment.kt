/*
 * Lists gift detail rows with a totals footer, paging and a search dialog. loadData posts the
 * current filters to the server in a fixed parameter order. handleQueryResult splits off the
 * totals row, appends the other rows to the adapter and advances the page, while handleQueryError
 * only reports the error and ends the refresh. bindItem and updateTotalText both walk columnTitles
 * against columnChecked, so these two arrays, set in onCreate, must keep the same length and
 * order. Both methods mask amount columns with the same permission rule.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import com.fensatra.t1fxzyb.activity.BaseApplication

import entry.SqlDataResponse

import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.network.ApiQueryParams

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter

class StatisticsFragment : BillStatisticFragment2() {
    private var keyword = ""
   /**
    * Built on first use with this fragment's arguments and reused for every later showing.
    */
   private val searchDialog:ChildFragmentDialog by lazy {
        val fragment = GiftDetailQueryFragment()
        fragment.arguments = arguments
        ChildFragmentDialog(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf("单据日期","单据编号","单据类型","往来单位","商品编码","商品名称","商品单位",
            "赠送数量","赠送金额","赠送成本","赠送差价","经手人","制单人","审核人","附加说明",
            "单据明细备注","单据明细备注1","单据明细备注2","单据明细备注3")
        // Columns 0 to 13 start visible, and the five remark columns (14 to 18) start hidden.
        columnChecked = BooleanArray(columnTitles.size) { it < 14 }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // New arguments make an open search dialog stale, so it is closed.
        if (searchDialog.isAdded) searchDialog.dismiss()
    }

    override fun loadData() {
        // Parameters are positional for query 201, so their order must not change.
        val params = mutableListOf<Any>()
        params.add(orderNo)
        params.add(goodsId)
        params.add(partnerId)
        params.add(stockId)
        params.add(staffId)
        params.add(startDate)
        params.add(endDate)
        params.add(BaseApplication.getUserID())
        params.add(pageSize)
        params.add(page)
        params.add(trayId)
        params.add(departId)
        params.add(keyword)
        params.add(filterBills)
        dataCapture.postData(call = 201, params = ApiQueryParams(params)).subscribe(
            lifecycle,
            { handleQueryResult(it) },
            { handleQueryError(it) }
        )
    }

    private fun handleQueryResult(result: SqlDataResponse) {
        val list = result.toMapList().toMutableList()
        // the last row carries the column totals
        val summary = list.removeAt(list.lastIndex)
        summary.entries.forEach { (k, v) ->
            val value = AppUtils.parse(v)
            totals[k] = value
        }
        adapter.addAll(list)
        // Advanced only on success, so a failed load retries the same page.
        page++
        updateTotalText(totals)
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
    }

    private fun handleQueryError(error: Throwable) {
        DialogUtils.showError(context, error)
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
    }

    override fun reload() {
        super.reload()
        val args = arguments
        if (args != null) {
            // Writes the current date range back so that later readers of the arguments, such as
            // the search dialog, see it.
            args.putString("startdate", startDate)
            args.putString("enddate", endDate)
        }
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, selected: Boolean) {
        val map = adapter.getItem(position) as Map<*, *>? ?: return
        with(viewHolder as BaseDetailAdapter.RowHolder) {
            val names = columnTitles
            val tvUp = scrollLayout.getChildAt(0) as TextView
            // Every cell gets a fifth of the screen width.
            val colWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
            val lastIndex = names.lastIndex
            var textIndex = 0
            for (i in 0..lastIndex) {
                if (!columnChecked[i]) continue
                // the first two visible columns live in the fixed title column
                val tv = if (textIndex < 2) {
                    titleColumn.getChildAt(textIndex)
                } else {
                    scrollLayout.getChildAt(textIndex - 2)
                } as? TextView ?: adapter.addLimitedTextView(scrollLayout, tvUp)
                tv.visibility = View.VISIBLE
                textIndex++
                // amount columns are masked without the matching permission
                val text = when (i) {
                    7 -> AppUtils.formatAmountScale(map[names[i]], BillUtils.amountScale)
                    in 8..10 -> {
                        // Precedence reads this as !viewAmountPermission || (!costPermission && i
                        // in 9..10). With amount rights but no cost rights, column 8 shows its
                        // value while columns 9 and 10 show ***.
                        if (!viewAmountPermission || !costPermission && i in 9..10) {
                            "***"
                        } else AppUtils.formatAmount(map[names[i]])
                    }
                    else -> map[names[i]] as CharSequence?
                }
                tv.text = text
                if (tv.width != colWidth) tv.width = colWidth
            }
            // Hides unused scroll cells, starting with the first one past the last visible column;
            // with 14 visible columns, children 12 onward are hidden.
            var i = textIndex - 2
            while (i <= names.lastIndex) {
                scrollLayout.getChildAt(i)?.visibility = View.GONE
                i++
            }
        }
    }


    override fun updateTotalText(map: Map<*, *>) {
        var i = 0
        var visible = 0
        val sa = SparseArray<String>()
        for (s in columnTitles) {
            val text = when (i) {
                7 -> AppUtils.formatAmountScale(map[s], BillUtils.amountScale)
                in 8..10 -> {
                    if (!viewAmountPermission || !costPermission && i in 9..10) {
                        "***"
                    } else AppUtils.formatAmount(map[s])
                }
                else -> ""
            }
            // The first two visible columns get no footer cell. Later checked columns are keyed at
            // their visible position - 2, and unchecked ones get no entry.
            if (columnChecked[i]) {
                // Example: with columns 0..13 checked, columns 2..13 get keys 0..11 and the count
                // passed on is 12.
                if (visible > 1) sa.put(visible - 2, text)
                visible++
            }
            i++
        }
        (adapter as BaseDetailAdapter).bindFooterValues(sa, (visible - 2).coerceAtLeast(0))
    }

    override fun onSecondaryAction() {
        searchDialog.show(childFragmentManager,"search")
    }
}
