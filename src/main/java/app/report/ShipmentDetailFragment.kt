/*
 * Builds the filter form for the branch shipment detail statistics: date, branch, order number,
 * goods, staff, stock, tray, department, plus two spinners. Pressing search opens GoodsBillStats
 * with a copy of this fragment's arguments and a fixed title. Any other click falls through to the
 * base class. The dateType and targetType spinners are filled from string arrays, and their
 * selection is restored from the value stored in recordCreator under the item key.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.bill.BillRecordCreator
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class ShipmentDetailFragment : BaseBillFragment() {


    override fun createFilterItems(): List<BillShownItem> {
        // Each item combines view, display and click flags with +. The two spinner items have an
        // empty third field and are handled in bindSpinner.
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("branchid", "往来机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("trayId", "货位", "trayName", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY),
            BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
            BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        )
    }

    override fun onClick(v: View?) {
        if (when(v?.id){
            R.id.search -> true
            else->false
        }) {
            // Copying the arguments lets the title be added for the new fragment without changing
            // this fragment's own arguments.
            val bundle = Bundle(requireArguments())
            bundle.putString("title","机构发货明细统计")
            val billStatsFragment: Fragment = GoodsBillStats()
            billStatsFragment.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(billStatsFragment)
        } else {
            super.onClick(v)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        when (showItem.key) {
            "dateType" -> {
                spinner.adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    resources.getStringArray(R.array.bill_date_type)
                )
                // A missing stored value falls back to position 0.
                spinner.setSelection(
                    (recordCreator as BillRecordCreator).readValue(
                        Int::class.java,
                        null,
                        showItem.key
                    ) as Int? ?: 0
                )
            }

            "targetType" -> {
                spinner.adapter = ArrayAdapter(
                    requireContext(),
                    R.layout.spinneritem,
                    R.id.textView,
                    resources.getStringArray(R.array.jg_audit_staus)
                )
                spinner.setSelection(
                    (recordCreator as BillRecordCreator).readValue(
                        Int::class.java,
                        null,
                        showItem.key
                    ) as Int? ?: 0
                )
            }

            else -> {
                // Any other spinner key keeps the base class binding.
                super.bindSpinner(spinner, showItem)
            }
        }

    }
}
