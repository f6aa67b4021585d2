/*
 * Abstract base activity for screens with a search box, a pull-to-refresh result list and an
 * optional side drawer holding a category tree. onCreate wires the views and list listeners, and
 * builds a tree-mode holder whose changes redraw the drawer's MenuAdapter; onPostCreate then
 * applies the flags a subclass has set and calls initViews last. Expanding a drawer row that has
 * no children, or opening the drawer on an empty tree, calls onCategoryExpand so a subclass can
 * supply children. Data, alert, error and search callbacks set the list's footer text and end its
 * refresh and load states through refreshList. A lazily created scan dialog passes each scan's
 * trimmed text to setFocusedEditText and then scans again.
 */
package com.fensatra.t1fxzyb.activity;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import adapter.BaseListAdapter;

import binding.SharedDataStore;
import app.history.HistoryItem;
import app.order.TreeNode;
import app.report.ScanDialog;
import ui.PullLoadFooter;
import app.ui.PullRefreshHeader;
import app.util.BillUtils;
import app.util.DialogUtils;

import com.fensatra.lite.R;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import views.XListView;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class SearchMenuActivity extends BaseActivity implements View.OnClickListener {
    protected XListView listView;
    protected AutoCompleteTextView searchText;
    /**
     * Backs the drawer tree: onCreate creates it empty in tree mode, and each change it reports
     * redraws menuAdapter.
     */
    protected TreeNode.Holder<?> dataHolder;
    protected BaseListAdapter menuAdapter;
    private ScanDialog scanDialog;
    protected SharedDataStore binding;
    /**
     * This flag, searchPartVisible and pullRefreshEnabled are read only once, in onPostCreate, so
     * a subclass must set them before that point.
     */
    protected boolean pullLoadEnabled = true;
    protected boolean searchPartVisible = true;
    protected boolean pullRefreshEnabled = true;
    private DrawerLayout drawerLayout;
    private ListView menuList;
    /**
     * Also read only in onPostCreate: when false the drawer is locked closed and neither the menu
     * button nor the drawer listeners are set up.
     */
    protected boolean drawerEnabled = false;
    private ImageButton menuButton;

    /**
     * Each scan result is trimmed and written to the focused field, then scanning restarts so the
     * dialog keeps reading codes.
     */
    private boolean onScanResult(HistoryItem historyItem) {
        setFocusedEditText(historyItem.getText().trim());
        scanDialog.startScanning();

        return false;
    }

    protected void onCategoryExpand(TreeNode row) {

    }

    protected void onListItemClick(int index) {

    }

    protected void onHeaderClick() {

    }

    protected void onLoadMore() {
        listView.setRefreshTime(new Date());
    }

    protected abstract void initViews();

    /**
     * A click on the footer view runs onHeaderClick, a click on the header runs onLoadMore, and
     * any other row is reported by data index. For example, position 3 with one header view gives
     * onListItemClick(2).
     */
    private void onMenuItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view instanceof PullLoadFooter) {
            onHeaderClick();
        } else if (view instanceof PullRefreshHeader) {
            onLoadMore();
        } else {
            onListItemClick(position - listView.getHeaderViewsCount());
        }
    }

    private void setupDrawerListeners() {
        menuList.setOnItemClickListener((view, itemView, position, rowId) -> onSearchItemClick(view, itemView, position, rowId));
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int state) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float offset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Opening the drawer makes sure the tree has at least one root before the user
                // sees it.
                ensureAllCategory();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the drawer is enabled and the menu drawer is open, back closes the drawer instead of
        // leaving the activity.
        if (drawerEnabled && drawerLayout.isDrawerOpen(menuList)) {
            drawerLayout.closeDrawer(menuList);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu button's click listener is attached only in onPostCreate when drawerEnabled is
        // true.
        if (id == R.id.menu) {
            if (drawerLayout.isDrawerOpen(menuList)) {
                drawerLayout.closeDrawer(menuList);
            } else {
                drawerLayout.openDrawer(menuList);
            }
        } else if (id == R.id.search_text) {
            searchText.setHint("");
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(searchText);
            }
        } else if (id == R.id.scanAction) {
            // showScanner must run first, because it creates scanDialog when it is still null, and
            // the isAdded check below would otherwise fail on null.
            showScanner();
            if (!scanDialog.isAdded()) {
                scanDialog.show(getSupportFragmentManager(), "scanner");
            }
        }
    }

    /**
     * Flips the row's expanded state once the arrow animation ends, cancelled or not. A row whose
     * children are null is then handed to onCategoryExpand, which does nothing here unless a
     * subclass overrides it.
     */
    class ArrowAnimListener implements Animator.AnimatorListener {
        /**
         * Holds the owning adapter so the listener can reach the activity's onCategoryExpand.
         */
        final MenuAdapter adapter;
        final TreeNode row;

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            row.setExpanded(!row.isExpanded());
            if (row.getChildren() == null) {
                adapter.activity.onCategoryExpand(row);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled animation ends too, and onAnimationEnd flips the row.
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        ArrowAnimListener(MenuAdapter adapter, TreeNode row) {
            this.adapter = adapter;
            this.row = row;
        }
    }

    /**
     * Adapter for the drawer tree. It shows one row per node, with an arrow indented by depth and
     * a label taken from the node's data.
     */
    class MenuAdapter extends BaseListAdapter {
        /**
         * Zero means the indent step has not been measured yet; the first bind sets it to twice
         * the icon's left padding.
         */
        int leftIndent = 0;
        final SearchMenuActivity activity;

        @Override
        public int getItemLayoutId() {
            return R.layout.menu_item;
        }

        private void animateArrow(TreeNode row, View view) {
            // The arrow turns toward the new state (to 0 degrees when collapsing, to 90 when
            // expanding) over 200 ms. The expanded flag itself flips only when ArrowAnimListener
            // sees the animation end.
            view.animate().rotation(row.isExpanded() ? 0 : 90).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new ArrowAnimListener(this, row)).start();
        }

        MenuAdapter(SearchMenuActivity activity, Context context) {
            super(context);
            this.activity = activity;
        }

        @Override
        public void bindViewHolder(ViewHolder holder, int position) {
            TreeNode row = (TreeNode) getItem(position);
            if (row == null) {
                return;
            }
            TextView textView = (TextView) holder.findView(R.id.itemName);
            ImageView iconView = (ImageView) holder.findView(R.id.icon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
            iconView.setImageDrawable(this.activity.getDrawableCompat(R.drawable.ic_baseline_chevron_right_36));
            float rotation = row.isExpanded() ? 90 : 0;
            if (iconView.getRotation() != rotation) {
                // A 1 ms animation with a null listener snaps a recycled view's arrow to the
                // node's current state. Without the null listener, a leftover ArrowAnimListener
                // would flip the row again.
                iconView.animate().rotation(rotation).setDuration(1).setListener(null).start();
            }
            if (this.leftIndent <= 0) {
                this.leftIndent = iconView.getPaddingLeft() * 2;
            }
            // Indent the arrow by the node's depth in the tree
            params.leftMargin = this.leftIndent * Math.max(row.getDepth() - 1, 0);
            iconView.setLayoutParams(params);
            // The "名称" key takes priority, which is the key ensureAllCategory sets on its root.
            // Otherwise the column width picks the label: 4 for width 60, 2 for width 64, and 1
            // for any other width.
            if (row.getData().get("名称") != null) {
                textView.setText((CharSequence) row.getData().get("名称"));
            } else if (getColumnWidth() == 60) {
                textView.setText((CharSequence) row.getData().get(getLabels()[4]));
            } else if (getColumnWidth() == 64) {
                textView.setText((CharSequence) row.getData().get(getLabels()[2]));
            } else {
                textView.setText((CharSequence) row.getData().get(getLabels()[1]));
            }
            // Each bind replaces the click listener, so the lambda always refers to the node now
            // shown in this recycled view.
            iconView.setOnClickListener((e) -> {
                animateArrow(row, e);
            });
        }
    }

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        dataHolder = new TreeNode.Holder(Collections.emptyMap());
        searchText = findViewById(R.id.search_text);
        menuList = findViewById(R.id.menulist);
        listView = findViewById(R.id.containlist);
        drawerLayout = findViewById(R.id.drawerlayout);
        findViewById(R.id.scanAction).setOnClickListener(this);
        menuButton = findViewById(R.id.menu);
        // The list's refresh gesture runs the activity's onLoadMore, which stamps the refresh
        // time. The list's load-more gesture runs onHeaderClick.
        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                SearchMenuActivity.this.onLoadMore();
            }

            @Override
            public void onLoadMore() {
                onHeaderClick();
            }
        });
        this.listView.setOnItemClickListener((parent, view, index, id) -> onMenuItemClick(parent, view, index, id));
        this.menuAdapter = new MenuAdapter(this, this);
        this.searchText.setOnClickListener(this);
        // Value 3 is the action that onEditorAction checks before it validates the input.
        this.searchText.setImeOptions(3);
        this.searchText.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditorAction(textView, actionId, keyEvent));
        this.searchText.setOnClickListener(this);
        // Tree mode is set and the adapter is handed the holder's items before the change listener
        // is attached, so later root changes redraw the drawer.
        dataHolder.setTreeMode(true);
        menuAdapter.setItems(dataHolder.getItems());
        dataHolder.setChangeListener(() -> menuAdapter.notifyDataSetChanged());
        menuList.setAdapter(menuAdapter);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on an open drawer closes it and consumes the key, so super is not called;
            // otherwise the key falls through to super.
            if (drawerEnabled && drawerLayout.isDrawerOpen(menuList)) {
                drawerLayout.closeDrawer(menuList);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (listView != null && listView.getFirstVisiblePosition() > 0) {
                // D-pad up scrolls one row above the first visible one, and only when that row is
                // not already at the top. Both directions also hide the soft keyboard.
                listView.smoothScrollToPosition(listView.getFirstVisiblePosition() - 1);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // D-pad down scrolls to one row past the last visible one while that index is below
            // the list count.
            if (listView != null && listView.getLastVisiblePosition() < listView.getCount()) {
                listView.smoothScrollToPosition(listView.getLastVisiblePosition() + 1);
            }
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerEnabled) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(this);
            setupDrawerListeners();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
        if (!searchPartVisible) {
            findViewById(R.id.searchPartLayout).setVisibility(View.GONE);
        }
        // The pull flags are applied before initViews, so a subclass's setup sees the list already
        // configured.
        listView.setPullLoadEnable(pullLoadEnabled);
        listView.setPullRefreshEnable(pullRefreshEnabled);
        initViews();
    }

    @Override
    public void showAlertMessage(String msg) {
        // Item count minus headers and footers gives the number of data rows. With none, a toast
        // is shown along with a "no data found" footer; otherwise the footer marks the end of the
        // list.
        if (listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() <= 0) {
            DialogUtils.showToast(this, msg);
            listView.setFootText("未能查询到需求数据");
        } else {
            this.listView.setFootText("下面已经没有了");
        }
        refreshList();
    }

    @Override
    public void showErrorMessage(String msg) {
        super.showErrorMessage(msg);
        // The refresh and load states end first; "点击重试" is set as the footer only when the list
        // holds no data rows.
        refreshList();
        if (listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount() <= 0) {
            this.listView.setFootText("点击重试");
        }
    }

    @Override
    protected void setContentLayout() {
        binding = SharedDataStore.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
    }

    @Override
    protected void initToolbar() {
        setSupportActionBar(this.toolbar = findViewById(R.id.toolbar));
    }

    @Override
    public void onSearchKeys(String[] searchKeys) {
        super.onSearchKeys(searchKeys);
        refreshList();
    }

    protected void showScanner() {
        if (scanDialog == null) {
            scanDialog = new ScanDialog();
            scanDialog.setResultListener((HistoryItem historyItem) -> onScanResult(historyItem));
        }
        // An existing dialog that is already on screen only restarts scanning; onClick shows it
        // when it is not yet added.
        if (scanDialog.isAdded()) {
            scanDialog.startScanning();
        }
    }

    // Shows a single "全部" root when the menu has no categories yet
    protected void ensureAllCategory() {
        // Runs when the roots are empty or the first root is null. It installs a single "全部" root,
        // marks it expanded, and hands it to onCategoryExpand so a subclass can load its children.
        if (BillUtils.isEmptyValue(dataHolder.getRoots()) || dataHolder.getRoots().get(0) == null) {
            TreeNode row = new TreeNode(MapsKt.mapOf(new Pair<>("名称", "全部")));
            dataHolder.setRoots(Collections.singletonList(row));
            row.setExpanded(true);
            onCategoryExpand(dataHolder.getRoots().get(0));
        }
    }

    protected void resetSearch(int position) {
        // Used after a drawer item is picked: the drawer closes, the search text is cleared, focus
        // moves to the list, and the keyboard is hidden.
        drawerLayout.closeDrawer(menuList);

        if (searchText.findFocus() != null) {
            searchText.findFocus().clearFocus();
        }
        searchText.setText("");
        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        }
    }

    public void refreshList() {
        // Ends both the pull-to-refresh and load-more states, whatever the outcome of the load.
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    // Warns about a single quote in the search text
    protected void checkSearchInput() {
        // Only the first single quote triggers the toast, and the text is left unchanged.
        for (char c : searchText.getText().toString().toCharArray()) {
            if (c == '\'') {
                DialogUtils.showToast(this, "非法的录入字符\"" + c + "\"");
                return;
            }
        }
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> maps, String[] columns, boolean forcePost) {
        super.onDataLoaded(maps, columns, forcePost);
        // A forced post leaves the footer as it is. Otherwise a page of fewer than 20 rows is
        // taken as the last page; for example, 12 rows sets the "no more" footer, while 20 or more
        // invite another load.
        if(!forcePost) {
            if (maps.size() < 20) {
                this.listView.setFootText("下面已经没有了");
            } else {
                this.listView.setFootText("点击或上拉加载更多");
            }
        }
        refreshList();
    }

    private boolean onEditorAction(TextView textView, final int actionId, final KeyEvent event) {
        if (actionId == 3) {
            checkSearchInput();
        }
        // Returning false lets the default editor action still run after the check.
        return false;
    }

    private void onSearchItemClick(AdapterView<?> adapterView, final View view, final int position, final long rowId) {
        resetSearch(position);
    }

    public void setSearchHint(String text) {
        this.searchText.setHint(text);
    }
}
