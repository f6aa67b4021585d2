/*
 * Opens the partner cost statistics from its tile on the report tab, then narrows the list with
 * the categories in its side drawer. `tapCategory` opens the drawer if it is closed, runs the main
 * looper in 50 ms steps until the category appears, and clicks it as a user would. `rows` counts
 * data rows only. With the stub's seed, one partner has a fee today: choosing a category without
 * it empties the list, and choosing its own category brings that one row back.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import app.order.TreeNode;
import app.report.MainScreen;
import app.report.ReportFormFragment;
import entry.ShowItemKeys;

/** 往来单位费用统计: the partner categories of its drawer (Call 61) narrow the partners' costs (Call 174). */
@RunWith(RobolectricTestRunner.class)
public class PartnerCostListTest {
    @Rule public final StubServer stub = new StubServer();

    static int rows(ListView list) {
        // Header and footer views are counted by the adapter but hold no data, so they are
        // subtracted; a list with no adapter yet counts as 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Opens the drawer and taps its category of this name once it lists it. */
    static void tapCategory(PartnerCostList costs, String name) {
        DrawerLayout drawer = costs.findViewById(R.id.drawerlayout);
        ListView menu = costs.findViewById(R.id.menulist);
        // Opened only when closed, since tapping the menu button on an open drawer may close it
        // again.
        if (!drawer.isDrawerOpen(menu)) costs.findViewById(R.id.menu).performClick();
        View decor = costs.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Each round advances the main looper by 50 ms so that posted work, such as the drawer's
        // opening and the category load, can run, and draws the window. Returning null makes
        // `await` try again.
        int at = LoginTest.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
            for (int i = 0; i < menu.getCount(); i++) {
                // Drawer items are `TreeNode`s whose data is a map for a category; the name is
                // matched against its 名称 entry.
                Object data = ((TreeNode<?>) menu.getItemAtPosition(i)).getData();
                if (data instanceof Map && name.equals(((Map<?, ?>) data).get("名称"))) return i;
            }
            return null;
        });
        // A row view is built from the adapter for the click, so the item listener receives a real
        // view together with the position and id.
        menu.performItemClick(menu.getAdapter().getView(at, null, menu), at, menu.getItemIdAtPosition(at));
    }

    @Test
    public void aCategoryOfTheDrawerNarrowsThePartners() {
        NewMainActivity main = LoginTest.logIn();
        // The tap may return the screen's intent at once; if it returns null or another screen's
        // intent, the next started activities are polled until one is for `PartnerCostList`.
        Intent first = MainScreen.tap(main, MainScreen.page(main, ReportFormFragment.class), ShowItemKeys.REPORT, "wldwfytj");
        Intent intent = first != null && PartnerCostList.class.getName().equals(first.getComponent().getClassName()) ? first
                : LoginTest.await(() -> {
                    Intent next = shadowOf(main).getNextStartedActivity();
                    return next != null && PartnerCostList.class.getName().equals(next.getComponent().getClassName()) ? next : null;
                });
        PartnerCostList costs = Robolectric.buildActivity(PartnerCostList.class, intent).setup().get();
        ListView list = costs.findViewById(R.id.containlist);
        // Unfiltered, the seed gives one partner with a cost: 阳光餐饮.
        LoginTest.await(() -> rows(list) == 1);
        // today's fee was charged to 阳光餐饮, a 餐饮客户: the retail customers have none
        tapCategory(costs, "零售客户");
        LoginTest.await(() -> rows(list) == 0);
        tapCategory(costs, "餐饮客户");
        LoginTest.await(() -> rows(list) == 1);
        // Position `getHeaderViewsCount()` is the first data row; the view is built fresh from the
        // adapter instead of being read from the list's children.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("名称:阳光餐饮", ((TextView) row.findViewById(R.id.product_name)).getText().toString());
    }
}
