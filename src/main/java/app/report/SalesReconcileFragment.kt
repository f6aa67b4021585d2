/*
 * Collects filters for a sales reconciliation list and opens a SettleDetailFragment with them on
 * search. The screen title comes from the name argument when the view is created. bindSpinner
 * supplies the options for the billState and auditStatus rows. Tapping the unitname view opens a
 * customer chooser in choice mode. Unlike the branch filters, search here checks none of the
 * entered values.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.CustomerManage
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class SalesReconcileFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearFocusedView()
                // The copy keeps this fragment's arguments free of the title added next.
                val arguments = Bundle(requireArguments())
                arguments.putString("title", "销售对账列表")

                val fragment = SettleDetailFragment().apply { this.arguments = arguments }
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            R.id.unitname -> {
                // The chooser is started in choice mode with custtype 0 and request code 0, the
                // same code the branch filters use for their pickers.
                val customer = Intent(context, CustomerManage::class.java)
                customer.putExtra("choice", true)
                customer.putExtra("title", "往来单位列表")
                customer.putExtra("custtype", 0)
                startActivityForCode(customer, 0)
            }
            else -> super.onClick(v)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws if the fragment has no arguments; if name is absent, getString
        // returns null and toString turns it into the text "null".
        setFragmentTitle(requireArguments().getString("name").toString())
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Each spinner key picks its own string array, settle_types for billState and
        // settle_status for auditStatus. As a result, the stored index for each key refers to a
        // different list.
        spinner.adapter = when(showItem.key){
            "billState"-> ArrayAdapter(requireContext(), R.layout.spinneritem,
                R.id.textView, resources.getStringArray(R.array.settle_types))
            "auditStatus"-> ArrayAdapter(requireContext(), R.layout.spinneritem,
                R.id.textView, resources.getStringArray(R.array.settle_status))
            else -> TODO()
        }

        // The stored value is read as an Int under the row's key; a null result selects index 0,
        // the first entry of that row's array.
        val billState = (getBillView() as BillRecordCreator).readValue(Int::class.java, null, showItem.key)
        spinner.setSelection(billState ?: 0)
    }

    override fun createFilterItems(): MutableList<BillShownItem> {
        // billState and auditStatus are the only spinner rows, matching the two keys bindSpinner
        // handles; partnerid and settleid both use the PARTNER click type.
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText+ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text+ShowType.NORMAL_TEXT+ClickType.STAFF),
            BillShownItem("partnerid","往来单位","partner",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.PARTNER),
            BillShownItem("settleid","结算单位","settle",ViewType.Text+ShowType.NORMAL_TEXT+ClickType.PARTNER),
            BillShownItem("billState","结算方式","",ViewType.Spinner.toFlag()),
            BillShownItem("auditStatus","结算状态","",ViewType.Spinner.toFlag()),
            BillShownItem("additional","附加说明","additional",ViewType.InputText+ShowType.NORMAL_TEXT),
        )
    }
}
