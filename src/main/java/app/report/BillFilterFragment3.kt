/*
 * Supplies a bill filter screen on top of OrderFilterFragment. It defines five filter rows and
 * fills the reference-state spinner from a string array. On search it opens
 * CollectRecordListFragment with the current arguments plus a list type and title.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFilterFragment3 : OrderFilterFragment() {
    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.search -> {
                clearFocusedView()
                // Copies the fragment's own arguments so the list screen receives every filter
                // value already stored there. The ordertypename and title entries are then added
                // from the name argument, so a name of X gives the title X列表.
                val args = Bundle(requireArguments())
                args.putString("ordertypename", arguments?.getString("name"))
                args.putString("title", arguments?.getString("name") + "列表")
                (activity as BaseFragmentActivity).showFragment(CollectRecordListFragment().apply {
                    arguments = args
                })
            }
            else -> super.onClick(p0)
        }
    }

    override fun bindSpinner(spinner: Spinner, item: BillShownItem) {
        // Only the billState row is handled here; every other spinner row keeps the parent's
        // binding.
        if (item.key == "billState") {
            spinner.adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    resources.getStringArray(R.array.inventory_status))
            // Restores the saved selection index for this key, falling back to the first entry
            // when recordCreator has nothing stored.
            spinner.setSelection(recordCreator.readValue(Int::class.java, null, item.key) ?: 0)
        } else
            super.bindSpinner(spinner, item)
    }

    override fun createFilterItems(): MutableList<BillShownItem> {
        // Row flags are built by adding view, show and click types. Only the staff and stock rows
        // carry a click type, and only billState uses the spinner handled above.
        val tp = (ShowType.NORMAL_TEXT)
        return mutableListOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + tp),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + tp + ClickType.STAFF),
                BillShownItem("stockid", "仓库", "stock", ViewType.Text + tp + ClickType.STOCK),
                BillShownItem("billState", "引用状态", "", ViewType.Spinner.toFlag())
        )
    }
}
