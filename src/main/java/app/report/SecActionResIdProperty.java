/*
 * Observable holder for the secondary action icon resource; each assignment sends the new id to
 * the hosting activity's filter icon.
 */
package app.report;

import androidx.fragment.app.FragmentActivity;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ObservableProperty;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

public final class SecActionResIdProperty extends ObservableProperty {
    final ActionFragment fragment;

    /**
     * Called after the value is stored. With no attached activity, or one that is not a
     * BaseActivity, the id is kept but nothing is displayed.
     */
    protected void afterChange(@NotNull KProperty property, Object oldValue, Object newValue) {
        Intrinsics.checkNotNullParameter(property, "property");
        int newVal = ((Number)newValue).intValue();
        int oldVal = ((Number)oldValue).intValue();
        FragmentActivity activity = fragment.getActivity();
        BaseActivity baseActivity = (BaseActivity) ((activity instanceof BaseActivity) ? activity : null);
        if (null == baseActivity) {
            return;
        }
        baseActivity.setFilterIcon(newVal);
    }

    public SecActionResIdProperty(Object initialValue, ActionFragment fragment) {
        super(initialValue);
        this.fragment = fragment;
    }
}
