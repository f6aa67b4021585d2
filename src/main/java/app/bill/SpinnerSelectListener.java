/*
 * Writes the business-type spinner selection back into the bill data. The position is turned into
 * bussType using the same permission-dependent offset as bindSpinner: offset 2 maps position 0 to
 * 2 and position 1 to 1, and offset 1 maps position 0 to 1. The position is then stored under the
 * item key and the text under its show key. A null item is ignored, and onNothingSelected leaves
 * the data unchanged.
 */
package app.bill;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import entry.BillShownItem;

import kotlin.jvm.internal.Intrinsics;

public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    final ArrayAdapter adapter;
    final BillFormFields form;
    final BillShownItem showItem;

    SpinnerSelectListener(ArrayAdapter $adapter, BillFormFields $form, BillShownItem $showItem) {
        this.adapter = $adapter;
        this.form = $form;
        this.showItem = $showItem;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        String selectedText = (String)adapter.getItem(position);
        if (selectedText == null) {
            return;
        }

        boolean permission1 = (Boolean)BillFormFields.accessPermissionMap(form).get("销售立账类型");
        int selectedIfSale = !(permission1 && !(Boolean)BillFormFields.accessPermissionMap(form).get("进货立账类型")) ? 2 : 1;

        // bussType is written first, then the position, then the text, each through writeValue
        // with a null first argument.
        BillFormFields.getBillView(form).writeValue(null, "bussType", Math.abs(position - selectedIfSale));
        BillFormFields.getBillView(form).writeValue(null, showItem.getKey(), position);
        BillFormFields.getBillView(form).writeValue(null, showItem.getShowKey(), selectedText);

    }

    @Override
    public void  onNothingSelected(AdapterView parent) {
        Intrinsics.checkNotNullParameter(parent, "parent");
    }
}
