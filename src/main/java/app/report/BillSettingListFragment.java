/*
 * Lets the user reorder, remove and switch a bill's input fields, and saves that choice per order
 * type. Subclasses set selectedNames and storedSelection and supply getMainItems before this
 * onViewCreated runs. There, items named in selectedNames are set aside as fixed, and the
 * remaining items are shown either from the saved list or in their default order. Drag moves and
 * swipe removals go straight to the adapter, and onDestroyView writes the fixed items followed by
 * the adapter items back through PrefsHelper under the same order type and storage key.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import adapter.ListRecyclerAdapter;

import app.order.JsonUtils;
import app.ui.SwipeDragCallback;
import app.util.AppUtils;
import app.util.PrefsHelper;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class BillSettingListFragment
        extends BaseRefreshListFragment<MainInputInfo> {
    /**
     * Set from "ordertypeid" in onCreate, defaulting to 1; it forms part of the storage key.
     */
    private int orderType = 1;
    /**
     * Names of the fixed items; the list is empty until a subclass sets it.
     */
    private List<String> selectedNames = CollectionsKt.emptyList();
    /**
     * Second part of the storage key, set by subclasses.
     */
    private String storedSelection = "";
    /**
     * Holds the fixed items outside the adapter; onDestroyView appends the adapter items to this
     * list before saving.
     */
    private final List<MainInputInfo> restoredItems = new ArrayList<>();

    public BillSettingListFragment() {
    }

    public final int getOrderType() {
        return this.orderType;
    }

    public final void setSelectedNames(List<String> selectedNames) {
        this.selectedNames = selectedNames;
    }

    public final List<String> getSelectedNames() {
        return this.selectedNames;
    }

    public final void setStoredSelection(String storedSelection) {
        this.storedSelection = storedSelection;
    }

    @Override
    public ListRecyclerAdapter<MainInputInfo> createAdapter() {
        return new ListRecyclerAdapter<MainInputInfo>() {
            @Override
            public int getItemViewType(int position) {
                // Items whose name is exactly in selectedNames get view type 1, and all other
                // items, including null ones, get 0; both types use the same layout and holder.
                MainInputInfo item = (MainInputInfo) this.getItem(position);
                if (item == null) {
                    return 0;
                }
                return BillSettingListFragment.this.getSelectedNames().contains(item.getName()) ? 1 : 0;
            }

            @Override
            public ListRecyclerAdapter.ItemViewHolder<MainInputInfo> createItemViewHolder(ViewGroup parent, int viewType) {
                View inflate = LayoutInflater.from(BillSettingListFragment.this.getContext()).inflate(R.layout.item_orderbill_input, parent, false);
                return new BillSettingHolder(inflate, BillSettingListFragment.this);
            }
        };
    }

    @Override
    public LinearLayoutManager createLayoutManager() {
        // One span, orientation 1 (vertical) and no reversal, so the grid lays out as a plain
        // vertical list.
        return new GridLayoutManager(this.getContext(), 1, 1, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        int type;
        if (arguments != null) {
            type = arguments.getInt("ordertypeid", 1);
        } else {
            type = 1;
        }

        this.orderType = type;
    }

    public abstract List<MainInputInfo> getMainItems();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Fixed items come first in the saved array: fixed [A] with adapter [C open, B closed]
        // saves ["A", A's state, "C", true, "B", false].
        List<MainInputInfo> items = this.restoredItems;
        items.addAll((Collection) this.getAdapter().getItems());
        JSONArray array = new JSONArray();
        for (MainInputInfo item : items) {
            array.put(item.getName());
            array.put(item.isOpen());
        }

        PrefsHelper.save(this.requireContext(), this.orderType, this.storedSelection, array.toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            super.onViewCreated(view, savedInstanceState);
            SwipeDragCallback callback = new SwipeDragCallback(3, 0) {
                @Override
                public boolean canMoveTo(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    // A drag succeeds only when the adapter's moveItem accepts it; a dismissed row
                    // is removed from the adapter and so is left out of the next save.
                    return BillSettingListFragment.this.getAdapter().moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                }

                @Override
                public void onItemDismissed(RecyclerView.ViewHolder position) {
                    BillSettingListFragment.this.getAdapter().removeItemAt(position.getAdapterPosition());
                }
            };
            new ItemTouchHelper(callback).attachToRecyclerView(this.getRecyclerView());
            // An empty default means no layout has been saved under this key.
            String s = (String) PrefsHelper.load(this.requireContext(), this.orderType, this.storedSelection, "");

            // names listed in selectedNames stay fixed, the rest can be reordered
            List<MainInputInfo> fixed = new ArrayList<>();
            List<MainInputInfo> others = new ArrayList<>();
            // Each group keeps the order that getMainItems gives.
            for (Object element : this.getMainItems()) {
                MainInputInfo item = (MainInputInfo) element;
                if (this.selectedNames.contains(item.getName())) {
                    fixed.add(item);
                    continue;
                }
                others.add(item);
            }
            Pair<List<MainInputInfo>, List<MainInputInfo>> parts = new Pair<>(fixed, others);
            List<MainInputInfo> fixedItems = parts.component1();
            List<MainInputInfo> movableItems = parts.component2();
            this.restoredItems.clear();
            this.getAdapter().clearItems();
            this.restoredItems.addAll(fixedItems);
            if (s.length() > 0) {
                JSONArray array = new JSONArray(s);
                for (MainInputInfo item : (List<MainInputInfo>) this.getAdapter().getItems()) {
                    item.setOpen(false);
                }

                // stored as flat [name, open, name, open, ...]
                Iterable chunks = (Iterable) CollectionsKt.chunked(JsonUtils.toList(array), 2);
                ArrayList<MainInputInfo> savedItems = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(chunks, 10));
                for (List entry : (Iterable<List>) chunks) {
                    savedItems.add(new MainInputInfo((String) entry.get(0), AppUtils.toBoolean(entry.get(1))));
                }

                // Only saved entries whose name matches a current movable item are kept, in saved
                // order and with their saved open state. Saved fixed or unknown names are dropped,
                // and movable items missing from the saved list are not shown.
                Collection<MainInputInfo> keptItems = new ArrayList<>();
                Iterator<MainInputInfo> iterator = savedItems.iterator();
                while (iterator.hasNext()) {
                    MainInputInfo saved = iterator.next();
                    boolean known = false;
                    for (MainInputInfo other : movableItems) {
                        if (Intrinsics.areEqual(other.getName(), saved.getName())) {
                            known = true;
                            break;
                        }
                    }

                    if (known) {
                        keptItems.add(saved);
                    }
                }

                this.getAdapter().addAll(keptItems);
            } else {
                // With nothing saved, the movable items appear in getMainItems order with their
                // default open state.
                this.getAdapter().addAll(movableItems);
            }

        } catch (Throwable thrown) {
            // Any failure, including JSON parsing, propagates unchanged out of onViewCreated.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions such as JSONException unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
