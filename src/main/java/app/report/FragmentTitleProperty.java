/*
 * Observable holder for the fragment title that pushes each newly assigned string to the hosting
 * activity's title text.
 */
package app.report;

import androidx.fragment.app.FragmentActivity;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

public final class FragmentTitleProperty extends ObservableProperty {
    final ActionFragment fragment;

    /**
     * Runs after the value is stored. The activity is updated only while the fragment is attached
     * to a BaseActivity; otherwise the stored title is not shown.
     */
    protected void afterChange(@NotNull KProperty property, Object oldValue, Object newValue) {
        Intrinsics.checkNotNullParameter(property, "property");
        String newVal = (String)newValue;
        String oldVal = (String)oldValue;
        FragmentActivity activity = fragment.getActivity();
        BaseActivity baseActivity = (BaseActivity) ((activity instanceof BaseActivity) ? activity : null);
        if (null == baseActivity) {
            return;
        }
        baseActivity.setTitleText(newVal);
    }

    public FragmentTitleProperty(Object initialValue, ActionFragment fragment) {
        super(initialValue);
        this.fragment = fragment;
    }
}
