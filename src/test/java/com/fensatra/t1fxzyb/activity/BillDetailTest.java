/*
 * Tests the bill detail screen as reached from the home page's audit tile: the audit list, then
 * AuditDetail. tapHomeTile, openAuditedBill, awaitBillData, texts, clickText and toast are
 * package-visible static helpers that other tests can call too. setUp and tearDown clear the
 * BillLoader cache, and setUp also empties FileProvider's static root cache, because static state
 * outlives a single test in the same JVM. The tests cover display and dialing, attachment
 * download, three delete outcomes, copying into a new bill, the audit history tab under a mode
 * flag, a receipt's account tab and which line-list fragment each bill type gets.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.report.HomeFragment;
import app.util.MapParcelable;
import entry.ShowItemKeys;

/** Bill detail, reached from the main screen's audit tile: audit list, then one bill. */
@RunWith(RobolectricTestRunner.class)
public class BillDetailTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillLoader.clearCache();  // a fresh process: no rights cached by an earlier test's login
        clearFileProviderRoots();
    }

    /** A fresh process: FileProvider keeps the roots it found, and each test here has other folders. */
    static void clearFileProviderRoots() {
        try {
            // sCache is a private static field, so it is read reflectively with a null receiver.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of leaving stale roots in
            // place.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();  // leave no user's rights behind for the next test
    }

    /** Puts one tile of a kind (3 warning, 4 audit) on the home page, as its item picker hands back, and taps it. */
    static Intent tapHomeTile(NewMainActivity main, int kind, String key) {
        // If several HomeFragments exist, the last one listed wins; if none does, the call on home
        // below throws a NullPointerException.
        HomeFragment home = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) home = (HomeFragment) f;
        }
        // This mimics the item picker's result: a map from the tile kind to a list holding the one
        // key, sent as a MapParcelable under "picked" with request code 1.
        Map<Object, Object> picked = new HashMap<>();
        List<String> keys = new ArrayList<>();
        keys.add(key);
        picked.put(kind, keys);
        Intent data = new Intent().putExtra("picked", new MapParcelable(picked));
        home.handleActivityResult(1, Activity.RESULT_OK, data);
        RecyclerView list = home.requireView().findViewById(R.id.recyclerView);
        LoginTest.await(() -> true);
        // Exact 1080×1920 specs make the RecyclerView bind the visible tiles; positions with no
        // bound holder are skipped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The tile is recognised by its visible text containing the key, not by its position.
            if (holder != null && texts(holder.itemView).contains(key)) {
                holder.itemView.performClick();
                return LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
            }
        }
        // The message lists every visible text in the list, to show which tiles were there.
        throw new AssertionError("no tile " + key + " among " + texts(list));
    }

    static String texts(View view) {
        // Walks depth first and appends each visible TextView's text followed by '|', e.g.
        // "名称:X|联系人:Y|"; only the TextView's own visibility is checked, and ViewGroups are always
        // descended into.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The latest toast's text (DialogUtils keeps one toast whose view is the text). */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns "" when no toast has been shown, so callers can call contains or equals without
        // a null check.
        return t == null ? "" : ((TextView) t.getView()).getText().toString();
    }

    /** Logs in, taps the audit tile of a bill type and opens the first bill of its list. */
    static AuditDetail openAuditedBill(String billType, String billNo) {
        NewMainActivity main = LoginTest.logIn();
        Intent audit = tapHomeTile(main, ShowItemKeys.AUDIT, billType);
        assertEquals(CommonAuditList.class.getName(), audit.getComponent().getClassName());
        CommonAuditList list = Robolectric.buildActivity(CommonAuditList.class, audit).setup().get();
        // The bill number is only used to wait until the list has loaded; item 0 is then opened,
        // so the bill sought must be listed first.
        LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains(billNo));
        list.onListItemClick(0);
        Intent detail = LoginTest.await(() -> shadowOf(list).getNextStartedActivity());
        assertEquals(AuditDetail.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(AuditDetail.class, detail).setup().get();
    }

    /** Waits for the paid accounts (Call 137), which print, share, edit and copy wait for too. */
    static void awaitBillData(OrdersDetail bill) {
        // Passing an AuditDetail here shows that it extends OrdersDetail; the private flag
        // dataLoaded is polled reflectively until it is true.
        LoginTest.await(() -> {
            try {
                java.lang.reflect.Field loaded = OrdersDetail.class.getDeclaredField("dataLoaded");
                loaded.setAccessible(true);
                return loaded.getBoolean(bill);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void billDetailShowsHeaderAndLinesAndDialsThePartner() {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
        String shown = texts(bill.getWindow().getDecorView());
        // Because texts joins with '|', this checks that these values sit in adjacent text views
        // in this order.
        assertTrue(shown, shown.contains("白猫洗洁精|规格:1.5kg|型号:瓶装|编码:P006|单价:11.5"));
        assertTrue(shown, shown.contains("(瓶)|金额:57.5"));
        assertTrue(shown.contains("名称:佳佳便利店|联系人:周佳"));
        bill.findViewById(R.id.custlayout).performClick();
        // The customer block opens a popup, tellayout then opens another, and phone_layout inside
        // that one starts the dial; each lookup takes the latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tellayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.phone_layout).performClick();
        Intent chooser = shadowOf(bill).getNextStartedActivity();
        // The dial intent arrives wrapped in a chooser, so it is unpacked from EXTRA_INTENT.
        Intent dial = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:025-83000002", dial.getDataString());
    }

    @Test
    public void attachmentsAreListedAndOneDownloadsIntoAFile() throws Exception {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        bill.findViewById(R.id.attachments).performClick();
        androidx.fragment.app.DialogFragment chooser = LoginTest.await(() ->
                (androidx.fragment.app.DialogFragment) bill.getSupportFragmentManager().findFragmentByTag("attachments"));
        android.widget.ListView rows = LoginTest.await(() -> chooser.getView() == null ? null : chooser.getView().findViewById(R.id.listView));
        // The row is taken from the adapter directly, so the ListView needs no layout.
        View row = rows.getAdapter().getView(0, null, rows);
        assertTrue(texts(row).startsWith("客户要求'加急'.txt|"));
        clickText(row, "查看");
        // The saved file keeps the attachment's name, quotes included, in the external cache
        // directory, and its bytes are compared as UTF-8 text.
        java.io.File file = new java.io.File(bill.getExternalCacheDir(), "客户要求'加急'.txt");
        Intent open = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        assertEquals("佳佳便利店：今天下午送到。", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /**
     * Clicks every TextView in the subtree whose text equals the given one, not just the first
     * match.
     */
    static void clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void deleteAfterConfirmationRemovesTheDraft() throws Exception {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        // Delete first shows a confirmation dialog; only its positive button sends the request,
        // after which the activity finishes with RESULT_OK.
        bill.onDeleteClicked();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(bill::isFinishing);
        assertEquals("删除成功！", toast());
        assertEquals(Activity.RESULT_OK, shadowOf(bill).getResultCode());
    }

    @Test
    public void deleteOfADraftPaidInCashRemovesItWithItsAccount() throws Exception {
        // the draft has been paid 100 in cash
        try (java.sql.Connection c = stub.server.connect()) {
            c.createStatement().executeUpdate("insert into 单据账户 values (6, 1, 100)");
        }
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        // The paid accounts must be loaded before deleting, since the delete has to remove them
        // along with the bill.
        awaitBillData(bill);
        bill.onDeleteClicked();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        LoginTest.await(bill::isFinishing);
        assertEquals("删除成功！", toast());
        try (java.sql.Connection c = stub.server.connect(); java.sql.ResultSet rs = c.createStatement().executeQuery(
                "select (select count(*) from 单据 where id = 6) + (select count(*) from 单据账户 where 单据ID = 6)")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void deleteRefusedByTheServerKeepsTheBillOpen() throws Exception {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        // meanwhile the draft is posted elsewhere
        try (java.sql.Connection c = stub.server.connect()) {
            // The status changes after the screen has loaded it as a draft, so the refusal can
            // only come from the server.
            c.createStatement().executeUpdate("update 单据 set 单据状态 = 1 where id = 6");
        }
        bill.onDeleteClicked();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast carries both the failure prefix and the server's reason, and the activity
        // stays open.
        LoginTest.await(() -> toast().contains("删除失败"));
        assertTrue(toast().contains("单据已过账，不能删除"));
        assertTrue(!bill.isFinishing());
    }

    @Test
    public void copyHandsTheBillToBillEntryAsANewBill() {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("白猫洗洁精"));
        awaitBillData(bill);
        // The copy is handed over through the static BillUtils.cachedBundle; rebuilt as BillData
        // it has order id 0 (a new bill) and the bill's one line.
        bill.onActionButtonClicked();
        Intent entry = LoginTest.await(() -> shadowOf(bill).getNextStartedActivity());
        assertEquals(BillActivity.class.getName(), entry.getComponent().getClassName());
        app.bill.BillData copy = new app.bill.BillData(app.util.BillUtils.cachedBundle);
        assertEquals(0, copy.getOrderid());
        assertEquals(1, copy.getList1().size());
        assertEquals("白猫洗洁精", ((Map) copy.getList1().get(0)).get("商品名称"));
    }
    @Test
    public void theFullEditionAddsTheAuditHistoryTab() {
        NewMainActivity main = LoginTest.logIn();
        // the edition that shows audit history runs behind the licence check; start past it
        app.util.ModeFlags.setMode(2);
        try {
            CommonAuditList list = Robolectric.buildActivity(CommonAuditList.class,
                    tapHomeTile(main, ShowItemKeys.AUDIT, "销售订单")).setup().get();
            LoginTest.await(() -> texts(list.getWindow().getDecorView()).contains("XD-0001"));
            list.onListItemClick(0);
            AuditDetail bill = Robolectric.buildActivity(AuditDetail.class,
                    LoginTest.await(() -> shadowOf(list).getNextStartedActivity())).setup().get();
            ((androidx.viewpager2.widget.ViewPager2) bill.findViewById(R.id.viewpage)).setCurrentItem(2, false);
            LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("一级审核通过，待二级审核"));
            String shown = texts(bill.getWindow().getDecorView());
            assertTrue(shown, shown.contains("审核历史"));
            assertTrue(shown, shown.contains("审核人:王明|审核结果:审核通过"));
        } finally {
            app.util.ModeFlags.setMode(16);
        }
    }

    @Test
    public void theAccountTabOfAReceiptListsItsAccounts() throws Exception {
        // new data: a receipt awaiting audit, paid into two accounts
        try (java.sql.Connection c = stub.server.connect(); java.sql.Statement st = c.createStatement()) {
            // Bill 950 of type 101 has amount 700, which equals the two account rows inserted
            // next, 400 + 300.
            st.executeUpdate("insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 往来单位ID, 经手人ID, 部门ID, 制单人ID, 金额,"
                    + " 已结金额, 单据状态, 审核状态, 摘要) values (950, 'SK-0950', 101, current_date, 2, 2, 2, 2, 700, 700, 0, 4, '')");
            st.executeUpdate("insert into 单据账户 values (950, 2, 400), (950, 1, 300)");
        }
        AuditDetail bill = openAuditedBill("收款单", "SK-0950");
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("工商银行"));
        String shown = texts(bill.getWindow().getDecorView());
        assertTrue(shown, shown.contains("账户明细"));
        // Account 1, the row with 300, is the one listed with this label.
        assertTrue(shown, shown.contains("现金|金额:300"));
    }

    @Test
    public void theLineListFollowsTheBillKind() {
        // LinkedHashMap keeps the listed order; types 1 and 6 share the default fragment, and
        // create picks the class from the "ordertypeid" argument alone.
        Map<Integer, Class<?>> expected = new java.util.LinkedHashMap<>();
        expected.put(1, billdetail.DefaultDetailFragment.class);
        expected.put(6, billdetail.DefaultDetailFragment.class);
        expected.put(2, billdetail.OrderDetailFragment.class);
        expected.put(7, billdetail.SerialDetailFragment.class);
        expected.put(119, billdetail.GoodsDetailFragment.class);
        expected.put(101, billdetail.ReturnDetailFragment.class);
        expected.put(102, billdetail.WriteOffDetailFragment.class);
        expected.put(159, billdetail.TransferDetailFragment.class);
        expected.put(1002, billdetail.BatchDetailFragment.class);
        for (Map.Entry<Integer, Class<?>> kind : expected.entrySet()) {
            android.os.Bundle args = new android.os.Bundle();
            args.putInt("ordertypeid", kind.getKey());
            assertEquals("type " + kind.getKey(), kind.getValue(), app.report.BaseOrderListFragment.create(args).getClass());
        }
    }
}
