/*
 * Adapts a Fragment to the EnvProvider interface, so flow code can reach the fragment's lifecycle,
 * resources and loading indicator without holding the fragment type. The anonymous object returned
 * captures the fragment and reads its state on each call, not when it is built. The two animation
 * methods act only while the fragment is attached to a BaseActivity.
 */
package app.report;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.fensatra.t1fxzyb.activity.BaseActivity;

import flow.EnvProvider;

import kotlin.jvm.internal.Intrinsics;

public abstract class FragmentEnvProviders {
    /**
     * The Kotlin checks below throw at once if the receiver is null or if the platform hands back
     * a null lifecycle or resources, so callers get non-null values or an exception.
     */
    public static final EnvProvider toEnvProvider(Fragment fragment) {
        Intrinsics.checkNotNullParameter(fragment, "<this>");
        return new EnvProvider() {
            public void dismissAnimation() {
                FragmentActivity fragmentActivity = fragment.getActivity();
                // instanceof is false for null, so a detached fragment yields a null activity here
                // and the loading call is skipped rather than failing.
                BaseActivity baseActivity = (fragmentActivity instanceof BaseActivity) ? (BaseActivity)fragmentActivity : null;
                if (baseActivity != null) {
                    baseActivity.tryDismissLoading();
                }
            }

            public Lifecycle getInnerLifecycle() {
                Lifecycle lifecycle = fragment.getLifecycle();
                Intrinsics.checkNotNullExpressionValue(lifecycle, "this@envProvider.lifecycle");
                return lifecycle;
            }

            public Resources getInnerResources() {
                Resources resources = fragment.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "this@envProvider.resources");
                return resources;
            }

            public void showAnimation() {
                FragmentActivity fragmentActivity = fragment.getActivity();
                BaseActivity baseActivity = (fragmentActivity instanceof BaseActivity) ? (BaseActivity)fragmentActivity : null;
                if (baseActivity != null) {
                    baseActivity.showAnimation();
                }
            }
        };
    }
}
