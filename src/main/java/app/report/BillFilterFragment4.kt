/*
 * Builds the filter screen behind DeliveryRankFragment. A fixed list of filter rows is handed to
 * the base fragment. The search button opens DeliveryRankFragment with a copy of these arguments,
 * and the tray field opens a chooser activity. The dateType and targetType spinners are filled
 * here; every other click and spinner goes to the base class. Spinner selections are read back
 * from recordCreator, so the base class must have set it up before bindSpinner runs.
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
import com.fensatra.t1fxzyb.activity.EDchoiceActivility

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFilterFragment4 : BaseBillFragment() {

    /**
     * Each row's flag combines a view type with, for text rows, a show type and click type through
     * plus. The two Spinner rows with empty third values are the ones bindSpinner fills below.
     */
    override fun createFilterItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("branchid", "往来机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
        BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
        BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
        BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
        BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
    )

    override fun onClick(view: View?) {
        if (view?.id == R.id.search) {
            // Copying the arguments means the title is added only to the new fragment's bundle.
            // requireArguments throws if this fragment was created without arguments.
            val bundle = Bundle(requireArguments())
            bundle.putString("title", "机构发货排行榜")
            val fragment = DeliveryRankFragment()
            fragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(fragment)
        } else if (view?.id == R.id.tray_name) {
            val it = Intent(activity, EDchoiceActivility::class.java)
            it.putExtra("callno", 113)
            it.putExtra("title", "货位选择列表")
            it.putExtra("isStop", 0)
            it.putExtra("goodsid", 0)
            // The chooser's result comes back under request code 0 through startActivityForCode.
            startActivityForCode(it, 0)
        } else {
            super.onClick(view)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        if (showItem.key == "dateType") {
            spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.bill_date_type))
            // readValue gives an Int or null; null, when nothing was stored for dateType, selects
            // entry 0 of the array.
            spinner.setSelection((recordCreator as BillRecordCreator).readValue(
                Int::class.java,
                null, showItem.key) ?: 0)
        } else if (showItem.key == "targetType") {
            spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.jg_audit_staus))
            // Same restore rule as dateType: the stored index for targetType, or entry 0.
            spinner.setSelection((recordCreator as BillRecordCreator).readValue(
                Int::class.java,
                null, showItem.key) ?: 0)
        } else {
            super.bindSpinner(spinner, showItem)
        }
    }
}
