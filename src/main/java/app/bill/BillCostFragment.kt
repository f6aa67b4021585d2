/*
 * Extends the base bill detail screen with a lazily inflated panel holding two total boxes,
 * "cost_tatalmoney" and "tax_tatalmoney", each paired with a spinner that picks how the total is
 * apportioned. Editing a total or changing its spinner asks the presenter to apportion the amount,
 * but only when the amount is positive and a spinner position above zero is chosen. Spinner
 * positions are stored in queryModel one lower, so position 0 is stored as -1. Row edits of 运费税金
 * and 应计成本费用 are checked against each other before the base presenter is told of the change.
 */
package app.bill

import adapter.ListRecyclerAdapter
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed
import app.binding.DetailBottomCostExtensionBinding
import app.util.AppUtils
import app.util.BillLoader
import app.util.DialogUtils
import entry.BillAmounts
import entry.BillShownItem
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

class BillCostFragment : BaseBillFragment<BillPresenter5>()
{
    private var _binding2: DetailBottomCostExtensionBinding? = null
    /**
     * Inflates the panel on first access, so any read of binding2 while _binding2 is null creates
     * and attaches a fresh panel.
     */
    private val binding2 get() = run{
        _binding2 ?: run{
            inflateBinding()
            _binding2!!
        }
    }

    companion object
    {
        /**
         * 总额输入框，按所选分摊方式分摊
         */
        private fun onCostEdited(spinner: Spinner, fragment: BillCostFragment, view: TextView, field: String, value: Any?)
        {
            val newValue = AppUtils.toBigDecimal(value)
            //只有输入金额并选择了分摊方式后才分摊
            if(newValue.toDouble() > 0 && spinner.selectedItemPosition > 0){
                // The second argument picks the cost total over the tax total, and the third is
                // true only for spinner position 1.
                fragment.presenter
                    .applyAmounts(newValue.toDouble(), field == "cost_tatalmoney", spinner.selectedItemPosition == 1)
            }
        }

        /**
         * 运费税金
         */
        private fun validateCostItem(item: MapBackedItem, fragment: BillCostFragment, view: TextView, field: String, value: Any?)
        {
            // When the check fails, the field just edited is reset to 0: with 运费税金 50 and 应计成本费用
            // 30, editing 运费税金 zeroes it, while editing 应计成本费用 zeroes that one instead.
            if(item.运费税金 > item.应计成本费用){
                when(field)
                {
                    "运费税金" -> {
                        DialogUtils.showToast(view.context, "运费税金不能大于应计成本费用")
                        item.writeValue(null, "运费税金", 0.0)
                    }
                    else -> {
                        item.writeValue(null, "应计成本费用", 0.0)
                        DialogUtils.showToast(view.context, "应计成本费用不能低于运费税金")
                    }
                }
            }
            fragment.basePresenter.onItemChanged(item, fragment.billType)
        }

        /**
         * 显示加密后的数字，绑定到控件
         */
        private fun showMaskedValue(view: TextView, field: String, value: Any?){
            // Disabled boxes show "***" instead of the value; setupAmountField disables them
            // unless showCost and showAmount are both true.
            view.text = if(view.isEnabled) AppUtils.formatString(value) else "***"
        }
    }

    private fun setupAmountField(text: EditText, field: String, spinner: Spinner, spinnerKey: String){
        // showMaskedValue reads this enabled state to decide whether the bound value is masked.
        text.isEnabled = showCost && showAmount

        //数字框的显示要加密
        queryModel.bindTextView(field, text, ValueCallback { view, key, value -> showMaskedValue(view as TextView, key, value) })

        //输入总额后按分摊方式分摊
        queryModel.setListener(field) { view, field, value -> onCostEdited(spinner, this@BillCostFragment, view as TextView, field, value)  }

        // Stored values are one less than the spinner position: a missing key gives -1 and so
        // position 0, meaning no method, and max keeps anything below -1 at position 0.
        spinner.setSelection(max(0, 1 + queryModel.getInt(spinnerKey,  -1)))
        spinner.onItemSelectedListener = CostSpinnerListener(text, fragment = this, spinnerKey, field)
    }

