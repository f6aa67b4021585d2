/*
 * Builds the report home list: a category of report codes and a category of warning labels, each
 * led by a title row and filtered by branch support and the mode flags. The list is rebuilt on
 * every resume.
 */
package app.report;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;
import app.util.LoadingDialog;
import app.util.ModeFlags;

import entry.ShowItemKeys;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportFormFragment extends HomeFragment {
    public void onResume() {
        super.onResume();
        reloadData();
    }

    protected void loadHomeData() {
        prefKey="saveReportForm";
        refreshLayout.autoRefreshAnimationOnly();
        orderStore=new LoadingDialog(getActivity());
        // Starts as an empty immutable map. When isEmptyValue treats it as empty, it is replaced
        // with a LinkedHashMap keyed 2 for report codes and 3 for warning labels, so iteration
        // later yields 2 before 3.
        Map<Integer,Set<String>> categories = Collections.emptyMap();
        List<String> hint = Arrays.asList(getResources().getStringArray(R.array.warn_item));
        Set<String> modites = new LinkedHashSet(Arrays.asList(getResources().getStringArray(R.array.report_order)));
        List<String> xzj=Arrays.asList(getResources().getStringArray(R.array.jg_report_order));
        if(BillUtils.isEmptyValue(categories)){
            categories=new LinkedHashMap<>();
            categories.put(2, modites);
            categories.put(3, new LinkedHashSet<>(hint));
        }
        // The warning set is rebuilt whenever its size differs from the resource list.
        if((categories.get(3)).size()!=(hint).size())
            categories.put(3, new LinkedHashSet(hint));
        // Branch report codes are added only with branch support and removed otherwise.
        if(!BaseApplication.isBranchSupport()){
            categories.get(2).removeAll(xzj);
        }else {
            categories.get(2).addAll(xzj);
        }
        if(ModeFlags.isModeOther()) {
            categories.get(2).remove("xsdzcx");
            categories.get(3).removeAll(Arrays.asList("超期应收款", "超期应付款","客户无交易预警","交货日期报警"));
        }
        if(ModeFlags.isEnabled())
            categories.get(2).removeAll(Arrays.asList("ddqd", "pzgl"));
        if(!ModeFlags.isModeTwo()){
            categories.get(2).removeAll(Arrays.asList("zpamxcx", "xlhztb"));
            categories.get(3).remove("保质期报警");
        }
        // Each category adds a title row (-1, -1, the CATEGORIES name at its key), then one row
        // per code. Keys below 3 use the two-argument form; key 3 rows also carry the full hint
        // list.
        for(Map.Entry<Integer, Set<String>> category:categories.entrySet()) {
            String[] categoryNames = ShowItemKeys.CATEGORIES;
            int categoryIdx = category.getKey();
            items.add(new ShowItemKeys(-1, -1,categoryNames[categoryIdx]));
            for(String value:category.getValue()) {
                if (categoryIdx < 3) {
                    items.add(new ShowItemKeys(categoryIdx, value));
                } else {
                    items.add(new ShowItemKeys(hint, categoryIdx, value));
                }
            }
        }
        // Notified once, after all rows are added.
        adapter.notifyDataSetChanged();
    }
}
