/*
 * Extends the order filter screen with a bill-type multi-choice row, two spinner rows and a search
 * action that opens a statistics screen. createFilterItems defines the rows. onItemClick handles
 * the "filterBills" row itself and passes every other row to the parent. Choices are written into
 * recordCreator under each row's key and showKey, and bindSpinner reads the saved spinner position
 * back. Search copies this fragment's arguments into a new Bundle, adds a title and a type name,
 * and shows a BillStatsFragment.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.bill.BillRecordCreator
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFilterFragment : OrderFilterFragment() {

    override fun onClick(view: View?) {
        // A null view maps to id 0, so it falls through to the parent handler.
        if ((view?.getId() ?: 0) == R.id.search) {
            clearFocusedView()
            // Copying the arguments leaves this fragment's own Bundle unchanged when the extra
            // keys are added.
            val bundle = Bundle(requireArguments())
            // The "name" argument is republished as "ordertypename", or as an empty string if it
            // is absent.
            bundle.putString("ordertypename", bundle.getString("name", ""))
            bundle.putString("title", "往来单位排行榜")
            val fragment = BillStatsFragment()
            fragment.setArguments(bundle)
            (getActivity() as BaseFragmentActivity).showFragment(fragment as Fragment)
        } else {
            super.onClick(view)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        selectItem(showItem)
        if (showItem.key == "filterBills") {
            // Choice indices map by position to this array, which has five entries when
            // ModeFlags.isModeTwo() is true and four otherwise.
            val typeList = if (ModeFlags.isModeTwo()) {
                arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
            } else {
                arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
            }
            DialogUtils.showMultiChoice(getContext(), typeList, { choice, cancelled ->
                if (!cancelled) {
                    // first: selected type names, second: matching type ids
                    val keyValue2 = java.lang.StringBuilder() to java.lang.StringBuilder()
                    // Example with the four-entry list: choices [true,false,true,false] build the
                    // names "销售单,委托结算单," and the two mapped type ids, each followed by a comma.
                    for (tmpIndex in choice.indices) {
                        if (choice[tmpIndex]) {
                            keyValue2.first.append(typeList[tmpIndex]).append(',')
                            keyValue2.second.append(BillUtils.getBillTypes()[typeList[tmpIndex]]).append(',')
                        }
                    }
                    // When nothing is selected nothing is written, so the previous selection
                    // stays. The two builders grow together, so the id builder is non-empty
                    // whenever the names builder is.
                    if (keyValue2.first.isNotEmpty()) {
                        keyValue2.first.deleteCharAt(keyValue2.first.lastIndex)
                        keyValue2.second.deleteCharAt(keyValue2.second.lastIndex)
                        val value = keyValue2.second.toString()
                        // Ids go under the row key for filtering, and names go under showKey
                        // ("filterBillsNames") for display.
                        recordCreator.writeValue(null, showItem.key, value)
                        recordCreator.writeValue(null, showItem.showKey, keyValue2.first.toString())
                    }
                }
            },  true)
        } else {
            super.onItemClick(view, showItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only "dateType" and "targetType" have adapters. Any other key throws NotImplementedError
        // carrying its showKey.
        val simpleAdapter = when (showItem.key) {
            "dateType" -> ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.bill_date_type))
            "targetType" -> ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.statistics_types))
            else -> throw NotImplementedError(showItem.showKey)
        }
        spinner.setAdapter(simpleAdapter)
        // The stored value is a spinner position; when none is stored, the first entry is
        // selected.
        val defaultValue = recordCreator.readValue(Int::class.java, null, showItem.key) ?: 0
        spinner.setSelection(defaultValue)
    }

    override fun createFilterItems(): List<BillShownItem> {
        // The spinner rows' keys must match the cases in bindSpinner, and their showKey is empty
        // because they store a position rather than a display name.
        return listOf(
                BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
                BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM),
                BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
                BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        )
    }
}
