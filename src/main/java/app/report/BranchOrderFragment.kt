/*
 * Lists the bills for one page at a time and lets the user confirm a selected bill. loadData
 * fetches a page through query 162, appends its rows and advances the page counter. bindItem lays
 * each row out in its two fixed title cells and its scrollable cells. updateTotalText fills the
 * footer from totals that accumulateTotals sums. openItem only records a position. onPrimaryAction
 * then checks permissions, fetches that bill's header (57) and lines (58), caches the built bill
 * and opens BillActivity. A result code of 159 reloads the list.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BillActivity
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.bill.BillItem
import app.bill.BillData
import app.network.ApiQueryParams
import app.order.parseDecimal
import app.order.remapKeys

class BranchOrderFragment: BillStatisticFragment2(){
    /**
     * -1 means no row is selected yet, and onPrimaryAction returns early in that case.
     */
    private var selectedPosition = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        columnTitles = arrayOf("单据日期",
            "单据编号",
            "要货机构名称",
            "要货数量",
            "要货总额",
            "确认状态",
            "附加说明",
            "单据摘要",)

        // A BooleanArray starts all false, so this loop turns every column on. With eight titles,
        // all eight show at first.
        columnChecked = BooleanArray(columnTitles.size).apply {
            for(i in indices){ this[i] = true }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (resultCode == 159) {
            reload()
        }
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        actionResId = R.drawable.ic_baseline_check_32_white
    }

    /**
     * Only position 1 matches here. With the two fixed title columns as an offset, that is column
     * index 3.
     */
    override fun isAmountColumn(position: Int): Boolean = position + 2 == 3

    override fun loadData() {
        dataCapture.postData(162, ApiQueryParams(
            pageSize, page, startDate, endDate, orderNo, branchId, departId, 0,
            BaseApplication.getUserID(), staffId, 0, 0, BaseApplication.getUserID()))
            .map(responseHandler)
            .subscribe(lifecycle,{
                data->
                val ls = data.toMapList()
                // The last row of each response is never added. From five rows, rows 0 to 3 are
                // appended.
                adapter.addAll(ls.subList(0, ls.lastIndex))
                updateTotalText(totals)
                // The page counter advances only after a page succeeds, so a failed load retries
                // the same page next time.
                ++page
            }, {
                // Both the refresh and load-more indicators are stopped on error, as on
                // completion, so neither spinner is left running.
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
                DialogUtils.showError(context, it)
            }, {
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
            })
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, showAmount: Boolean) {
        // If the row is missing, nothing is bound.
        val box = adapter.getItem(position) as Map<String, String>? ?: return
        val row = (holder as BaseDetailAdapter.RowHolder)
        val textView= row.scrollLayout.getChildAt(0) as TextView
        // Each column gets a fixed fifth of the screen width.
        val width = (adapter as BaseDetailAdapter).getScreenWidth()/5
        var index = 0
        for(i in columnTitles.indices){
            if(!columnChecked[i]) continue

            // index counts only the checked columns. The first two go into titleColumn and the
            // rest into scrollLayout at index-2. If column 2 is unchecked, column 3 becomes index
            // 2 and lands in scroll cell 0. A missing cell is created from the first scroll cell
            // as a template.
            val tv = (if(index < 2) row.titleColumn.getChildAt(index) else row.scrollLayout.getChildAt(index - 2)) as? TextView
                ?: adapter.addLimitedTextView(row.scrollLayout, textView)
            tv.visibility = View.VISIBLE
            // Column 4 is shown as "***" unless showAmount is set. Every other column shows its
            // raw value, looked up by the column title.
            tv.text = if(i == 4){
                if(showAmount) AppUtils.formatAmount(box[columnTitles[i]]) else "***"
            }else{
                box[columnTitles[i]]
            }

            ++index
            //更新布局的宽度
            if(tv.width != width){
                tv.width = width
            }
        }

        // startIndex is the number of scroll cells used. With all eight columns on, index ends at
        // 8 and cells 6 and 7 are hidden. Cells that don't exist are null and are skipped.
        val startIndex = index - 2
        //隐藏额外的列
        (startIndex..columnTitles.lastIndex).map {
            row.scrollLayout.getChildAt(it)
        }.forEach {
            it?.visibility = View.GONE
        }
    }

    /**
     * Only columns 3 and 4 get totals. Column 3 is formatted with BillUtils.amountScale, and
     * column 4 is masked without viewAmountPermission. Columns 0 and 1 are skipped. The footer
     * keys the others by their absolute position minus 2, and only for checked columns.
     */
    override fun updateTotalText(map: Map<*, *>) {
        var index = 0
        val totalMap = SparseArray<String>()
        for(k in columnTitles){
            var tv = ""
            when(index){
                3->tv = AppUtils.formatAmountScale(map[k], BillUtils.amountScale)
                4->tv = if(viewAmountPermission) AppUtils.formatAmount(map[k]) else "***"
            }

            if(index > 1){
                val col = index - 2
                if(columnChecked[index]){
                    totalMap.put(col, tv)
                }
            }
            ++index
        }
        (adapter as BaseDetailAdapter).bindFooterValues(totalMap, columnTitles.size - 2)
    }

    /**
     * Every entry whose key contains "总额" is parsed and added to the running total for that key.
     * After that, the base class does its own accumulation.
     */
    override fun accumulateTotals(dataList: List<Map<String, String>>) {
        val totals = totals
        for(box in dataList){
            for(e in box.entries){
                if(e.key.contains("总额")){
                    var now = AppUtils.toBigDecimal(totals[e.key])
                    now += e.value.parseDecimal()
                    totals[e.key] = now
                }
            }
        }

        super.accumulateTotals(dataList)
    }

    override fun onPrimaryAction() {
        // openItem must have run first to set the position this uses.
        if(selectedPosition < 0) return
        val box = adapter.getItem(selectedPosition) as Map<String, String>? ?: return
        // Loads the settings for order type 159. The callback receives them as a map.
        var loader = BillLoader(this, "order_type_conf")
        loader.setOrderType(159)
        loader.load {
            // The two permission checks run in order, and the first that fails shows its toast and
            // stops.
            if(!AppUtils.toBoolean(it["录入"])){
                DialogUtils.showToast(activity, "你没有权限执行该行为")
            } else if(!AppUtils.toBoolean(it["发货机构处理"])){
                DialogUtils.showToast(activity, "无发货机构处理权限")
            } else {
                // Asks query 57 for the header of the selected bill by its 单据ID. Only the first
                // row of the reply is used.
                dataCapture.postData(57, ApiQueryParams(159, 1, AppUtils.toInt(box["单据ID"]), BaseApplication.getUserID()))
                    .map{ response->
                        val data = response.toMapList().first()
                        val bundle = Bundle().apply {
                            for(e in data.entries){
                                putString(e.key, e.value)
                            }
                            // The quantity comes from the list row. The total comes from the row's
                            // SumMoney key, not from the 要货总额 column.
                            putString("要货数量", box["要货数量"] ?: "")
                            putString("要货总额", box["SumMoney"] ?: "")
                            putInt("ordertypeid", 159)
                            putString("ordertypename", "机构要货确认单")
                        }
                        BillData.create(bundle)
                    }
                    .concatMap { billData ->
                        dataCapture.postData(58, ApiQueryParams(159, 1, billData.orderid, BaseApplication.getUserID()))
                            .map {response ->
                                val items = mutableListOf<BillItem>()
                                for(k in response.toMapList()){
                                    // Each line row is copied so that remapKeys can rename its
                                    // keys through the listed pairs before it becomes a BillItem.
                                    val row: MutableMap<String, Any?> = k.toMutableMap()
                                    row.remapKeys(mapOf(
                                        "商品名称" to "名称",
                                        "单位" to "单位名称",
                                        "商品备注" to "notes",
                                        "发生金额" to "金额",
                                        "货位管理" to "inTray",
                                        "货位管理_2" to "outTray",
                                        "货位名称_2" to "货位名称1",
                                        "货位ID_2" to "货位ID1"))
                                    items.add(BillItem(row as MutableMap<String, Any>))
                                }
                                // The lines are attached to the same BillData, which passes on to
                                // the subscriber.
                                billData.setList1(items)
                                billData
                            }
                    }
                    .subscribe(lifecycle, {
                        // The bill reaches BillActivity through BillUtils.cachedBundle. The Intent
                        // carries no extras.
                        BillUtils.cachedBundle = it.copyBundle()
                        val intent = Intent()
                        intent.setClass(requireActivity(), BillActivity::class.java)
                        // The request code is 0. handleActivityResult reloads the list when result
                        // code 159 comes back.
                        startActivityForCode(intent, 0)
                    }, {
                        DialogUtils.showError(context, it)
                    })
            }
        }
    }

    override fun openItem(position: Int) {
        // Selecting a row only records it. Nothing opens until onPrimaryAction runs.
        selectedPosition = position
    }
}
