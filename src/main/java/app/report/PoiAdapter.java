/*
 * Supplies the picker's POI rows, creating one PoiViewHolder per inflated row, each holding the
 * fragment so it can read and change the selection.
 */
package app.report;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensatra.lite.R;

import kotlin.jvm.internal.Intrinsics;

import adapter.ListRecyclerAdapter;

public final class PoiAdapter extends ListRecyclerAdapter {
    final LocationPickerFragment fragment;

    PoiAdapter(LocationPickerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Inflated against parent without attaching; the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_item2_choice,
                parent, false);
        return new PoiViewHolder(fragment, this, view);
    }

    /**
     * Rebinds the row, whose checkbox then shows whether it is the fragment's selected place.
     */
    void setSelectedIndex(int position) {
        notifyItemChanged(position);
    }


}
