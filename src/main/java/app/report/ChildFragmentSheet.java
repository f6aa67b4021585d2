/*
 * Bottom sheet that shows a given fragment in an empty layout and runs an optional callback
 * whenever its view is destroyed.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.fensatra.lite.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ChildFragmentSheet extends BottomSheetDialogFragment {

    private final Fragment childFragment;

    private final Runnable onDestroyCallback;

    // Default-argument form: bit 2 of the mask leaves the callback out
    public ChildFragmentSheet(Fragment childFragment, Runnable onDestroyCallback, int defaultsMask, DefaultConstructorMarker marker) {
        this(childFragment, (defaultsMask & 2) != 0 ? null : onDestroyCallback);
    }

    public ChildFragmentSheet(Fragment childFragment, Runnable onDestroyCallback) {
        this.childFragment = childFragment;
        this.onDestroyCallback = onDestroyCallback;
    }

    // Used by the framework when it recreates the sheet; the child fragment is restored by the
    // child fragment manager.
    public ChildFragmentSheet() {
        this(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emptylayout, container, false);
    }

    @Override
    public void onDestroyView() {
        // Runs after super.onDestroyView on every view destruction, so a sheet whose view is
        // recreated calls it more than once.
        super.onDestroyView();
        Runnable runnable = this.onDestroyCallback;
        if (runnable != null) {
            runnable.run();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only on first creation; the no-argument constructor leaves childFragment null, and on
        // recreation the child manager restores the child. Unlike ChildFragmentDialog, no back
        // stack entry is added and no width is set.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.parentLayout, this.childFragment).commit();
        }
    }
}
