/*
 * Supplies the filter rows for a bill search screen and, when the search button is tapped, opens a
 * PickListFragment in the hosting activity with a copy of this fragment's arguments plus a few
 * extra entries.
 */
package app.report

import android.os.Bundle
import android.view.View
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillSearchFragment3 : BaseBillFragment() {
    /**
     * Five filter rows; the date row uses only the custom view flag, while the others combine
     * view, show and (for the staff row) click flags through the + operator on those types.
     */
    override fun createFilterItems(): List<BillShownItem> =
        listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("org_doc_id", "原单据ID", "org_doc_id", ViewType.InputText + ShowType.INT),
            BillShownItem(
                "org_doc_no",
                "单据编号",
                "org_doc_no",
                ViewType.InputText + ShowType.NORMAL_TEXT
            )
        )

    override fun onClick(v: View?) {
        // Only the search button is handled here; every other view falls through to the base class
        // handler.
        if (v?.id == R.id.search) {
            clearFocusedView()
            // The cast throws if the activity is not a BaseFragmentActivity, and !! throws if the
            // fragment has no activity.
            val from = (activity as BaseFragmentActivity?)!!
            // The copy keeps this fragment's own bundle unchanged; requireArguments throws if no
            // arguments were set.
            val args = Bundle(requireArguments())
            val operaId = BaseApplication.getID()
            // A missing "name" entry becomes an empty string.
            args.putString("ordertypename", args.getString("name", ""))
            args.putInt("opera_id", operaId)
            args.putString("title", "分量盘点单列表")
            args.putString("className", PickListFragment::class.java.simpleName)
            val fragment = PickListFragment()
            fragment.arguments = args
            from.showFragment(fragment)
        } else {
            super.onClick(v)
        }
    }
}
