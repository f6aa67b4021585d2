/*
 * Shows a paged list of sales orders fetched with request 72 and passed through billFilter. Each
 * result is either appended as the next page or replaces the list on refresh. readArguments sets
 * the date mode that loadData sends. reload reads a query permission before the base reload runs.
 * bindItem adds partner and amount text to each row and masks the amount unless the row is
 * expanded.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.AppUtils
import app.util.DialogUtils
import app.util.BillUtils.concatObjects
import app.network.ApiQueryParams
import java.util.Date
import java.util.HashMap
import kotlin.math.abs

class SalesOrderFragment : OrderListFragment4() {
    private var dateType = 0

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        binding.root.findViewById<View>(R.id.emptyView)?.visibility = View.GONE
        // With no arguments bundle the mode becomes 1, but a bundle that lacks the key gives 0.
        dateType = arguments?.getInt("dateType", 0) ?: 1
    }

    override fun loadData() {
        // Values go in as an ordered list, so moving an entry changes what each slot carries.
        // billState is sent one lower, and the last value flips the date mode: dateType 0 sends 1,
        // 1 sends 0, and 2 sends 1.
        val params = mutableListOf<Any?>(
            startDate,
            endDate,
            orderTypeId,
            orderNo,
            staffId,
            partnerId,
            stockId,
            auditStatus,
            BaseApplication.getUserID(),
            searchBinding.searchText.text.toString(),
            pageSize,
            page,
            additional,
            billState - 1,
            0,
            abs(dateType - 1)
        )
        if (offline) {
            // Only offline requests carry this completion flag, as a seventeenth value.
            params.add(if (complete) 1 else 0)
        }
        dataCapture.postData(
            call = 72,
            params = ApiQueryParams(params)
        ).map(billFilter::invoke)
            .subscribe(
                lifecycle,
                {
                    // A refresh replaces the list, otherwise the next page is appended
                    if (!adapter.isDistinct) {
                        // The page counter moves only after a page arrives, so a failed request
                        // asks for the same page again.
                        page++
                        val chunk = it.toMutableList()
                        @Suppress("UNCHECKED_CAST")
                        adapter.addAll(chunk as Collection<Map<String, String>>)
                    } else {
                        val list = it.toMutableList()
                        @Suppress("UNCHECKED_CAST")
                        adapter.replaceAll(list as List<Map<String, String>>)
                        binding.containList.setRefreshTime(Date())
                    }
                    // Both outcomes clear the distinct flag and stop both spinners, so the next
                    // load appends unless a refresh sets the flag again.
                    adapter.setDistinct(false)
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                },
                {
                    DialogUtils.showError(context, it)
                    adapter.setDistinct(false)
                    binding.containList.stopRefresh()
                    binding.containList.stopLoadMore()
                })
    }

    override fun reload() {
        val permissions = permission
        @Suppress("UNCHECKED_CAST")
        val posted = permissions as HashMap<String, Boolean>
        // The permission key is the name argument (default 销售订单) followed by 查询. The flag is
        // stored before super.reload() is called.
        postedPermission = posted[requireArguments().getString("name", "销售订单") + "查询"] as Boolean
        super.reload()
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, isExpand: Boolean) {
        // A position with no item returns before the base binding runs.
        val item = adapter.getItem(position) as Map<*, *>? ?: return
        super.bindItem(holder, position, isExpand)
        val customerUnit = holder.findView<TextView>(R.id.cust_comp)
        val tamountAll = holder.findView<TextView>(R.id.money)
        customerUnit.text = item["往来单位"] as CharSequence?
        tamountAll.text = concatObjects(
            "金额",
            ':',
            if (isExpand) AppUtils.formatAmount(item["含税金额"]) else "***"
        )
    }
}
