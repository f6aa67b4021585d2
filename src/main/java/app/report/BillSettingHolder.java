/*
 * Binds one setting row to a switch labelled with the item name. Items that match a fixed name of
 * the fragment are hidden and disabled; for the other items, a click writes the switch state back
 * to the item.
 */
package app.report;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.fensatra.lite.R;

import adapter.ListRecyclerAdapter;

import kotlin.text.StringsKt;

public final class BillSettingHolder extends ListRecyclerAdapter.ItemViewHolder<MainInputInfo> {
    final BillSettingListFragment fragment;
    final View view;

    BillSettingHolder(View view, BillSettingListFragment fragment) {
        super(view);
        this.view = view;
        this.fragment = fragment;
    }

    /**
     * Stores the checked state on the item, which onDestroyView later saves from the adapter.
     */
    private static final void handleSwitchClick(MainInputInfo item, SwitchCompat checkBox, View v) {
        item.setOpen(checkBox.isChecked());
    }

    @Override
    public void bind(ListRecyclerAdapter<?> adapter, int position, MainInputInfo item) {
        SwitchCompat checkBox = (SwitchCompat) this.view.findViewById(R.id.switchBtn);
        checkBox.setText(item.getName());
        boolean selected = false;
        // Matching is a case-sensitive substring test, so a fixed name 单据编号 also hides an item
        // named 编号.
        for (String name : this.fragment.getSelectedNames()) {
            if (StringsKt.contains(name, item.getName(), false)) {
                selected = true;
                break;
            }
        }

        // fixed items cannot be switched and are hidden
        boolean enabled = !selected;
        checkBox.setEnabled(enabled);
        checkBox.setChecked(item.isOpen());
        // 8 is View.GONE and 0 is View.VISIBLE.
        checkBox.setVisibility(!enabled ? 8 : 0);
        checkBox.setOnClickListener(v -> handleSwitchClick(item, checkBox, v));
    }
}
