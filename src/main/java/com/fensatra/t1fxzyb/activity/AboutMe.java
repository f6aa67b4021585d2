/*
 * Fills the about page once in onCreate: the app name from resources, the installed version name,
 * and the server address and authorisation code read from the saved settings "neturladd" and
 * "telnumber", each shown empty when not set.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.PrefsHelper;

/**
 * About page of the settings tab: the app name and version, and the server and authorisation code
 * this copy is set up with.
 */
public class AboutMe extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "关于";
        actionVisible = false;
        String version;
        try {
            // versionName may be null; that case and a failed lookup both end up as an empty
            // version text.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        ((TextView) findViewById(R.id.name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.version)).setText(String.format("版本:%s", version == null ? "" : version));
        ((TextView) findViewById(R.id.server)).setText(String.format("服务器:%s", PrefsHelper.getString(this, "neturladd", "")));
        ((TextView) findViewById(R.id.grandNo)).setText(String.format("授权码:%s", PrefsHelper.getString(this, "telnumber", "")));
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.about_me);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
