/*
 * Shows a paged settlement detail list whose columns and reconciliation states the user can
 * choose. onCreate sets the column titles, makes the first 18 visible and loads permissions.
 * loadData sends a positional filter and pulls the totals map off the end of each response before
 * adding rows. bindItem places the first two visible columns in the fixed title area and the rest
 * in the scroll area, masking money columns without permission. The column dialog only redraws,
 * while the reconciliation dialog reloads from the server.
 */
package app.report

import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter

import app.order.parseDecimal

import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils

import com.fensatra.t1fxzyb.activity.BaseApplication

class SettleDetailFragment : BillStatisticFragment2() {

    /**
     * Becomes true only in onOthersBillLoaded and is never reset here.
     */
    private var showOthersBill: Boolean = false

    private var settleId = 0
    /**
     * One flag for each of the three reconciliation states in onSecondaryAction's dialog, all on
     * by default. loadData sends them as 1 or 0.
     */
    private var checked = BooleanArray(3) { true }
    /**
     * Indexes 10 to 13 of columnTitles are the four money columns, shown as "***" in rows and
     * footer without permission.
     */
    private val columnRange = 10..13

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "往来单位",
            "单据日期",
            "单据编号",
            "单据类型",
            "经手人",
            "部门",
            "数量",
            "结算次数",
            "结算状态",
            "结算方式",
            "金额",
            "结算金额",
            "未结算金额",
            "优惠金额",
            "结算单位",
            "单据摘要",
            "附加说明",
            "对账状态",
            "结算单位编码",
            "结算单位速记码",
            "结算单位别名",
            "结算单位所属地区",
            "结算单位单位税号",
            "结算单位开户账号",
            "结算单位对口联系人",
            "结算单位联系人",
            "结算单位电子邮件",
            "结算单位移动电话",
            "结算单位联系电话",
            "结算单位传真",
            "结算单位邮政编码",
            "结算单位地址",
            "往来单位编码",
            "往来单位速记码",
            "往来单位别名",
            "往来单位所属地区",
            "往来单位单位税号",
            "往来单位开户账号",
            "往来单位对口联系人",
            "往来单位联系人",
            "往来单位电子邮件",
            "往来单位移动电话",
            "往来单位联系电话",
            "往来单位传真",
            "往来单位邮政编码",
            "往来单位地址"
        )
        // Makes indexes 0 to 17 visible, the last being the reconciliation status column. This
        // local shadows the field of the same name and leaves the reconciliation flags unchanged.
        val checked = BooleanArray(columnTitles.size) { it < 18 }
        columnChecked = checked
        BillLoader(this, "ordergoods").load(::onOthersBillLoaded)
    }

    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        orderTypeId = 1
        settleId = arguments.getInt("settleid", 0)
    }

    override fun loadData() {
        // The server reads this list by position, so its order matters. The 14 base values, the
        // three state flags, the fixed 1 and the user id make 19 elements.
        var filter = arrayOf(
            177,
            pageSize,
            page,
            startDate,
            endDate,
            partnerId,
            settleId,
            staffId,
            0,
            billState,
            auditStatus,
            orderNo,
            notes,
            additional
        ).toMutableList()

        val checked = this.checked.map { if (it) 1 else 0 }

        filter.addAll(checked)
        filter.add(1)
        filter.add(BaseApplication.getUserID())
        val onResponse = buildDataResponseListener({ list, _ ->
            val orderStatistic =
                (list as MutableList<*>).removeAt(list.size - 1) as MutableMap<String, String>
            orderStatistic.forEach { (key, value) -> totals[key] = value.parseDecimal() }
            adapter.addAll(list)
            // Advanced only after a response, so the next loadData asks for the following page.
            page++
            updateTotalText(totals)
        })
        dataCapture.submit(onResponse, filter)
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, hasPermission: Boolean) {
        val item: Map<String, Any?> = adapter.getItem(position) as Map<String, Any?>? ?: return
        val h = holder as BaseDetailAdapter.RowHolder

        val template = h.scrollLayout.getChildAt(0) as TextView
        var index = 0
        // Every column is set to a fifth of the screen width.
        val width = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        val max = columnTitles.lastIndex

        for (i in 0..max) {
            if (columnChecked[i]) {//列的显示状态
                // The first two visible columns fill titleColumn and later ones fill scrollLayout
                // at index minus 2. If that slot holds no TextView, one is added from the
                // template.
                val textView: TextView = (if (index < 2) {
                    h.titleColumn.getChildAt(index)
                } else {
                    h.scrollLayout.getChildAt(index - 2)
                }) as? TextView ?: adapter.addLimitedTextView(h.scrollLayout, template)
                textView.visibility = View.VISIBLE
                if (i in columnRange) {//需要隐藏金额的列
                    textView.text =
                        if (hasPermission) AppUtils.getValue(item[columnTitles[i]], BillUtils.priceScale) else "***"
                } else textView.text = item[columnTitles[i]] as CharSequence?
                index++
                if (textView.width != width) textView.width = width
            }
        }

        // Scroll children from the first unused slot onward are hidden. getChildAt returns null
        // past the end, hence the safe call. With 18 visible columns, children from 16 on are
        // hidden.
        val childCount = index - 2
        (childCount..columnTitles.lastIndex)
            .map { h.scrollLayout.getChildAt(it) }
            .forEach { it?.visibility = View.GONE }
    }
    override fun updateTotalText(totals: Map<*, *>) {
        val visibleCount = columnChecked.count { it }
        // Only scrolling columns get footer cells, so the count is the visible columns minus the
        // two fixed ones; 18 visible gives 16.
        val footerValues = SparseArray<String>(visibleCount - 2)

        var visibleCol = 0
        columnChecked.forEachIndexed { col, visible ->
            if (!visible) return@forEachIndexed
            if (visibleCol >= 2) {
                val text = when (col) {
                    in columnRange -> if (viewAmountPermission) AppUtils.getPlainValue(
                        totals[columnTitles[col]]
                    ) else "***"
                    // Column 6 is the quantity column, formatted with amountScale. Money columns
                    // depend on viewAmountPermission, and all other columns stay blank.
                    6 -> AppUtils.getValue(totals[columnTitles[col]], BillUtils.amountScale)
                    else -> ""
                }
                footerValues.put(visibleCol - 2, text)
            }
            visibleCol++
        }

        (adapter as BaseDetailAdapter).bindFooterValues(footerValues, visibleCount - 2)
    }
    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // The header gets only the titles of checked columns, in column order.
        adapter.setFooterValues(columnTitles.filterIndexed { index, _ -> columnChecked[index] }.toTypedArray())
    }

    override fun onPrimaryAction() {
        // A clone is passed so columnChecked changes only through onColumnsChosen.
        DialogUtils.showMultiChoiceDialog(
            context,
            columnTitles,
            columnChecked.clone(),
            ::onColumnsChosen,
            false,
            2
        )
    }

    override fun onSecondaryAction() {
        val items = arrayOf("已对账", "部分对账", "未对账")
        // A clone is passed so cancelling leaves the current flags as they were.
        DialogUtils.showMultiChoiceWithState(context, items, checked.clone(), ::onChecksChosen, true)
    }


    /**
     * Tapping a row does nothing.
     */
    override fun openItem(position: Int) {
    }

    private fun onColumnsChosen(checked: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            // The choices are copied into the existing array. The header, footer and rows are then
            // redrawn from cached data without a new request.
            checked.copyInto(columnChecked)
            applyColumnTitles(adapter as BaseDetailAdapter)
            updateTotalText(totals)
            adapter.notifyDataSetChanged()
        }
    }

    private fun onOthersBillLoaded(permissions: BillLoader.PermissionMap) {
        if (permissions["查看他人过账单据"] == true) showOthersBill = true
    }

    override fun isAmountColumn(column: Int): Boolean {
        // Only column 4 counts as an amount column here, not columnRange.
        return column == 4
    }

    private fun onChecksChosen(checked: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            // These flags are part of the server filter, so a reload is needed for the change to
            // take effect.
            this.checked = checked
            reload()
        }
    }
}
