/*
 * Binds the mainlayout tree, a ConstraintLayout root holding a TextView and a ViewPager2, to typed
 * fields. inflate creates the tree and passes it to bind. bind throws NullPointerException naming
 * indication or viewpage, in that order, if either child is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class MainLayoutBinding {
    private final ConstraintLayout root;

    /**
     * Same object as root; bind passes one view for both.
     */
    public final ConstraintLayout container;

    public final TextView indication;

    /**
     * Looked up by the id viewpage, not viewPager.
     */
    public final ViewPager2 viewPager;

    private MainLayoutBinding(ConstraintLayout root, ConstraintLayout container, TextView indication, ViewPager2 viewPager) {
        this.root = root;
        this.container = container;
        this.indication = indication;
        this.viewPager = viewPager;
    }

    public static MainLayoutBinding bind(View view) {
        ConstraintLayout container = (ConstraintLayout) view;
        TextView indication = (TextView) ViewBindings.findChildViewById(view, R.id.indication);
        if (indication == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.indication));
        }

        ViewPager2 viewPager = (ViewPager2) ViewBindings.findChildViewById(view, R.id.viewpage);
        if (viewPager == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.viewpage));
        }

        return new MainLayoutBinding(container, container, indication, viewPager);
    }

    public static MainLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates against parent without attaching, so the layout root, not parent, reaches bind.
        // Attaching happens below only when asked, and parent must then be non-null.
        View view = inflater.inflate(R.layout.mainlayout, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }

        return MainLayoutBinding.bind(view);
    }

    public ConstraintLayout getRoot() {
        return this.root;
    }
}
