/*
 * Shows a paged table of overdue bills with a totals footer, using a delivery-days threshold that
 * is kept in preferences across view lifetimes. loadData fetches one page, strips the trailing
 * totals row into the shared totals map and advances the page counter. A days dialog resets the
 * list to page 1 and reloads. A column-choice dialog rewrites columnChecked, which bindItem,
 * updateTotalText and applyColumnTitles all read to decide which columns are shown. In every
 * layout the first two visible columns sit in a fixed title column and the rest scroll.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper

/**
 * 超期统计
 */
class OverdueStatFragment : BillStatisticFragment2() {

    /**
     * Kept as text because it is passed straight to the loader and stored back in preferences
     * unchanged.
     */
    private var deliveryDays: String = "5"

    /**
     * Acts only when the dialog flag is false. Values 1 to 365 are accepted, so "30" clears the
     * list and reloads from page 1, while "0" or "400" only show the toast and keep the old value.
     */
    private fun onDaysConfirmed(s: String, z: Boolean) {
        if (!z) {
            val daysValue = AppUtils.toInt(s)
            val inRange = 1 <= daysValue && daysValue < 366
            if (inRange) {
                deliveryDays = s
                adapter.clearItems()
                page = 1
                loadData()
            } else {
                DialogUtils.showToast(context, "请录入大于0小于365的天数")
            }
        }
    }

    /**
     * Copies the dialog's choices back by index, then refreshes the footer titles, the footer
     * totals and every visible row.
     */
    private fun onChoiceConfirmed(zs: BooleanArray, z: Boolean) {
        if (!z) {
            for ((i, v) in zs.withIndex()) {
                columnChecked[i] = v
            }
            val scrollAdapter = adapter as BaseDetailAdapter
            applyColumnTitles(scrollAdapter)
            updateTotalText(totals)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        columnTitles = arrayOf(
            "单据日期", "单据类型", "单据编号", "单据状态", "往来单位", "出库仓库",
            "经手人", "订单数量", "订单金额", "交货日期", "执行情况", "超期天数",
            "部门", "制单人", "审核人", "单据摘要", "地区", "备注"
        )
        // Only the first twelve columns, up to "超期天数", start visible; department through remarks
        // are opt-in.
        columnChecked = BooleanArray(columnTitles.size) { it <= 11 }
        val activity = requireContext()
        // Restores the threshold saved in onDestroyView, defaulting to "5" on first use.
        deliveryDays = PrefsHelper.getPrefs(activity).getString("DeliveryDate", "5")!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PrefsHelper.putString(requireContext(), "DeliveryDate", deliveryDays)
    }

    override fun initViews() {
        super.initViews()
        showVane = false
    }

    /**
     * The page number is sent with each request and incremented only after a response arrives, so
     * successive calls append the following pages.
     */
    override fun loadData() {
        val loader = dataCapture
        val callback = buildDataResponseListener({ list, titles ->
            adapter.setLabels(titles)
            // the last row carries the totals
            val totalData = (list as MutableList<*>).removeAt(list.lastIndex) as Map<String, Any?>
            // The footer keeps a running map: each page's totals row overwrites the same keys
            // instead of adding to them.
            for ((k, v) in totalData) {
                totals[k] = AppUtils.parse(v)
            }
            adapter.addAll(list.toList())
            page++
            updateTotalText(totals)
        })
        loader.load(callback, listOf(
            184,
            20,
            page,
            deliveryDays,
            0,
            "",
            BaseApplication.getUserID(),
            0
        ))
    }

    /**
     * The flag z controls whether the amount column shows a formatted value or "***".
     */
    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, i: Int, z: Boolean) {
        val holder = viewHolder as BaseDetailAdapter.RowHolder
        val rowMap = adapter.getItem(i) as Map<String, Any?>? ?: return
        // The row's first scroll child serves as the template when a new text view has to be
        // created for an extra visible column.
        val view = holder.scrollLayout.getChildAt(0) as TextView
        val scrollAdapter = adapter as BaseDetailAdapter
        // Every visible column gets one fifth of the screen width, so five columns fill the screen
        // and the rest scroll.
        val columnWidth = scrollAdapter.getScreenWidth() / 5

        var count = 0
        for (index in columnTitles.indices) {
            if (columnChecked[index]) {
                // the first two visible columns sit in the fixed title column
                val textView = if (count < 2) {
                    holder.titleColumn.getChildAt(count) as? TextView
                } else {
                    holder.scrollLayout.getChildAt(count - 2) as? TextView
                } ?: adapter.addLimitedTextView(holder.scrollLayout, view)

                count++
                textView.visibility = View.VISIBLE
                // Index 8 is "订单金额" and index 7 is "订单数量"; every other column is shown as the raw
                // text in the row map under its title.
                when (index) {
                    8 -> {
                        textView.text = if (z) {
                            AppUtils.formatAmount(rowMap[columnTitles[index]])
                        } else {
                            "***"
                        }
                    }

                    7 -> {
                        textView.text = AppUtils.formatAmountScale(
                            rowMap[columnTitles[index]],
                            BillUtils.amountScale
                        )
                    }

                    else -> {
                        textView.text = rowMap[columnTitles[index]] as CharSequence?
                    }
                }

                // Width is set only when it differs, which avoids a relayout on every rebind.
                if (textView.width != columnWidth) {
                    textView.width = columnWidth
                }
            }
        }

        // Hides the scroll children left over from an earlier, wider layout. With 12 visible
        // columns, scroll children 0 to 9 are in use and children 10 onward are hidden.
        val total = ((count - 2)..columnTitles.lastIndex).map { holder.scrollLayout.getChildAt(it) }
        for (item in total) {
            item ?: continue
            item.visibility = View.GONE
        }
    }

