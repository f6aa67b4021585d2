/*
 * Builds the home list of order entries as a single group. It starts from a resource array of
 * order keys and adds or removes keys according to branch support and mode flags. It then appends
 * a category header item and one item per remaining key, and refreshes the adapter.
 */
package app.report;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import app.util.BillUtils;
import app.util.LoadingDialog;
import app.util.ModeFlags;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderCategoryFragment extends HomeFragment {
    @Override
    protected void loadHomeData() {
        prefKey = "saveBill";
        refreshLayout.setEnableLoadMore(false);
        orderStore = new LoadingDialog(getActivity());
        // The empty map is immutable; the LinkedHashMap put in its place holds the group 1 set
        // that the later addAll and removeAll calls change.
        Map<Integer, Set<String>> category = Collections.emptyMap();
        // A LinkedHashSet keeps the resource order and drops duplicate keys, so addAll below only
        // appends keys that are missing.
        Set<String> orders = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.orders_serach)));
        if (BillUtils.isEmpty(category)) {
            category = new LinkedHashMap<>();
            category.put(1, orders);
        }
        final List<String> all = Arrays.asList(getResources().getStringArray(R.array.jg_all_orders));
        if (!BaseApplication.isBranchSupport()) {
            category.get(1).removeAll(all);
        } else {
            category.get(1).addAll(all);
        }
        if (ModeFlags.isModeOther()) {
            category.get(1).removeAll(Arrays.asList("ywxshh", "ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"));
        }
        if (!ModeFlags.isModeTwo()) {
            category.get(1).removeAll(Arrays.asList("ckrkd", "ckckd", "xsddqcgzb", "lx"));
        } else if (ModeFlags.isStrictMode()) {
            category.get(1).removeAll(Arrays.asList("ckrkd", "ckckd"));
        }
        for (Map.Entry<Integer, Set<String>> group : category.entrySet()) {
            int groupId = group.getKey();
            // Group headers use -1 for both numeric fields, and the label is looked up by the
            // group id.
            items.add(new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[groupId]));
            for (String order : group.getValue()) {
                items.add(new ShowItemKeys(groupId, order));
            }
        }
        adapter.notifyDataSetChanged();
    }
}
