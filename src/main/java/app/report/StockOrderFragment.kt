/*
 * Shows a paged stock-order detail report with 31 fixed columns, all checked when the fragment is
 * created. loadData posts query 161 with the date range, goods, branch, both organize ids,
 * department and staff. It then adds the page's rows and fills the footer from totals. bindItem
 * and updateTotalText walk the columns in step with columnChecked: the first two checked columns
 * go to the fixed title area and the rest to the scrolling area. Amount cells are masked unless s
 * or viewAmountPermission allows them.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import app.network.ApiQueryParams
import app.network.NetApis
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.t1fxzyb.activity.BaseApplication

class StockOrderFragment : BillStatisticFragment2() {
    private var organizeIdTo: Int = 0
    private var organizeIdFrom: Int = 0

    private var goodsId2: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
                "单据日期",
                "要货机构",
                "单据编号",
                "商品编码",
                "商品名称",
                "单位",
                "要货数量",
                "要货金额",
                "确认数量",
                "确认金额",
                "已执行数量",
                "已执行金额",
                "未执行数量",
                "未执行金额",
                "已收货数量",
                "未收货数量",
                "库存数量",
                "分管业务员",
                "分管部门",
                "审核人",
                "制单人",
                "单据附加说明",
                "单据摘要",
                "单据明细申请备注",
                "单据明细确认备注",
                "规格",
                "型号",
                "产地",
                "联系人",
                "移动电话",
                "联系电话")
        // Titles are set once and never rebuilt, so bindItem and updateTotalText can rely on the
        // fixed indices 6..16.
        columnChecked = BooleanArray(columnTitles.size) { true }
    }

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        // Both organize ids arrive as strings and go through AppUtils.toInt.
        organizeIdFrom = AppUtils.toInt(bundle.getString("organizeid_fh", ""))
        organizeIdTo = AppUtils.toInt(bundle.getString("organizeid_yh"))
        goodsId2 = bundle.getInt("goodsid", 0)
    }

    override fun initViews() {
        super.initViews()
        showSecAction = false
        showVane = false
    }

    override fun loadData() {
        // The user id is passed twice, in the tenth and in the last position.
        dataCapture.postData(161,
                ApiQueryParams(pageSize, page,
                        startDate, endDate, goodsId2, branchId, organizeIdTo, departId, 0, BaseApplication.getUserID(),
                        staffId, "", "", "", "", organizeIdFrom, BaseApplication.getUserID()
                )).map(responseHandler).subscribe(lifecycle, { data ->
            val list = data.toMapList()
            // every row but the last one goes to the list
            adapter.addAll(list.subList(0, list.lastIndex))
            updateTotalText(totals)
            // page advances only on success, so a failed page is requested again on the next load.
            page++
        }, {
            binding.containList.stopLoadMore()
            binding.containList.stopRefresh()
            DialogUtils.showError(context, it)
        }, {
            binding.containList.stopLoadMore()
            binding.containList.stopRefresh()
        })
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, s: Boolean) {
        val data = adapter.getItem(position) as Map<String, String>? ?: return
        val adapter = adapter
        val baseItemWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var baseIndex=0
        val baseView=(holder as BaseDetailAdapter.RowHolder).scrollLayout.getChildAt(0) as TextView
        columnTitles.indices.forEach { index->
            if (!columnChecked[index]) return@forEach

            // Only checked columns advance baseIndex. The first two fill titleColumn, and the rest
            // fill scrollLayout from child 0.
            val mainIndex = baseIndex++
            val columnView = if (mainIndex < 2)
                holder.titleColumn.getChildAt(mainIndex)
            else
                holder.scrollLayout.getChildAt(mainIndex - 2)

            // A reused row with too few cells gets one appended, cloned in style from the first
            // scroll cell.
            val textView = (columnView as? TextView) ?: adapter.addLimitedTextView(holder.scrollLayout,baseView)
            textView.visibility = View.VISIBLE
            textView.text = when {
                // Indices 7, 9, 11 and 13 are 要货金额, 确认金额, 已执行金额 and 未执行金额. Without s they show
                // ***, and otherwise they go through formatAmount.
                index in listOf(7,9,11,13)->{
                    if (!s) "***"
                    else {
                        AppUtils.formatAmount(data[columnTitles[index]])
                    }
                }
                else-> data[columnTitles[index]]
            }
            if (textView.width != baseItemWidth) textView.setWidth(baseItemWidth)
        }
        // Cells left over from a wider binding are hidden. Indices past the last child give null
        // and are skipped.
        val mutableList: MutableList<View?> =
            (((baseIndex - 2) until columnTitles.size).map {
                holder.scrollLayout.getChildAt(it)
            }).toMutableList()
        mutableList.forEach {
            it?.visibility=View.GONE
        }
    }

    override fun updateTotalText(data: Map<*, *>) {
        val bindIndex = SparseArray<String>(columnChecked.count{it}-2)
        var columnIndex=0
        for (i in columnChecked.indices) {
            if (!columnChecked[i]) continue
            if (columnIndex < 2) {
                columnIndex++
                continue
            }
            // Amount totals depend on viewAmountPermission, the quantity columns 6, 8, 10, 12 and
            // 14 to 16 use amountScale, and every other column gets an empty footer.
            val dataValue=when {
                i in listOf(7,9,11,13)->{
                    if(viewAmountPermission){
                        AppUtils.formatAmount(data[columnTitles[i]])
                    } else{
                        "***"
                    }
                }
                i in listOf(6,8,10,12,14,15,16)->{
                    AppUtils.formatAmountScale(data[columnTitles[i]],BillUtils.amountScale)
                }
                else->""
            }
            // With columns 0, 1, 6 and 7 checked, column 6 goes to key 0 and column 7 to key 1.
            bindIndex.put(columnIndex-2, dataValue)
            columnIndex++
        }
        (adapter as BaseDetailAdapter).bindFooterValues(bindIndex,columnChecked.count{it}-2)
    }

    override fun isAmountColumn(position: Int): Boolean {
        // True for positions 4, 6, 8, 10, 12, 13 and 14, which are the quantity title indices less
        // two.
        return position + 2 in listOf(6,8,10,12,14,15,16)
    }
}
