/*
 * Holds the views of the goods type filter bar, each found once by id. inflate builds the layout
 * and passes it to bind, which looks up the all button, the exits button and the radio group in
 * that order and throws on the first one missing, naming its resource.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

/**
 * Typed references to R.layout.goods_type_filter: the bar above the goods list that picks normal
 * goods only (exits) or all goods.
 */
public final class GoodsTypeFilterBinding {
    private final LinearLayout root;

    public final RadioButton all;

    public final RadioButton exits;

    public final RadioGroup typeGroup;

    private GoodsTypeFilterBinding(LinearLayout root, RadioButton all, RadioButton exits, RadioGroup typeGroup) {
        this.root = root;
        this.all = all;
        this.exits = exits;
        this.typeGroup = typeGroup;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static GoodsTypeFilterBinding inflate(LayoutInflater inflater) {
        // With no parent the root gets no layout params from one and is never attached.
        return inflate(inflater, null, false);
    }

    public static GoodsTypeFilterBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; the view is added by hand when asked, which
        // needs a non-null parent.
        View view = inflater.inflate(R.layout.goods_type_filter, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static GoodsTypeFilterBinding bind(View view) {
        // id always holds the view being looked up, so the exception names whichever one was
        // missing.
        int id = R.id.all;
        RadioButton all = ViewBindings.findChildViewById(view, id);
        if (all != null) {
            id = R.id.exits;
            RadioButton exits = ViewBindings.findChildViewById(view, id);
            if (exits != null) {
                id = R.id.typeGroup;
                RadioGroup typeGroup = ViewBindings.findChildViewById(view, id);
                if (typeGroup != null) {
                    return new GoodsTypeFilterBinding((LinearLayout) view, all, exits, typeGroup);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
