/*
 * Provides the search form for goods orders, made of the filter rows from createFilterItems, a
 * custom spinner for the inspection state and a search button. Pressing search loads permissions
 * through BillLoader. If the draft permission is granted, it opens OrderInspectFragment with this
 * fragment's arguments plus list settings.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import app.util.BillLoader
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class OrderGoodsSearchFragment : BaseBillFragment() {
    private fun openOrderList(permission: Map<String, Boolean>) {
        // A false entry for the draft permission shows the forbidden toast and opens nothing.
        if (!permission["业务草稿"]!!) {
            DialogUtils.showToastRes(context, R.string.author_forbidden)
            return
        }
        // The bundle starts as a copy of this fragment's arguments, so every filter passed in
        // reaches the list. It then adds bill state 0, the inspector flag, and a title made from
        // the name plus a suffix.
        val bundle = Bundle(requireArguments()).apply {
            putString("ordertypename", arguments?.getString("name"))
            putInt("billState", 0)
            putBoolean("inspector", true)
            putString("title", arguments?.getString("name") + "列表")
        }
        (activity as BaseFragmentActivity).showFragment(OrderInspectFragment().apply { arguments = bundle })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearFocusedView()
                BillLoader(this, "ordergoods").load { permission -> openOrderList(permission) }
            }
            else -> super.onClick(v)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "inspectorState") {
            spinner.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.inspection_stat)
            )
            // The stored value for inspectorState is used as the spinner index, and when none is
            // stored the first entry is selected.
            val position = (recordCreator as BillRecordCreator).get(Int::class.java, null, showItem.key) as Int?
            spinner.setSelection(position ?: 0)
        } else {
            super.bindSpinner(spinner, showItem)
        }
    }

    /**
     * Each row's flag combines view, show and click types with +; the date row uses a custom view,
     * and the inspection row uses the spinner handled in bindSpinner.
     */
    override fun createFilterItems() = listOf(

        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
        BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
        BillShownItem("inspectorState", "验货状态", "", ViewType.Spinner.toFlag()),
        BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),
    )
}
