/*
 * Shows a goods statistics report whose columns come from the server's rows: nine fixed titles,
 * plus every quantity or amount key found in the first row. loadData posts a query built from the
 * bundle arguments and the four option flags. On each page it rebuilds the columns, sets and
 * titles the adapter, adds the rows and fills the footer totals. bindItem and updateTotalText walk
 * columnTitles in step with columnChecked: the first two checked columns go to the fixed title
 * area and the rest to the scrolling area. The option dialog changes the flags and reloads, and
 * leaving the view stores the checked columns as a bit mask.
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
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseApplication

class StatisticReportFragment : BillStatisticFragment2() {

    private var queryType=0
    private var branchId2: String = ""
    private var goodsName=""
    private var branch=""
    private var spCode=""
    private var sjCode=""
    private var barcode=""
    /**
     * Option flags, in the order of the dialog labels in onSecondaryAction. Flags 0..2 feed the
     * state string, and the loop in loadData leaves statAll equal to flag 3.
     */
    private var columnChecked2 = booleanArrayOf(false, false, false, false)

    override fun readArguments(bundle: Bundle) {
        super.readArguments(bundle)
        branchId2=bundle.getString("branchid","")
        queryType=bundle.getInt("queryType",0)
        goodsName=bundle.getString("goodsname","")
        branch=bundle.getString("branch","")
        spCode=bundle.getString("spcode","")
        sjCode=bundle.getString("sjcod","")
        barcode=bundle.getString("barcode","")
    }

    override fun initViews() {
        super.initViews()
        showSecAction = true
        showVane=false
    }

    override fun loadData() {
        // 1-based positions of the checked flags 0..2, closed by 0
        val state = buildString {
            // For flags true, false, true the loop yields "1,3,", and the appended 0 makes
            // "1,3,0". With none of them checked the string is just "0".
            columnChecked2.sliceArray(0..2).forEachIndexed { index, checked ->
                if (checked) append(index + 1).append(',')
            }
        } + 0
        // the last of the flags 2..3 decides
        var statAll = false
        for (checked in columnChecked2.sliceArray(2..3)) statAll = checked

        // Query 149 carries the date range, branch, goods filters, the state string and 1 or 0
        // from statAll. The success branch runs once for each page.
        dataCapture.postData(
            149, ApiQueryParams(
                pageSize, page, startDate, endDate, branchId2,
                1, 1, 0, state, spCode, goodsName, sjCode,
                "", "", "", "", barcode, queryType,
                if(statAll)1 else 0,
                BaseApplication.getUserID()
            )
        ).map(responseHandler).subscribe(lifecycle, { data ->
            val mapList: List<Map<String, String>> = data.toMapList()
            // Columns are rebuilt before the adapter is set and titled, so the titles and flags
            // match the keys of this page's first row. An empty page keeps the previous columns.
            setupColumns(mapList)
            binding.containList.setAdapter(adapter)
            applyColumnTitles(this.adapter as BaseDetailAdapter)
            this.adapter.addAll(mapList)
            updateTotalText(totals)
            // page advances only on success, so a failed load asks for the same page again.
            this.page++
        }, {
            // Both indicators are stopped on error and on completion alike, since the same
            // handlers serve refresh and load-more.
            binding.containList.stopLoadMore()
            binding.containList.stopRefresh()
            DialogUtils.showError(context, it)
        }, {
            binding.containList.stopLoadMore()
            binding.containList.stopRefresh()
        })
    }


    private fun setupColumns(list: List<Map<String, String>>) {
        if (list.isNotEmpty()) {
            // Indices 0..8 are fixed. bindItem and updateTotalText treat 2, 4, 7 and 8 specially,
            // and every index from 9 on comes from the row keys.
            columnTitles = arrayOf("商品编码", "单位", "速记码", "别名", "停用", "商品名称", "转换率","合计数量","合计金额")
            val list1 = java.util.ArrayList<String>()
            val list2: java.util.ArrayList<String> = ArrayList()
            list1.addAll(columnTitles)
            // quantity and amount columns come from the keys of the first row
            for (key in list[0].keys) {
                if (key.contains("（数量）")) list2.add(key)
                if (key.contains("（金额）")) list2.add(key)
            }
            // Sorting keeps a name's quantity and amount keys side by side. For example, "X（数量）"
            // sorts before "X（金额）" because 数 has a lower code point than 金.
            list2.sort()
            list1.addAll(list2)
            columnTitles = list1.toTypedArray()
            // Every column starts checked, replacing any earlier selection.
            columnChecked = BooleanArray(columnTitles.size) { true }
        }
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, s: Boolean) {
        val data = adapter.getItem(position) as Map<String, String>? ?: return
        val adapter = adapter
        val baseItemWidth = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var baseIndex=0
        // The first scroll cell is the template for any cell that has to be added.
        val baseView=(holder as BaseDetailAdapter.RowHolder).scrollLayout.getChildAt(0) as TextView
        columnTitles.indices.forEach { index->
            if (!columnChecked[index]) return@forEach

            // baseIndex counts only checked columns, so hidden columns leave no gap. The first two
            // go to titleColumn, and the rest fill scrollLayout from child 0.
            val mainIndex = baseIndex++
            val columnView = if (mainIndex < 2)
                holder.titleColumn.getChildAt(mainIndex)
            else
                holder.scrollLayout.getChildAt(mainIndex - 2)

            // A reused row with too few cells gets a new cell appended to scrollLayout.
            val textView = (columnView as? TextView) ?: adapter.addLimitedTextView(holder.scrollLayout,baseView)
            textView.visibility = View.VISIBLE
            textView.text = when {
                // From index 8 on, odd indices use amountScale. Even ones use rateScale only when
                // s is true and show *** otherwise, so index 8 is masked without s.
                index>=8->{
                    when {
                        index%2==1->AppUtils.formatAmountScale(data[columnTitles[index]],BillUtils.amountScale)
                        s->AppUtils.formatAmountScale(data[columnTitles[index]],BillUtils.rateScale)
                        else->"***"
                    }
                }
                // Index 2 is read from the key 助记码, not from its column title.
                index==2->data["助记码"]
                // A true value shows 是, and anything else leaves the cell empty.
                index==4->if(AppUtils.toBoolean(data[columnTitles[index]]))"是"else""
                else-> data[columnTitles[index]]
            }
            if (textView.width != baseItemWidth) textView.setWidth(baseItemWidth)
        }
        // Cells from baseIndex - 2 on may hold values from an earlier, wider binding, so they are
        // hidden. getChildAt gives null past the last child, and ?. skips it.
        val mutableList: MutableList<View?> =
            (((baseIndex - 2) until columnTitles.size).map {
                holder.scrollLayout.getChildAt(it)
            }).toMutableList()
        mutableList.forEach {
            it?.visibility=View.GONE
        }
    }


    override fun updateTotalText(data: Map<*, *>) {
        // Footer keys are columnIndex - 2, so the first two checked columns get no entry and the
        // first scroll column is key 0.
        val bindIndex = SparseArray<String>(columnChecked.count{it}-2)
        var columnIndex=0
        for (i in columnChecked.indices) {
            if (!columnChecked[i]) continue
            if (columnIndex < 2) {
                columnIndex++
                continue
            }
            val dataValue=when {
                // The total at 8 is masked without permission, like the row cells at 8.
                i==8 && !viewAmountPermission->"***"
                // Indices 7 and 8 use amountScale. From 9 on, the row cells' odd/even rule
                // applies, gated by viewAmountPermission instead of s.
                i in listOf(7,8)->{
                    AppUtils.formatAmountScale(data[columnTitles[i]],BillUtils.amountScale)
                }
                i in 9..columnChecked.size->{
                    when {
                        i%2==1->AppUtils.formatAmountScale(data[columnTitles[i]],BillUtils.amountScale)
                        viewAmountPermission->AppUtils.formatAmountScale(data[columnTitles[i]],BillUtils.rateScale)
                        else->"***"
                    }
                }
                else->""
            }
            // With columns 0, 1, 3 and 7 checked, column 3 becomes key 0 with an empty value and
            // column 7 becomes key 1.
            bindIndex.put(columnIndex-2, dataValue)
            columnIndex++
        }
        (adapter as BaseDetailAdapter).bindFooterValues(bindIndex,columnChecked.count{it}-2)
    }

    override fun isAmountColumn(position: Int): Boolean {
        // The position is shifted by two, so this is true for positions 5, 7 and 8.
        return position + 2 in listOf(7,9,10)
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        val index = mutableListOf<String>()
        columnTitles.forEachIndexed { i, title ->
            if (columnChecked[i]) index += title
        }
        // Only titles of checked columns are passed, in column order.
        adapter.setFooterValues(index.map { it }.toTypedArray())
    }


    override fun onSecondaryAction() {
        // A copy is passed, so the flags change only when the dialog is confirmed.
        DialogUtils.showMultiChoiceWithState(context, arrayOf("停用", "停购", "停销", "显示无销售记录机构"), columnChecked2.copyOf(), { result, cancel ->
            if (!cancel) {
                result.forEachIndexed { index, b ->
                    columnChecked2[index] = b
                }
                reload()
            }
        }, true)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Bit i is set for each checked column i. For example, columns 0, 1 and 3 checked store 1
        // + 2 + 8 = 11.
        PrefsHelper.putLong(requireContext(), javaClass.simpleName + "config",
            columnChecked.indices.filter { columnChecked[it] }.map { it.toLong() }
                .fold(0L,{acc,index->acc or (1L shl index.toInt())}
                    ))
        // Both arrays are emptied; setupColumns fills them again once a non-empty page arrives.
        columnChecked = booleanArrayOf()
        columnTitles = arrayOf()
    }
}
