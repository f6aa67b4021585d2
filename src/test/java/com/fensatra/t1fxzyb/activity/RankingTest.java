/*
 * Drives the ranking screen under Robolectric and checks what each tab shows and which screen each
 * card or row opens. openRanking opens the report tile, builds Ranking from that intent and waits
 * until tabTitles is set; every other helper depends on this. clickToday and openToday switch to
 * mode 1 first so all tabs exist, then look for a card by its typename text, searching only
 * fragments of one class. openFirstRow carries a list screen on to the activity its first row
 * starts, so tests can walk from the ranking to the full ranking to a detail screen. ModeFlags and
 * the BillLoader cache are static, so both are reset around every test.
 */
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.Fragment;

import app.report.GoodsRankingFragment;
import app.report.RankGoodsFragment;
import app.util.ModeFlags;
import app.util.BillLoader;

/** The rankings, reached from their tile on the main screen's report tab. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own StubServer
     * through this instance rule.
     */
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        // Rights are cached per login (the app clears them on logging out); these tests log in as more than one user.
        BillLoader.clearCache();
    }

    @After
    public void tearDown() {
        // Clearing the cache again after each test keeps rights cached by this class's logins away
        // from whatever test runs next.
        BillLoader.clearCache();
    }

    /**
     * The tile "ph" must start Ranking, and the activity is built from that same intent so its
     * extras reach it. tabTitles stays null until the screen has set up its tabs. Returning before
     * that point would leave firstToday and clickToday with no fragments to search.
     */
    static Ranking openRanking() {
        Intent intent = DailyReportTest.openTile("ph");
        assertEquals(Ranking.class.getName(), intent.getComponent().getClassName());
        Ranking ranking = Robolectric.buildActivity(Ranking.class, intent).setup().get();
        LoginTest.await(() -> ranking.tabTitles != null);
        return ranking;
    }

    @After
    public void resetEdition() {
        // ModeFlags is static, so every test ends back in mode 16. Tests that never set a mode
        // depend on this; for example, goodsTabRanksTheGoodsSoldTodayAndThisMonth expects only the
        // goods tab.
        ModeFlags.setMode(16);
    }

    @Test
    public void behindTheLicenceEveryTabTheUserHasRightsTo() {
        // The edition the licence side would grant; with none, only the goods ranking shows (test below).
        ModeFlags.setMode(1);
        Ranking ranking = openRanking();
        // Arrays.toString renders the titles as "[a, b, c]", so this check fixes both which tabs
        // appear and their order.
        assertEquals("[商品排行, 客户排行, 业务员排行]", Arrays.toString(ranking.tabTitles));
        // Today the customer 阳光餐饮 bought the most, and the staff member 李娜 sold the most and took in the most.
        assertEquals("阳光餐饮", firstToday(ranking, RankGoodsFragment.class, "贡献最大"));
        // Cards are found by fragment class, not by tab title: the staff cards are looked up in
        // GoodsRankingFragment and the customer card in RankGoodsFragment.
        assertEquals("李娜", firstToday(ranking, GoodsRankingFragment.class, "成单最多"));
        assertEquals("李娜", firstToday(ranking, GoodsRankingFragment.class, "回款最多"));
    }

    /** The name on the first card of this type in today's section of a tab. */
    static String firstToday(Ranking ranking, Class<? extends Fragment> tab, String type) {
        // LoginTest.await runs the lambda again until it returns non-null, so null here means "not
        // loaded yet" rather than a failure. For each fragment of the wanted class, every child of
        // todaylayout is treated as a card. The first card whose typename equals type gives back
        // its name text. For example, tab GoodsRankingFragment with type "成单最多" returns the name
        // on that card.
        return LoginTest.await(() -> {
            for (Fragment f : ranking.getSupportFragmentManager().getFragments()) {
                // Fragments that have no view yet are skipped; calling findViewById on a null view
                // would throw instead of letting await retry.
                if (!tab.isInstance(f) || f.getView() == null) continue;
                ViewGroup today = f.getView().findViewById(R.id.todaylayout);
                for (int i = 0; i < today.getChildCount(); i++) {
                    // Each child of todaylayout is expected to hold TextViews with the ids
                    // typename and name; both casts rely on that.
                    if (type.equals(((TextView) today.getChildAt(i).findViewById(R.id.typename)).getText().toString()))
                        return ((TextView) today.getChildAt(i).findViewById(R.id.name)).getText().toString();
                }
            }
            // Returning null makes await try again, so a slow load only delays the test until
            // await gives up.
            return null;
        });
    }

    @Test
    public void goodsTabRanksTheGoodsSoldTodayAndThisMonth() {
        Ranking ranking = openRanking();
        // With mode 16 restored after each test and no mode set here, only the goods tab appears.
        assertEquals("[商品排行]", Arrays.toString(ranking.tabTitles));
        // With a single tab, the first todaylayout in the activity belongs to the goods fragment.
        // Waiting for at least one child keeps the test from asserting on a section that has not
        // been filled yet.
        ViewGroup today = LoginTest.await(() -> {
            ViewGroup v = ranking.findViewById(R.id.todaylayout);
            return v != null && v.getChildCount() > 0 ? v : null;
        });
        // Today's only posted sale is two barrels of oil for 118 at a cost of 48 each.
        assertEquals(3, today.getChildCount());
        assertEquals("销量最大", ((TextView) today.getChildAt(0).findViewById(R.id.typename)).getText().toString());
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
        // Child 1 is the second card. Its imageButton starts that card's full ranking, titled by
        // the "title" extra checked below.
        today.getChildAt(1).findViewById(R.id.imageButton).performClick();
        // getNextStartedActivity returns the intent the click started without launching anything,
        // so the test builds RankingMore from it with its extras intact.
        Intent intent = shadowOf(ranking).getNextStartedActivity();
        assertEquals(RankingMore.class.getName(), intent.getComponent().getClassName());
        assertEquals("今日金额排行", intent.getStringExtra("title"));
        RankingMore more = Robolectric.buildActivity(RankingMore.class, intent).setup().get();
        ListView list = more.findViewById(R.id.listView);
        // The adapter's count includes header and footer views, so the wait is for at least one
        // data row beyond them.
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // Only today's rows of its type: one goods sold today.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Data rows start right after the headers, hence the position getHeaderViewsCount(). Each
        // item is a map keyed by column name.
        assertEquals("金龙鱼调和油", ((Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount())).get("商品名称"));
    }

    /** Behind the licence, clicks the card of this type in today's section of a tab and opens the full ranking it starts. */
    static RankingMore openToday(Class<? extends Fragment> tab, String type) {
        // clickToday sets mode 1 itself, so callers of openToday do not need to set it.
        Intent intent = clickToday(tab, type);
        assertEquals(RankingMore.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(RankingMore.class, intent).setup().get();
    }

    /** Behind the licence, clicks the card of this type in today's section of a tab and returns the intent it starts. */
    static Intent clickToday(Class<? extends Fragment> tab, String type) {
        // Mode 1 has to be set before openRanking, because the tabs are chosen when the screen
        // opens.
        ModeFlags.setMode(1);
        Ranking ranking = openRanking();
        // Uses the same search as firstToday but returns the card view itself, so its button can
        // be clicked.
        android.view.View card = LoginTest.await(() -> {
            for (Fragment f : ranking.getSupportFragmentManager().getFragments()) {
                if (!tab.isInstance(f) || f.getView() == null) continue;
                ViewGroup today = f.getView().findViewById(R.id.todaylayout);
                for (int i = 0; i < today.getChildCount(); i++)
                    if (type.equals(((TextView) today.getChildAt(i).findViewById(R.id.typename)).getText().toString()))
                        return today.getChildAt(i);
            }
            return null;
        });
        card.findViewById(R.id.imageButton).performClick();
        return shadowOf(ranking).getNextStartedActivity();
    }

    /** Taps the first row of a list screen and builds the screen it starts. */
    static <T extends android.app.Activity> T openFirstRow(android.app.Activity list, Class<T> next) {
        // The rows are read before row 0 is tapped; the list returned here is not used.
        DailyReportTest.rows(list);
        DailyReportTest.tapRow(list, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Fails early if the row led to some other screen, before that screen is built as next's
        // type.
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    @Test
    public void aCustomersContributionOpensItsSalesOfTheDay() {
        RankingMore more = openToday(RankGoodsFragment.class, "贡献最大");
        assertEquals("阳光餐饮", DailyReportTest.rows(more).get(0).get("名称"));
        java.util.List<Map<?, ?>> bills = DailyReportTest.rows(openFirstRow(more, SalesStatisicList.class));
        assertEquals("XS-0901", bills.get(0).get("单据编号"));
        DailyReportTest.assertAmount("118", bills.get(0).get("金额"));
    }

    @Test
    public void aCustomersArrearsOpenItsReceivable() {
        RankingMore more = openToday(RankGoodsFragment.class, "欠款最多");
        // The top row is kept so the arrears screen can be checked against it.
        Map<?, ?> top = DailyReportTest.rows(more).get(0);
        RankingMostArrears arrears = openFirstRow(more, RankingMostArrears.class);
        Map<?, ?> row = DailyReportTest.rows(arrears).get(0);
        assertEquals(top.get("名称"), row.get("客户名称"));
        // The ranking's amount must equal the customer's receivable balance. String.valueOf is
        // used because map values come back as Object.
        DailyReportTest.assertAmount(String.valueOf(top.get("金额")), row.get("应收余额"));
    }

    @Test
    public void aStaffMembersDealsOpenTheirSales() {
        RankingMore deals = openToday(GoodsRankingFragment.class, "成单最多");
        java.util.List<Map<?, ?>> sales = DailyReportTest.rows(openFirstRow(deals, MostDeal.class));
        assertEquals("XS-0901", sales.get(0).get("单据编号"));
        DailyReportTest.assertAmount("118", sales.get(0).get("合计折后金额"));
    }

    @Test
    public void aStaffMembersReceiptsOpenTheirReceiptBills() {
        RankingMore receipts = openToday(GoodsRankingFragment.class, "回款最多");
        java.util.List<Map<?, ?>> bills = DailyReportTest.rows(openFirstRow(receipts, MostBack.class));
        assertEquals("SK-0901", bills.get(0).get("单据编号"));
        DailyReportTest.assertAmount("500", bills.get(0).get("金额"));
    }

    @Test
    public void aGoodsRowOpensItsSalesLines() {
        Ranking ranking = openRanking();
        ViewGroup today = LoginTest.await(() -> {
            ViewGroup v = ranking.findViewById(R.id.todaylayout);
            return v != null && v.getChildCount() > 0 ? v : null;
        });
        // Child 0 is the volume card, so its full ranking lists goods. The first goods row then
        // opens that goods' sales lines.
        today.getChildAt(0).findViewById(R.id.imageButton).performClick();
        RankingMore more = Robolectric.buildActivity(RankingMore.class, shadowOf(ranking).getNextStartedActivity()).setup().get();
        ListItemDetail detail = openFirstRow(more, ListItemDetail.class);
        java.util.List<Map<?, ?>> lines = DailyReportTest.rows(detail);
        // The two barrels of oil sold today on XS-0901.
        assertEquals(1, lines.size());
        assertEquals("XS-0901", lines.get(0).get("单据编号"));
        DailyReportTest.assertAmount("2", lines.get(0).get("数量"));
        DailyReportTest.assertAmount("118", lines.get(0).get("金额"));
    }

    @Test
    public void staffSalesRankingOpensAStaffMembersSales() {
        // This card opens StaffSalesRanking rather than RankingMore. clickToday is used here
        // because openToday asserts that RankingMore is started.
        Intent intent = clickToday(GoodsRankingFragment.class, "业务员成单金额排行");
        assertEquals(StaffSalesRanking.class.getName(), intent.getComponent().getClassName());
        StaffSalesRanking staff = Robolectric.buildActivity(StaffSalesRanking.class, intent).setup().get();
        ListView list = staff.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("李娜", first.get("职员名称"));
        // The position getHeaderViewsCount() is the first data row. The row view is passed as
        // null, so the list's click handler must work without it.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent deals = shadowOf(staff).getNextStartedActivity();
        assertEquals(MostDeal.class.getName(), deals.getComponent().getClassName());
        // A default of false means the assertion fails if the salesRank extra is missing.
        assertEquals(true, deals.getBooleanExtra("salesRank", false));
        java.util.List<Map<?, ?>> sales = DailyReportTest.rows(Robolectric.buildActivity(MostDeal.class, deals).setup().get());
        assertEquals("XS-0901", sales.get(0).get("单据编号"));
        // When MostDeal is opened from the staff sales ranking, the total is read from 合计成交金额, not
        // from 合计折后金额 as in aStaffMembersDealsOpenTheirSales.
        DailyReportTest.assertAmount("118", sales.get(0).get("合计成交金额"));
    }

    @Test
    public void newMembersCardListsTheCardsOpenedToday() {
        Intent intent = clickToday(RankGoodsFragment.class, "新增会员");
        assertEquals(RankingNewMember.class.getName(), intent.getComponent().getClassName());
        java.util.List<Map<?, ?>> cards = DailyReportTest.rows(Robolectric.buildActivity(RankingNewMember.class, intent).setup().get());
        // Exactly one card was opened today.
        assertEquals(1, cards.size());
        assertEquals("冯磊", cards.get(0).get("持卡人"));
    }
}
