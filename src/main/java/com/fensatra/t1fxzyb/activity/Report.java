package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import com.fensatra.lite.R;

import app.report.ReportFormFragment;
import app.util.BillLoader;
import app.util.MapParcelable;

/**
 * 报表中心：shows the report menu page (ReportFormFragment) on its own, with the module rights it
 * needs to open the reports.
 */
public class Report extends BaseActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_fragmnet_container);
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = getIntent().getStringExtra("name");
        actionVisible = false;
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            new BillLoader(this, "model").load(this::showReports);
        }
    }

    /**
     * The menu page reads the module rights from its "permiss" argument, as on the main screen.
     */
    private void showReports(BillLoader.PermissionMap permissions) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("permiss", new MapParcelable(permissions));
        ReportFormFragment fragment = new ReportFormFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
