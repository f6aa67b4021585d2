/*
 * Follows the goods ranking from the main screen to its result list. The test taps the "ph" report
 * tile and builds the Ranking activity from the intent that the tap starts, because Robolectric
 * only records started intents and does not launch them. It then waits for the
 * RankingGoodsFragment view and clicks the button in its rank header, which starts the filter
 * form. In the form, the Forms helpers set a start date ten days back and run the search. The test
 * then checks that the GoodsSalesRankingFragment shown next carries the title and the date range
 * as arguments.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.Ranking;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import entry.ShowItemKeys;

/** The filter forms of the ranking tabs: the header of a ranking opens its form, the form its ranking list. */
@RunWith(RobolectricTestRunner.class)
public class RankingFilterTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void theGoodsRankingsFormOpensTheRankingListWithItsRange() {
        NewMainActivity main = LoginTest.logIn();
        ReportFormFragment reports = MainScreen.page(main, ReportFormFragment.class);
        Intent tile = MainScreen.tap(main, reports, ShowItemKeys.REPORT, "ph");
        Ranking ranking = Robolectric.buildActivity(Ranking.class, tile).setup().get();
        // Returns null until a RankingGoodsFragment with a created view is attached, so the wait
        // ends only when the header button can be found.
        View header = LoginTest.await(() -> {
            for (Fragment f : ranking.getSupportFragmentManager().getFragments()) {
                if (f instanceof RankingGoodsFragment && f.getView() != null) {
                    return f.getView().findViewById(R.id.rank_layout).findViewById(R.id.imageButton);
                }
            }
            return null;
        });
        header.performClick();
        // The header click starts the form as a new activity, whose intent is taken from the
        // ranking activity's shadow.
        Intent form = LoginTest.await(() -> shadowOf(ranking).getNextStartedActivity());
        assertEquals(StatsFilterFragment.class.getName(), form.getStringExtra("className"));
        // The form's intent names StatsFilterFragment, so the fragment is looked up in a host
        // built from that intent.
        BaseFragmentActivity host = Forms.host(form);
        StatsFilterFragment filter = Forms.top(host, StatsFilterFragment.class);
        Forms.date(filter, R.id.starttime, LocalDate.now().minusDays(10));
        Forms.search(filter);
        GoodsSalesRankingFragment list = Forms.top(host, GoodsSalesRankingFragment.class);
        assertEquals("商品销售排行榜列表", list.requireArguments().getString("title"));
        // LocalDate.toString gives the ISO form yyyy-MM-dd, the same text the form is expected to
        // pass; the end date is expected to stay at today's default.
        assertEquals(LocalDate.now().minusDays(10).toString(), list.requireArguments().getString("startdate"));
        assertEquals(LocalDate.now().toString(), list.requireArguments().getString("enddate"));
    }
}
