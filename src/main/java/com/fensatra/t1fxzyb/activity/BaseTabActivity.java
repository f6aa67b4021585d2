/*
 * Hosts fragment pages in a ViewPager2 under a sliding tab strip, with an action button and
 * optional extra and delete buttons. Subclasses fill tabTitles, the labels and the flags in
 * onCreate after calling super. onPostCreate then builds the adapter, whose page count is the
 * number of titles and whose pages come from createFragment. Button clicks and page selections are
 * passed to hooks that subclasses can override.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import views.SlidingTabStrip;

/**
 * Base activity showing fragments in a ViewPager2 with a tab strip and bottom buttons.
 */
public abstract class BaseTabActivity  extends BaseActivity {
    protected ViewPager2 viewPager;
    protected TabPagerAdapter pagerAdapter;
    protected String[] tabTitles;
    protected String actionText = "";
    protected boolean actionButtonVisible = true;
    /**
     * Index of the page shown first, selected without animation. The default opens the second tab.
     */
    protected int initialTab = 1;
    protected boolean extraButtonsVisible = false;

    public void onDeleteClicked() {
    }

    public void onActionButtonClicked() {
    }

    public void onButtonClicked() {
    }

    /**
     * The viewpage view exists here because super.onCreate has already called setContentLayout.
     * The top action button is turned off before onPostCreate applies it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.viewPager = findViewById(R.id.viewpage);
        this.actionVisible = false;
        this.setTitleClickable(false);
    }

    protected void setContentLayout() {
        this.setContentView(R.layout.business_detail);
    }

    protected void initToolbar() {
        this.setSupportActionBar(this.toolbar = findViewById(R.id.toolbar));
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without tabTitles none of this runs: no adapter is attached and the buttons get no
        // listeners.
        if (this.tabTitles != null) {
            SlidingTabStrip tabStrip = findViewById(R.id.tabLayout);
            // With one tab or none there is nothing to switch between, so the strip is hidden.
            if (this.tabTitles.length <= 1) {
                tabStrip.setVisibility(View.GONE);
            }

            Button actionButton = findViewById(R.id.actionbtn);
            actionButton.setOnClickListener(this.buttonClickListener);
            actionButton.setText(this.actionText);
            actionButton.setVisibility(this.actionButtonVisible ? View.VISIBLE : View.GONE);
            if (this.extraButtonsVisible) {
                Button extraButton = findViewById(R.id.button);
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(this.buttonClickListener);
                extraButton = findViewById(R.id.delbtn);
                extraButton.setVisibility(View.VISIBLE);
                extraButton.setOnClickListener(this.buttonClickListener);
            }

            this.pagerAdapter = new TabPagerAdapter(this);
            // The offscreen limit equals the tab count, so every page stays built while another
            // page is shown.
            this.viewPager.setOffscreenPageLimit(this.tabTitles.length);
            this.viewPager.setAdapter(this.pagerAdapter);
            this.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    BaseTabActivity.this.onPageSelected(position);
                }
            });
            // Tab labels are read from tabTitles by position.
            tabStrip.setupWithViewPager(this.viewPager,
                    (position) -> this.getTabTitle(position)
            );

            this.viewPager.setCurrentItem(this.initialTab, false);
        }
    }

    private String getTabTitle(int position) {
        return this.tabTitles[position];
    }

    public void onPageSelected(int position) {
    }

    public abstract Fragment createFragment(int position);

    private View.OnClickListener buttonClickListener = (view) -> {
        this.onTabButtonClick(view);
    };

    private void onTabButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.actionbtn) {
            this.onActionButtonClicked();
        } else if (id == R.id.button) {
            this.onButtonClicked();
        } else if (id == R.id.delbtn) {
            this.onDeleteClicked();
        }

    }

    /**
     * Gets each page from the activity's createFragment. Its item count is read from tabTitles on
     * every call.
     */
    private class TabPagerAdapter extends FragmentStateAdapter {
        TabPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            return BaseTabActivity.this.createFragment(position);
        }

        @Override
        public int getItemCount() {
            return BaseTabActivity.this.tabTitles.length;
        }
    }
}
