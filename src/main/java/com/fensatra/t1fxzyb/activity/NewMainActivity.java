/*
 * Hosts the main screen: a bottom navigation bar bound to a ViewPager2 of report fragments, plus a
 * toolbar action that opens a popup for scanning or adding modules. On create it starts and binds
 * MyService, then loads the "model" bill. That bill's permission map fills params, which decides
 * which pages exist and which actions are allowed, and then loadStartupData runs the remaining
 * server requests. Menu taps move the pager by menu index and PageChangeListener moves the menu by
 * page index, so menu order and page order have to match. Scan results become either a patch
 * broadcast or a goods search in GoodsManage.
 */
package com.fensatra.t1fxzyb.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import adapter.TabPagerAdapter;

import app.history.HistoryItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.fensatra.lite.R;

import printing.BillPrinter;

import entry.Authorize;
import entry.CloudToken;
import entry.PatchInfo;
import entry.SqlDataResponse;

import flow.FlowCallAdapterFactory;
import flow.FlowConsumers;
import flow.FlowWarp;

import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.BillLoader;
import app.util.BillLoader.PermissionMap;
import app.util.BottomNavHelper;
import app.util.AppUtils;
import app.util.ModeFlags;
import app.util.ListParcelable;
import app.util.MapParcelable;
import app.util.BillUtils;

import app.auth.AuthWarningHandler;
import app.gsonconverter.GsonConverterFactory;
import app.network.NetApiHolder;
import app.network.PrinterApi;
import app.network.RetrofitAdapterFactory;
import app.network.CloudCheckApi;
import app.network.ApiQueryParams;
import app.order.OrderDatabaseHelper;

import app.report.ReportFormFragment;
import app.report.SettingsFragment;
import app.report.OrderCategoryFragment;
import app.report.HomeFragment;
import app.report.ScanDialog;
import app.report.AuditListFragment;

