/*
 * Provides the filter screen for the organization receivable/payable query. It offers date,
 * organization, contact staff and two spinner filters, and all values are kept in recordCreator. A
 * picker result with code 142 stores the chosen organization's code. The search button passes a
 * copy of the arguments to PaymentStatisticFragment.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import app.util.ListParcelable
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

 class OrganizeFilterFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            // Copies the arguments before adding the title, so this fragment's bundle is left
            // unchanged.
            val args = Bundle(requireArguments())
            args.putString("title", "机构应收应付查询")
            val fragment = PaymentStatisticFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else {
            super.onClick(v)
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The base handling runs first; the organization code is written only when resultCode is
        // 142 and the intent carries extras.
        super.handleActivityResult(requestCode, resultCode, data)
        // 142: result of the organization picker
        data?.extras?.takeIf { resultCode == 142 }?.let { bundle ->
            (bundle.getParcelable<ListParcelable>("select")?.getList()?.firstOrNull() as Map<String, String>?)?.let {
                recordCreator.putValue(null, "organize_code", it["编码"] ?: "")
            }
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        return listOf(
            *arrayOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem(
                    "branchid",
                    "机构名称",
                    "branch",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT)
                        .plus(ClickType.ORGANIZED)
                ),
                BillShownItem(
                    "staffid",
                    "对口联系人",
                    "staff",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT)
                        .plus(ClickType.STAFF)
                ),
                BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
                BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
            )
        )
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        val adapter = when (showItem.key.orEmpty()) {
            "dateType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.bill_date_type)
            )

            "targetType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.jg_audit_staus)
            )

            else -> TODO()
        }

        spinner.adapter = adapter
        // The stored value is the selected spinner index; with none stored, the first entry (0) is
        // selected.
        val v = recordCreator.getValue(Int::class.java, null, showItem.key)
        spinner.setSelection(v ?: 0)
    }
}