    private fun inflateBinding(){
        val binding = DetailBottomCostExtensionBinding.inflate(layoutInflater, binding.relativeLayout, true)

        setupAmountField(text = binding.costTotalEt, field = "cost_tatalmoney", spinner = binding.costSpinner, spinnerKey = "成本费用分摊方式")
        setupAmountField(text = binding.taxTotalEt, field = "tax_tatalmoney",   spinner = binding.taxSpinner,  spinnerKey = "运费税金分摊方式")

        // Assigned only after both fields are set up; the binding2 getter relies on this
        // assignment after calling inflateBinding.
        _binding2 = binding
    }

    override fun onDestroyView() {
        super.onDestroyView()

        binding.relativeLayout.removeView(binding2.root)
        _binding2 = null
    }

    //限制权限
    override fun applyPermission(permission: BillLoader.PermissionMap) {
        super.applyPermission(permission)
        // Waits until the lifecycle is resumed before touching binding2, so the enabled state is
        // applied while the view exists.
        lifecycleScope.launch {
            lifecycle.withResumed {
                binding2.costTotalEt.isEnabled = showCost && showAmount
                binding2.taxTotalEt.isEnabled = showCost && showAmount
            }
        }
    }

    override fun bindHolder(holder: ItemHolder, adapter: ListRecyclerAdapter<*>, position: Int, item: MapBackedItem) {
        super.bindHolder(holder, adapter, position, item)

        // One callback serves both row fields, so an edit to either triggers the cross-check in
        // validateCostItem.
        val onEdited = ValueCallback { view, field, value ->
            validateCostItem(item, fragment = this@BillCostFragment, view as TextView, field, value)
        }

        item.setListener("运费税金", onEdited)
        item.setListener("应计成本费用", onEdited)
    }

    override fun loadDetailSettings(): Boolean
    {
        binding.pointsLayout.visibility = View.GONE
        binding.pointsLayout.visibility = View.GONE
        extension.root.visibility = View.VISIBLE

        val serviceError = super.loadDetailSettings()

        if(!serviceError)
        {
            val fields = arrayOf("成本价", "成本金额", "应计成本费用", "运费税金")
            // Each key is looked up in SYSTEM_DETAIL_ITEMS and a copy is added; first throws if a
            // key is absent.
            showItems.addAll(fields.map { BillShownItem.SYSTEM_DETAIL_ITEMS.first { x -> x.key == it }.copy() })
        }

        return serviceError
    }

    override fun showSummary(info: BillAmounts)
    {
        super.showSummary(info)

        // Turns stored values back into positions, capped at 2: stored 1 gives position 2 and
        // stored -1 gives 0.
        binding2.costSpinner.setSelection(min(2, queryModel.getInt("成本费用分摊方式", -1) + 1), false)
        binding2.taxSpinner .setSelection(min(2, queryModel.getInt("运费税金分摊方式", -1) + 1), false)

        // Totals pass through formatString and are parsed back to Double before being written.
        queryModel.writeValue(null, "cost_tatalmoney", AppUtils.formatString(info.costAmounts).toDouble())
        queryModel.writeValue(null,  "tax_tatalmoney", AppUtils.formatString(info.taxAmounts).toDouble())
    }

    /**
     * Passes when the 进货立账方式 permission is true or the header store id is positive; otherwise it
     * shows a toast and returns false.
     */
    override fun validateWarehouse() = when((permission["进货立账方式"] as Boolean) || OrderNavigator.getStoreId(null, queryModel, billType) > 0)
    {
        true -> true
        else -> { DialogUtils.showToast(activity, "商品选择前必须有表头仓库信息!"); false }
    }

    private class CostSpinnerListener(private val text: EditText, private val fragment: BillCostFragment,
                                      private val spinnerKey: String, private val field: String
    ) : AdapterView.OnItemSelectedListener{
        override fun onNothingSelected(p0: AdapterView<*>?) = Unit
        override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, id: Long) {
            val value = AppUtils.toBigDecimal(text.text.toString())
            // The choice is saved before the amount check, so a picked method is kept even when
            // the total is empty or zero.
            fragment.queryModel.writeValue(null, spinnerKey, position - 1)
            //只有输入金额并选择了分摊方式后才分摊
            if(value.toDouble() > 0 && position > 0){
                fragment.dismissLoading()
                fragment.presenter
                    .applyAmounts(value.toDouble(), field == "cost_tatalmoney", position == 1)
            }
        }
    }
}
