/*
 * Shows a paged detail report of bills as a two-part table: the first two checked columns sit in a
 * fixed title area and the rest in a horizontally scrolling row. initViews turns the selected bill
 * types into a comma-separated code list. loadData sends that list with the filter values and
 * splits each page into item rows and a totals row. bindItem and updateTotalText lay out cells
 * only for checked columns, and the two action dialogs change columnChecked or selectedBillTypes
 * and redraw or reload.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication

class BillTypeStatFragment:BillStatisticFragment2(){
    private val billTypeNames = arrayOf("进货单","进货退货单","进货换货单","受托结算单","显示红冲")
    /**
     * Index 4 is not a bill type but the flag copied into includeTotal; the first four types start
     * checked.
     */
    private var selectedBillTypes = BooleanArray(5) { it < 4 }
    private var billTypesText=""
    private var includeTotal=false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = (arrayOf(
            "单据日期", "单据编号", "商品编码", "商品名称", "单价", "数量", "单据数量",
            "折后金额", "往来单位名称", "仓库名称", "货位名称", "往来单位编码",
            "商品基本单位", "单位数量", "换算比率", "单据摘要", "单据备注",
            "单据单位", "商品规格", "商品型号", "商品备注", "仓库编码"
        ))
        val count = columnTitles.size
        val init=BooleanArray(count)
        for (i in 0 until count){
            // Only the first 12 columns are shown until the user changes the selection.
            init[i] = i<12
        }
        columnChecked = init
    }
    override fun initViews() {
        super.initViews()
        setShowActionView(true)
        setShowSecAction(true)
        setActionResId(R.drawable.ic_baseline_settings_24)
        setSecActionResId(R.drawable.ic_baseline_filter_alt_24)
        // A "billTypes" argument overrides the default of all four types, and only its first four
        // entries are copied.
        val types=arguments?.getBooleanArray("billTypes") ?:selectedBillTypes.take(4).toBooleanArray()
        System.arraycopy(types,0,selectedBillTypes,0,4)
        // Each checked index looks up a code for its name in BillUtils.getBillTypes, and the
        // trailing comma is dropped, so checks at indices 0 and 2 give "codeA,codeB".
        billTypesText=types.foldIndexed(StringBuilder()){index, builder,check ->
            if(check){
                builder.append(BillUtils.getBillTypes().get(billTypeNames[index])).append(',')
            }
            builder
        }.let { it.deleteCharAt(it.lastIndex) }.toString()
    }

    override fun loadData() {
        dataCapture.load(buildDataResponseListener({result,_ ->
            val list = result.toMutableList()
            // the last row carries the column totals
            val totalRow = list.removeAt(list.lastIndex) as Map<*, *>
            // totals is shared state, and associateTo writes into it, so each new totals row
            // replaces values for keys that are already present and keeps the rest.
            val totalMap= totals
            totalRow.entries.associateTo(totalMap){
                it.key to AppUtils.toBigDecimal(it.value)
            }
            adapter.addAll(list)
            updateTotalText(totals)
            // Advancing page after each successful load makes the next call fetch the following
            // page.
            page++
        }), listOf(
            193,
            pageSize,
            page,
            startDate,
            endDate,
            staffId,
            goodsId,
            stockId,
            departId,
            0,0,
            partnerId,
            0,0,
            billTypesText,
            if (includeTotal) "-2,-1,0" else "0",
            BaseApplication.getUserID()
        ))
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, partial: Boolean) {
        holder as BaseDetailAdapter.RowHolder
        val item = adapter.getItem(position) as Map<*, *>? ?: return
        val temp=( holder.scrollLayout.getChildAt(0) as TextView)
        val result=(adapter as BaseDetailAdapter).getScreenWidth() / 5
        var shownColumns=0
        columnChecked.forEachIndexed { index, checked ->
            if (checked){
                // The first two checked columns go into titleColumn and later ones into
                // scrollLayout at shownColumns-2. If that child does not exist yet, a new TextView
                // is added, modelled on the first scroll cell.
                val shown= (if(shownColumns<2) holder.titleColumn.getChildAt(shownColumns) else
                    holder.scrollLayout.getChildAt(shownColumns-2)) as? TextView ?:adapter.addLimitedTextView(
                        holder.scrollLayout,temp
                    )
                shownColumns++
                shown.visibility = View.VISIBLE
                shown.text = when(index){
                    // Unit price (index 4) and amount (index 7) show *** without costPermission;
                    // quantities at indices 5 and 6 use the amount scale.
                    4 -> if (costPermission) AppUtils.formatAmountScale(item[columnTitles[index]], BillUtils.priceScale) else "***"
                    5,6 -> AppUtils.formatAmountScale(item[columnTitles[index]], BillUtils.amountScale)
                    7 -> if (costPermission) AppUtils.formatAmount(item[columnTitles[index]]) else "***"
                    else -> item[columnTitles[index]] as CharSequence?
                }
                if (shown.width !=result) shown.width =result
            }
        }

        ((shownColumns - 2)..columnTitles.lastIndex).map{
            // Hides leftover scroll cells from earlier binds: with 12 checked columns, children 0
            // to 9 stay visible and 10 onward are hidden.
            holder.scrollLayout.getChildAt(it)
        }.forEach {  view ->
            view ?: return@forEach
            view.visibility = View.GONE
        }
    }

    override fun updateTotalText(totals: Map<*, *>) {
        // The two fixed title columns get no footer cell, so count is the number of scrolling
        // columns.
        val count =columnChecked.count { it } - 2
        val values = SparseArray<String>(count)
        var fixedIndex = 0
        columnChecked.forEachIndexed { index,check ->
            if (check) {
                val value= when(index) {
                    5,6 -> AppUtils.formatAmountScale(totals[columnTitles[index]], BillUtils.amountScale)
                    7 ->if (costPermission) AppUtils.formatAmount(totals[columnTitles[index]]) else "***"
                    else -> ""
                }
                // Footer slot fixedIndex-2 lines up with the scroll cell position used in
                // bindItem; only columns 5, 6 and 7 get a value, and the others stay blank.
                if (fixedIndex >= 2) values.put(fixedIndex - 2, value)
                ++fixedIndex
            };
        }

        (adapter as BaseDetailAdapter).bindFooterValues(values, count)
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        adapter.setFooterValues(columnTitles.mapIndexedNotNull {index, s ->
            if (columnChecked.get(index)) s else null }.toTypedArray())
    }

    override fun onPrimaryAction() {
        // The dialog edits a copy, so columnChecked changes only when the callback applies it,
        // after which the titles, the footer and the rows are redrawn.
        DialogUtils.showMultiChoiceDialog(context, columnTitles, columnChecked.copyOf(), {checked,ok ->
            if (!ok){
                checked.forEachIndexed { index, b -> columnChecked[index] =b }
                (adapter as BaseDetailAdapter).let {
                    applyColumnTitles(it)
                    updateTotalText(totals)
                    adapter.notifyDataSetChanged()
                }

            }
        }, false, 2)
    }

    private fun applyBillTypeSelection(update:BooleanArray,ok:Boolean){
        if (!ok){
            selectedBillTypes=update.copyOf()
            billTypesText= update.take(4).foldIndexed(StringBuilder()){index, builder,check ->
                if(check){
                    builder.append(BillUtils.getBillTypes().get(billTypeNames[index])).append(',')
                }
                builder
            }.let {
                if (it.isNotEmpty()) {
                    selectedBillTypes = update.copyOf()
                    it.deleteCharAt(it.lastIndex).toString()
                }else{
                    // When no bill type is chosen, the selection is reset to all four and
                    // billTypesText becomes empty.
                    selectedBillTypes.fill(true, 0, 4)
                    ""
                }
            }
            // Index 4 decides whether loadData sends "-2,-1,0" or just "0".
            includeTotal=update[4]
            reload()
        }
    }

    override fun onSecondaryAction() {
        DialogUtils.showMultiChoiceWithState(context,billTypeNames,selectedBillTypes.copyOf(),{
                update,ok -> applyBillTypeSelection(update,ok)
        },true)
    }

}
