/*
 * Filter screen for a branch sales report that opens a sales result page when search is tapped. It
 * lists date, branch, goods and query-type rows, and fills the query-type spinner from the filter
 * values saved for that row. Any other click goes to the base fragment.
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

class BranchSalesQueryFragment : OrderFilterFragment() {

    private var searchText = "";

    /**
     * Only the search view is handled here. Its own arguments are copied into a new Bundle, a
     * fixed title is added, and the copy is handed to a GoodsSalesFragment shown by the host
     * activity. requireArguments() throws if this fragment has no arguments, and the cast fails if
     * the host is not a BaseFragmentActivity.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            val bundle = Bundle(requireArguments())
            bundle.putString("title", "机构终端销售汇总表");
            val fragmstatisticsPage = GoodsSalesFragment();
            fragmstatisticsPage.arguments = bundle
            val baseFragmentActivity = activity as BaseFragmentActivity
            baseFragmentActivity.showFragment(fragmstatisticsPage)
        } else {
            super.onClick(v);
        }

    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, this.getResources().getStringArray( R.array.query_type));
        // The stored value is read under the row's key ("queryType"). When nothing is stored, the
        // first entry, index 0, is selected.
        val property = filterValues().readValue(Int::class.java, null, showItem.key);
        spinner.setSelection(property ?: 0);
    }

    override fun createFilterItems(): MutableList<BillShownItem> {
        // The "queryType" spinner key must match the key that bindSpinner reads its selection
        // from.
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem(
                "branchid",
                "机构",
                "branch",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED,
            ),
            BillShownItem(
                "goodsid",
                "商品名称",
                "goodsname",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS,

            ),
            BillShownItem("queryType", "查询类型", "", ViewType.Spinner.toFlag()),
            );
    }
}
