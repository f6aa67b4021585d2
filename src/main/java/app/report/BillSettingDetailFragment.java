/*
 * Configures the shared bill-setting list screen for detail columns. onViewCreated sets the
 * storage key, five default column names and a title, and only then calls the parent's
 * onViewCreated. The column names depend on whether the order type is a cash bill. getMainItems
 * turns the "goodsItems" argument array into MainInputInfo rows, each marked selected when its
 * name also appears in "goodsSelected".
 */
package app.report;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;

import app.util.BillUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

public final class BillSettingDetailFragment extends BillSettingListFragment {
    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        // Order matters here: all of these values are set before super.onViewCreated runs at the
        // end of this method.
        this.setStoredSelection("bill_setting_detail");
        int orderType = this.getOrderType();
        this.setSelectedNames(
            BillUtils.isCashBill(orderType)
                ?
                CollectionsKt.listOf(new String[]{"账户名称", "账户编码", "费用名称", "费用编码", "金额"})
                :
                CollectionsKt.listOf(new String[]{"名称", "编码", "数量", "单位", "单价"})
        );
        final BaseBundle arguments = this.getArguments();
        final String title = arguments != null ? arguments.getString("title", "") : null;
        // Missing arguments or a missing "title" both end up as an empty title.
        this.setFragmentTitle(title != null ? title : "");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public List getMainItems() {
        final BaseBundle itemsArguments = this.getArguments();
        final String[] itemNames = itemsArguments != null ? itemsArguments.getStringArray("goodsItems") : null;
        // Missing arrays become empty, so no arguments give an empty list. For example, items {A,
        // B, C} with selected {B} give rows A=false, B=true, C=false in the original order. A
        // duplicated name gets one row per occurrence.
        final String[] names = itemNames != null ? itemNames : new String[0];
        final BaseBundle selectedArguments = this.getArguments();
        final String[] selectedGoods = selectedArguments != null ? selectedArguments.getStringArray("goodsSelected") : null;
        final String[] selectedNames = selectedGoods != null ? selectedGoods : new String[0];
        Collection result = (Collection) (new ArrayList(names.length));
        for (final String name : names) {
            result.add(new MainInputInfo( name, ArraysKt.contains(selectedNames, name)));
        }
        return (List) result;
    }

}
