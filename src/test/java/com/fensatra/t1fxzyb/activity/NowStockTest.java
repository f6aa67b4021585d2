/*
 * Tests the stock query: the form opened from the kc tile, the stock list it starts, and the
 * per-warehouse stock of one goods. Other test classes can reuse the static helpers rows, column,
 * form and search. Some tests narrow the list with the goods picker, the saved filter mask, the
 * zero-stock switch, the category drawer, or a warehouse and tray picked in edition two. pick
 * fills a form field from its picker screen and hands the result back by hand, because Robolectric
 * delivers no activity results on its own.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adapter.BaseListAdapter;
import app.util.PrefsHelper;
import app.util.BillLoader;

/** Stock query: the form from the 库存 tile, then the stock list and the stock of one goods per warehouse. */
@RunWith(RobolectricTestRunner.class)
public class NowStockTest {
    /**
     * Each test gets a fresh stub server from the rule.
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // Clearing after each test stops data loaded in one test from being served to the next.
        BillLoader.clearCache(); // as the main screen does when the session ends
    }

    /** The rows a list screen holds (its adapter behind the list's header and footer). */
    static List<Map<String, String>> rows(SearchMenuActivity screen) {
        // Unwraps the HeaderViewListAdapter the list puts around the screen's BaseListAdapter; a
        // list without headers or footers would fail this cast.
        return ((BaseListAdapter) ((HeaderViewListAdapter) screen.listView.getAdapter()).getWrappedAdapter()).getItems();
    }

