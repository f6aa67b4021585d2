/*
 * Collects filters for a branch sales distribution query and opens a StatisticReportFragment on
 * search. Tapping the branchid row opens a multi-choice branch picker, and bindSpinner fills the
 * queryType row. onClick requires a non-empty branchid from the bill view before it copies the
 * arguments and navigates.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.BillRecordCreator
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BranchSalesFragment : BaseBillFragment(){
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.search->{
                val branchid = getBillView().getString("branchid")
                // Validation happens before the arguments are copied, so an empty branchid ends
                // the click after only a toast.
                if(branchid.isEmpty()){
                    DialogUtils.showToast(activity,"机构名称不能为空!")
                    return
                }
                // The copy keeps this fragment's arguments free of the title added next; the new
                // fragment receives every filter argument plus the title.
                val arguments = Bundle(requireArguments())
                arguments.putString("title","机构销量分布")

                var fragment=StatisticReportFragment().apply {
                   this.arguments=arguments
                }
                (activity as BaseFragmentActivity).showFragment(fragment)
            }
            else->super.onClick(v)
        }
    }

   override fun onItemClick(view: View, showItem: BillShownItem) {
        selectItem(showItem)
        when(showItem.key){
            "branchid"->{
                val branch = Intent(context, BranchGroupChoice::class.java)
                branch.putExtra("callno", 142)
                // Unlike the delivery filter's picker, this one is opened with multiChoice set to
                // true and without a queryBranch extra.
                branch.putExtra("multiChoice", true)
                branch.putExtra("title", "机构选择列表")
                startActivityForCode(branch, 0)
           }
            else ->super.onItemClick(view, showItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // The options come from the query_type string array, so a stored selection is an index
        // into that array.
        spinner.adapter= ArrayAdapter(requireContext(),R.layout.spinneritem,R.id.textView,
            resources.getStringArray(R.array.query_type)
        )
        // The cast throws ClassCastException if the bill view is not a BillRecordCreator. A
        // missing stored value reads as null and falls back to index 0, the first query type.
        val queryType = (getBillView() as BillRecordCreator).readValue(Int::class.java,null,showItem.key)
        spinner.setSelection(queryType?:0)
    }

    override fun createFilterItems(): MutableList<BillShownItem> {
        return mutableListOf(
            BillShownItem("日期","日期","日期",ViewType.Custom.toFlag()),
            BillShownItem("branchid","机构","branch",ViewType.Text+ ShowType.NORMAL_TEXT+ ClickType.ORGANIZED),
            BillShownItem("goodsid","商品名称","goodsname",ViewType.Text+ ShowType.NORMAL_TEXT+ClickType.GOODS),
            BillShownItem("queryType","查询类型","",ViewType.Spinner.toFlag()),
            BillShownItem("spcode","商品编码","spcode",ViewType.InputText+ShowType.NORMAL_TEXT),
            BillShownItem("sjcod","速记码","sjcod",ViewType.InputText+ShowType.NORMAL_TEXT),
            BillShownItem("barcode","条码","barcode",ViewType.InputText+ShowType.NORMAL_TEXT)
        )
    }
}
