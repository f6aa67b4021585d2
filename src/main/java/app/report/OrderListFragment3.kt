/*
 * Builds an order-list filter screen whose filter rows depend on the order type and the mode. A
 * scan dialog stays attached as a child fragment and writes each scanned text into the focused
 * field. Results from onActivityResult go into that field the same way. A search loads permission
 * flags and, if the selected bill state is allowed, shows OrderListFragment4 with a copy of the
 * arguments.
 */
package app.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.util.BillLoader
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class OrderListFragment3 : BaseBillFragment() {

    /**
     * One dialog instance lives as long as the fragment. onResume re-attaches its listener and
     * shows the dialog only when it is not already added.
     */
    private val scanner = ScanDialog()

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearFocusedView()
                val loader = BillLoader(this, "ordergoods")
                loader.load { flags ->
                    val bundle = Bundle(requireArguments())
                    // The incoming state is shifted down by one and passed on in that form. An
                    // argument of 1 becomes 0 and needs the 业务草稿 flag, 2 becomes 1 and needs 经营历程,
                    // and any other value passes without a check.
                    val billState = bundle.getInt("billState", 0) - 1
                    if (billState == 0 && !(flags["业务草稿"] as Boolean) || billState == 1 && !(flags["经营历程"] as Boolean)) {
                        DialogUtils.showToastRes(context, R.string.author_forbidden)
                        // This returns from the load lambda only, so no fragment is shown after
                        // the toast.
                        return@load
                    }
                    bundle.putInt("billState", billState)
                    bundle.putString("ordertypename", arguments?.getString("name"))
                    bundle.putString("title", arguments?.getString("name") + "列表")
                    val fragment = OrderListFragment4()
                    fragment.arguments = bundle
                    (activity as BaseFragmentActivity).showFragment(fragment)
                }
            }

            else -> super.onClick(v)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && data.extras != null && resultCode == Activity.RESULT_OK) {
            // "result" is read with an empty default, so a missing key gives "" rather than null.
            val contents = data.extras?.getString("result", "")
            setFocusedText(contents!!)
        }
    }

    override fun createFilterItems(): List<BillShownItem> {
        val result = mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("notes", "摘要", "notes", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT)
        )
        if (recordCreator.getOrderTypeId() == 7) {
            // Index 3 is the partnerid row, so order type 7 drops the 往来单位 filter. This has to run
            // on the list as built, before the removal below shifts positions.
            result.removeAt(3)
        }
        if (!ModeFlags.isModeTwo()) {
            // Outside mode two, the audit-status spinner is removed by matching its title rather
            // than its position.
            result.removeAll { it.title == "审核状态" }
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        scanner.setResultListener {
            val text = it.text.trim()
            setFocusedText(text)
            // Scanning restarts after each result so the dialog keeps reading codes, and the
            // listener returns false for every result.
            scanner.startScanning()
            return@setResultListener false
        }
        if (!scanner.isAdded) {
            scanner.show(childFragmentManager, "scanner")
        }
    }
}
