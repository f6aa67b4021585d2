/*
 * Shows a per-customer sales summary table with a totals footer, and prints it. Each loaded page
 * ends in a totals row, which is split off into totals2 to drive the footer while the other rows
 * fill the adapter. bindItem and updateTotalText both follow columnChecked, placing the first two
 * shown columns in the fixed title column and the rest in the scrolling area. printType is
 * restored in onCreate and saved in onDestroyView, and is sent along with each print request.
 */
package app.report

import adapter.BaseListAdapter
import adapter.BaseDetailAdapter
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.widget.TextView
import androidx.core.view.isVisible
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BluetoothMain
import printing.SalesSummaryPrinter
import java.math.BigDecimal
import java.util.LinkedHashMap
import kotlin.math.max

class ReportFragment: BillStatisticFragment2() {
    /**
     * Holds the column totals from the last row of each loaded page, under that row's own keys. A
     * later page overwrites earlier values.
     */
    private val totals2 = LinkedHashMap<Any, BigDecimal>()
    private var printType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        columnTitles = arrayOf(
            "序号",
            "客户名称",
            "客户编码",
            "销售金额",
            "实收金额",
            "欠款金额",
            "整单优惠",
            "含税金额"
        )
        // Every column starts shown, and its index matches columnTitles.
        columnChecked = BooleanArray(columnTitles.size) { true }
        // Read under the class simple name plus "printerType", with 0 as the default the first
        // time.
        printType = PrefsHelper.getPrivateSpValue(
            requireContext(),
            ReportFragment::class.java.simpleName + "printerType", printType
        ) as Int
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PrefsHelper.putPrivateSpValue(
            requireContext(),
            ReportFragment::class.java.simpleName + "printerType", printType
        )
    }

    override fun initViews() {
        pullRefreshEnable = false
        binding.root.removeView(searchBinding.root)
        binding.totalCount.isVisible = false
        showSecAction = true
        actionResId = R.drawable.ic_baseline_settings_24
        secActionResId = R.drawable.ic_baseline_print_white_24
    }

    override fun loadData() {
        dataCapture.load(
            buildDataResponseListener({ list, _ ->
                // the last row carries the column totals
                ((list as MutableList<*>).removeAt(list.lastIndex) as Map<Any, Any?>).forEach { (k, v) ->
                    totals2[k] = AppUtils.parse(v)
                }

                // The page counter advances only when data rows remain after the totals row is
                // removed, so an empty result leaves page unchanged.
                if (list.isNotEmpty()) {
                    adapter.addAll(list)
                    page++
                }

                updateTotalText(totals2)
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
            }),
            listOf(
                180,
                20,
                page,
                startDate,
                endDate,
                staffId,
                partnerId,
                stockId,
                BaseApplication.getUserID()
            )
        )
    }

    override fun bindItem(
        viewHolder: BaseListAdapter.ViewHolder,
        position: Int,
        showAmount: Boolean
    ) {
        val holder = viewHolder as BaseDetailAdapter.RowHolder
        val row = adapter.getItem(position) as Map<Any, Any>? ?: return
        val tmp = holder.scrollLayout.getChildAt(0) as TextView
        // Each cell is one fifth of the screen wide.
        val tmp1 = (adapter as BaseDetailAdapter).getScreenWidth() / 5
        var viewIndex = 0
        for (i in columnTitles.indices) {
            if (!columnChecked[i]) continue
            // Shown columns 0 and 1 go into titleColumn. Later ones go into scrollLayout at
            // viewIndex - 2, and a view is added through addLimitedTextView when none exists at
            // that slot.
            val textView = if (viewIndex < 2) {
                holder.titleColumn.getChildAt(viewIndex)
            } else {
                holder.scrollLayout.getChildAt(viewIndex - 2)
            } as? TextView ?: adapter.addLimitedTextView(holder.scrollLayout, tmp)
            viewIndex++
            textView.isVisible = true

            if (i == 0) {
                textView.text = "${position + 1}"
            } else if (i in 3..7) {
                textView.text = if (showAmount) AppUtils.formatAmount(row[columnTitles[i]]) else "***"
            } else {
                textView.text = row[columnTitles[i]] as CharSequence?
            }

            if (textView.width != tmp1) {
                textView.width = tmp1
            }
        }

        (viewIndex - 2..max(
            columnTitles.lastIndex,
            holder.scrollLayout.childCount - 1
        )).map {
            // Hides scroll children left over from earlier binds. With all eight columns shown,
            // viewIndex ends at 8, so children 6 and up are hidden. getChildAt can return null
            // past the end, which the safe call absorbs.
            holder.scrollLayout.getChildAt(it)
        }.forEach { it?.isVisible = false }
    }

    override fun updateTotalText(row: Map<*, *>) {
        val vals = SparseArray<String>()

        columnTitles.forEachIndexed { index, name ->
            val `val` = if (index in 3..7)
                if (viewAmountPermission) AppUtils.formatAmount(row[name])
                else "***"
            else ""

            // Footer slots skip the two title columns, so column 3 lands in slot 1, and hidden
            // columns leave their slot unset.
            if (index > 1 && columnChecked[index])
                vals.put(index - 2, `val`)
        }

        (adapter as BaseDetailAdapter).bindFooterValues(
            vals,
            columnTitles.size - 2
        )
    }

    override fun openItem(position: Int) {}

    override fun onSecondaryAction() {
        // Extras are written into the fragment's own arguments, which is the same bundle later
        // passed to the printer through requireArguments().
        val bundle = arguments
        if (bundle != null) {
            bundle.putBoolean("report", true)
            bundle.putString("报表名称", fragmentTitle)
            bundle.putString("开始日期", startDate)
            bundle.putString("结束日期", endDate)
            bundle.putInt("printType", printType)
            bundle.putParcelable("list", ListParcelable(adapter.items))
            // Each total is stored as a formatted string under its key plus "合计".
            totals2.forEach { (k, v) ->
                bundle.putString(k as String + "合计", AppUtils.formatAmount(v))
            }
        }

        val address =
            PrefsHelper.getPrivateSpValue(requireContext(), "default_print", "") as String

        // A saved "default_print" address prints directly, passing whether the address contains
        // "{" as the printer's second argument. Otherwise the bundle is cached in BillUtils and
        // BluetoothMain is started with request code 0.
        if (address.isNotEmpty()) {
            (activity as? BaseActivity)?.showLoading(false)
            SalesSummaryPrinter(address, address.contains("{")).observe(
                requireContext(),
                requireArguments()
            ).subscribe(
                getLifecycle(),
                { onPrintSuccess(it as Pair<*, *>) },
                { onPrintError(it) }
            )
        } else {
            val intent = Intent(activity, BluetoothMain::class.java)
            BillUtils.cachedBundle = bundle
            startActivityForCode(intent, 0)
        }
    }

    private fun onPrintSuccess(result: Pair<*, *>) {
        // The success result is a Pair whose second element is the message shown.
        DialogUtils.showToast(activity, result.second as String)
        (activity as? BaseActivity)?.postDismissLoading()
    }

    private fun onPrintError(e: Throwable) {
        DialogUtils.showToast(context, "打印失败" + e.message)
        (activity as? BaseActivity)?.postDismissLoading()
    }

    override fun onPrimaryAction() {
        DialogUtils.showSingleChoice(
            context,
            "选择打印机类型",
            arrayOf("58打印机", "80打印机", "110打印机"),
            printType,
            true
        ) { _, which ->
            onPrintTypeChosen(which)
        }
    }

    private fun onPrintTypeChosen(index: Int) {
        // A negative index keeps the current choice. The new value is persisted only when the view
        // is destroyed.
        if (index >= 0) {
            printType = index
        }
    }
}
