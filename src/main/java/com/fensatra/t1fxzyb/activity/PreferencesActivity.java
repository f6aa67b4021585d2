package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import app.report.PreferenceSettingsFragment;
import app.report.QcPreferencesFragment;

/**
 * A settings page of the settings tab: with "scan" true the camera scan settings, otherwise the
 * inspection (验货) settings; "title" is shown in the action bar. The values are kept in the
 * preferences by the settings fragment itself.
 */
public class PreferencesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionVisible = false;
        String title = getIntent().getStringExtra("title");
        titleText = title != null ? title : "设置";
        // A recreated activity keeps the fragment the fragment manager restored.
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getBooleanExtra("scan", false)
                    ? new PreferenceSettingsFragment() : new QcPreferencesFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_preferences);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
