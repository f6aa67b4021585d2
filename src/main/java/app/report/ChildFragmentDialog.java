/*
 * Dialog that shows a given fragment inside an empty layout, sized to 80% of the screen width.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

public final class ChildFragmentDialog extends AppCompatDialogFragment {
    private final Fragment childFragment;

    /**
     * Leaves childFragment null, so it only works when the framework recreates the dialog and the
     * saved state skips the add below.
     */
    public ChildFragmentDialog() {
        this.childFragment = null;
    }

    public ChildFragmentDialog(Fragment childFragment) {
        this.childFragment = childFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.emptylayout, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Dialog content takes 80% of the screen width
        if (params != null) {
            params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
            view.setLayoutParams(params);
        }
        // Added on first creation only, since after recreation the child fragment manager already
        // restores the child and the field may be null; the back stack entry is named after the
        // child's class.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.parentLayout, this.childFragment).addToBackStack(this.childFragment.getClass().getName()).commit();
        }
    }
}
