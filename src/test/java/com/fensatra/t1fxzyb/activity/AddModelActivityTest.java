/*
 * Drives the add-modules flow end to end against the stub server. It logs in, opens the main
 * screen's popup menu and follows the started intent into the module picker. It changes ticks
 * there and feeds the picker's result back to the main activity by hand. The home fragment is then
 * polled until its warning group fills and the count from the server shows on a badge. The row
 * helper lays out the recycler so that a view holder exists for a position before it is clicked.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import adapter.ListRecyclerAdapter;
import app.report.HomeFragment;
import app.report.MainScreen;
import entry.ShowItemKeys;

/** Adding home modules: the main screen's menu, the module picker, and the home grid after it. */
@RunWith(RobolectricTestRunner.class)
public class AddModelActivityTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void pickedModulesAppearOnTheHomeGridWithTheirWarningCounts() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        main.findViewById(R.id.action_view).performClick();
        // popupWindow is a private field of NewMainActivity, so it is read by reflection;
        // setAccessible must come before get or get throws IllegalAccessException.
        Field field = NewMainActivity.class.getDeclaredField("popupWindow");
        field.setAccessible(true);
        PopupWindow menu = (PopupWindow) field.get(main);
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.add_common_modules).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(AddModelActivity.class.getName(), pick.getComponent().getClassName());

        AddModelActivity picker = Robolectric.buildActivity(AddModelActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.list);
        // Rows are found with indexOf on a new ShowItemKeys, so this relies on its equality over
        // the number and key pair; a pair that is not listed gives -1, and get then throws.
        List<?> items = ((ListRecyclerAdapter<?>) list.getAdapter()).getItems();
        // the tiles already on the grid start ticked
        assertTrue(((ShowItemKeys) items.get(items.indexOf(new ShowItemKeys(0, "ywxs")))).isChoice());
        // A warning tile that is not yet on the grid starts unticked.
        assertFalse(((ShowItemKeys) items.get(items.indexOf(new ShowItemKeys(3, "负库存报警")))).isChoice());
        // untick 进货退货单, tick the whole 预警 group by its header
        row(list, items.indexOf(new ShowItemKeys(0, "jhthd"))).performClick();
        // The group's header row is addressed with -1, and its cb_all box is clicked rather than
        // the row itself; the assertion below expects all six warning tiles after it.
        row(list, items.indexOf(new ShowItemKeys(-1, "预警"))).findViewById(R.id.cb_all).performClick();
        picker.findViewById(R.id.action_view).performClick();
        // The picker reports its choice with result code 1, and the same code is handed back to
        // the main activity below.
        assertEquals(1, shadowOf(picker).getResultCode());

        // receiveResult delivers the picker's result intent to main as if the picker had finished,
        // matched to the original request intent.
        shadowOf(main).receiveResult(pick, 1, shadowOf(picker).getResultIntent());
        // The grid reloads asynchronously, so the test waits until the warning group is non-empty
        // before comparing its exact order.
        LoginTest.await(() -> !MainScreen.keys(home, ShowItemKeys.WARNING).isEmpty());
        assertEquals(Arrays.asList("负库存报警", "上限报警", "下限报警", "进货订单报警", "销售订单报警", "过生日会员查询"),
                MainScreen.keys(home, ShowItemKeys.WARNING));
        assertFalse(MainScreen.keys(home, ShowItemKeys.NEW_ORDER).contains("jhthd"));
        // the warnings' counts come from the server (Call 0): one goods item below zero
        LoginTest.await(() -> "1".equals(MainScreen.badge(home, ShowItemKeys.WARNING, "负库存报警")));
    }

    private static android.view.View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Without measure and layout on a 1080x1920 box the recycler binds no holders, and
        // findViewHolderForAdapterPosition returns null; await retries until a holder appears.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return LoginTest.await(() -> list.findViewHolderForAdapterPosition(position)).itemView;
    }
}
