/*
 * Holds the four views of the remote print settings layout that this binding keeps. inflate builds
 * the layout and hands it to bind, which requires the address field, the port field, the drop list
 * icon and the save button in that order; the first missing one throws with its resource name, and
 * the root must be a LinearLayout. Other views of the layout are not held here and must be found
 * by their own ids.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

import com.fensatra.lite.R;

/**
 * Binds R.layout.remote_print_set: the print component's address and port with the history drop
 * list, the save button, and (looked up by id) the server fields and the print style tabs.
 */
public final class RemotePrintSetBinding {
    private final LinearLayout root;

    public final EditText address;

    public final EditText portnum;

    public final ImageView droplist;

    public final Button saveAddress;

    private RemotePrintSetBinding(LinearLayout root, EditText address, EditText portnum, ImageView droplist, Button saveAddress) {
        this.root = root;
        this.address = address;
        this.portnum = portnum;
        this.droplist = droplist;
        this.saveAddress = saveAddress;
    }

    public static RemotePrintSetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params; the view joins it only when attachToParent is
        // set, which then needs a non-null parent.
        View view = inflater.inflate(R.layout.remote_print_set, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static RemotePrintSetBinding bind(View view) {
        EditText address = ViewBindings.findChildViewById(view, R.id.address);
        if (address == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.address));
        }
        EditText portnum = ViewBindings.findChildViewById(view, R.id.portnum);
        if (portnum == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.portnum));
        }
        ImageView droplist = ViewBindings.findChildViewById(view, R.id.droplist);
        if (droplist == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.droplist));
        }
        // The layout names the save button saveadd, so the field name saveAddress differs from the
        // id it is found by.
        Button saveAddress = ViewBindings.findChildViewById(view, R.id.saveadd);
        if (saveAddress == null) {
            throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(R.id.saveadd));
        }
        return new RemotePrintSetBinding((LinearLayout) view, address, portnum, droplist, saveAddress);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
