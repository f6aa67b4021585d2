/*
 * Opens each stock alarm screen by tapping its tile on the main screen, waits for its rows to load
 * from the stub server, and checks the goods it lists. `open` ties a tile label to the screen
 * class it must start. The shelf-life test first changes the static mode so that its tile is
 * offered. `tearDown` puts the mode and the bill cache back, so nothing carries over to the next
 * test.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.ModeFlags;
import app.util.BillLoader;

/** The stock alarms, each from its warning tile: they list only what crosses the limit in the stub's data. */
@RunWith(RobolectricTestRunner.class)
public class StockAlarmTest {
    /**
     * The rule starts a fresh stub server for every test and points the app at it, so the alarm
     * data always starts from the same seed.
     */
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // The cache is static, so without clearing it the next test could see bills loaded here.
        BillLoader.clearCache(); // as the main screen does when the session ends
        // Resets the mode after the shelf-life test sets it to 2; without this, the later tests
        // would run with mode 2.
        ModeFlags.setMode(16);
    }

    /**
     * Tap a tile, then build the activity from the intent it started. The type check is the only
     * proof that the tile leads to that screen, because `buildActivity` would build the given
     * class whatever the intent's component says.
     */
    static <T extends SearchMenuActivity> T open(String tile, Class<T> type) {
        Intent intent = GoodsManageTest.tapTile(LoginTest.logIn(), tile);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void upperLimitListsTheGoodsAboveIt() {
        StockUpperLimit alarm = open("上限报警", StockUpperLimit.class);
        // The rows arrive from the server after `setup`, so the test waits until the list has at
        // least one row before it reads any.
        LoginTest.await(() -> !NowStockTest.rows(alarm).isEmpty());
        assertEquals("[农夫山泉]", NowStockTest.column(NowStockTest.rows(alarm), "商品名称").toString());
        assertEquals("100", NowStockTest.rows(alarm).get(0).get("超出数量"));
    }

    @Test
    public void lowerLimitListsTheGoodsBelowIt() {
        StockLowerLimit alarm = open("下限报警", StockLowerLimit.class);
        LoginTest.await(() -> !NowStockTest.rows(alarm).isEmpty());
        assertEquals("[金龙鱼调和油]", NowStockTest.column(NowStockTest.rows(alarm), "商品名称").toString());
        assertEquals("库存下限报警", alarm.titleView.getText().toString());
    }

    @Test
    public void negativeStockListsTheWarehouseBelowZero() {
        NegativeStore alarm = open("负库存报警", NegativeStore.class);
        LoginTest.await(() -> !NowStockTest.rows(alarm).isEmpty());
        assertEquals("[白猫洗洁精]", NowStockTest.column(NowStockTest.rows(alarm), "商品名称").toString());
        assertEquals("门店仓", NowStockTest.rows(alarm).get(0).get("仓库名称"));
    }

    @Test
    public void shelfLifeListsTheBatchNearItsEndAndOpensItsDetail() {
        // The shelf-life tile belongs to the edition of mode two (set by the licence side).
        ModeFlags.setMode(2);
        ShelfLife alarm = open("保质期报警", ShelfLife.class);
        LoginTest.await(() -> !NowStockTest.rows(alarm).isEmpty());
        assertEquals("[康师傅红烧牛肉面]", NowStockTest.column(NowStockTest.rows(alarm), "商品名称").toString());
        // Positions count header views too, so `getHeaderViewsCount()` is the position of the
        // first data row: with one header, position 1 is the first batch.
        alarm.listView.performItemClick(null, alarm.listView.getHeaderViewsCount(), 0);
        // The click starts the detail screen; the test polls until Robolectric records the started
        // intent.
        Intent intent = LoginTest.await(() -> shadowOf(alarm).getNextStartedActivity());
        GoodDetail detail = Robolectric.buildActivity(GoodDetail.class, intent).setup().get();
        ListView lines = detail.findViewById(R.id.listView);
        assertEquals("批号:B001", lines.getAdapter().getItem(2));
    }
}
