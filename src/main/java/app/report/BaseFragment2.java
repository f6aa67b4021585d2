package app.report;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.DataLoader;

/**
 * Base of the list pages (bill lists, report tables, refresh lists). Once the view exists,
 * initViews() runs, before the subclass's own onViewCreated code that follows its super call.
 */
public class BaseFragment2 extends ActionFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Sets up the views of the page; the default does nothing.
     */
    protected void initViews() {
    }

    public final String getTitle() {
        return getFragmentTitle();
    }

    public final void setTitle(@NonNull String title) {
        setFragmentTitle(title);
    }

    /**
     * Shows or hides the primary toolbar action.
     */
    public final void setPrimaryActionVisible(boolean visible) {
        setShowActionView(visible);
    }

    /**
     * Shows or hides the secondary toolbar action.
     */
    public final void setSecondaryActionVisible(boolean visible) {
        setShowSecAction(visible);
    }

    /**
     * The loader the page runs its server Calls with.
     */
    public final DataLoader netApis() {
        return getDataCapture();
    }
}
