/*
 * Holds typed, non-null references to the printer layout editor's views. A binding is created only
 * through bind, which either inflate overload calls after inflating R.layout.activity_printer_set.
 * bind looks up each required child in a fixed order and gives up at the first one missing. Fields
 * are filled once in the constructor and never change.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

/**
 * Typed references to the views of R.layout.activity_printer_set, the print layout editor.
 */
public final class ActivityPrinterSetBinding {
    /**
     * This is the view handed to bind, cast to LinearLayout, and it is exposed only through
     * getRoot.
     */
    private final LinearLayout root;

    public final EditText blankNum;

    public final Spinner charset;

    public final CheckBox erasure;

    public final EditText headerBlankNum;

    public final EditText printNum;

    public final Spinner printType;

    public final RecyclerView recyclerView;

    public final Button reset;

    public final Button saveAndUpload;

    /**
     * The constructor is private, so bind is the only way to make an instance, and every field it
     * receives has already been checked against null.
     */
    private ActivityPrinterSetBinding(LinearLayout root, EditText blankNum, Spinner charset, CheckBox erasure, EditText headerBlankNum, EditText printNum, Spinner printType, RecyclerView recyclerView, Button reset, Button saveAndUpload) {
        this.root = root;
        this.blankNum = blankNum;
        this.charset = charset;
        this.erasure = erasure;
        this.headerBlankNum = headerBlankNum;
        this.printNum = printNum;
        this.printType = printType;
        this.recyclerView = recyclerView;
        this.reset = reset;
        this.saveAndUpload = saveAndUpload;
    }

    public LinearLayout getRoot() {
        return root;
    }

    /**
     * With no parent the root gets no layout params from a container and is not attached anywhere.
     */
    public static ActivityPrinterSetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityPrinterSetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // inflate is always called with false, because inflating with true would return the parent
        // instead of the layout's root. Attaching is done by hand below so that bind still
        // receives the root.
        View root = inflater.inflate(R.layout.activity_printer_set, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null or this line throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPrinterSetBinding bind(View view) {
        // id is reassigned before each lookup, so at the throw it holds the id of the first view
        // not found. For example, if the charset spinner is missing, id is R.id.charset and the
        // message names it.
        int id = R.id.blankNum;
        // findChildViewById searches the children of view, not view itself, so the root may not
        // carry one of these ids in place of a child.
        EditText blankNum = ViewBindings.findChildViewById(view, id);
        if (blankNum != null) {
            id = R.id.charset;
            Spinner charset = ViewBindings.findChildViewById(view, id);
            if (charset != null) {
                id = R.id.erasure;
                CheckBox erasure = ViewBindings.findChildViewById(view, id);
                if (erasure != null) {
                    id = R.id.headerBlankNum;
                    EditText headerBlankNum = ViewBindings.findChildViewById(view, id);
                    if (headerBlankNum != null) {
                        id = R.id.printNum;
                        EditText printNum = ViewBindings.findChildViewById(view, id);
                        if (printNum != null) {
                            id = R.id.printType;
                            Spinner printType = ViewBindings.findChildViewById(view, id);
                            if (printType != null) {
                                id = R.id.recyclerView;
                                RecyclerView recyclerView = ViewBindings.findChildViewById(view, id);
                                if (recyclerView != null) {
                                    id = R.id.reset;
                                    Button reset = ViewBindings.findChildViewById(view, id);
                                    if (reset != null) {
                                        id = R.id.saveAndUpload;
                                        Button saveAndUpload = ViewBindings.findChildViewById(view, id);
                                        if (saveAndUpload != null) {
                                            // A root that is not a LinearLayout fails here with a
                                            // ClassCastException, and only after every child has
                                            // been found.
                                            return new ActivityPrinterSetBinding((LinearLayout) view, blankNum, charset, erasure, headerBlankNum, printNum, printType, recyclerView, reset, saveAndUpload);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName gives the full package:type/name form, and the NullPointerException type
        // is thrown for a missing layout view rather than for a null argument.
        throw new NullPointerException("Missing required view with ID: " + view.getResources().getResourceName(id));
    }
}
