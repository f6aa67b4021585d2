package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.lite.R;

import app.util.BillUtils;

/**
 * Hosts the entry of one bill. BillLoader.startBill (and the bill detail pages) put the bill type,
 * its name and the defaults in the extras and the whole bundle in BillUtils.cachedBundle.
 */
public class BillActivity extends BaseActivity {
    protected Bundle billBundle;

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_bill);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billBundle = BillUtils.cachedBundle != null ? BillUtils.cachedBundle : getIntent().getExtras();
        if (billBundle == null) {
            billBundle = new Bundle();
        }
        titleText = billBundle.getString("ordertypename", "");
    }
}
