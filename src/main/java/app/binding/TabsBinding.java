/*
 * Binds an existing CardView-rooted view holding a TextView and two RadioGroups. There is no
 * inflate and no getRoot, so this class can only wrap a view passed to bind. After that, only the
 * three public children can be reached through it.
 */
package app.binding;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class TabsBinding {
    private final CardView root;

    public final TextView comp;

    /**
     * radiosLayout and tabsLayout share a type, so only the constructor's argument order decides
     * which group lands in which field.
     */
    public final RadioGroup radiosLayout;

    public final RadioGroup tabsLayout;

    private TabsBinding(CardView root, TextView comp, RadioGroup radiosLayout, RadioGroup tabsLayout) {
        this.root = root;
        this.comp = comp;
        this.radiosLayout = radiosLayout;
        this.tabsLayout = tabsLayout;
    }

    public static TabsBinding bind(View view) {
        TextView comp = (TextView) ViewBindings.findChildViewById(view, R.id.comp);
        if (comp == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.comp));
        }

        RadioGroup radiosLayout = (RadioGroup) ViewBindings.findChildViewById(view, R.id.radiosLayout);
        if (radiosLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.radiosLayout));
        }

        RadioGroup tabsLayout = (RadioGroup) ViewBindings.findChildViewById(view, R.id.tabsLayout);
        if (tabsLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.tabsLayout));
        }

        // The CardView cast runs last, after all three children have been found.
        return new TabsBinding(((CardView) view), comp, radiosLayout, tabsLayout);
    }
}