import retrofit2.Retrofit;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewMainActivity extends BaseActivity
        implements NavigationBarView.OnItemSelectedListener, View.OnClickListener {

    /**
     * Permission flags from the model bill, filled by setupViewPager and read by key through
     * AppUtils.toBoolean, such as "sp" for scanning and "sz" for the settings page; until the
     * model has loaded it is empty.
     */
    private final PermissionMap params = new PermissionMap();
    /**
     * Pager index of the visible page, kept current by PageChangeListener and used by onClick to
     * pick the fragment from the adapter.
     */
    private int currentPosition;
    private BottomNavigationView bottomNavigation;
    private ViewPager2 viewPager;
    private PopupWindow popupWindow;
    /**
     * Once MyService is bound, starts its breath watch and creates an AuthWarningHandler, but only
     * outside mode two and outside demo mode; the cast assumes the binder is
     * MyService.LocalBinder.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!ModeFlags.isModeTwo() && !BaseApplication.isDemo()) {
                MyService service1 = ((MyService.LocalBinder) service).getService();
                service1.startBreathWatch();
                new AuthWarningHandler(NewMainActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_new_main);
    }

    @Override
    protected void setFocusedEditText(String result) {
        Intent intent = new Intent(this, GoodsManage.class);
        intent.putExtra("filter", result);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            if (id == R.id.qrsacn) {
                // Scanning needs the "sp" flag; without it a refusal toast is shown instead.
                if (hasPermission("sp")) {
                    ScanDialog newInstance = new ScanDialog();
                    newInstance.setResultListener(historyItem -> handleScanResult(newInstance, historyItem));
                    newInstance.show(getSupportFragmentManager(), "scanner");
                } else {
                    DialogUtils.showToast(NewMainActivity.this, "未被授权执行该动作功能");
                }
            } else if (id == R.id.add_common_modules) {
                // Takes the fragment behind the current page from the adapter; the check below
                // ignores the tap unless that fragment is a resumed HomeFragment.
                Fragment fragment = (Fragment) ((TabPagerAdapter) viewPager.getAdapter()).getFragments().get(currentPosition);
                if (fragment instanceof HomeFragment && fragment.isResumed()) {
                    Intent intent = new Intent();
                    HomeFragment homeFragment = (HomeFragment) fragment;
                    // The home fragment's current items go along as "picked", and the activity is
                    // started through the fragment with request code 1 so the result is delivered
                    // there.
                    intent.putExtra("picked", new ListParcelable(homeFragment.getItems()));
                    intent.setClass(this, AddModelActivity.class);
                    homeFragment.startActivityForCode(intent, 1);
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Menu menu = bottomNavigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (params != null && item.getItemId() == menu.getItem(i).getItemId()) {
                if (bottomNavigation.getMenu().getItem(i).getItemId() == R.id.menu_set && !AppUtils.toBoolean(params.get("sz"))) {
                    DialogUtils.showToast(this, getString(R.string.author_forbidden));
                    return false;
                }
                if (bottomNavigation.getMenu().getItem(i).getItemId() == R.id.quit) {
                    onBackPressed();
                } else {
                    viewPager.setCurrentItem(i, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the startup requests into one list in this order: the "System_Demail" bill, the
     * cloud print token, the "ordergoods" bill and query 104 into cachePermissions. Unless offline
     * mode is on, query 103 into initDatabase and query 86 into syncServerDate follow, and in mode
     * two the authorization check comes last. FlowWarp.concat joins them; each map step returns
     * TRUE only to have a value, the empty consumer discards it, and errors go to showError.
     */
    public void loadStartupData() {
        List flows = new ArrayList<>();
        flows.add(new BillLoader(this, "System_Demail").fetchFlow());
        flows.add(((CloudCheckApi) new Retrofit.Builder()
                .client(NetApiHolder.client)
                .baseUrl(PrefsHelper.getString(this, "cloudtoken_url", "http://203.0.113.1:7001/"))
                .addCallAdapterFactory(FlowCallAdapterFactory.INSTANCE)
                .addConverterFactory(new RetrofitAdapterFactory(GsonConverterFactory.createDefault()))
                .build()
                .create(CloudCheckApi.class))
                .getCloudPrintToken().map(t -> saveAccessToken(t)));
        flows.add(new BillLoader(this, "ordergoods").fetchFlow());
        flows.add(presenter.query(
                BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                104, new ApiQueryParams("", BaseApplication.getUserID()), false)
                .map(s -> cachePermissions(s)));
        if (!BaseApplication.isOffMode()) {
            flows.add(presenter.query(
                    BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                    103, new ApiQueryParams(BaseApplication.getUserID()), false)
                    .map(s -> initDatabase(s)));
            flows.add(presenter.query(
                    BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                    86, new ApiQueryParams(), false).map(s -> syncServerDate(s)));
        }
        if (ModeFlags.isModeTwo()) {
            flows.add(presenter.queryAuthorize(BaseApplication.getUID()).map(this::checkAuthorize));
        }
        FlowWarp.concat(flows).subscribe(getLifecycle(), FlowConsumers.getEmptyConsume(), error -> showError((Throwable) error));
        // After subscribing, sends the BARCODEOUTPUT action with value 1 as a normal broadcast,
        // not through LocalBroadcastManager.
        Intent intent = new Intent("android.intent.action.BARCODEOUTPUT");
        intent.putExtra("android.intent.action.BARCODEOUTPUT", 1);
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // MyService was both started and bound in initViews, so unbinding alone does not end it;
        // stopService does. The BillLoader cache is cleared here too.
        unbindService(serviceConnection);
        stopService(new Intent(this, MyService.class));
        BillLoader.clearCache();
        super.onDestroy();
    }

    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        // A successful result that carries extras is read as a code in "result" and opened as a
        // goods filter; anything else goes to the base class.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            setFocusedEditText(data.getStringExtra("result"));
        } else {
            super.onResultReceived(requestCode, resultCode, data);
        }
    }

    /**
     * Package-level accessors that let PageChangeListener read the nav bar and write
     * currentPosition.
     */
    static BottomNavigationView getBottomNavigation(NewMainActivity activity) {
        return activity.bottomNavigation;
    }

    static void setCurrentPosition(NewMainActivity activity, int position) {
        activity.currentPosition = position;
    }

    private void initBottomNavigation() {
        bottomNavigation = findViewById(R.id.bottom_navigation_bar);
        bottomNavigation.setOnItemSelectedListener(this);
        BottomNavHelper.hideShiftMode(bottomNavigation);
        // Outside mode two the default menu is replaced by light_main_menu, whose items must line
        // up with the page list setupViewPager builds without the audit page.
        if (!ModeFlags.isModeTwo()) {
            bottomNavigation.getMenu().clear();
            bottomNavigation.inflateMenu(R.menu.light_main_menu);
        }
    }

    private void initViewPager() {
        viewPager = findViewById(R.id.view_pager);
    }

    private void initViews() {
        initBottomNavigation();
        initViewPager();
        // Started and then bound, so the service keeps running until onDestroy stops it;
        // serviceConnection reacts once the bind completes.
        Intent intent = new Intent(this, MyService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        actionIconRes = R.drawable.ic_add_white_36dp;
        View popupView = View.inflate(this, R.layout.popwindow_add, null);
        popupView.findViewById(R.id.qrsacn).setOnClickListener(this);
        popupView.findViewById(R.id.add_common_modules).setOnClickListener(this);
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);
        // -2 is WRAP_CONTENT for width and height; the window is created focusable, then set
        // non-focusable and made to close on outside touches.
        popupWindow = new PopupWindow(popupView, -2, -2, true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(popupView);
    }

    private void loadModel() {
        // Loads the "model" bill; its permission map is handed to setupViewPager, which builds the
        // pages and then starts loadStartupData.
        new BillLoader(this, "model").load(this::setupViewPager);
    }

    /**
     * Merges the permissions into params, then builds pages in menu order: in mode two audit list,
     * categories, home, otherwise home then categories, followed by reports and, only when "sz" is
     * on, settings. Example outside mode two with "sz" on: home 0, categories 1, reports 2,
     * settings 3.
     */
    private void setupViewPager(PermissionMap permissionMap) {
        params.putAll(permissionMap);
        List<Fragment> fragmentList = new ArrayList<>();
        Bundle bundle = new Bundle();
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        OrderCategoryFragment orderCategoryFragment = new OrderCategoryFragment();
        orderCategoryFragment.setArguments(bundle);
        // The three fragments were all given this same Bundle object, so the permission map put in
        // now is part of each one's arguments.
        bundle.putParcelable("permiss", new MapParcelable(params));
        if (ModeFlags.isModeTwo()) {
            Fragment auditListFragment = new AuditListFragment();
            auditListFragment.setArguments(bundle);
            fragmentList.add(auditListFragment);
            fragmentList.add(orderCategoryFragment);
            fragmentList.add(homeFragment);
        } else {
            fragmentList.add(homeFragment);
            fragmentList.add(orderCategoryFragment);
        }
        BottomNavHelper.hideShiftMode(bottomNavigation);
        ReportFormFragment reportFormFragment = new ReportFormFragment();
        reportFormFragment.setArguments(bundle);
        fragmentList.add(reportFormFragment);
        if (AppUtils.toBoolean(params.get("sz"))) {
            fragmentList.add(new SettingsFragment());
        }
        // The offscreen limit equals the page count, so pages at any distance from the current one
        // stay loaded.
        viewPager.setOffscreenPageLimit(fragmentList.size());
        viewPager.setAdapter(new TabPagerAdapter(this, fragmentList));
        viewPager.registerOnPageChangeCallback(new PageChangeListener(this));
        // Opens on the home page whatever its index: 0 outside mode two, 2 in mode two.
        viewPager.setCurrentItem(fragmentList.indexOf(homeFragment), false);
        setTitleText("首页");
        setActionVisible(true);
        loadStartupData();
    }

    private static Boolean saveAccessToken(CloudToken token) {
        // Stores the token in the printer API provider; the TRUE result only lets this step sit in
        // the flow list.
        PrinterApi.PrinterApiProvider.INSTANCE.setAccessToken(token.getAccessToken());
        return Boolean.TRUE;
    }

    private static Boolean cachePermissions(SqlDataResponse response) {
        // Caches each row's "ifallow" value under its "content" text, after both pass through
        // nullToEmpty and the key has full-width colons removed and is trimmed. Example: content "
        // Print：" becomes key "Print".
        for (Map<String, String> item : response.toMapList()) {
            BillPrinter.allowMap.put(BillUtils.nullToEmpty(item.get("content")).replace("：", "").trim(),
                    BillUtils.nullToEmpty(item.get("ifallow")));
        }
        return Boolean.TRUE;
    }

    private Boolean initDatabase(SqlDataResponse response) {
        // requireSuccess runs first so a failed response stops the step before row 0 is read; an
        // empty row list would make get(0) throw.
        response.requireSuccess();
        BaseApplication.setHelper(
                new OrderDatabaseHelper(
                        getApplicationContext(),
                        new File(getExternalFilesDir("") == null ? getFilesDir() : getExternalFilesDir(""),
                                response.toMapList().get(0).get("key") + BaseApplication.getLoginUser().getGroupName() + BaseApplication.getLoginUser().getGroupId() + ".db")
                )
        );
        return Boolean.TRUE;
    }

    private static Boolean syncServerDate(SqlDataResponse response) throws ParseException {
        response.requireSuccess();
        // Parses row 0's server date column with BillUtils.dateFormat; a value that does not match
        // throws ParseException out of the step.
        BaseApplication.setDate(BillUtils.dateFormat.parse(response.toMapList().get(0).get("服务器日期")));
        return Boolean.TRUE;
    }

    private Boolean checkAuthorize(Authorize authorize) {
        authorize.requireSuccess();
        // Remaining days decide the reaction: below 0 a toast is shown, the cache is cleared and
        // Login is opened; 0 to 7 shows a reminder dialog with the count, e.g. 3; 8 or more does
        // nothing.
        int day = authorize.getDay();
        if (day < 0) {
            DialogUtils.showToast(this, "授权服务已到期！");
            BillLoader.clearCache();
            startActivity(new Intent(this, Login.class));
        } else if (day <= 7) {
            DialogUtils.showMessageDialog(this, BillUtils.concatObjects("你的授权时间", day, "天后到期！"), null);
        }
        return Boolean.TRUE;
    }

    private boolean handleScanResult(ScanDialog scanDialog, HistoryItem historyItem) {
        // Text wrapped in braces is parsed as a PatchInfo and sent as a local broadcast on the
        // message action. Text that fails to parse, or is not wrapped in braces, becomes a goods
        // search. The dialog is dismissed in every case and false is returned.
        String historyText = historyItem.getText().trim();
        if (historyText.startsWith("{") && historyText.endsWith("}")) {
            try {
                PatchInfo fromJson = new Gson().fromJson(historyText, PatchInfo.class);
                Intent intent = new Intent();
                intent.setAction("com.fensatra.lite.message");
                intent.putExtra("patch", fromJson);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (JsonSyntaxException e) {
                setFocusedEditText(historyText);
            }
        } else {
            setFocusedEditText(historyText);
        }
        scanDialog.dismiss();
        return false;
    }

    public boolean hasPermission(String key) {
        return params != null && AppUtils.toBoolean(params.get(key));
    }

    @Override
    protected void onActionViewClicked() {
        // Drops the add popup down below the toolbar action button.
        popupWindow.showAsDropDown(actionButton);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the toolbar action until setupViewPager shows it; initViews must run before
        // loadModel because setupViewPager uses the pager and nav bar.
        actionVisible = false;
        titleClickable = false;
        initViews();
        loadModel();
        // Below Android 13 storage permissions are also requested, with loadModel passed as the
        // callback, so the model can be loaded a second time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            requestPermissionsWithRationale(false, this::loadModel, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void showError(Throwable th) {
        DialogUtils.showError(this, th);
    }

    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back and the quit menu item only ask for confirmation; the activity finishes when the
        // dialog calls onLogoutConfirmed.
        DialogUtils.showConfirmDialogOptional(this, getString(R.string.logout_confirm),
                this::onLogoutConfirmed, null, false);
    }
}
