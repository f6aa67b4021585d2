/*
 * Maps the goodslistlayout view tree, rooted at a CoordinatorLayout, to typed fields so callers
 * reach its children without repeated lookups. inflate creates the tree and hands it to bind. bind
 * walks a fixed list of child ids and stops at the first one it cannot find, throwing
 * NullPointerException that names it; otherwise it passes every view to the private constructor.
 * The moreinfo child becomes its own MoreInfoBinding, so building this binding also runs that
 * class's bind. Every field is final, so an instance stays tied to one view tree.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class GoodsListBinding {
    private final CoordinatorLayout root;

    public final LinearLayout actionLayout;

    public final ImageView arrow;

    /**
     * This is not a separate child: bind passes the root view here as well, so coordinator is the
     * same object getRoot returns.
     */
    public final CoordinatorLayout coordinator;

    public final TextView countNum;

    public final LinearLayout exlayout;

    public final HorizontalScrollView horizontalScrollView;

    public final ImageView imageView12;

    public final ImageView imageView13;

    public final ImageView imageView14;

    public final ImageView imageView15;

    public final ImageView imageView8;

    public final TextView importDd;

    public final LinearLayout importDdLayout;

    /**
     * bind checks only that this child exists and is a RecyclerView; it sets no adapter or layout
     * manager here.
     */
    public final RecyclerView listView;

    /**
     * This is a nested binding, not a view. Its fields come from MoreInfoBinding.bind run on the
     * child with id moreinfo.
     */
    public final MoreInfoBinding moreInfo;

    public final LinearLayout multadd;

    public final TextView point;

    public final LinearLayout pointsLayout;

    public final LinearLayout preferentialLayout;

    /**
     * This is the only EditText among these fields.
     */
    public final EditText preferentials;

    public final LinearLayout relativeLayout;

    public final LinearLayout scan;

    public final LinearLayout singleadd;

    public final TextView textView18;

    public final TextView textView20;

    public final TextView textView21;

    public final TextView textView44;

    public final TextView total;

    public final TextView totalMoney;

    /**
     * Takes thirty parameters in a fixed order that must match the call in bind. Many share a
     * type, such as imageView12 to imageView15 or textView18 to textView44, so swapping two of
     * them still compiles but binds the wrong view.
     */
    private GoodsListBinding(CoordinatorLayout root, LinearLayout actionLayout, ImageView arrow,
            CoordinatorLayout coordinator, TextView countNum, LinearLayout exlayout,
            HorizontalScrollView horizontalScrollView, ImageView imageView12, ImageView imageView13,
            ImageView imageView14, ImageView imageView15, ImageView imageView8, TextView importDd,
            LinearLayout importDdLayout, RecyclerView listView, MoreInfoBinding moreInfo, LinearLayout multadd,
            TextView point, LinearLayout pointsLayout, LinearLayout preferentialLayout, EditText preferentials,
            LinearLayout relativeLayout, LinearLayout scan, LinearLayout singleadd, TextView textView18,
            TextView textView20, TextView textView21, TextView textView44, TextView total, TextView totalMoney) {
        // Each field is assigned exactly once, here, so a binding never switches to another view
        // later.
        this.root = root;
        this.actionLayout = actionLayout;
        this.arrow = arrow;
        this.coordinator = coordinator;
        this.countNum = countNum;
        this.exlayout = exlayout;
        this.horizontalScrollView = horizontalScrollView;
        this.imageView12 = imageView12;
        this.imageView13 = imageView13;
        this.imageView14 = imageView14;
        this.imageView15 = imageView15;
        this.imageView8 = imageView8;
        this.importDd = importDd;
        this.importDdLayout = importDdLayout;
        this.listView = listView;
        this.moreInfo = moreInfo;
        this.multadd = multadd;
        this.point = point;
        this.pointsLayout = pointsLayout;
        this.preferentialLayout = preferentialLayout;
        this.preferentials = preferentials;
        this.relativeLayout = relativeLayout;
        this.scan = scan;
        this.singleadd = singleadd;
        this.textView18 = textView18;
        this.textView20 = textView20;
        this.textView21 = textView21;
        this.textView44 = textView44;
        this.total = total;
        this.totalMoney = totalMoney;
    }

    /**
     * Performs 28 child lookups in the order below and returns only if all of them succeed. Each
     * found view is cast to its field type, so a child with the right id but a different class
     * throws ClassCastException rather than NullPointerException.
     */
    public static GoodsListBinding bind(View view) {
        // Holds the id currently being looked up. Because it is set before each lookup, it names
        // the first missing child when the exception is thrown. For example, if actionLayout and
        // arrow are found but countNum is absent, the message names countNum.
        int id;
        // Leaving this block means the view with the current id is missing.
        missing:
        {
            // actionLayout is checked first, so a view with none of these children is reported as
            // missing actionLayout.
            id = R.id.actionLayout;
            LinearLayout actionLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (actionLayout == null) {
                break missing;
            }

            id = R.id.arrow;
            ImageView arrow = (ImageView) ViewBindings.findChildViewById(view, id);
            if (arrow == null) {
                break missing;
            }

            // The root cast comes after the arrow check. A root that is not a CoordinatorLayout
            // therefore raises ClassCastException only when actionLayout and arrow both exist;
            // otherwise the missing-id error comes first.
            CoordinatorLayout root = (CoordinatorLayout) view;
            id = R.id.countNum;
            TextView countNum = (TextView) ViewBindings.findChildViewById(view, id);
            if (countNum == null) {
                break missing;
            }

            id = R.id.exlayout;
            LinearLayout exlayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (exlayout == null) {
                break missing;
            }

            id = R.id.horizontalScrollView;
            HorizontalScrollView horizontalScrollView = (HorizontalScrollView) ViewBindings.findChildViewById(view, id);
            if (horizontalScrollView == null) {
                break missing;
            }

            id = R.id.imageView12;
            ImageView imageView12 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView12 == null) {
                break missing;
            }

            id = R.id.imageView13;
            ImageView imageView13 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView13 == null) {
                break missing;
            }

            id = R.id.imageView14;
            ImageView imageView14 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView14 == null) {
                break missing;
            }

            id = R.id.imageView15;
            ImageView imageView15 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView15 == null) {
                break missing;
            }

            id = R.id.imageView8;
            ImageView imageView8 = (ImageView) ViewBindings.findChildViewById(view, id);
            if (imageView8 == null) {
                break missing;
            }

            id = R.id.importDd;
            TextView importDd = (TextView) ViewBindings.findChildViewById(view, id);
            if (importDd == null) {
                break missing;
            }

            id = R.id.importDdLayout;
            LinearLayout importDdLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (importDdLayout == null) {
                break missing;
            }

            id = R.id.listView;
            RecyclerView listView = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (listView == null) {
                break missing;
            }

            // This child is fetched as a plain View because it is handed to MoreInfoBinding.bind
            // rather than stored directly.
            id = R.id.moreinfo;
            View moreInfoView = ViewBindings.findChildViewById(view, id);
            if (moreInfoView == null) {
                break missing;
            }

            // The nested bind runs before the remaining lookups, so anything it raises surfaces
            // ahead of a later missing id such as multadd.
            MoreInfoBinding moreInfo = MoreInfoBinding.bind(moreInfoView);
            id = R.id.multadd;
            LinearLayout multadd = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (multadd == null) {
                break missing;
            }

            id = R.id.point;
            TextView point = (TextView) ViewBindings.findChildViewById(view, id);
            if (point == null) {
                break missing;
            }

            // Some ids are all lowercase (moreinfo, pointslayout, totalmoney) while their fields
            // are camel case, so edit the layout by the id, not the field name.
            id = R.id.pointslayout;
            LinearLayout pointsLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (pointsLayout == null) {
                break missing;
            }

            id = R.id.preferentialLayout;
            LinearLayout preferentialLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (preferentialLayout == null) {
                break missing;
            }

            id = R.id.preferentials;
            EditText preferentials = (EditText) ViewBindings.findChildViewById(view, id);
            if (preferentials == null) {
                break missing;
            }

            id = R.id.relativeLayout;
            LinearLayout relativeLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (relativeLayout == null) {
                break missing;
            }

            id = R.id.scan;
            LinearLayout scan = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (scan == null) {
                break missing;
            }

            id = R.id.singleadd;
            LinearLayout singleadd = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (singleadd == null) {
                break missing;
            }

            id = R.id.textView18;
            TextView textView18 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView18 == null) {
                break missing;
            }

            id = R.id.textView20;
            TextView textView20 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView20 == null) {
                break missing;
            }

            id = R.id.textView21;
            TextView textView21 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView21 == null) {
                break missing;
            }

            id = R.id.textView44;
            TextView textView44 = (TextView) ViewBindings.findChildViewById(view, id);
            if (textView44 == null) {
                break missing;
            }

            id = R.id.total;
            TextView total = (TextView) ViewBindings.findChildViewById(view, id);
            if (total == null) {
                break missing;
            }

            // totalmoney is the last lookup; getting past it means every required child was found.
            id = R.id.totalmoney;
            TextView totalMoney = (TextView) ViewBindings.findChildViewById(view, id);
            if (totalMoney == null) {
                break missing;
            }

            // root is passed twice, once as root and once as coordinator. The argument order
            // follows the constructor exactly.
            return new GoodsListBinding(root, actionLayout, arrow, root, countNum, exlayout, horizontalScrollView, imageView12, imageView13, imageView14, imageView15, imageView8, importDd, importDdLayout, listView, moreInfo, multadd, point, pointsLayout, preferentialLayout, preferentials, relativeLayout, scan, singleadd, textView18, textView20, textView21, textView44, total, totalMoney);
        }

        // This line is reached only through break missing. getResourceName turns the numeric id
        // into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }

    public static GoodsListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates against parent but never attaches during inflation. This way the returned view
        // is the layout root that bind expects, while its layout attributes are still resolved
        // against parent.
        View view = inflater.inflate(R.layout.goodslistlayout, parent, false);
        // When attachToParent is true, parent must be non-null.
        if (attachToParent) {
            parent.addView(view);
        }

        return GoodsListBinding.bind(view);
    }

    /**
     * Returns the same CoordinatorLayout that is held in coordinator.
     */
    public CoordinatorLayout getRoot() {
        return this.root;
    }
}
