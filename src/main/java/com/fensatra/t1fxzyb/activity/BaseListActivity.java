/*
 * Base screen for statistics lists: after the layout is created it finds the list, sets pull and
 * load-more modes, wires the date tabs and then calls the subclass's loadData. Subclasses tune
 * behaviour through protected flags set before onPostCreate. Base-class callbacks for data,
 * errors, alerts and searches also stop the list's refresh and load-more indicators, and choosing
 * a different tab records its index and resets the list adapter's footer.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import adapter.BaseDetailAdapter;

import com.fensatra.lite.R;

import app.util.DialogUtils;

import java.lang.reflect.Field;
import java.util.List;

import views.XListView;

public abstract class BaseListActivity extends BaseActivity {
    /**
     * Assigned in onPostCreate; null before that, so the callbacks check it.
     */
    protected XListView listView;

    /**
     * Read in onPostCreate and showAnimation, so set it before those run.
     */
    protected boolean loadMoreEnabled = false;

    /**
     * False hides the tab row and leaves tab clicks unwired.
     */
    protected boolean showSelectLayout = true;

    /**
     * 切换时间
     */
    protected int selectedIndex = 0;
    protected String pageTitle = "";
    /**
     * Id of the highlighted tab; stays 0 until onPostCreate picks the today tab.
     */
    private int selectedViewId = 0;

    /**
     * Text shown in the help dialog.
     */
    protected String helpText = "";

    private void onSelectTab(int index, View view) {
        // The clicked tab is always painted light grey; only a change of tab clears the old one
        // and refreshes.
        view.setBackgroundColor(0xfff3f3f3);
        if (view.getId() != selectedViewId) {
            // Fully transparent, removing the previous highlight.
            findViewById(selectedViewId).setBackgroundColor(0x00000000);
            selectedViewId = view.getId();
            this.selectedIndex = index;
            refreshAdapterState();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags read by the base toolbar: no title clicks, action and filter shown, help icon as
        // the action.
        titleClickable = false;
        actionVisible = true;
        filterVisible = true;
        actionIconRes = R.drawable.helpicon;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (listView != null && listView.getFirstVisiblePosition() > 0) {
                // Moves one row above the first visible row, only when the list is not already at
                // its top.
                listView.smoothScrollToPosition(listView.getFirstVisiblePosition() - 1
                );
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (listView != null && listView.getLastVisiblePosition() < listView.getCount()) {
                // Moves one row past the last visible row while that index is below the item
                // count; the key is still passed to super.
                listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1
                );
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        listView = (XListView) findViewById(R.id.listView);

        // Pull-to-refresh is off, so only the load-more path reaches subclasses.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(loadMoreEnabled);

        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Routes load-more to the overridable hook, which does nothing by default.
                BaseListActivity.this.onLoadMore();
            }
        });

        LinearLayout selectLayout = (LinearLayout) findViewById(R.id.select_layout);
        if (!showSelectLayout) {
            selectLayout.setVisibility(View.GONE);
        } else {
            // The today tab starts selected, matching selectedIndex 0.
            selectedViewId = R.id.today;

            for (int i = 0; i < selectLayout.getChildCount(); i++) {
                // Child position i becomes the tab index given to onSelectTab.
                final int index = i;
                selectLayout.getChildAt(index).setOnClickListener(view -> BaseListActivity.this.onSelectTab(index, view));
            }
        }

        // Runs last so the list and tabs are ready before data arrives.
        loadData();
    }

    @Override
    public void showAnimation() {
        super.showAnimation();
        if (listView != null) {
            listView.setPullLoadEnable(loadMoreEnabled);
            if (loadMoreEnabled) {
                // Clears footer text whenever load-more is on.
                listView.setFootText("");
            }
        }
    }

    @Override
    public void showAlertMessage(String msg) {

        // The toast appears only when the list holds at most one row; the indicators are stopped
        // and the footer cleared either way.
        if (listView != null && listView.getCount() <= 1) {
            listView.setFootText("");
            DialogUtils.showToast(this, msg);
        }

        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setFootText("");
        }
    }


    @Override
    public void showErrorMessage(String msg) {
        super.showErrorMessage(msg);
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();

        // A new help view is inflated per click, so changes to helpText appear next time.
        View view = View.inflate(this, R.layout.helpinfolayout, null);

        TextView textView = (TextView) view.findViewById(R.id.textView2);
        textView.setText(helpText);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setView(view);
        alertDialog.show();
    }

    protected abstract void loadData();

    protected void onLoadMore() {

    }

    protected void refreshAdapterState() {
        // Only a header/footer-wrapped adapter is handled; anything else is left alone.
        if (listView == null || !(listView.getAdapter() instanceof HeaderViewListAdapter)) {
            return;
        }

        HeaderViewListAdapter adaext = (HeaderViewListAdapter) listView.getAdapter();

        try {
            // The wrapped adapter is not exposed, so it is read from the private field.
            Field field = adaext.getClass().getDeclaredField("mAdapter");
            field.setAccessible(true);
            Object object = field.get(adaext);

            if (object instanceof BaseDetailAdapter) {
                ((BaseDetailAdapter) object).bindFooterValues(new SparseArray<>(), 1);
            }
        } catch (Exception e) {
            // Reflection failures are logged and ignored, leaving the footer unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onDataLoaded(List result, String[] columns, boolean boRefresh) {
        // Base handling runs first, then the refresh and load-more spinners stop.
        super.onDataLoaded(result, columns, boRefresh);
        if (listView != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    @Override
    protected void setContentLayout() {
        // This layout must provide listView, select_layout, the tab ids and toolbar used above.
        setContentView(R.layout.basic_statistic);
    }
}
