/*
 * Adds a column chooser to the bill statistic reports: the primary action opens a multi-choice
 * dialog of columnTitles, and on confirm the checked flags, footer titles and rows are refreshed
 * before the footer totals are redrawn.
 */
package app.report

import adapter.BaseDetailAdapter
import app.util.DialogUtils

open class ColumnPickerFragment : BillStatisticFragment2() {
    /** 单列配置提示框。*/
    override fun onPrimaryAction() {
        // A copy of columnChecked is passed so the flags change only when onColumnsChosen accepts
        // the result.
        DialogUtils.showMultiChoiceDialog(
            context,
            columnTitles,
            columnChecked.copyOf(),
            { choices, cancelled -> onColumnsChosen(choices, cancelled) },
            false,
            2
        )
    }

    /** 处理用户列配置的结果。*/
    private fun onColumnsChosen(choices: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            for (index in columnChecked.indices) columnChecked[index] = choices[index]
            (adapter as BaseDetailAdapter).setFooterValues(
                columnTitles.filterIndexed { position, _ -> columnChecked[position] }.toTypedArray()
            )
            adapter.notifyDataSetChanged()
        }
        // Runs even on cancel, redrawing the footer totals with the unchanged columns.
        updateTotalText(totals)
    }
}
