/*
 * Shows a paged list of bills filtered by dates, department, stock, staff and search text, and
 * opens a bill's detail screen when a row is tapped. readArguments stores the bill type and date
 * type. loadData combines them with the inherited filter fields into one ApiQueryParams request,
 * and bindItem fills each row from the returned maps. The adapter's distinct flag decides whether
 * loaded rows are appended or replace the list, and both the error and completion handlers reset
 * that flag to false.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import adapter.BaseListAdapter
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillLoader
import app.util.DialogUtils
import app.util.AppUtils.formatAmountScale
import app.util.BillUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import java.util.Date

/**
 * 单据列表页面，可按经手人或单据编号检索。
 */
class OrderListFragment : OrderListFragment4() {
    // 单据类型
    private var billType: Int = 0
    // 查询日期类型，决定日期范围填入哪一组查询条件
    private var dateType = 0
    /**
     * 打开列表项详情，点击列表项后触发。
     * 根据权限判断是否允许查看单据详情。
     */
    override fun openItem(position: Int) {
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(position) as MutableMap<String, String>? ?: return
        // The loader's result decides access: the detail screen opens only when its "查看" entry is
        // true and the "yw" permission value converts to true; otherwise a toast is shown.
        val loader = BillLoader(this, "order_type_conf")
        loader.setOrderType(119)
        loader.load { result ->
            if (result["查看"] as Boolean && AppUtils.toBoolean(permission["yw"])) {
                // 有“查看”权限且“yw”权限为真，打开订单详情
                val bundle = buildDetailBundle(item)
                // The bill ID comes from the row's s_id field, the same field that setupHeader
                // makes the adapter's key.
                bundle.putString("单据ID", item["s_id"] as String?)
                val intent = Intent(context, OrdersDetail::class.java)
                intent.putExtras(bundle)
                startActivityForCode(intent, position)
            } else {
                DialogUtils.showToast(context, "你没有权限执行该行为")
            }
        }
    }

    /**
     * 读取传入参数，获取单据类型、日期类型。
     */
    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Missing keys default to 0. A bundle without them therefore selects bill type 0 and puts
        // the date range into the first pair of conditions.
        billType = bundle.getInt("billType", 0)
        dateType = bundle.getInt("dateType", 0)
    }

    /**
     * 设置搜索提示与列表主键字段。
     */
    override fun setupHeader() {
        // The escaped backslash puts one literal backslash between the two search terms in the
        // hint.
        hint = "输入经手人\\单据编号查询"
        adapter.setKeyField("s_id")
    }

    /**
     * 加载分页单据数据。
     */
    override fun loadData() {
        // 按 dateType 决定日期范围填入哪一组条件，另一组留空
        val kv1 = if (dateType == 0) {
            startDate to endDate
        } else {
            "" to ""
        }

        // Example: dateType 1 sends an empty first pair and the dates in the second pair. Any
        // value other than 0 or 1 leaves both pairs empty, so no date range is sent.
        val kv2 = if (dateType == 1) {
            startDate to endDate
        } else {
            "" to ""
        }

        val itemPage = ApiQueryParams(
            pageSize,
            page,
            kv1.first,
            kv1.second,
            kv2.first,
            kv2.second,
            billType,
            0,
            departId,
            stockId,
            orderNo,
            0,
            staffId,
            "",
            "",
            notes,
            additional,
            BaseApplication.getUserID(),
            searchBinding.searchText.text.toString(),
            billState
        )
        // 离线模式下追加完成状态条件
        if (offline) {
            // The flag becomes one extra trailing parameter after billState: 1 when complete is
            // true, otherwise 0.
            @Suppress("UNCHECKED_CAST")
            (itemPage.params as MutableList<Any>).add(if (complete) 1 else 0)
        }

        dataCapture.postData(187, itemPage).map {
            if (offline) {
                it.toMapList()
            } else {
                val allItems = it.toMapList()
                // Online results drop their last row, so 21 rows keep 20. For an empty list,
                // lastIndex is -1 and is coerced to 0, so subList(0, 0) returns an empty list.
                val limit = allItems.lastIndex.coerceAtLeast(0)
                allItems.subList(0, limit)
            }
        }.subscribe(lifecycle, {
            // When the distinct flag is off, the page counter advances and rows are appended. When
            // it is on, the list is replaced and the refresh time is stamped, but page is not
            // advanced.
            if (!adapter.isDistinct) {
                page += 1
                adapter.addAll(it)
            } else {
                adapter.replaceAll(it)
                binding.refreshLayout.setRefreshTime(Date())
            }
            updateTotalText(emptyMap<String, String>())
        }, {
            // Errors and completion both clear the distinct flag and stop the refresh and
            // load-more indicators, so the next load appends and neither indicator is left
            // running.
            adapter.setDistinct(false)
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
            DialogUtils.showError(context, it)
        }, {
            adapter.setDistinct(false)
            binding.refreshLayout.finishRefresh()
            binding.refreshLayout.finishLoadMore()
        })
    }

    /**
     * 绑定列表项的文本内容。
     */
    override fun bindItem(holder: BaseListAdapter.ViewHolder, index: Int, moreDetail: Boolean) {
        @Suppress("UNCHECKED_CAST")
        val item = adapter.getItem(index) as Map<String, Any?>? ?: return
        val custNO = holder.getView<TextView>(R.id.custNO)
        val custComp = holder.getView<TextView>(R.id.cust_comp)
        val date = holder.getView<TextView>(R.id.date)
        val no = holder.getView<TextView>(R.id.no)
        val money = holder.getView<TextView>(R.id.money)
        val orderType = holder.getView<TextView>(R.id.order_type)
        val auditStat = holder.getView<TextView>(R.id.audit_stat)
        val orderstat = holder.getView<TextView>(R.id.orderstat)
        // The cust_comp and money views show quantities, scaled by BillUtils.amountScale.
        custComp.text = AppUtils.concatObjects("未执行数量", ':', formatAmountScale(item["未执行数量"], BillUtils.amountScale))
        custNO.text = item["经手人"] as CharSequence?
        date.text = item["单据日期"] as CharSequence?
        no.text = AppUtils.nullToEmpty(item["单据编号"])
        money.text = AppUtils.concatObjects("要货数量", ':', formatAmountScale(item["要货数量"], BillUtils.amountScale))
        orderType.text = item["仓库名称"] as CharSequence?
        auditStat.text = item["单据状态"] as CharSequence?
        orderstat.text = item["出库情况"] as CharSequence?
    }
}
