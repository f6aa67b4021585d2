/*
 * Shows the filter form for a bill search and, when search is clicked, opens StatisticFragment2
 * with a copy of this fragment's arguments plus a title. Any other click goes to the base
 * fragment's handler. The form has six filter items. The date-type spinner offers two options, and
 * its selection is restored from an integer stored in recordCreator under the item's key.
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
import app.bill.BillRecordCreator

class BillSearchFragment2: BaseBillFragment() {
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.search->{
                // Bundle's copy constructor makes a new bundle, so adding the title changes only
                // what the new fragment receives. This fragment's own arguments stay the same.
                val bundle = Bundle(this.requireArguments())
                bundle.putString("title", "机构要货执行情况")
                (activity as BaseFragmentActivity).showFragment(StatisticFragment2().also { it.arguments = bundle })
            }
            else->super.onClick(v)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, arrayOf("单据日期","到货日期"))
        // recordCreator must be a BillRecordCreator, or the cast throws. If no integer is stored,
        // data is null and the spinner falls back to option 0, the first date type.
        val data = (recordCreator as BillRecordCreator).readValue(Int::class.java, null, showItem.key) as Int?
        spinner.setSelection(data ?: 0)
    }

    /**
     * The date-type item has an empty third field, unlike the text items, which name a field to
     * show.
     */
    override fun createFilterItems(): List<BillShownItem>
        = listOf(
            BillShownItem("日期", "日期","日期", ViewType.Custom.toFlag()),
            BillShownItem("branchid", "发货机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
            BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.GOODS)),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
            BillShownItem("departid", "所属部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
        )
}
