package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;

import app.report.OfflineDataFragment;
import app.util.PrefsHelper;

/** 离线数据管理 from the settings tab: the download of the sync tables through MyService and its rules. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDataTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BaseApplication.setHelper(null);
    }

    @After
    public void tearDown() {
        settle();
    }

    /**
     * Lets what the download still does in the background (the last page or insert of a stopped or failed run) post
     * its progress to the screen now, not into the next test's start.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 10000;
        long quiet = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < quiet && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quiet = System.currentTimeMillis() + 1000;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens 离线数据管理 from the settings tab, as the app does. */
    public static OfflineDataFragment openOfflineData(NewMainActivity main) {
        // the main screen opens the book's local database once the server has named it
        LoginTest.await(BaseApplication::getHelper);
        Intent intent = ConnectSetTest.openFromSettings(main, R.id.offine);
        ActivityOfflineManage screen = Robolectric.buildActivity(ActivityOfflineManage.class, intent).setup().get();
        return (OfflineDataFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps 更新 and waits for the end of the download (the button reads 更新 again); returns the state line. */
    public static String download(OfflineDataFragment page) {
        tapDownload(page);
        TextView state = page.requireView().findViewById(R.id.offdata_state);
        TextView button = page.requireView().findViewById(R.id.download);
        // each table passes the main thread several times: poll often
        long end = System.currentTimeMillis() + 20000;
        while (!"更新".equals(button.getText().toString()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals("更新", button.getText().toString());
        // after a full download the rows are rebuilt from the database
        if (state.getText().toString().equals("离线数据下载:已完成")) {
            LoginTest.await(() -> state.getText().toString().equals("离线数据状态:已完成"));
        }
        return state.getText().toString();
    }

    /** Taps the download button (更新 or 中止): the log grows for half a second, then the service starts or stops. */
    private static void tapDownload(OfflineDataFragment page) {
        TextView button = page.requireView().findViewById(R.id.download);
        boolean starting = "更新".equals(button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (starting) assertEquals("中止", button.getText().toString());
    }

    /** One value of the live offline database. */
    public static String local(String sql, String... args) {
        SQLiteDatabase db = BaseApplication.getHelper().getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private String goodsOnServer() throws Exception {
        try (Connection c = stub.server.connect(); java.sql.ResultSet r = c.createStatement().executeQuery("select count(*) from 商品")) {
            r.next();
            return r.getString(1);
        }
    }

    private void onServer(String sql) throws Exception {
        try (Connection c = stub.server.connect(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @Test
    public void theSyncTablesAreDownloadedIntoTheLiveDatabase() throws Exception {
        OfflineDataFragment page = openOfflineData(LoginTest.logIn());
        assertEquals("离线数据状态:已完成", download(page));
        assertEquals(goodsOnServer(), local("select count(*) from products"));
        assertEquals("红星超市", local("select 名称 from Units where Unit_ID = 1"));
        assertEquals("58", local("select 售价1 from ProdAddition where prod_id = 1 and 换算率 = 24"));
        assertEquals("华盛商贸", local("select 帐套名称 from ZTlist where 帐套标识 = 'hsmy'"));
        assertTrue(BaseApplication.getHelper().hasTables());
        // the service reports the end in its notification
        NotificationManager notifications = (NotificationManager) page.requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String last = shadowOf(shadowOf(notifications).getNotification(2)).getContentText().toString();
        assertTrue(last, last.startsWith("下载成功,耗时"));
        TextView updated = page.requireView().findViewById(R.id.updatetime);
        LoginTest.await(() -> updated.getText().toString().matches("(?s)更新日期:\\d{4}-.*"));
    }

    @Test
    public void aFailedTableLeavesTheLiveDatabaseUntouched() throws Exception {
        OfflineDataFragment page = openOfflineData(LoginTest.logIn());
        // the areas, the last table but three, can't be read
        onServer("alter table 地区 rename to 地区旧");
        assertEquals("离线数据下载:失败", download(page));
        assertFalse(BaseApplication.getHelper().hasTables());
        assertEquals("0", local("select count(*) from sqlite_master where name in ('products', 'Units')"));
    }

    @Test
    public void aDownloadAfterAFailedOneRunsAgain() throws Exception {
        OfflineDataFragment page = openOfflineData(LoginTest.logIn());
        onServer("alter table 地区 rename to 地区旧");
        assertEquals("离线数据下载:失败", download(page));
        // the areas can be read again: the next tap downloads
        onServer("alter table 地区旧 rename to 地区");
        assertEquals("离线数据状态:已完成", download(page));
        assertTrue(BaseApplication.getHelper().hasTables());
        assertEquals(goodsOnServer(), local("select count(*) from products"));
        assertEquals("红星超市", local("select 名称 from Units where Unit_ID = 1"));
    }

    @Test
    public void stoppingTheDownloadLeavesTheLiveDatabaseUntouched() {
        OfflineDataFragment page = openOfflineData(LoginTest.logIn());
        tapDownload(page);
        // 中止: the run stops between pages and the copy is dropped
        assertEquals("离线数据下载:失败", download(page));
        TextView log = page.requireView().findViewById(R.id.scrollText);
        assertTrue(log.getText().toString().contains("任务已停止"));
        assertFalse(BaseApplication.getHelper().hasTables());
    }

    @Test
    public void theNextDownloadAsksFromTheLastEditTime() throws Exception {
        OfflineDataFragment page = openOfflineData(LoginTest.logIn());
        assertEquals("离线数据状态:已完成", download(page));
        // goods 1 edited after the download; goods 2 changed without a new edit time
        onServer("update 商品 set 名称 = '可口可乐(新)', editTime = 5000 where id = 1");
        onServer("update 商品 set 名称 = '农夫山泉(改)' where id = 2");
        assertEquals("离线数据状态:已完成", download(page));
        assertEquals("可口可乐(新)", local("select 名称 from products where Prod_ID = 1"));
        assertEquals("农夫山泉", local("select 名称 from products where Prod_ID = 2"));
        assertEquals(goodsOnServer(), local("select count(*) from products"));
    }

    @Test
    public void demoAccountsAreRefusedAndResetDropsTheTables() {
        NewMainActivity main = LoginTest.logIn();
        OfflineDataFragment page = openOfflineData(main);
        PrefsHelper.getPrefs(main).edit().putBoolean("demo", true).commit();
        page.requireView().findViewById(R.id.download).performClick();
        assertEquals("请在正式账套里使用该功能", Tiles.toast());
        PrefsHelper.getPrefs(main).edit().putBoolean("demo", false).commit();

        assertEquals("离线数据状态:已完成", download(page));
        page.requireView().findViewById(R.id.del).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(() -> "删除成功".equals(Tiles.toast()));
        assertFalse(BaseApplication.getHelper().hasTables());
        TextView state = page.requireView().findViewById(R.id.offdata_state);
        assertEquals("离线数据状态:未下载", state.getText().toString());
    }
}