    override fun updateTotalText(map: Map<*, *>) {
        // The footer covers only the scrolling columns, so the two fixed columns are subtracted.
        val visibleColumns = columnChecked.count { it } - 2
        val values = SparseArray<String>(visibleColumns)

        var visibleIndex = 0
        for ((idx, checked) in columnChecked.withIndex()) {
            if (checked) {
                if (visibleIndex >= 2) {
                    values.put(visibleIndex - 2,
                        when (idx) {
                            // Footer values appear only for quantity and amount; every other
                            // visible column gets an empty string so the positions still line up.
                            // The amount uses viewAmountPermission rather than the per-row flag.
                            8 -> if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[idx]]) else "***"
                            7 -> AppUtils.formatAmountScale(map[columnTitles[idx]], BillUtils.amountScale)
                            else -> ""
                        })
                }
                visibleIndex++
            }
        }

        val scrollAdapter = adapter as BaseDetailAdapter
        scrollAdapter.bindFooterValues(values, visibleColumns)
    }

    /**
     * Collects the titles of the checked columns in column order, so they match the order bindItem
     * fills the cells in.
     */
    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        val titles = ArrayList<String>()
        for ((index, value) in columnTitles.withIndex()) {
            if (columnChecked[index]) {
                titles.add(value)
            }
        }
        adapter.setFooterValues(titles.toTypedArray())
    }

    override fun onPrimaryAction() {
        val context = context
        val title = "请录入天数"
        val defaultVal = deliveryDays
        val inputType = 4098
        val autoDismiss = true
        // The dialog result goes to onDaysConfirmed, which checks the range before anything is
        // reloaded.
        val callback: (String, Boolean) -> Unit = { s, z ->
            onDaysConfirmed(s, z)
        }
        DialogUtils.showTextInputWithDefault(context, title, defaultVal, inputType, autoDismiss, callback)
    }

    override fun onDetailsAction() {
    }

    override fun onSecondaryAction() {
        val context = context
        val titles = columnTitles
        val checked = columnChecked
        val dismissOnChoice = false
        val limit = 2
        val callback: (BooleanArray, Boolean) -> Unit = { zs, z ->
            onChoiceConfirmed(zs, z)
        }
        // The dialog gets a copy of columnChecked, so the displayed columns change only when
        // onChoiceConfirmed copies the choices back.
        DialogUtils.showMultiChoiceDialog(context, titles, checked.copyOf(), callback, dismissOnChoice, limit)
    }
}
