/*
 * Wraps the layout_frag_bill view tree, a LinearLayout root with one required RecyclerView, in
 * typed fields. inflate builds the tree and passes it to bind. bind can also wrap an existing view
 * directly, and throws NullPointerException naming recyclerView when that child is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class BillFragmentBinding {
    private final LinearLayout root;

    public final LinearLayout container;

    public final RecyclerView recyclerView;

    private BillFragmentBinding(LinearLayout root, LinearLayout container, RecyclerView recyclerView) {
        this.root = root;
        this.container = container;
        this.recyclerView = recyclerView;
    }

    public static BillFragmentBinding bind(View view) {
        // Throws ClassCastException if the view is not a LinearLayout. This one object then fills
        // both root and container.
        LinearLayout container = (LinearLayout) view;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, R.id.recyclerView);
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.recyclerView));
        }

        return new BillFragmentBinding(container, container, recyclerView);
    }

    public static BillFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent without attaching lets the inflater build the root's LayoutParams from
        // parent while still returning the layout root itself. bind needs that root, not parent.
        View view = inflater.inflate(R.layout.layout_frag_bill, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return BillFragmentBinding.bind(view);
    }

    public LinearLayout getRoot() {
        return this.root;
    }
}
