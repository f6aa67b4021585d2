/*
 * Holds the views of the refreshable list layout. inflate builds the layout and hands it to bind,
 * which requires the RecyclerView and then the SmartRefreshLayout, throwing with the missing one's
 * resource name, and casts the root to LinearLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.fensatra.lite.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Binding for recycler_list: a RecyclerView inside a SmartRefreshLayout, inside the root
 * LinearLayout (container), which pages may add views to.
 */
public final class RecyclerListBinding {
    private final LinearLayout root;

    public final LinearLayout container;

    public final RecyclerView recyclerView;

    public final SmartRefreshLayout refresh;

    private RecyclerListBinding(LinearLayout root, RecyclerView recyclerView, SmartRefreshLayout refresh) {
        this.root = root;
        // container is the same object as root, not a separate child; both fields point to one
        // LinearLayout.
        this.container = root;
        this.recyclerView = recyclerView;
        this.refresh = refresh;
    }

    public static RecyclerListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so the parent only supplies layout params; attaching by hand
        // requires a non-null parent.
        View view = inflater.inflate(R.layout.recycler_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static RecyclerListBinding bind(View view) {
        RecyclerView recyclerView = ViewBindings.findChildViewById(view, R.id.recyclerView);
        if (recyclerView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.recyclerView));
        }
        SmartRefreshLayout refresh = ViewBindings.findChildViewById(view, R.id.refresh);
        if (refresh == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.refresh));
        }
        // A root that is not a LinearLayout fails here with ClassCastException.
        return new RecyclerListBinding((LinearLayout) view, recyclerView, refresh);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
