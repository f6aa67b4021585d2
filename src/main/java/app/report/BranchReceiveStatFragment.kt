/*
 * Lets the user set filters for a branch receiving statistic and, on search, opens
 * BillStatisticFragment. That fragment gets this fragment's arguments plus a title and a billTypes
 * list. The order type spinner is filled from the branch_recv_type array and restores its saved
 * position from recordCreator. That stored position is what onClick turns into bill type codes.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import app.bill.BillRecordCreator

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BranchReceiveStatFragment : BaseBillFragment() {
    override fun onClick(v: View?) {
        if(v?.id==R.id.search) {
            // Copying keeps the filter arguments already passed in while adding the statistic's
            // own keys.
            val mArgs = Bundle(requireArguments())
            mArgs.putString("title", "机构收货明细统计")
            // Position 1 sends "151", 2 sends "153", and 0 or any other value sends both as
            // "151,153".
            when (recordCreator.getInt("ordertypeid")) {
                1 -> mArgs.putString("billTypes","151")
                2->mArgs.putString("billTypes","153")
                else->mArgs.putString("billTypes","151,153")
            }
            BillStatisticFragment().apply { arguments = mArgs }.also {
                (activity as BaseFragmentActivity).showFragment(it) }
        } else super.onClick(v)
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = ArrayAdapter(
            requireContext(), R.layout.spinneritem,
            R.id.textView, resources.getStringArray(R.array.branch_recv_type)
        )
        // A missing saved value falls back to position 0, which the search maps to both bill
        // types.
        spinner.setSelection((recordCreator as BillRecordCreator).readValue(Int::class.java,null,showItem.key)?:0)
    }

    /**
     * The last row's key, ordertypeid, is the value read both by the spinner binding and by the
     * search switch; it is the only spinner row here.
     */
    override fun createFilterItems() = listOf(
        BillShownItem("日期","日期","日期",ViewType.Custom.toFlag()),
        BillShownItem(
            "branchid", "往来机构", "branch",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
        ),
        BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
        BillShownItem(
            "goodsid", "商品名称", "goodsname",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS
        ),
        BillShownItem(
            "staffid", "经手人", "staff",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
        ),
        BillShownItem(
            "stockid", "仓库", "stock",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK
        ),
        BillShownItem(
            "trayId", "货位", "trayName",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY
        ),
        BillShownItem(
            "departid", "部门", "depart",
            ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART
        ),
        BillShownItem("ordertypeid", "单据类型", "", ViewType.Spinner.toFlag())
    )
}
