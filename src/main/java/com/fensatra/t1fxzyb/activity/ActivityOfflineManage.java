package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.report.OfflineDataFragment;

/**
 * 离线数据管理: hosts the offline-data page, which downloads the book's tables into the local
 * database through MyService. Opened from the settings tab and from the download notifications.
 */
public class ActivityOfflineManage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "离线数据管理";
        actionVisible = false;
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new OfflineDataFragment())
                    .commit();
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_offline_manage);
    }
}
