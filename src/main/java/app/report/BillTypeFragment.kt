/*
 * Handles two buttons of a bill filter screen. Search loads a permission map through BillLoader
 * and, if the 订单查询 entry is true, opens PurchaseStatsFragment with this fragment's arguments plus
 * the chosen bill types. The additions button opens a four-item multi-choice dialog whose result
 * replaces billTypeChoices.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import app.util.BillLoader
import app.util.DialogUtils

class BillTypeFragment : BaseBillFragment() {
    /**
     * One flag per entry of billTypeItems, matched by index; all four start checked, so search
     * passes every type until the dialog changes them.
     */
    private var billTypeChoices = booleanArrayOf(true, true, true, true)

    override fun onClick(v: View?) {
        when (v?.id ?: 0) {
            R.id.search -> {
                clearFocusedView()
                val loader = BillLoader(this, "ordergoods")
                loader.load { value ->
                    val functions = value as Map<String, Boolean>
                    if (functions["订单查询"]!!) {
                        // Copying the fragment's own arguments keeps the incoming values while
                        // adding keys for the next screen; requireArguments throws if none were
                        // set.
                        val args = Bundle(requireArguments())
                        args.putString("ordertypename", args.getString("name", ""))
                        args.putBooleanArray("billTypes", billTypeChoices)
                        args.putString("title", "职员进货统计")
                        val fm = PurchaseStatsFragment()
                        fm.arguments = args
                        (activity as BaseFragmentActivity).showFragment(fm)
                    } else {
                        DialogUtils.showToast(context, "您尚未被授权执行该功能！")
                    }
                }
            }
            R.id.additions -> {
                val billTypeItems = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单")
                // The dialog gets a copy, so toggling inside it leaves billTypeChoices untouched
                // until the callback assigns the result.
                DialogUtils.showMultiChoiceWithState(context, billTypeItems, billTypeChoices.copyOf(), { choices, reason ->
                    if (!reason) {
                        billTypeChoices = choices
                        val str = StringBuilder()
                        choices.forEachIndexed { index, b ->
                            if (b) str.append(billTypeItems[index]).append(',')
                        }
                        // Drops the trailing comma, e.g. first and third checked gives
                        // "进货单,进货换货单"; with nothing checked the string stays empty.
                        if (str.isNotEmpty()) str.deleteCharAt(str.lastIndex)
                        str.toString()
                    }
                }, false)
            }
            else -> super.onClick(v)
        }
    }
}
