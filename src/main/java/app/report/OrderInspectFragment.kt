/*
 * A list screen that pages through bills for inspection, sending the parent's filters, the
 * inspector state and the search text with request 102, and keeping a running total of the "金额"
 * amounts. Each row shows handler, partner, date, number, masked or formatted amount, type and
 * inspection status. Tapping a row's check icon starts inspection: the bill must still be a draft,
 * and the order-type config and the user's permission must both allow it. Its line items are then
 * fetched with request 58, wrapped as BillItem objects and handed to ActivityVerification through
 * BillUtils.cachedBundle.
 */
package app.report

import adapter.BaseListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.bill.BillItem
import app.network.ApiQueryParams
import app.network.NetApis
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.ActivityVerification
import com.fensatra.t1fxzyb.activity.BaseApplication
import java.util.Date

//在这里主要做好查看权限控制
class OrderInspectFragment : OrderListFragment4() {

    /**
     * Inspector filter sent with every list request; it is -1 when the argument is absent.
     */
    private var inspectorState = 0

    override fun readArguments(arguments: Bundle) {
        inspectorState = arguments.getInt("inspectorState", -1)
        super.readArguments(arguments)
        // Set after super.readArguments so that any value the parent assigns there is overridden.
        showActionView = false
    }

    override fun loadData() {
        dataCapture.postData(
            102,
            ApiQueryParams(
                pageSize,
                page,
                startDate,
                endDate,
                orderTypeId,
                orderNo,
                staffId,
                partnerId,
                stockId,
                auditStatus,
                billState,
                notes,
                additional,
                inspectorState,
                searchBinding.searchText.text?.toString() ?: "",
                BaseApplication.getUserID()
            )
        ).map(billFilter).subscribe(
            lifecycle,
            { lists ->
                totalMoney = totalMoney.add(lists.sumOf { AppUtils.toBigDecimal(it["金额"]) })
                // On a refresh the list is replaced, and the amounts of the rows returned by
                // replaceAll are taken back out of the total. For example, a total of 500 plus a
                // new page of 300 gives 800, and subtracting 500 from the returned rows leaves
                // 300.
                if (adapter.isDistinct) {
                    val select = adapter.replaceAll(lists) as List<Map<String, String>>
                    totalMoney = totalMoney.subtract(select.sumOf { AppUtils.toBigDecimal(it["金额"]) })
                    binding.refreshLayout.setRefreshTime(Date())
                } else {
                    // The page number only advances when a page is appended, not on a refresh.
                    ++page
                    adapter.addAll(lists)
                }
                updateTotalText(kotlin.collections.emptyMap<String, String>())
            }, { e ->
                adapter.setDistinct(false)
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()
                DialogUtils.showError(context, e)
            }) {
            // The completion handler resets the distinct flag and stops both refresh indicators,
            // as the error handler does.
            adapter.setDistinct(false)
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        }
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, PermissionAmount: Boolean) {
        val map: Map<String,Any?> = adapter.getItem(position) as Map<String,Any?>? ?: return

        val custNO = holder.findView<TextView>(R.id.custNO)
        val custComp = holder.findView<TextView>(R.id.cust_comp)
        val date = holder.findView<TextView>(R.id.date)
        val no = holder.findView<TextView>(R.id.no)
        val money = holder.findView<TextView>(R.id.money)
        val orderType = holder.findView<TextView>(R.id.order_type)
        val auditStat = holder.findView<TextView>(R.id.audit_stat)
        val orderStat = holder.findView<TextView>(R.id.orderstat)
        custNO.text = map["经手人"] as CharSequence?
        custComp.text = map["往来单位名称"] as CharSequence?
        date.text = map["单据日期"] as CharSequence?
        no.text = BillUtils.concatObjects(map["单据编号"],'(',map["单据ID"],')')
        // Without the amount permission the value is masked as "***".
        val amount = if (PermissionAmount) { AppUtils.formatAmount(map["金额"]) } else { "***" }
        money.text = BillUtils.concatObjects("金额",':',amount)
        orderType.text = map["单据类型"] as CharSequence?
        auditStat.text = ""
        orderStat.text = map["验货状态"] as CharSequence?
    }

    override fun bindChoiceState(holder: BaseListAdapter.ViewHolder, position: Int) {
        val imageView = holder.findView<ImageView>(R.id.imageView)
        imageView.setImageResource(R.drawable.ic_checkicon)
        // Each tap re-reads the row at this position through verifyItem.
        imageView.setOnClickListener {
            verifyItem(position)
        }
    }

    /**单据验货
     */
    private fun verifyItem(position: Int) {
        val item: Map<String,String?> = adapter.getItem(position) as Map<String,String?>? ?: return
        //非草稿单不能验货，提示：已过帐单据不能再验货
        if (item["单据状态"]?.startsWith("草稿") != true) {
            DialogUtils.showToast(context,"已过帐单据不能再验货")
            return
        }
        BillLoader(this, "order_type_conf").apply {
            setOrderType(orderTypeId)
        }.load { opts ->
                val showinspect = opts["查看"] as Boolean
                // Both the config's "查看" flag and the permission entry must be true. The entry is
                // "dd" for order bills and "yw" otherwise.
                if (showinspect && AppUtils.toBoolean(permission[if (BillUtils.isOrderBill(orderTypeId)) "dd" else "yw"])) {
                    dataCapture.postData(
                        58,
                        ApiQueryParams(
                            orderTypeId,
                            0,
                            AppUtils.toInt(item["单据ID"]),
                            BaseApplication.getUserID()
                        )
                    ).map { response ->
                        val keywords = response.keywords
                        (response.toMapList() as List<MutableMap<String, String>>).map { map ->
                            map.put("已选序列号",map["CheckSerialNO"]?:"")
                            // Response columns are picked by position in keywords. The amount is
                            // the product of columns 10 and 9, so a quantity of 3 and a price of
                            // 2.50 give 7.50.
                            map.put("名称",map[keywords[3]]?:"")
                            map.put("单位名称",map[keywords[5]]?:"")
                            map.put("金额", AppUtils.formatAmount(
                                AppUtils.toBigDecimal(map[keywords[10]]) * AppUtils.toBigDecimal(map[keywords[9]]))
                            )
                            BillItem(map as MutableMap<String, Any>)
                        }
                    }.subscribe(lifecycle,
                        {
                            val intent = Intent(context, ActivityVerification::class.java)
                            val bundle = Bundle()
                            bundle.putString("ordertypename", item["单据类型"])
                            bundle.putInt("ordertypeid", orderTypeId)
                            // Every field of the list row is copied as a string, so the
                            // verification screen sees the same keys.
                            for (key in item.keys) {
                                bundle.putString(key, item[key])
                            }
                            bundle.putParcelable("orders", ListParcelable(it))
                            // The bundle is passed through this static cache. The intent itself
                            // carries no extras.
                            BillUtils.cachedBundle = bundle
                            startActivity(intent)
                        }){ e ->
                        DialogUtils.showError(context,e)
                    }
                } else {
                    DialogUtils.showToast(context, "你没有权限执行该行为")
                }
            }
    }

    override fun setupHeader() {
        // The total count view is hidden on this screen.
        binding.totalCount.visibility = View.GONE
    }
}
