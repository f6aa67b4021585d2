/*
 * Loads the preference screen from XML. The preference for the scan-result regex group gets an
 * editor limited to signed whole numbers.
 */
package app.report;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.fensatra.lite.R;

public final class PreferenceSettingsFragment extends PreferenceFragmentCompat {
    private static final void setNumericInputType(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("preferences_process_scan_result_regex_group");
        // findPreference returns null when the XML has no preference with this key, and in that
        // case no listener is set.
        if (editTextPreference != null) {
            editTextPreference.setOnBindEditTextListener(PreferenceSettingsFragment::setNumericInputType);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.preferences);
    }
}
