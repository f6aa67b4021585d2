package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import app.report.ImageViewerFragment;

/**
 * Full-screen picture viewer. The intent's extras (urlPaths, current, skipCache) become the
 * arguments of an ImageViewerFragment, which pages through the pictures.
 */
public class ImageDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Fragment fragment = new ImageViewerFragment();
            fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.imageLayout, fragment).commit();
        }
    }
}
