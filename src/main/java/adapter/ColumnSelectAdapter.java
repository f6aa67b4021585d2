/*
 * Backs an editable list of print-layout items, where each item's type picks its view type and its
 * buttons. Type 4 rows have delete and edit buttons. Type 5 rows have an add button that, by the
 * row's index in a separate anchor list set through setItems, either opens a multi-choice dialog
 * of column names from string-array resources or opens a dialog for a new custom item. Confirmed
 * choices replace all items of that type and go in after the anchor. Each change sets a flag read
 * by isChanged and cleared by setPrefix.
 */
package adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BlueToothPrinterSet;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import app.report.PrintDialogFragment;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;
import printing.PrintItem;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ColumnSelectAdapter extends ListRecyclerAdapter{
    /**
     * Set true by removal, by saving a dialog item and by confirming columns; cleared only by
     * setPrefix and setChanged.
     */
    private boolean changed=false;

    @Override
    public int getItemViewType(int position) {
        // The item's own type is the view type, which the holder reads back in bind.
        PrintItem item = (PrintItem) getItem(position);
        return item.getType();
    }

    /**
     * Anchor list: an anchor's index is the section type passed to loadColumns, and its position
     * in the adapter's items is where that section's columns are inserted; anchor 0 also places
     * new head items.
     */
    private List items2;
    /**
     * Prefix for the resource array names prefix_head, prefix_tail and prefix_body.
     */
    private String prefix;
    /**
     * Last names loaded; read again in onColumnsChecked, whose checked array uses the same
     * indices.
     */
    private String[] columnNames;
    private Context context;
    public ColumnSelectAdapter(Context context) {
        this.context=context;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
        changed=false;
    }

    public boolean isChanged() {

        return changed;
    }

    public boolean isSelectable(int position) {
        return getItemViewType(position) != 1;
    }

    public void setItems(List items) {
        this.items2=items;
    }

    public void setChanged(boolean changed) {
        this.changed=changed;
    }
    private final class ItemHolder extends ListRecyclerAdapter.ItemViewHolder{

        private final TextView textView;
        private final ImageButton addButton;
        private final ImageButton editButton;

        ItemHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text_view);
            addButton=itemView.findViewById(R.id.addcolumn);
            editButton= itemView.findViewById(R.id.editItem);
        }

        @Override
        public void bind(ListRecyclerAdapter adapter, int position, Object item) {
            PrintItem printItem= (PrintItem) item;
            int type1=getItemViewType();
            final String s=BillUtils.nullToEmpty(printItem.getTitle());
            int index=s.indexOf("|");
            String text=index>0?s.substring(0, index):s;
            if (AppUtils.toBoolean(printItem.isBold())) {
                textView.setTypeface(null, Typeface.BOLD);
            }else textView.setTypeface(Typeface.DEFAULT);
            if (AppUtils.toBoolean(printItem.isHeighten())){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            }else textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);

            if (AppUtils.toBoolean(printItem.isCenter())) {
                textView.setGravity(Gravity.CENTER);
            }else
                textView.setGravity(Gravity.CENTER_VERTICAL);

            textView.setText(text);
            // Types 1 and 5 are always centred and type 5 always uses 15sp, overriding the item's
            // flags.
            if (type1 ==5||type1 ==1){
                textView.setGravity(Gravity.CENTER);

                if (type1 ==5)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
            }
            textView.setText(text);

            // Type 4 shows a delete icon on the add button plus the edit button; type 5 shows the
            // add icon. Both send the add button to onAddClick, which acts by type.
            if (type1 ==4||type1 ==5){
                if (type1 ==4){
                    addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.report_delete_icon2));
                    editButton.setVisibility(View.VISIBLE);
                    editButton.setOnClickListener((v)->onEditClick(position,v));
                }else {

                    editButton.setVisibility(View.GONE);
                    addButton.setImageResource(R.drawable.ic_baseline_add_circle_outline_24);
                }
                addButton.setOnClickListener((v) -> onAddClick(this,v));
            }else editButton.setVisibility(View.GONE);
            addButton.setVisibility(type1 ==4||type1 ==5?View.VISIBLE:View.GONE);
        }

        private void onEditClick(int position, View v) {
            showItemDialog(position);
        }

        /**
         * Uses the holder's current adapter position, so a removal hits the right row after
         * earlier removals shifted it; a type 5 row is mapped to its index in the anchor list.
         */
        private void onAddClick(ItemHolder itemHolder, View v) {
            if (getItemViewType() ==4){
                changed=true;
                removeItemAt(itemHolder.getAdapterPosition());
            }else loadColumns(items2.indexOf(getItem(itemHolder.getAdapterPosition())));

        }

    }

    /**
     * 用对话框编辑或新增一项。
     * @param position 项的位置，-1 表示新增。
     */
    private void showItemDialog(final int position) {
        // Position -1 sends no item argument; the callback keeps the position so onItemSaved knows
        // whether to add or replace.
        Bundle arguments = new Bundle();
        if (position>=0)
            arguments.putParcelable("item", (Parcelable) getItem(position));
        PrintDialogFragment dialog = new PrintDialogFragment();
        dialog.setArguments(arguments);

        dialog.setListener(item -> onItemSaved(position, item));
        // The context must be a BaseActivity to get its fragment manager.
        dialog.show( ((BaseActivity)context).getSupportFragmentManager(), "custom");
    }


    /**
     * A new head item goes in at anchor 0's position, ahead of the first anchor; other new items
     * are appended and existing ones replaced in place.
     */
    private void onItemSaved(int position,PrintItem item){
        changed=true;
        if (position==-1&&item.getHead())
            addItemAt(getItems().indexOf(items2.get(0)), item);
        else {
            if (position==-1)addItem(item);
            else setItemAt(position, item);
        }
        notifyDataSetChanged();

    }

    /**
     * Predicate for filterStrings: in the other mode a name must exactly match one of eleven fixed
     * names; otherwise any name containing either of two substrings matches.
     */
    private static Boolean isWarehouseField(String s) {
        if (ModeFlags.isModeOther()) return Arrays.asList("批号",
                "出厂日期",
                "保质期截止日期",
                "货位",
                "序列号",
                "保质期",
                "源单据编号",
                "批次赠送标识",
                "批次单据编号",
                "货位(入)",
                "货位(出)").contains(s);
        else return s.contains("货位")||s.contains("序列号");
    }

    /**
     * Cancelling leaves the items and the changed flag alone. Otherwise every item of this type is
     * removed, then each checked name is inserted after the anchor in array order: with the anchor
     * at 3 and checks true, false, true, new items go to 4 and 5, all flags false.
     */
    private void onColumnsChecked(final int type, boolean[] checked, boolean[] selected,boolean cancelled) {
        if (cancelled) return;
        changed=true;

        for (Iterator iterator = getItems().iterator(); iterator.hasNext(); ) {
            PrintItem item1 = (PrintItem) iterator.next();

            if (item1.getType()==type) iterator.remove();
        }
        int i1 = getItems().indexOf(items2.get(type));

        for (int i=0;i<checked.length;i++) {
            if (checked[i]) {
                PrintItem printItem = new PrintItem(columnNames[i],type,false,false,false,
                    false,false,false);

                i1++;
                addItemAt(i1, printItem);
            }
        }
        notifyDataSetChanged();
    }



    private void loadColumns(final int type) {
        // getIdentifier returns 0 when no array has that name; head and tail then keep the
        // previous columnNames, while body falls back to R.array.body.
        switch (type){
            case 0:
                int i = context.getResources().getIdentifier(prefix + "_head", "array", context.getPackageName());
                if (i>0)
                    columnNames = context.getResources().getStringArray(i);
                break;
            case 2:
                int i1 = context.getResources().getIdentifier(prefix + "_tail", "array", context.getPackageName());
                if (i1>0)
                    columnNames = context.getResources().getStringArray(i1);
                break;
            case 1:
                int i2 = context.getResources().getIdentifier(prefix + "_body", "array", context.getPackageName());
                if (i2>0)
                    columnNames = context.getResources().getStringArray(i2);
                else columnNames = context.getResources().getStringArray(R.array.body);
                // Outside mode two the body names go through the activity's filterStrings, so the
                // context must be a BlueToothPrinterSet.
                if (!(ModeFlags.isModeTwo()))

                    columnNames = ((BlueToothPrinterSet)context).filterStrings(columnNames,ColumnSelectAdapter::isWarehouseField);
                break;
            case 3:
                columnNames = context.getResources().getStringArray(R.array.company);
                break;
            case 4:
                // Type 4 opens the new-item dialog and returns before any multi-choice dialog.
                showItemDialog(-1);
                return;
        }
        boolean[] checkedItems = new boolean[columnNames.length];
        String[] names1 = new String[columnNames.length];

        // A name starts checked only if some current item's title equals the full resource string,
        // '|' part included; the dialog shows just the part before '|'.
        for (int i=0;i<checkedItems.length;i++){
            boolean selected =false;
            for (Iterator iterator = getItems().iterator(); iterator.hasNext(); ) {

                PrintItem item = (PrintItem) iterator.next();
                if (columnNames[i].equals(item.getTitle())) {
                    selected = true;
                    break;
                }
            }
            int index=columnNames[i].indexOf('|');
            String name=index>0?columnNames[i].substring(0,index):columnNames[i];
            names1[i] = name;
            checkedItems[i] = selected;
        }

        DialogUtils.showMultiChoiceWithState(context, names1,
                checkedItems,(selected, cancelled) ->
                onColumnsChecked(type,checkedItems,selected,cancelled),
                type== 3);


    }
    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Every view type uses the same layout; ItemHolder.bind adapts it by type.
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_item_text, parent, false));

    }

}
