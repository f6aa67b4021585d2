package app.report

import android.os.Bundle
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseApplication

/**
 * 客户无交易预警: the customers with no bill in the last days (Call 10); the action button asks for
 * the number of days, the second one picks the columns.
 */
class CustomerAlertPage : BillStatisticFragment2() {

    private var alertDays: String = "30"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        columnTitles = arrayOf("单位编码", "单位名称", "联系人", "电话", "地址", "最后交易日期", "无交易天数")
        columnChecked = BooleanArray(columnTitles.size) { true }
        // The last accepted day count; onDestroyView writes it back.
        alertDays = PrefsHelper.getPrefs(requireContext()).getString("CustomerAlertDays", "30")!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PrefsHelper.putString(requireContext(), "CustomerAlertDays", alertDays)
    }

    override fun initViews() {
        super.initViews()
        showVane = false
    }

    /** No column carries an amount, so the footer stays empty. */
    override fun isAmountColumn(index: Int) = false

    override fun loadData() {
        dataCapture.query(buildDataResponseListener({ res, labels ->
            if (!BillUtils.isEmptyValue(res)) {
                // The page advances only when rows came back.
                page++
                adapter.setLabels(labels)
                adapter.addAll(res!!)
            }
        }), listOf(10, pageSize, page, alertDays, "", BaseApplication.getUserID()))
    }

    override fun onPrimaryAction() {
        DialogUtils.showTextInputWithDefault(context, "请录入天数", alertDays, 4098, true) { s, canceled ->
            if (!canceled) {
                // Accepts 1 through 365; other input leaves the days and the rows as they are.
                if (AppUtils.toInt(s) in 1..365) {
                    alertDays = s
                    reload()
                } else {
                    DialogUtils.showToast(context, "请录入大于0小于365的天数")
                }
            }
        }
    }

    override fun onSecondaryAction() {
        super.onPrimaryAction()
    }
}
