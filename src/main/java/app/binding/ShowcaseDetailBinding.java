/*
 * Holds the views of the map page: bind requires the search box, the MapView and the place list
 * container in that order, throws with the resource name of the first one missing, and casts the
 * root to LinearLayout. inflate only builds the layout detached and hands it to bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.baidu.mapapi.map.MapView;
import com.fensatra.lite.R;

/**
 * Binds R.layout.showcase_detail: a search box over the map, and below it the container the
 * location picker puts its place list in.
 */
public final class ShowcaseDetailBinding {
    private final LinearLayout root;

    public final EditText searchText;

    public final MapView mapView;

    public final LinearLayout photosView;

    private ShowcaseDetailBinding(LinearLayout root, EditText searchText, MapView mapView, LinearLayout photosView) {
        this.root = root;
        this.searchText = searchText;
        this.mapView = mapView;
        this.photosView = photosView;
    }

    public static ShowcaseDetailBinding bind(View view) {
        // A view with this id of another class fails the cast with ClassCastException.
        EditText searchText = (EditText) ViewBindings.findChildViewById(view, R.id.searchText);
        if (searchText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.searchText));
        }
        MapView mapView = (MapView) ViewBindings.findChildViewById(view, R.id.mapView);
        if (mapView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.mapView));
        }
        LinearLayout photosView = (LinearLayout) ViewBindings.findChildViewById(view, R.id.photosView);
        if (photosView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.photosView));
        }
        return new ShowcaseDetailBinding((LinearLayout) view, searchText, mapView, photosView);
    }

    public static ShowcaseDetailBinding inflate(LayoutInflater inflater) {
        // A null parent means the root gets no layout params and is never attached; the caller
        // must add it to a view tree itself.
        return bind(inflater.inflate(R.layout.showcase_detail, (ViewGroup) null, false));
    }

    public LinearLayout getRoot() {
        return this.root;
    }
}
