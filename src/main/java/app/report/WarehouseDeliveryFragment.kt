/*
 * Builds the filter form for warehouse requisition queries and opens an order list screen on
 * search. onClick copies the arguments, stores the "name" argument (empty if absent) as the order
 * type name and adds a title. bindSpinner fills the business type spinner from a string array
 * resource and leaves other spinners to the base class.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.fragment.app.Fragment

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class WarehouseDeliveryFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            val args = Bundle(requireArguments())
            val name = args.getString("name", "")
            args.putString("ordertypename", name)
            args.putString("title", "仓库要货单查询")
            var fragment: Fragment = OrderListFragment()
            fragment.arguments = args
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else super.onClick(v)
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "billType"){
            // Only the billType item is matched here, so billState is bound by the base class.
            val adapter = ArrayAdapter(requireContext(),R.layout.spinneritem,R.id.textView,resources.getStringArray(R.array.yhd_bill_status))
            spinner.adapter = adapter
        } else super.bindSpinner(spinner, showItem)
    }

    override fun createFilterItems(): List<BillShownItem> {
        // The status and business type filters are both spinners sharing this flag, and
        // bindSpinner tells them apart by key.
        val billType = ViewType.Spinner
        return listOf(
            BillShownItem("日期","日期","日期",ViewType.Custom.toFlag()),
            BillShownItem("orderno","单据编号","orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid","经手人","staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("stockid","仓库","stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("billState","单据状态","",billType.toFlag()),
            BillShownItem("billType","业务类型","",billType.toFlag()),
            BillShownItem("additional","附加说明","additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
    }
}