    /**
     * Keeps the row order and gives null for a row without the column, so tests can compare
     * toString output such as [a, b].
     */
    static List<String> column(List<Map<String, String>> rows, String name) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) values.add(row.get(name));
        return values;
    }

    /** Logs in and opens the stock query form from its tile. */
    static NowStockSearch form() {
        // The tile must open NowStockSearch before the screen is built from its intent.
        Intent intent = GoodsManageTest.tapTile(LoginTest.logIn(), "kc");
        assertEquals(NowStockSearch.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NowStockSearch.class, intent).setup().get();
    }

    /** Searches with the form as it stands and opens the stock list. */
    static NowStockList search(NowStockSearch form) {
        form.findViewById(R.id.search).performClick();
        // The search starts the list asynchronously, so the test waits for the started intent.
        Intent list = LoginTest.await(() -> shadowOf(form).getNextStartedActivity());
        assertEquals(NowStockList.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(NowStockList.class, list).setup().get();
    }

    @Test
    public void stockQueryListsTheStockAndOpensTheStockOfOneGoodsPerWarehouse() {
        NowStockList list = search(form());
        // The total line is checked only after all seven rows have loaded.
        LoginTest.await(() -> rows(list).size() == 7);
        assertEquals("现存量合计:837.00", ((TextView) list.findViewById(R.id.totalcount)).getText().toString());
        assertEquals("可口可乐", rows(list).get(0).get("商品名称"));
        // Position header count is the first data row.
        list.listView.performItemClick(null, list.listView.getHeaderViewsCount(), 0);
        Intent intent = LoginTest.await(() -> shadowOf(list).getNextStartedActivity());
        assertEquals(StockListDetal.class.getName(), intent.getComponent().getClassName());
        StockListDetal detail = Robolectric.buildActivity(StockListDetal.class, intent).setup().get();
        BaseListAdapter perWarehouse = (BaseListAdapter) ((HeaderViewListAdapter) detail.listView.getAdapter()).getWrappedAdapter();
        // The per-warehouse list loads on its own, so the test waits for its two rows.
        LoginTest.await(() -> perWarehouse.getItems().size() == 2);
        assertEquals("[主仓库, 门店仓]", column(perWarehouse.getItems(), "仓库名称").toString());
        assertEquals("[120, 24]", column(perWarehouse.getItems(), "现存量").toString());
    }

    @Test
    public void goodsPickerFillsTheGoodsOfTheStockQuery() {
        NowStockSearch form = form();
        form.findViewById(R.id.imageView).performClick();
        Intent intent = LoginTest.await(() -> shadowOf(form).getNextStartedActivity());
        // The image button opens the goods list in choice mode.
        assertTrue(intent.getBooleanExtra("choiceMode", false));
        GoodsManage picker = Robolectric.buildActivity(GoodsManage.class, intent).setup().get();
        LoginTest.await(() -> picker.listAdapter.getCount() > 1);
        // Header count + 1 selects the second data row, and the picker finishes with result code
        // 12.
        picker.listView.performItemClick(null, picker.listView.getHeaderViewsCount() + 1, 0);
        assertTrue(picker.isFinishing());
        assertEquals(12, shadowOf(picker).getResultCode());
        // The picker's result is handed to the form by hand, with the same request intent.
        shadowOf(form).receiveResult(intent, 12, shadowOf(picker).getResultIntent());
        assertEquals("农夫山泉", ((TextView) form.findViewById(R.id.goodsname)).getText().toString());
        // A second search with the picked goods lists only that goods.
        NowStockList list = search(form);
        LoginTest.await(() -> rows(list).size() == 1);
        assertEquals("600", rows(list).get(0).get("现存量"));
    }

    @Test
    public void filterBitsAndTheZeroStockSwitchNarrowTheList() {
        // 停用 unticked in the filter dialog's saved mask (bit i = item i: 正常, 停用, 停购, 停销).
        PrefsHelper.putLong(RuntimeEnvironment.getApplication(), NowStockList.class.getName(), 0b1101L);
        NowStockSearch form = form();
        NowStockList list = search(form);
        LoginTest.await(() -> rows(list).size() == 6);
        assertFalse(column(rows(list), "商品名称").contains("金号毛巾"));
        PrefsHelper.putLong(RuntimeEnvironment.getApplication(), NowStockList.class.getName(), 0b1111L);
        // A second search on the same form builds a new list, which reads the new mask.
        NowStockList all = search(form);
        LoginTest.await(() -> rows(all).size() == 7);
        // The title's popup: 过滤零库存 leaves out the goods with no stock (the disabled towel).
        all.titleView.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.change).performClick();
        LoginTest.await(() -> rows(all).size() == 6);
        assertTrue(column(rows(all), "商品名称").contains("白猫洗洁精"));
        assertFalse(column(rows(all), "商品名称").contains("金号毛巾"));
    }

    @Test
    public void theDrawerListsTheTopCategoriesAndOneNarrowsTheList() {
        NowStockList list = search(form());
        LoginTest.await(() -> rows(list).size() == 7);
        android.widget.ListView menu = CustomerManageTest.openDrawer(list);
        // the drawer's 全部 holds the top categories (Call 60 by parent id 0), not the children of 食品饮料
        int at = LoginTest.await(() -> {
            for (int i = 0; i < menu.getCount(); i++) {
                Map<?, ?> data = ((app.order.TreeNode<?>) menu.getItemAtPosition(i)).getData();
                if ("日化用品".equals(data.get("分类名称"))) return i;
            }
            return null;
        });
        // Clicks with the row view the adapter builds, its position and its id, as a real tap
        // would.
        menu.performItemClick(menu.getAdapter().getView(at, null, menu), at, menu.getItemIdAtPosition(at));
        LoginTest.await(() -> rows(list).size() == 2);
        assertEquals("[白猫洗洁精, 金号毛巾]", column(rows(list), "商品名称").toString());
    }

    /** Taps a field of the form, picks row [index] in the list it opens and hands the choice back. */
    private static void pick(NowStockSearch form, int field, int index) {
        form.findViewById(field).performClick();
        // The field starts its picker for a result; the request intent is kept so the result can
        // be matched to it.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        EDchoiceActivility picker = Robolectric.buildActivity(EDchoiceActivility.class, asked.intent).setup().get();
        android.widget.ListView rows = picker.findViewById(R.id.containlist);
        // Waits until the data rows, the count without headers and footers, exceed index; index 1
        // needs at least two data rows.
        LoginTest.await(() -> rows.getAdapter() != null
                && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() > index);
        rows.performItemClick(new android.view.View(picker), rows.getHeaderViewsCount() + index, 0);
        // The picker's result code and intent go back to the form as if the picker had returned.
        shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theTrayOfTheFormNarrowsTheList() throws Exception {
        // new data: 白猫洗洁精 is kept on 门店仓's A区02架 too, beside 可口可乐
        try (java.sql.Connection c = stub.server.connect()) {
            // The row is written through JDBC before login, so the query already sees it.
            c.createStatement().executeUpdate("insert into 商品货位 values (6, 2, 0)");
        }
        NewMainActivity main = LoginTest.logIn();
        // The tray field is used only in mode 2, and the finally block sets mode 16 again so later
        // tests are not affected.
        app.util.ModeFlags.setMode(2); // the tray row is of edition two
        try {
            NowStockSearch form = Robolectric.buildActivity(NowStockSearch.class, GoodsManageTest.tapTile(main, "kc")).setup().get();
            // The warehouse is picked first, then the tray; both pick their second data row.
            pick(form, R.id.stocktext, 1);
            pick(form, R.id.tray_name, 1);
            assertEquals("A区02架", ((TextView) form.findViewById(R.id.tray_name)).getText().toString());
            NowStockList list = search(form);
            LoginTest.await(() -> !rows(list).isEmpty());
            assertEquals("[可口可乐, 白猫洗洁精]", column(rows(list), "商品名称").toString());
        } finally {
            app.util.ModeFlags.setMode(16);
        }
    }
}
