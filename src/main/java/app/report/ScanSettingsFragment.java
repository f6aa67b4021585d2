/*
 * Scan dialog variant that reveals a settings panel with two checkboxes: serial scan, saved per
 * scan type index, and single scan, saved as one shared preference. setScanType and
 * setShowSerialOption must be called before the view is created, since onViewCreated reads both to
 * load and lay out the boxes.
 */
package app.report;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fensatra.lite.R;

import app.util.PrefsHelper;

public class ScanSettingsFragment extends ScanDialog implements View.OnClickListener {
    public void setShowSerialOption(boolean showSerialOption) {
        this.showSerialOption = showSerialOption;
    }

    public boolean getSingleScan() {
        return this.singleScan;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    /**
     * Index for the per-type serial preference; 0 unless setScanType is called first.
     */
    private int scanType = 0;
    private CheckBox serialCheckBox;
    private boolean singleScan = true;
    private boolean showSerialOption = true;

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.serialScan:
                // Stored under the current scanType index, so each scan type keeps its own serial
                // setting.
                PrefsHelper.putIndexedPref(requireContext(),  this.scanType, "preferences_serial", this.serialCheckBox.isChecked());
                return;
            case R.id.single:
                // The flag is flipped rather than read from the box, relying on onViewCreated
                // having set the box from the same flag; the serial state is saved again alongside
                // it.
                this.singleScan = !this.singleScan;
                PrefsHelper.putPref(getContext(), "single_scan", this.singleScan);
                PrefsHelper.putIndexedPref(requireContext(),  this.scanType, "preferences_serial", this.serialCheckBox.isChecked());
                return;
            default:
                return;
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.scansetLyaout).setVisibility(View.VISIBLE);
        // Replaces the field's initial true with the saved value, which defaults to false.
        this.singleScan = ((Boolean) PrefsHelper.getPref(requireContext(), "single_scan", false)).booleanValue();
        this.serialCheckBox = (CheckBox) view.findViewById(R.id.serialScan);
        CheckBox single = (CheckBox) view.findViewById(R.id.single);
        this.serialCheckBox.setChecked(((Boolean) PrefsHelper.getIndexedPref(requireContext(),  this.scanType, "preferences_serial", false)).booleanValue());
        this.serialCheckBox.setOnClickListener(this);
        single.setChecked(this.singleScan);
        single.setOnClickListener(this);
        // When false, the serial box is unchecked without saving and hidden, and single is centred
        // at wrap-content width with no weight.
        if (!this.showSerialOption) {
            this.serialCheckBox.setChecked(false);
            this.serialCheckBox.setVisibility(View.GONE);
            LinearLayout.LayoutParams single_lp = (LinearLayout.LayoutParams) single.getLayoutParams();
            single_lp.gravity = 1;
            single_lp.width = -2;
            single_lp.weight = 0.0f;
            single.setLayoutParams(single_lp);
        }
    }
}
