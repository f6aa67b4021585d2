/*
 * Shows purchase statistics grouped by staff as a table whose visible columns and bill-type filter
 * the user picks in two dialogs. onCreate must fill columnTitles and columnChecked before rows or
 * footers are bound, because both bindItem and updateTotalText index these arrays and use the
 * titles as keys into each row map. loadData sends a positional request built from the current
 * filters, strips the trailing totals row into totals, and appends the other rows page by page.
 * The filter state in billTypeChecked, selectedBillTypes and showDisabled feeds each reload, and
 * tapping a row opens a per-staff detail screen with that same state.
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
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

class PurchaseStatsFragment : BillStatisticFragment2() {

    /**
     * On confirm, copies the dialog result into columnChecked by index, then refreshes the header
     * titles, the footer totals and the rows; a cancelled dialog changes nothing.
     */
    private fun applyColumnChoices(choices: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            choices.forEachIndexed { i, checked -> columnChecked[i] = checked }
            val adapter = adapter as BaseDetailAdapter
            applyColumnTitles(adapter)
            updateTotalText(totals)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Sent as a request parameter: 1 when the "show disabled" option (entry 4 of billTypeChecked)
     * is ticked, otherwise 0.
     */
    private var showDisabled = 1

    /**
     * Entries 0–3 match the first four billTypeLabels; entry 4 is the show-disabled option.
     */
    private var billTypeChecked = BooleanArray(5) { true }
    /**
     * Comma-joined codes from BillUtils.getBillTypes() for the ticked types, e.g. first and third
     * ticked gives "codeA,codeC".
     */
    private var selectedBillTypes: String = ""
    private val billTypeLabels = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单", "显示停用")
    private fun applyBillTypeChoices(choices: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            val sb = StringBuilder()
            // Only the first four choices are bill types; the fifth is handled separately below.
            choices.take(4).forEachIndexed { i, checked ->
                if (checked) {
                    sb.append(BillUtils.getBillTypes()[billTypeLabels[i]])
                    sb.append(',')
                }
            }

            // with no bill type picked, all four types are selected again
            if (sb.isNotEmpty()) {
                // Removes the trailing comma left by the loop.
                sb.deleteCharAt(sb.lastIndex)
                // Stores a copy so the dialog's array is not shared with this state.
                billTypeChecked = choices.copyOf()
            } else billTypeChecked.fill(true, 0, 4)

            selectedBillTypes = sb.toString()
            // The fifth choice drives the show-disabled flag whether or not any bill type was
            // picked.
            showDisabled = if (choices[4]) 1 else 0
            billTypeChecked[4] = choices[4]
            // Reloads the list with the new filter.
            reload()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sixteen titles, which also serve as the keys for reading each row map and the totals
        // map.
        columnTitles = (
            arrayOf(
                "职员编码",
                "职员名称",
                "进货次数",
                "入库数量",
                "入库金额",
                "进货数量",
                "进货均价",
                "进货金额",
                "含税均价",
                "价税合计",
                "获赠数量",
                "获赠金额",
                "税额",
                "成本均价",
                "成本金额",
                "速记码"
            )
        )
        // Columns 0–11 start visible; columns 12–15 start hidden.
        columnChecked = (columnTitles.let { BooleanArray(it.size) { i -> i <= 11 } })
    }

    override fun openItem(position: Int) {
        val m = adapter.getItem(position) as Map<String, Any?>? ?: return
        val f = BillTypeStatFragment()
        val a = Bundle()
        // Starts from the incoming arguments, then overrides the date range, the four bill-type
        // flags, the title and the staff id for the detail screen.
        a.putAll(arguments)
        a.putString("startdate", startDate)
        a.putString("enddate", endDate)
        a.putBooleanArray("billTypes", billTypeChecked.take(4).toBooleanArray())
        a.putString("title", "${m["职员名称"]}采购统计明细")
        a.putInt("staffid", AppUtils.toInt(m["职员ID"]))
        f.setArguments(a)

        (activity as? BaseFragmentActivity?)?.showFragment(f)
    }

    override fun initViews() {
        super.initViews()
        setShowActionView(true)
        setShowSecAction(true)
        setActionResId(R.drawable.ic_baseline_settings_24)
        setSecActionResId(R.drawable.ic_baseline_filter_alt_24)

        // Uses bill-type flags passed in by the opener if present, otherwise the defaults; the
        // array must hold at least four entries for the copy.
        val bss = arguments?.getBooleanArray("billTypes") ?: billTypeChecked.take(4).toBooleanArray()
        System.arraycopy(bss, 0, billTypeChecked, 0, 4)
        // Builds the same comma-joined code string that applyBillTypeChoices produces.
        selectedBillTypes =
            StringBuilder().apply {
                bss.forEachIndexed { i, b ->
                    if (b) append(BillUtils.getBillTypes()[billTypeLabels[i]]).append(',')
                }
            }.let { it.deleteCharAt(it.lastIndex).toString() }
    }

    override fun loadData() {
        // The order of the parameter list below is positional and must match what the loader
        // expects.
        getDataCapture().load(
            buildDataResponseListener({ list, _ ->
                // the last row carries the column totals
                val m = (list as MutableList<*>).removeAt(list.lastIndex) as Map<*, *>
                // Removing the totals row keeps it out of the table; its values are parsed into
                // totals, keyed by column title.
                m.forEach { (k, v) -> totals[k.toString()] = AppUtils.parse(v) }
                adapter.addAll(list)
                updateTotalText(totals)
                // Advances the page only after a successful load, so the next load fetches the
                // following page.
                page = page + 1
            }),
            listOf(
                192,
                pageSize,
                page,
                startDate,
                endDate,
                goodsId,
                stockId,
                partnerId,
                departId,
                0,
                0,
                0,
                staffId,
                showDisabled,
                selectedBillTypes,
                searchBinding.searchText.text?.toString() ?: "",
                BaseApplication.getUserID()
            )
        )
    }

    /**
     * The first two visible columns go into the fixed titleColumn, and later ones go into
     * scrollLayout at j-2, with missing cells created from its first child. Each cell is a fifth
     * of the screen width (1080 px gives 216). Quantities use amountScale, prices use priceScale
     * and amounts use formatAmount. Money columns show "***" without costPermission, and column 12
     * shows it without viewAmountPermission.
     */
    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, selected: Boolean) {
        holder as BaseDetailAdapter.RowHolder
        val m = adapter.getItem(position) as Map<String, Any?>? ?: return
        val base = holder.scrollLayout.getChildAt(0) as TextView
        val screenWidth = (adapter as BaseDetailAdapter).getScreenWidth()
        val total = screenWidth / 5
        var j = 0
        columnTitles.forEachIndexed { i, title ->
            if (columnChecked[i]) {
                val tv =
                    (if (j < 2)
                        holder.titleColumn.getChildAt(j)
                    else
                        holder.scrollLayout.getChildAt(j - 2)) as? TextView
                        ?: adapter.addLimitedTextView(holder.scrollLayout, base)

                j++
                tv.visibility = View.VISIBLE
                when (i) {
                    2, 3, 5, 10 -> tv.text =
                        AppUtils.formatAmountScale(m[title], BillUtils.amountScale)

                    4, 7, 11 -> tv.text =
                        if (costPermission) AppUtils.formatAmount(m[title]) else "***"

                    6, 8 -> tv.text =
                        if (costPermission) AppUtils.formatAmountScale(m[title], BillUtils.priceScale) else "***"

                    9, 14 -> tv.text =
                        if (costPermission) AppUtils.formatAmount(m[title]) else "***"

                    12 -> tv.text =
                        if (viewAmountPermission) AppUtils.formatAmount(m[title]) else "***"

                    13 -> tv.text =
                        if (costPermission) AppUtils.formatAmountScale(m[title], BillUtils.priceScale) else "***"

                    else -> tv.text = m[title] as CharSequence?
                }
                if (tv.width != total) tv.width = total
            }
        }
        (j - 2..columnTitles.lastIndex).map { holder.scrollLayout.getChildAt(it) }.forEach {
            it ?: return@forEach
            it.visibility = View.GONE
        }
    }

    override fun updateTotalText(map: Map<*, *>) {

        // The first two visible columns sit in the fixed part, so the footer holds only the rest.
        val count = columnChecked.count { it } - 2
        val totals = SparseArray<String>(count)
        columnChecked
            .mapIndexed { index, b -> index to b }
            .filter { it.second }
            .forEachIndexed { i, v ->
                if (i >= 2)
                    // The key is the column's position among the visible scroll columns; price
                    // columns 6, 8 and 13 and text columns get an empty string.
                    totals.put(i - 2, when (v.first) {
                        2, 3, 5, 10 -> AppUtils.formatAmountScale(
                            map[columnTitles[v.first]],
                            BillUtils.amountScale
                        )

                        4, 7, 9, 11, 14 -> if (costPermission) AppUtils.formatAmount(map[columnTitles[v.first]]) else "***"
                        12 -> if (viewAmountPermission) AppUtils.formatAmount(map[columnTitles[v.first]]) else "***"
                        else -> ""
                    })
            }

        (adapter as BaseDetailAdapter).bindFooterValues(totals, count)
    }

    override fun applyColumnTitles(adapter: BaseDetailAdapter) {
        // Header titles keep the original order and include only the checked columns.
        adapter.setFooterValues(columnTitles.mapIndexedNotNull { i, t -> if (columnChecked[i]) t else null }
            .toTypedArray())
    }

    override fun onPrimaryAction() {
        // Passes a copy, so columnChecked changes only when the dialog is confirmed.
        DialogUtils.showMultiChoiceDialog(
            context,
            columnTitles,
            columnChecked.copyOf(),
            { choices, cancelled -> applyColumnChoices(choices, cancelled) },
            false,
            2
        )
    }

    override fun onSecondaryAction() {
        // Passes a copy, so the bill-type state changes only through applyBillTypeChoices.
        DialogUtils.showMultiChoiceWithState(
            context,
            billTypeLabels,
            billTypeChecked.copyOf(),
            { choices, cancelled ->
                applyBillTypeChoices(choices, cancelled)
            }, true
        )

    }
}
