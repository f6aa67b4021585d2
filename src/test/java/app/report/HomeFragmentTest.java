/*
 * Checks the home tile grid: the tiles each group shows, how the user's rights decide whether a
 * tile opens, and that a reorder made by dragging outlives a restart of the main activity.
 * MainScreen helpers read each group's keys, tap tiles and fetch view holders. The drag test calls
 * the ItemTouchHelper callback directly in the order a real gesture produces: select for drag,
 * move, clear, then go idle.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import entry.ShowItemKeys;

/** The home tile grid of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void tilesShowByGroupAndTheUsersRightsDecideWhichOpen() {
        // The sales user's rights give the split checked below, with purchase bills refused and
        // sales bills allowed.
        NewMainActivity main = LoginTest.logIn("sales", "sales123");
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        assertEquals("单据新增", ((ShowItemKeys) home.getItems().get(0)).getTitleName());
        List<String> newBills = MainScreen.keys(home, ShowItemKeys.NEW_ORDER);
        assertEquals(Arrays.asList("jhd", "ywxs", "jhthd"), newBills.subList(0, 3));
        // this edition has no order bills on the grid
        assertFalse(newBills.contains("ddxs"));
        // The order-query group must list the same keys in the same order as the new-bill group.
        assertEquals(newBills, MainScreen.keys(home, ShowItemKeys.ORDER_QUERY));

        // the user has no right to purchase bills (Call 85): the tile refuses
        assertNull(MainScreen.tap(main, home, ShowItemKeys.NEW_ORDER, "jhd"));
        // A refused tap returns no intent and shows the author_forbidden string as a toast.
        assertEquals(main.getString(R.string.author_forbidden), MainScreen.toast());
        // sales bills are allowed: the bill screen opens for bill type 1
        Intent bill = MainScreen.tap(main, home, ShowItemKeys.NEW_ORDER, "ywxs");
        assertEquals(BillActivity.class.getName(), bill.getComponent().getClassName());
        // The -1 default makes a missing extra fail instead of passing as 0.
        assertEquals(1, bill.getIntExtra("ordertypeid", -1));
    }

    @Test
    public void draggedTilesKeepTheirNewOrderAfterARestart() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        RecyclerView list = home.getView().findViewById(R.id.recyclerView);
        ItemTouchHelper.Callback touch = MainScreen.touchCallback(home);
        // long-press 销售单 (the phone buzzes), drag it onto 进货单 and drop it
        RecyclerView.ViewHolder from = MainScreen.holder(home, home.getItems().indexOf(new ShowItemKeys(0, "ywxs")));
        // Selecting a holder for drag starts the 100 ms vibration checked next.
        touch.onSelectedChanged(from, ItemTouchHelper.ACTION_STATE_DRAG);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        RecyclerView.ViewHolder to = MainScreen.holder(home, home.getItems().indexOf(new ShowItemKeys(0, "jhd")));
        // onMove returns true once the swap is accepted, and the order changes before the drop.
        assertTrue(touch.onMove(list, from, to));
        touch.clearView(list, from);
        // The new order is read only after the gesture has ended in the idle state.
        touch.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE);
        List<String> shown = MainScreen.keys(home, ShowItemKeys.NEW_ORDER);
        assertEquals(Arrays.asList("ywxs", "jhd", "jhthd"), shown.subList(0, 3));

        // a tile may not be dragged into a group header
        assertFalse(touch.onMove(list, MainScreen.holder(home, 1), MainScreen.holder(home, 0)));

        Intent start = LoginTest.mainScreen.getIntent();
        // The old main activity is fully destroyed before a new one starts from the same intent,
        // so the order checked afterwards cannot come from the old instance.
        LoginTest.mainScreen.pause().stop().destroy();
        NewMainActivity restarted = Robolectric.buildActivity(NewMainActivity.class, start).setup().get();
        // The lambda returns null until the pager has an adapter, so the wait retries until the
        // home page exists.
        HomeFragment again = LoginTest.await(() -> {
            ViewPager2 pager = restarted.findViewById(R.id.view_pager);
            return pager.getAdapter() == null ? null : MainScreen.page(restarted, HomeFragment.class);
        });
        assertEquals(shown, MainScreen.keys(again, ShowItemKeys.NEW_ORDER));
        // Only the dragged group changed: the order-query group still starts with jhd.
        assertEquals("jhd", MainScreen.keys(again, ShowItemKeys.ORDER_QUERY).get(0));
    }
}
