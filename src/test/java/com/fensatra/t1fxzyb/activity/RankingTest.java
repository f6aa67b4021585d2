package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.lite.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.Fragment;

import app.report.GoodsRankingFragment;
import app.report.RankGoodsFragment;
import app.util.ModeFlags;
import app.util.BillLoader;
import stubserver.ErpServer;

/** The rankings, reached from their tile on the main screen's report tab. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    private ErpServer server;

    @Before
    public void setUp() {
        server = ErpServer.start(0);
        LoginTest.pointAt(server);
        // Rights are cached per login (the app clears them on logging out); these tests log in as more than one user.
        BillLoader.clearCache();
    }

    @After
    public void tearDown() {
        server.stop();
        BillLoader.clearCache();
    }

    static Ranking openRanking() {
        Intent intent = DailyReportTest.openTile("ph");
        assertEquals(Ranking.class.getName(), intent.getComponent().getClassName());
        Ranking ranking = Robolectric.buildActivity(Ranking.class, intent).setup().get();
        LoginTest.await(() -> ranking.tabTitles != null);
        return ranking;
    }

    @After
    public void resetEdition() {
        ModeFlags.setMode(16);
    }

    @Test
    public void behindTheLicenceEveryTabTheUserHasRightsTo() {
        // The edition the licence side would grant; with none, only the goods ranking shows (test below).
        ModeFlags.setMode(1);
        Ranking ranking = openRanking();
        assertEquals("[商品排行, 客户排行, 业务员排行]", Arrays.toString(ranking.tabTitles));
        // Today the customer 阳光餐饮 bought the most, and the staff member 李娜 sold the most and took in the most.
        assertEquals("阳光餐饮", firstToday(ranking, RankGoodsFragment.class, "最大交易额"));
        assertEquals("李娜", firstToday(ranking, GoodsRankingFragment.class, "最大销售额"));
        assertEquals("李娜", firstToday(ranking, GoodsRankingFragment.class, "最多回款"));
    }

    /** The name on the first card of this type in today's section of a tab. */
    static String firstToday(Ranking ranking, Class<? extends Fragment> tab, String type) {
        return LoginTest.await(() -> {
            for (Fragment f : ranking.getSupportFragmentManager().getFragments()) {
                if (!tab.isInstance(f) || f.getView() == null) continue;
                ViewGroup today = f.getView().findViewById(R.id.todaylayout);
                for (int i = 0; i < today.getChildCount(); i++) {
                    if (type.equals(((TextView) today.getChildAt(i).findViewById(R.id.typename)).getText().toString()))
                        return ((TextView) today.getChildAt(i).findViewById(R.id.name)).getText().toString();
                }
            }
            return null;
        });
    }

    @Test
    public void goodsTabRanksTheGoodsSoldTodayAndThisMonth() {
        Ranking ranking = openRanking();
        assertEquals("[商品排行]", Arrays.toString(ranking.tabTitles));
        ViewGroup today = LoginTest.await(() -> {
            ViewGroup v = ranking.findViewById(R.id.todaylayout);
            return v != null && v.getChildCount() > 0 ? v : null;
        });
        // Today's only posted sale is two barrels of oil for 118 at a cost of 48 each.
        assertEquals(3, today.getChildCount());
        assertEquals("最多销量", ((TextView) today.getChildAt(0).findViewById(R.id.typename)).getText().toString());
        assertEquals("金龙鱼调和油", ((TextView) today.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("毛利:22.00", ((TextView) today.getChildAt(2).findViewById(R.id.money)).getText().toString());
    }

    @Test
    public void aCardOpensItsFullRanking() {
        Ranking ranking = openRanking();
        ViewGroup today = LoginTest.await(() -> {
            ViewGroup v = ranking.findViewById(R.id.todaylayout);
            return v != null && v.getChildCount() > 0 ? v : null;
        });
        today.getChildAt(1).findViewById(R.id.imageButton).performClick();
        Intent intent = shadowOf(ranking).getNextStartedActivity();
        assertEquals(RankingMore.class.getName(), intent.getComponent().getClassName());
        assertEquals("今日金额排行", intent.getStringExtra("title"));
        RankingMore more = Robolectric.buildActivity(RankingMore.class, intent).setup().get();
        ListView list = more.findViewById(R.id.listView);
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Only today's rows of its type: one goods sold today.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("金龙鱼调和油", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("商品名称"));
    }
}
