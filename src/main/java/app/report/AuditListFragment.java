/*
 * Builds the audit menu for the home screen. It reads the audit entry names from string resources
 * into one ordered group, adds or removes branch entries depending on branch support, and drops
 * two entries in strict mode. It then appends one category header and one item per entry to the
 * inherited items list and tells the adapter to redraw. Each resume calls reloadData.
 */
package app.report;

import app.util.BillUtils;
import app.util.LoadingDialog;
import app.util.ModeFlags;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuditListFragment extends HomeFragment {


    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    protected void loadHomeData() {
        prefKey = "saveAudit";
        orderStore = new LoadingDialog(getActivity());

        Map<Integer, Set<String>> groupKeySetMap = Collections.emptyMap();

        Set<String> auditListSet = new LinkedHashSet<>(Arrays.asList(getResources().getStringArray(R.array.audit_list)));

        // category index of the audit list
        Integer auditCategory = 4;
        // The map starts as the immutable empty map, so it is replaced with a mutable
        // LinkedHashMap before any put. The value stored is auditListSet itself, so every later
        // edit through groupKeySetMap.get(auditCategory) also changes auditListSet.
        if (BillUtils.isEmptyValue(groupKeySetMap)) {
            groupKeySetMap = new LinkedHashMap<>();
            groupKeySetMap.put(auditCategory, auditListSet);
        }

        if (!BaseApplication.isBranchSupport()) {
            List<String> listToRemove = Arrays.asList(getResources().getStringArray(R.array.jg_audit_list) );
            groupKeySetMap.get(auditCategory).removeAll(listToRemove);
        } else {
            // Both addAll calls hit the same set, and LinkedHashSet ignores duplicates, so each
            // branch entry appears once, after the base entries, in resource order.
            auditListSet.addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
            groupKeySetMap.get(auditCategory).addAll(Arrays.asList(getResources().getStringArray(R.array.jg_audit_list)));
        }
        // This runs after the branch step, so these two names are removed even when the branch
        // list added them.
        if (ModeFlags.isStrictMode()) {
            groupKeySetMap.get(auditCategory).removeAll(Arrays.asList("仓库出库单", "仓库入库单"));
        }

        for (Map.Entry<Integer, Set<String>> group : groupKeySetMap.entrySet()) {
            // The header uses -1, -1 and the title CATEGORIES[4]. Each following item gets a fresh
            // copy of the full audit name list, the category key and its own name.
            items.add(new ShowItemKeys(-1, -1, ShowItemKeys.CATEGORIES[group.getKey()]));
            for (String item : group.getValue()) {
                items.add(new ShowItemKeys(new ArrayList<String>(auditListSet), group.getKey(), item));
            }
        }
        adapter.notifyDataSetChanged();
    }
}
