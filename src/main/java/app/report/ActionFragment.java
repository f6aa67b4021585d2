/*
 * Base fragment whose six observable settings (title, action-view flag, clickable-title flag,
 * primary icon, secondary-action flag and secondary icon) push each new value to the hosting
 * activity through property delegates. It also builds share URIs and edits or clears the focused
 * text field. Every getter and setter goes through its own delegate and passes the matching
 * KProperty from the shared descriptor array, so the delegate's afterChange hook runs on each set.
 * The three action hooks are empty for subclasses to override.
 */
package app.report;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.fensatra.lite.R;

import java.io.File;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public class ActionFragment extends DataCaptureFragment {
    /**
     * Descriptors handed to the delegates. Indexes 0 to 5 pair with the title, action-view flag,
     * clickable-title flag, action icon, secondary-action flag and secondary icon, and each
     * accessor must use the index of its own delegate.
     */
    final static KProperty[] PROPERTIES = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "fragmentTitle", "getFragmentTitle()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "showActionView", "getShowActionView()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "showVane", "getShowVane()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "actionResId", "getActionResId()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "showSecAction", "getShowSecAction()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(ActionFragment.class, "secActionResId", "getSecActionResId()I", 0))
    };

    private final ReadWriteProperty fragmentTitleDelegate;
    private final ReadWriteProperty showActionViewDelegate;
    private final ReadWriteProperty showVaneDelegate;
    private final ReadWriteProperty actionResIdDelegate;
    private final ReadWriteProperty showSecActionDelegate;
    private final ReadWriteProperty secActionResIdDelegate;

    public ActionFragment() {
        final Delegates delegates = Delegates.INSTANCE;
        // Starting values are stored without calling afterChange, so nothing reaches the activity
        // until a setter runs: an empty title, all flags off and the two default icons.
        fragmentTitleDelegate =  (new FragmentTitleProperty("", this));
        showActionViewDelegate = new ShowActionViewProperty(false, this);
        showVaneDelegate = new ShowVaneProperty(false, this);
        actionResIdDelegate = new ActionResIdProperty(R.drawable.ic_add_white_36dp, this);
        showSecActionDelegate = new ShowSecActionProperty(false, this);
        secActionResIdDelegate = new SecActionResIdProperty(R.drawable.ic_baseline_filter_alt_24, this);
    }

    /**
     * On API 24 and above this returns a content URI from FileProvider, whose authority must match
     * a declared provider and whose paths must cover the file, or it throws
     * IllegalArgumentException. Below that it returns a plain file URI. requireContext throws if
     * the fragment is detached.
     */
    public Uri toShareUri(File attachment) {
        Uri shareUri;
        if (Build.VERSION.SDK_INT >= 24) {
            shareUri = FileProvider.getUriForFile(this.requireContext(), "com.fensatra.lite.provider", attachment);
        } else {
            shareUri = Uri.fromFile(attachment);
        }
        return shareUri;
    }

    /**
     * Has no behaviour here; subclasses override it, as with the details and secondary hooks
     * below.
     */
    public void onPrimaryAction() {
    }

    public void onDetailsAction() { }

    public void onSecondaryAction() { }

    /**
     * Replaces the text of the focused view inside this fragment's layout. It does nothing when
     * the view is not created or already destroyed, when nothing is focused, or when the focused
     * view is not an EditText.
     */
    public void setFocusedText(@NonNull String text) {
        View root = getView();
        if (root == null) {
            return;
        }
        View focusedView = root.findFocus();
        if (null == focusedView) {
            return;
        }
        EditText editText = (EditText) ((focusedView instanceof EditText) ? focusedView : null);
        if (null == editText) {
            return;
        }
        editText.setText(text);
    }

    /**
     * Drops focus from whichever view in this fragment's layout holds it; a missing view or no
     * focus makes it a no-op.
     */
    protected final void clearFocusedView() {
        View root = this.getView();
        if (null == root) {
            return;
        }
        View focusedView = root.findFocus();
        if (null == focusedView) {
            return;
        }
        focusedView.clearFocus();
    }

    /**
     * Unboxes the delegate's stored value. Setting any property calls afterChange even when the
     * new value equals the old one, so the activity is updated again.
     */
    public final String getFragmentTitle() {
        return (String)this.fragmentTitleDelegate.getValue((Object)this, PROPERTIES[0]);
    }

    public final void setFragmentTitle(@NonNull String value) {
        this.fragmentTitleDelegate.setValue((Object)this, PROPERTIES[0], value);
    }

    public final boolean getShowActionView() {
        return (Boolean)this.showActionViewDelegate.getValue((Object)this, PROPERTIES[1]);
    }

    public final void setShowActionView(boolean value) {
        this.showActionViewDelegate.setValue((Object)this, PROPERTIES[1], value);
    }

    public final boolean getShowVane() {
        return (Boolean)this.showVaneDelegate.getValue((Object)this, PROPERTIES[2]);
    }

    public final void setShowVane(boolean value) {
        this.showVaneDelegate.setValue((Object)this, PROPERTIES[2], value);
    }


    public final int getActionResId() {
        return (Integer)this.actionResIdDelegate.getValue((Object)this, PROPERTIES[3]);
    }

    public final void setActionResId(int value) {
        this.actionResIdDelegate.setValue((Object)this, PROPERTIES[3], value);
    }

    public final boolean getShowSecAction() {
        return (Boolean)this.showSecActionDelegate.getValue((Object)this, PROPERTIES[4]);
    }

    public final void setShowSecAction(boolean value) {
        this.showSecActionDelegate.setValue((Object)this, PROPERTIES[4], value);
    }

    public final int getSecActionResId() {
        return (Integer)this.secActionResIdDelegate.getValue((Object)this, PROPERTIES[5]);
    }

    public final void setSecActionResId(int value) {
        this.secActionResIdDelegate.setValue((Object)this, PROPERTIES[5], value);
    }
}
