/*
 * Shows a paged bill statistics report whose 27 columns the user can pick, with money values
 * hidden when the showstock preference is off. loadData sends the filter fields held by the base
 * class to dataCapture and appends the returned rows to the adapter. It then redraws the footer
 * totals and advances page. bindItem fills each row, putting the first two checked columns in the
 * fixed title column and the rest in the scrolling part, and updateTotalText fills the footer with
 * the same offset of two. The secondary action toggles the red-reversed bill option, which is sent
 * as the summary flag before a reload.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper

class BillStatisticFragment : ColumnPickerFragment() {
    /** 单据类型。*/
    private var billTypes: String = ""
    /** 关键字字段。 */
    private var keyword: String = ""
    /** 查询状态参数。 */
    private var statusFlag: Int = 0
    /** 是否显示红冲单。*/
    private var selectedColumns = booleanArrayOf(false)
    /** The showstock preference: amounts are shown only with it on. */
    private val isShowStock by lazy { PrefsHelper.getPreferences(requireContext()).getBoolean("showstock", true) }

    /**
     * Sets the 27 column titles, which are also the keys read from each row map and from the
     * totals map; every column starts checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf(
            "审核日期", "单据日期", "单据编号", "仓库货位", "标记", "单据类型", "往来机构名称", "仓库名称", "商品名称",
            "数量", "单位", "单位换算率", "单据数量", "单据单位", "单据价格", "换算比率", "折扣(%)", "赠送数量", "赠送金额",
            "成本金额", "折后金额", "单价", "零售价", "折后单价", "含税单价", "含税金额", "单据明细备注"
        )
        val length = columnTitles.size
        columnChecked = BooleanArray(length) { true }
    }

    /**
     * Reads the bill types sent in the query; empty when the argument is missing.
     */
    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        billTypes = arguments.getString("billTypes", "")
    }

    /**
     * Turns on the secondary action, which opens the red-reversed bill option in
     * onSecondaryAction.
     */
    override fun initViews() {
        super.initViews()
        setShowSecAction(true)
        setShowVane(false)
    }

    override fun loadData() {
        // 1 when the single option chosen in onSecondaryAction is checked, otherwise 0.
        val summaryColumns: Int = if (selectedColumns[0]) 1 else 0
        // 报表查询参数，按接口要求的顺序排列。
        val getList = run {
            dataCapture.getData(
                147, ApiQueryParams(
                    pageSize, page,
                    startDate,
                    endDate,
                    orderNo,
                    summaryColumns,
                    branchId,
                    stockId,
                    "",
                    departId,
                    0,
                    BaseApplication.getUserID(),
                    staffId,
                    billTypes,
                    1,
                    1,
                    goodsId,
                    "", "", "",
                    statusFlag,
                    BaseApplication.getUserID()
                )
            )
        }
        // The subscription is bound to the fragment lifecycle, and both the error and the
        // completion branch stop the list's refresh and load-more indicators.
        getList.map(responseHandler).subscribe(this.lifecycle,
            { response: SqlDataResponse ->
                val list = response.toMapList()
                // Appends every returned row except the last one, so a response of 21 maps adds 20
                // rows.
                adapter.addAll(list.subList(0, list.lastIndex))
                updateTotalText(totals)
                // Only a successful page advances the counter, so after an error the next load
                // asks for the same page again.
                page++
            },
            { throwable: Throwable ->
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
                DialogUtils.showError(context, throwable)
            },
            {
                binding.containList.stopRefresh()
                binding.containList.stopLoadMore()
            }
        )
    }

    override fun bindItem(holder: BaseListAdapter.ViewHolder, position: Int, isSelected: Boolean) {
        val item = adapter.getItem(position) as Map<String, String>? ?: return
        val scrollHolder = holder as BaseDetailAdapter.RowHolder
        val firstView = scrollHolder.scrollLayout.getChildAt(0) as TextView
        // Every cell is set to a fifth of the screen width, so five columns fit across.
        val start = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var column = 0
        for (index in 0..columnTitles.lastIndex) {
            if (columnChecked[index]) {
                // Column counts checked columns only: 0 and 1 go into titleColumn, later ones into
                // scrollLayout at column - 2, and a TextView modelled on firstView is added when
                // that child does not exist yet.
                var view = (if (column < 2) scrollHolder.titleColumn.getChildAt(column)
                else scrollHolder.scrollLayout.getChildAt(column - 2)) as? TextView
                view = view ?: adapter.addLimitedTextView(scrollHolder.scrollLayout, firstView)
                view.visibility = View.VISIBLE // 之前可能隐藏。
                // Price and amount columns show *** unless both isSelected and the showstock
                // preference are true.
                if (index in arrayOf(14, 18, 19, 20, 21, 23, 24, 25)) {
                    view.text = if (isSelected && isShowStock) AppUtils.formatAmount(item[columnTitles[index]]) else "***"
                } else {
                    view.text = item[columnTitles[index]]
                }
                column++
                if (view.width != start){
                    view.width = start
                }
            }
        }
        // Hides scrolling children left over from binds with more columns checked; with 10 columns
        // checked, column ends at 10 and children from 8 on are hidden.
        for (index in (column - 2)..columnTitles.lastIndex) {
            scrollHolder.scrollLayout.getChildAt(index)?.visibility = View.GONE
        }
    }

    /**
     * 更新总计视图
     * @param data 总计数据。
     */
    override fun updateTotalText(data: Map<*, *>) {
        // Footer slots cover the checked columns after the first two, so with all 27 checked
        // length is 25.
        val length = columnChecked.sumOf { if (it) 1.toInt() else 0 } - 2
        val footerText = SparseArray<String>(length)
        // Starting at -2 skips the first two checked columns, which sit in the fixed title column;
        // with all columns checked, position 9 is written to slot 7.
        var index = -2
        for ((position, columnCheck) in columnChecked.withIndex()) {
            if (!columnCheck) continue
            if (index >= 0) footerText.put(
                index,
                when {
                    position in arrayOf(9, 12, 17) ->  // 分别是数量、单据数量和赠送数量.
                        AppUtils.formatAmountScale(data[columnTitles[position]], BillUtils.amountScale)

                    position in arrayOf(18, 19, 20, 25) -> {
                        // Money totals are masked unless both viewAmountPermission and the
                        // showstock preference allow them.
                        if (!viewAmountPermission || !isShowStock) "***"
                        else AppUtils.formatAmount(data[columnTitles[position]])
                    }

                    else -> ""
                }
            )
            index++
        }
        (adapter as BaseDetailAdapter).bindFooterValues(footerText, length)
    }

    /**
     * 指定索引列是否为数量列。
     * @param index 第几列。
     */
    override fun isAmountColumn(index: Int): Boolean {
        // A footer index plus two gives the column index, so slots 7, 10 and 15 are the quantity
        // columns when all columns are checked.
        return index + 2 in arrayOf(9, 12, 17)
    }

    /** 选择显示红冲单置状态。*/
    override fun onSecondaryAction() {
        // A copy of selectedColumns is passed so the stored state changes only through
        // onSelectionChanged.
        val options = arrayOf("显示红冲单")
        DialogUtils.showMultiChoiceWithState(
            context,
            options,
            selectedColumns.copyOf(),
            { choices, cancelled -> onSelectionChanged(choices, cancelled) },
            true
        )
    }

    /** 处理用户选择的事件。*/
    private fun onSelectionChanged(choices: BooleanArray, cancelled: Boolean) {
        // A cancelled dialog leaves the option and the loaded data unchanged; a confirmed one
        // copies the choice and reloads from the server.
        if (!cancelled) {
            for ((index, checked) in choices.withIndex()) {
                selectedColumns[index] = checked
            }
            reload()
        }
    }
}
