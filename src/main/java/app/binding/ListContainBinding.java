/*
 * Binds the listmaincontain tree: a LinearLayout root holding an XListView, a CheckBox and an
 * embedded search bar, which is exposed through its own SearchPartBinding. Both inflate overloads
 * end in bind. bind throws NullPointerException naming the first of containlist, searchPartLayout
 * or totalcount that it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fensatra.lite.R;

import views.XListView;
import androidx.viewbinding.ViewBindings;

public final class ListContainBinding {
    private final LinearLayout root;

    public final LinearLayout container;

    public final XListView containList;

    /**
     * Built by SearchPartBinding.bind on the child with id searchPartLayout, so that child must
     * itself be a LinearLayout holding menu, scanAction and search_text.
     */
    public final SearchPartBinding searchPart;

    public final CheckBox totalCount;

    private ListContainBinding(LinearLayout root, LinearLayout container, XListView containList, SearchPartBinding searchPart, CheckBox totalCount) {
        this.root = root;
        this.container = container;
        this.containList = containList;
        this.searchPart = searchPart;
        this.totalCount = totalCount;
    }

    public static ListContainBinding bind(View view) {
        // The root and container are the same view; the cast in the return statement repeats this
        // one.
        LinearLayout container = (LinearLayout) view;
        XListView containList = (XListView) ViewBindings.findChildViewById(view, R.id.containlist);
        if (containList == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.containlist));
        }

        View searchPartView = ViewBindings.findChildViewById(view, R.id.searchPartLayout);
        if (searchPartView == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.searchPartLayout));
        }

        // The nested bind runs before totalcount is looked up, so an error inside the search bar
        // is reported first.
        SearchPartBinding searchPart = SearchPartBinding.bind(searchPartView);
        CheckBox totalCount = (CheckBox) ViewBindings.findChildViewById(view, R.id.totalcount);
        if (totalCount == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.totalcount));
        }

        return new ListContainBinding(((LinearLayout) view), container, containList, searchPart, totalCount);
    }

    /**
     * With a null parent the root has nothing to build LayoutParams from, and the view is never
     * attached.
     */
    public static ListContainBinding inflate(LayoutInflater inflater) {
        return ListContainBinding.inflate(inflater, null, false);
    }

    public static ListContainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(R.layout.listmaincontain, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return ListContainBinding.bind(view);
    }

    public LinearLayout getRoot() {
        return this.root;
    }
}
