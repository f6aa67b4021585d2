/*
 * Lists selectable display items in a RecyclerView. Items whose type is -1 act as group titles,
 * and the rest are content cells. getItemViewType picks the kind from ShowItemKeys.getType().
 * createItemViewHolder inflates the matching layout, and each holder's bind flips the shared
 * choice flags on the ShowItemKeys objects when tapped. When the list uses a GridLayoutManager,
 * title rows span the full width and content cells take one span each.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fensatra.lite.R;

import entry.ShowItemKeys;

import java.util.List;

/**
 * 显示项选择列表，标题行可同时勾选其后同组的所有项
 */

public class ItemListAdapter extends ListRecyclerAdapter {

    /**
     * Ordinals serve as the RecyclerView view type ids: title is 0, content is 1.
     */
    public enum ItemType {
        ITEM_TYPE_TILE,
        ITEM_TYPE_CONTENT
    }

    @Override
    public int getItemViewType(int position) {
        ShowItemKeys item = (ShowItemKeys) getItem(position);
        // A type of -1 marks a group title row. Every other type value is treated as content.
        if (item.getType() == -1) {
            return ItemType.ITEM_TYPE_TILE.ordinal();
        } else {
            return ItemType.ITEM_TYPE_CONTENT.ordinal();
        }
    }

    /**
     * The viewType received here is the ordinal returned by getItemViewType, so both methods must
     * stay in step.
     */
    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup ViewGroup, int viewType) {
        if (viewType == ItemType.ITEM_TYPE_TILE.ordinal()) {
            View view = LayoutInflater.from(ViewGroup.getContext())
                    .inflate(R.layout.model_header_layout, ViewGroup, false);
            return new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(ViewGroup.getContext())
                    .inflate(R.layout.list_item, ViewGroup, false);
            return new ItemHolder(view);
        }
    }

    static class HeaderHolder extends ItemViewHolder {
        private final TextView titleView;
        private final CheckBox checkBox;

        HeaderHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.head_title);
            checkBox = itemView.findViewById(R.id.cb_all);
        }

        // 切换标题行的勾选，并把同样状态应用到与下一项同类型的所有项
        private static void toggleChoiceGroup(ShowItemKeys bindItem, int position, ListRecyclerAdapter adapter, View v) {

            // The header's own flag flips first, and the new state is then copied to its group.
            boolean choice = !bindItem.isChoice();
            bindItem.setChoice(choice);
            int nextPosition = position + 1;
            // For a header in the last position there is no next item, so only the header itself
            // changes.
            if (nextPosition < adapter.getItems().size()) {
                ShowItemKeys nextItem = (ShowItemKeys) adapter.getItems().get(nextPosition);
                // The whole list is scanned, not only the rows after the header. Every item
                // sharing the next item's type takes the new state, so with types [-1, 3, 3, -1,
                // 5], tapping the first header sets positions 1 and 2 only. If the next item is
                // also a header (-1), all headers change.
                for (ShowItemKeys item : (List<ShowItemKeys>)adapter.getItems()) {
                    if (item.getType() == nextItem.getType()) {
                        item.setChoice(choice);
                    }
                }
            }
        }

        /**
         * The click listener captures position at bind time, so the group it toggles is decided by
         * the item that follows that position in the list.
         */
        public void bindHeader(ListRecyclerAdapter adapter, int position, ShowItemKeys bindItem) {
            titleView.setText(bindItem.getTitleName());
            bindItem.bindCheckBox(checkBox);
            checkBox.setOnClickListener(v -> toggleChoiceGroup(bindItem, position, adapter, v));
        }

        @Override
        public void bind(ListRecyclerAdapter adapter, int position, Object bindItem) {
            bindHeader(adapter, position, (ShowItemKeys) bindItem);
        }
    }

    static class ItemHolder extends ItemViewHolder {
        private final View itemView;
        private final TextView titleView;
        private final CheckBox checkBox;
        private final ImageView imageView;

        ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.tv);
            checkBox = itemView.findViewById(R.id.cb);
            imageView = itemView.findViewById(R.id.img);
        }


        /**
         * Both the checkbox and the whole row flip the same flag. A tap on either one toggles the
         * item once.
         */
        private static void toggleCheckBox(ShowItemKeys bindItem, View v) {
            bindItem.setChoice(!bindItem.isChoice());
        }

        private static void toggleItem(ShowItemKeys bindItem, View v) {
            bindItem.setChoice(!bindItem.isChoice());
        }

        public void bindContent(ListRecyclerAdapter adapter, int position, ShowItemKeys bindItem) {
            titleView.setText(bindItem.getTitleName());
            // 图标边长取屏幕较短边的 8%
            ConstraintLayout.LayoutParams imageLayoutParams =(ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            // The icon is square. On a 1080×2340 display, min gives 1080, times 0.08 is 86.4, and
            // the cast truncates that to 86 pixels.
            imageLayoutParams.width = imageLayoutParams.height = (int) (Math.min(itemView.getResources().getDisplayMetrics().widthPixels,
                    itemView.getResources().getDisplayMetrics().heightPixels) * 0.08);
            imageView.setLayoutParams(imageLayoutParams);
            int drawableId = bindItem.getDrawableId(itemView.getContext());
            // An id of zero or below loads nothing, so the ImageView keeps whatever it already
            // shows.
            if (drawableId > 0) {
                Glide.with(imageView).load(drawableId).into(imageView);
            }
            bindItem.bindCheckBox(checkBox);
            checkBox.setOnClickListener(v -> toggleCheckBox(bindItem, v));
            itemView.setOnClickListener(v -> toggleItem(bindItem, v));
        }

        @Override
        public void bind(ListRecyclerAdapter adapter, int position, Object bindItem) {
            bindContent(adapter, position, (ShowItemKeys) bindItem);
        }
    }

    /**
     * The span lookup is set only for grid layouts. Other layout managers are left unchanged.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            // 标题行占满一整行
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With a span count of 4, a title row takes all 4 spans and a content cell
                    // takes 1.
                    return (getItemViewType(position) == ItemType.ITEM_TYPE_TILE.ordinal()
                            ? gridLayoutManager.getSpanCount() : 1);
                }
            });
        }
    }
}
