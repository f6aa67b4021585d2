/*
 * Configures the bill-header settings list: 单据编号 and 单据日期 are fixed, the layout is stored under
 * bill_setting_master, and the field names come from the arguments.
 */
package app.report;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class BillSettingMainFragment extends BillSettingListFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before super.onViewCreated, because the base class reads the fixed names and the
        // storage key while building the list.
        this.setSelectedNames(CollectionsKt.listOf("单据编号", "单据日期"));
        this.setStoredSelection("bill_setting_master");
        Bundle arguments = this.getArguments();
        String title;
        if (arguments != null) {
            title = arguments.getString("title", "");
        } else {
            title = null;
        }

        // A missing bundle or title argument leaves an empty title.
        if (title == null) {
            title = "";
        }

        this.setFragmentTitle(title);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public List<MainInputInfo> getMainItems() {
        Bundle arguments = this.getArguments();
        String[] mainItems = null;
        if (arguments != null) {
            mainItems = arguments.getStringArray("mainItems");
        }

        if (mainItems == null) {
            mainItems = new String[0];
        }

        arguments = this.getArguments();
        String[] mainSelected = null;
        if (arguments != null) {
            mainSelected = arguments.getStringArray("mainSelected");
        }

        if (mainSelected == null) {
            mainSelected = new String[0];
        }

        // Builds one item per name in "mainItems", open when the name also appears in
        // "mainSelected"; missing arrays count as empty, which gives an empty list.
        List<MainInputInfo> items = new ArrayList<>(mainItems.length);
        for (String name : mainItems) {
            items.add(new MainInputInfo(name, ArraysKt.contains(mainSelected, name)));
        }

        return items;
    }
}
