/*
 * Binds an existing search bar whose root is a LinearLayout holding two ImageButtons and an
 * AutoCompleteTextView. It offers no inflate, so it can only wrap a view already in a tree, as
 * ListContainBinding does for searchPartLayout. A missing child makes bind throw
 * NullPointerException with that child's resource name.
 */
package app.binding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class SearchPartBinding {
    private final LinearLayout root;

    public final ImageButton menu;

    public final ImageButton scanAction;

    /**
     * The same LinearLayout as root, exposed under a second name.
     */
    public final LinearLayout searchLayout;

    public final AutoCompleteTextView searchText;

    private SearchPartBinding(LinearLayout root, ImageButton menu, ImageButton scanAction, LinearLayout searchLayout, AutoCompleteTextView searchText) {
        this.root = root;
        this.menu = menu;
        this.scanAction = scanAction;
        this.searchLayout = searchLayout;
        this.searchText = searchText;
    }

    public static SearchPartBinding bind(View view) {
        ImageButton menu = (ImageButton) ViewBindings.findChildViewById(view, R.id.menu);
        if (menu == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.menu));
        }

        ImageButton scanAction = (ImageButton) ViewBindings.findChildViewById(view, R.id.scanAction);
        if (scanAction == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.scanAction));
        }

        // This cast comes after both button checks, so a missing button is reported before a wrong
        // root type.
        LinearLayout searchLayout = (LinearLayout) view;
        // The id is search_text with an underscore, unlike the camel-case field name.
        AutoCompleteTextView searchText = (AutoCompleteTextView) ViewBindings.findChildViewById(view, R.id.search_text);
        if (searchText == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.search_text));
        }

        return new SearchPartBinding(((LinearLayout) view), menu, scanAction, searchLayout, searchText);
    }

    public LinearLayout getRoot() {
        return this.root;
    }
}
