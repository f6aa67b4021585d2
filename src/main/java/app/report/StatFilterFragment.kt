/*
 * Builds the filter screen for the salesperson sales ranking and opens StaffSalesStats with the
 * collected arguments when search is tapped. Most rows use the base class's chooser handling. The
 * bill-type row opens a multi-choice list whose entries depend on ModeFlags and branch support,
 * and the two spinner rows are bound from string-array resources. Every selection is stored in the
 * record creator under the row's key, so the next screen reads it from there.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags

class StatFilterFragment : BaseBillFragment() {

    /**
     * Ignores the result when the flag is true. Choosing "销售单" and "零售单" stores "销售单,零售单" under
     * the row's display key and the two matching codes from BillUtils.getBillTypes, comma-joined,
     * under its value key.
     */
    private fun onTypesChosen(showItem: BillShownItem, typeList: Array<String>, zs: BooleanArray, z: Boolean) {
        if (z) return
        val keyBuilder = StringBuffer()
        val valueBuilder = StringBuffer()

        zs.forEachIndexed { index, checked ->
            if (checked) {
                val key = typeList[index]
                val v = BillUtils.getBillTypes()[key]
                keyBuilder.append(key).append(',')
                valueBuilder.append(v).append(',')
            }
        }

        // An empty selection writes nothing, so any earlier bill-type filter stays in place.
        if (keyBuilder.isNotEmpty()) {
            // Removes the trailing comma left by the loop from both strings.
            keyBuilder.deleteCharAt(keyBuilder.lastIndex)
            valueBuilder.deleteCharAt(valueBuilder.lastIndex)
            (baseRecordCreator as BillRecordCreator)[null, showItem.key] = valueBuilder.toString()
            (baseRecordCreator as BillRecordCreator)[null, showItem.showKey] = keyBuilder.toString()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id ?: 0) {
            R.id.search -> {
                clearFocusedView()
                // Copies the incoming arguments so the ranking screen gets every filter value
                // along with the fixed title.
                val bundle = Bundle(requireArguments())
                bundle.putString("ordertypename", bundle.getString("name", ""))
                bundle.putString("title", "业务员销售排行榜")
                val fragment = StaffSalesStats().apply {
                    arguments = bundle
                }
                (activity as BaseFragmentActivity).showFragment(fragment)
            }

            else -> super.onClick(view)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only the two spinner rows reach this method; any other key throws.
        val adapter = when (showItem.key) {
            "targetType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.goods_sale_status)
            )

            "dateType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.bill_date_type)
            )

            else -> throw NoWhenBranchMatchedException()
        }
        spinner.adapter = adapter
        // Restores the stored selection index, or the first entry when none has been saved yet.
        spinner.setSelection((baseRecordCreator as BillRecordCreator)[Int::class.java, null, showItem.key] as Int? ?: 0)
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        if (showItem.key == "filterBills") {
            // The branches are checked in order, so the first matching mode decides the list. Only
            // the disabled mode with branch support adds "销售发票" and the two "机构发货" bill types.
            val array = when {
                ModeFlags.isModeOther() -> arrayOf("销售单", "销售退货单", "零售单")
                ModeFlags.isModeOne() -> arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                ModeFlags.isDisabled() -> {
                    if (BaseApplication.isBranchSupport()) {
                        arrayOf(
                            "销售单", "销售退货单", "销售换货单", "委托结算单", "零售单", "销售发票",
                            "机构发货单", "机构发货退货单"
                        )
                    } else {
                        arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                    }
                }

                else -> arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
            }
            // Passes the same array to the callback, so the chosen indexes map back to these
            // names.
            DialogUtils.showMultiChoice(context, array, { zs, z ->
                onTypesChosen(showItem, array, zs, z)
            }, true)
        } else {
            super.onItemClick(view, showItem)
        }
    }

    /**
     * The spinner rows have an empty display key because bindSpinner stores their selection by
     * index under the row key.
     */
    override fun createFilterItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem(
            "goodsid", "商品名称", "goodsname",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
        ),
        BillShownItem(
            "staffid", "经手人", "staff",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
        ),
        BillShownItem(
            "partnerid", "往来单位", "partner",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
        ),
        BillShownItem(
            "stockid", "仓库", "stock",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
        ),
        BillShownItem(
            "filterBills", "单据类型", "filterBillsNames",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM
        ),
        BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
        BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
    )
}
