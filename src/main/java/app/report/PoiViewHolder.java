/*
 * Binds one POI row and turns a click on it into a new selection. The checkbox shows whether the
 * row's location equals the fragment's markerLocation, read through the fragment's static
 * accessors. A click moves markerLocation and rebinds the old and new rows. It then rebuilds the
 * map so the picked place gets its own icon and the camera moves to it.
 */
package app.report;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.fensatra.lite.R;

import app.binding.ShowcaseDetailBinding;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import adapter.ListRecyclerAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public final class PoiViewHolder extends ListRecyclerAdapter.ItemViewHolder {
    final PoiAdapter poiAdapter;
    final LocationPickerFragment fragment;
    PoiViewHolder(LocationPickerFragment fragment, PoiAdapter adapter, View view) {
        super(view);
        this.fragment = fragment;
        this.poiAdapter = adapter;
        Intrinsics.checkNotNullExpressionValue(view, "inflate(R.layout.list_item2_choice, parent, false)");
    }

    /**
     * The row is read back from the adapter by position, so the item argument only has to be
     * non-null; a null row at that position leaves the views as they were. The click handler keeps
     * the position and row from this bind.
     */
    public void bindItem(ListRecyclerAdapter adapter, int position, PoiInfo item) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        Intrinsics.checkNotNullParameter(item, "item");
        View view = getRootView();
        TextView nameView = view.findViewById(R.id.text1);
        TextView addressTextView = view.findViewById(R.id.text2);
        CheckBox checkBox = view.findViewById(R.id.checked);
        PoiInfo itemAt = (PoiInfo) adapter.getItemAt(position);
        if (itemAt == null) {
            return;
        }

        final PoiInfo info = itemAt;
        nameView.setText(info.name);
        addressTextView.setText(info.address);
        LatLng location = info.location;
        Intrinsics.checkNotNullExpressionValue(location, "s.location");
        // Exact coordinate equality sets the check mark, so several rows are checked only if they
        // share the chosen coordinates.
        checkBox.setChecked(LocationPickerFragment.isSameLocation(fragment, location, LocationPickerFragment.getMarkerLocation(fragment)));
        view.setOnClickListener(v -> onItemClick(fragment, info, poiAdapter, position, adapter, v));
    }

    @Override
    public void bind(ListRecyclerAdapter adapter, int position, Object item) {
        bindItem(adapter, position, (PoiInfo)item);
    }
    /**
     * E.g. rows A, B, C with A chosen and a click on C: previousLocation is A's, markerLocation
     * becomes C's, lastPg is 0, and rows 0 and 2 rebind, so A unchecks and C checks. If the old
     * place matched no row, lastPg is -1 and only the clicked row rebinds.
     */
    private static final void onItemClick(LocationPickerFragment fragment, PoiInfo selected, PoiAdapter poiAdapter, int pgPos, ListRecyclerAdapter adapter, View view) {
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        Intrinsics.checkNotNullParameter(selected, "$s");
        Intrinsics.checkNotNullParameter(poiAdapter, "this$1");
        Intrinsics.checkNotNullParameter(adapter, "$adapter");
        //获取上一个选择的条目位置
        LatLng previousLocation = LocationPickerFragment.getMarkerLocation(fragment);
        // markerLocation must change before the rebinds below, since bindItem reads it to set each
        // checkbox.
        LocationPickerFragment.setMarkerLocation(fragment, selected.location);
        int lastPg = 0;
        Iterator iterator = ((Iterable)poiAdapter.getItems()).iterator();
        while (true) {
            if (!iterator.hasNext()) {
                lastPg = -1;
                break;
            }
            LatLng location = ((PoiInfo)iterator.next()).location;
            Intrinsics.checkNotNullExpressionValue(location, "it.location");
            if (LocationPickerFragment.isSameLocation(fragment, location, previousLocation)) {
                break;
            }
            ++lastPg;
        }
        if (lastPg >= 0) {
            poiAdapter.setSelectedIndex(lastPg);
        }

        poiAdapter.setSelectedIndex(pgPos);
        ShowcaseDetailBinding clearBinding = LocationPickerFragment.getBinding(fragment);
        if (clearBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }
        // The map is rebuilt from scratch: the centre marker if the picker had one, gray markers
        // for the other rows, then the picked place last.
        clearBinding.mapView.getMap().clear();
        LatLng location = LocationPickerFragment.getSelectedLocation(fragment);
        if (location != null) {
            OverlayOptions option = new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromBitmap(LocationPickerFragment.getMyLocationIcon(fragment)))
                    .draggable(true)
                    .flat(true)
                    .alpha(1.0F)
                    .visible(true);
            ShowcaseDetailBinding binding = LocationPickerFragment.getBinding(fragment);
            if (binding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
            }
            binding.mapView.getMap().addOverlay(option);
        }

        ArrayList others = new ArrayList();
        Iterator itemIterator = ((Iterable)adapter.getItems()).iterator();

        while(itemIterator.hasNext()) {
            Object element = itemIterator.next();
            // Rows are compared by identity, so another row with the same coordinates still gets a
            // gray marker under the picked one.
            if ((PoiInfo)element != selected) {
                others.add(element);
            }
        }

        ArrayList<OverlayOptions> overlays = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(others, 10));
        Iterator otherIterator = others.iterator();

        while(otherIterator.hasNext()) {
            PoiInfo info = (PoiInfo)otherIterator.next();
            OverlayOptions option = (OverlayOptions)(new MarkerOptions())
                    .position(info.location)
                    .icon(BitmapDescriptorFactory.fromBitmap(LocationPickerFragment.getGrayLocationIcon(fragment)))
                    .flat(true)
                    .alpha(1.0F)
                    .visible(true);
            overlays.add(option);
        }

        ShowcaseDetailBinding overlayBinding = LocationPickerFragment.getBinding(fragment);
        if (overlayBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
        }

        overlayBinding.mapView.getMap().addOverlays(overlays);
        LatLng selectedLocation = selected.location;
        Intrinsics.checkNotNullExpressionValue(selectedLocation, "s.location");
        // The picked place gets its own icon, and passing true moves the camera to it at zoom 18.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.location);
        Intrinsics.checkNotNullExpressionValue(icon, "fromResource(R.drawable.location)");
        LocationPickerFragment.showMarker(fragment, selectedLocation, icon, true);
    }
}
