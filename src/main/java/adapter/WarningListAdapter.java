/*
 * Shows a grid of warning shortcuts with section headers and an optional count badge per entry.
 * Counts live in titleCounts, keyed by title. loadItems submits the items and resets each title to
 * "0"; recordWarning and putCount then fill in real counts, and each entry's holder reads its
 * count when bound. Items of view type -1 get the header layout, while items marked as titles span
 * the full grid width. computeAlerted must be called after items are loaded to refresh getAlerted.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import entry.ShowItemKeys;

import app.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bumptech.glide.request.RequestOptions;

public class WarningListAdapter extends ListRecyclerAdapter {
    /**
     * Count strings per title name. A later put for the same title overwrites an earlier one, so
     * calling loadItems after recordWarning would reset those counts to "0".
     */
    private final Map titleCounts = new HashMap<>();
    /**
     * keyNames[0] is the map key of a row's title and keyNames[1] the key of its count;
     * setKeyNames must run before recordWarning.
     */
    private String[] keyNames;
    private boolean alerted;

    //有无警告
    public void computeAlerted() {
        // Becomes true as soon as any item has a type above 2, the same types that can show a
        // badge; an empty list leaves it false.
        alerted = false;
        for (Object o : getItems()) {
            ShowItemKeys item = (ShowItemKeys) o;
            if (item.getType() > 2) {
                alerted = true;
                break;
            }
        }
    }

    public void recordWarning(Map map) {
        //负库存报警
        if (map.containsValue("负库存预警")) {
            map.put(keyNames[0], "负库存报警");
        }
        //进货订单报警
        else if (map.containsValue("进货订单")) {
            map.put(keyNames[0], "进货订单报警");
        }
        //销售订单报警
        else if (map.containsValue("销售订单")) {
            map.put(keyNames[0], "销售订单报警");
        }
        //商品保质期报警
        else if (map.containsValue("商品保质期报警")) {
            map.put(keyNames[0], "保质期报警");
        }
        //库存上限报警
        else if (map.containsValue("库存上限报警")) {
            map.put(keyNames[0], "上限报警");
        }
        //库存下限报警
        else if (map.containsValue("库存下限报警")) {
            map.put(keyNames[0], "下限报警");
        }
        //过生日会员报警
        else if (map.containsValue("过生日会员报警")) {
            map.put(keyNames[0], "生日会员报警");
        }
        // The count is stored under the renamed title, so badges look it up by that name. For
        // example, a row containing "负库存预警" with count "3" stores "负库存报警" mapped to "3".
        titleCounts.put((String) map.get(keyNames[0]), (String) map.get(keyNames[1]));
    }

    public void loadItems(List items) {
        submitList(items);
        for (Object obj : items) {
            ShowItemKeys showItemKeys = (ShowItemKeys) obj;
            titleCounts.put(showItemKeys.getTitleName(), "0");
        }
    }

    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns the item's type, so items of type -1 get the header layout and
        // all others the entry layout.
        if (viewType == -1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header_layout, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview, parent, false);
            return new EntryViewHolder(view);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    ShowItemKeys item = (ShowItemKeys) getItem(position);
                    // Title items fill a whole grid row; every other item takes one span.
                    return item.isTitle() ? gridManager.getSpanCount() : 1;
                }
            });
        }
    }

    public void putCount(String titleName, String count) {
        titleCounts.put(titleName, count);
    }

    public boolean getAlerted() {
        return alerted;
    }

    public void setKeyNames(String[] keyNames) {
        this.keyNames = keyNames;
    }

    @Override
    public int getItemViewType(int position) {
        ShowItemKeys item = (ShowItemKeys) getItem(position);
        return item.getType();
    }

    private class EntryViewHolder extends ItemViewHolder {
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView countView;
        EntryViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            iconView = itemView.findViewById(R.id.item_image);
            countView = itemView.findViewById(R.id.number);
        }

        public void bindItem(ListRecyclerAdapter adapter, int position, ShowItemKeys item) {
            // Items of type 2 and below, and title items, never show a badge.
            if ((item.getType() <= 2) || item.isTitle()) {
                countView.setVisibility(View.GONE);
            } else {
                String titleName = item.getTitleName();
                Object str = titleCounts.get(titleName);
                int count = AppUtils.toInt(str);
                // The badge shows only for positive counts and caps at 99+: 150 displays "99+", 99
                // displays "99", and 0 hides it.
                countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                String text = count > 99 ? "99+" : String.valueOf(count);
                countView.setText(text);
            }
            titleView.setText(item.getTitleName());
            // 根据屏幕尺寸动态设定图标大小
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) iconView.getLayoutParams();
            // The icon side is 8% of the smaller screen dimension, truncated: a 1080 x 2340 screen
            // gives (int) 86.4 = 86 px.
            int iconWH = (int) (Math.min(countView.getContext().getResources().getDisplayMetrics().widthPixels,
                    countView.getContext().getResources().getDisplayMetrics().heightPixels) * 0.08);
            layoutParams.width = iconWH;
            layoutParams.height = iconWH;
            iconView.setLayoutParams(layoutParams);

            // 设置图标
            int resId = item.getDrawableId(countView.getContext());
            if (resId > 0) {
                // Glide decodes the resource at the icon size rather than at its full size.
                com.bumptech.glide.Glide.with(iconView).load(resId).apply(RequestOptions.overrideOf(iconWH, iconWH)).into(iconView);
            } else {
                // Clearing cancels any pending load into this recycled view and removes the
                // previous row's icon.
                com.bumptech.glide.Glide.with(iconView).clear(iconView);
                iconView.setImageDrawable(null);
            }
        }

        @Override
        public void bind(ListRecyclerAdapter adapter, int position, Object item) {
            bindItem(adapter, position, (ShowItemKeys) item);
        }
    }

    private static class HeaderViewHolder extends ItemViewHolder {
        private final TextView titleView;
        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.head_title);
        }

        public void bindHeader(ListRecyclerAdapter adapter, int position, ShowItemKeys item) {
            titleView.setText(item.getTitleName());
        }

        @Override
        public void bind(ListRecyclerAdapter adapter, int position, Object item) {
            bindHeader(adapter, position, (ShowItemKeys) item);
        }
    }
}
