/*
 * Filter screen for the partner receivable/payable statistics, with rows for date, contact staff,
 * branch, partner, statistic type and date type. When search is tapped, it checks that a branch is
 * chosen if the application supports branches. It then saves the filter state and opens a
 * SettlementStatisticPage with a copy of its arguments. The branch row opens a dedicated chooser
 * activity instead of the base handling, and each spinner row gets its adapter from the key it
 * carries.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class PayableQueryFragment : OrderFilterFragment() {
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            // A branchid of 0 counts as no branch chosen. The search is refused with a toast only
            // when branch support is on; otherwise branch 0 is allowed through.
            if (filterValues().getInt("branchid") == 0 && BaseApplication.isBranchSupport()) {
                DialogUtils.showToast(activity, "请选择营业机构!");
                return;
            }
            // The current filter selections are saved before navigating away from this screen.
            saveFilterState();
            val bundle = Bundle(requireArguments())
            // The "name" argument, or "" if it is absent, is copied under "ordertypename" for the
            // result page.
            val ordertypename= bundle.getString("name","");
            bundle.putString("ordertypename", ordertypename);
            bundle.putString("title",  "单位应收应付");
            val page = SettlementStatisticPage();
            page.arguments = bundle
            val baseFragmentActivity = activity as BaseFragmentActivity
            baseFragmentActivity.showFragment(page)
        }else{
            super.onClick(v);
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        // Only the "branchid" row is intercepted. Every other row keeps the base click behaviour.
        if(showItem.key=="branchid"){
            val intent = Intent(context, BranchGroupChoice::class.java)
                // Fixed extras are passed to BranchGroupChoice. The chooser is started through
                // startActivityForCode with code 0.
                intent.putExtra("callno", 142)
                intent.putExtra("queryBranch", 91)
                intent.putExtra("report",0)
                intent.putExtra("title","机构选择列表")
                startActivityForCode(intent, 0);

        }else {
            super.onItemClick(view, showItem);
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only "dateType" and "targetType" get adapters. Any other spinner key throws
        // NotImplementedError, so a new spinner row in createFilterItems needs a branch here too.
        when(showItem.key){
            "dateType" -> spinner.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                this.getResources().getStringArray(R.array.bill_date_type)
            )
            "targetType" -> spinner.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                this.getResources().getStringArray(R.array.statistics_types)
            )
            else -> throw NotImplementedError()
        }


        // The selection comes from the stored value under the row key, defaulting to index 0 when
        // nothing is stored.
        val property = filterValues().getValue(Int::class.java, null, showItem.key);
        spinner.setSelection(property ?: 0);
    }


    override fun createFilterItems(): MutableList<BillShownItem> {
        // The two spinner keys here must match the cases in bindSpinner, and "branchid" must match
        // the key checked in onClick and onItemClick.
        return mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem(
                "staffid",
                "对口联系人",
                "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
            ),
            BillShownItem(
                "branchid",
                "营业机构",
                "branch",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED
            ),
            BillShownItem(
                "partnerid",
                "往来单位",
                "partner",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
            ),
            BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
        )
    }
}
