/*
 * Tests the member-card screens under Robolectric against the StubServer rule: the card search
 * from the vip tile, password-protected cards, choosing a card for a bill, refusing a card that
 * can't be used, and the birthday list. Robolectric doesn't launch started activities, so each
 * step pops the started intent and builds the next screen from it by hand. searchAllCards, rowOf
 * and typePassword are shared by the tests. rowOf returns a data index, so callers add the list's
 * header count before clicking. typePassword waits for the newest password dialog, fills it and
 * confirms it.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import app.util.MapParcelable;
import views.XListView;

/** Member cards (会员卡查询 tile and the card picker of a bill) and members with a birthday (warning tile). */
@RunWith(RobolectricTestRunner.class)
public class MemberShipTest {
    /**
     * JUnit makes a new rule instance for each test, so each test gets its own server.
     */
    @Rule public final StubServer stub = new StubServer();

    /** The 会员卡查询 tile, search with every field empty: the card list. */
    private static MemberShipResult searchAllCards() {
        NewMainActivity main = LoginTest.logIn();
        MemberShipSearch search = Robolectric.buildActivity(MemberShipSearch.class, Tiles.open(main, "vip")).setup().get();
        search.findViewById(R.id.search).performClick();
        // getNextStartedActivity removes the intent from the queue, so one intent serves one
        // screen.
        Intent results = shadowOf(search).getNextStartedActivity();
        MemberShipResult cards = Robolectric.buildActivity(MemberShipResult.class, results).setup().get();
        XListView list = cards.findViewById(R.id.containlist);
        // Rows arrive asynchronously, so the test waits for at least three before any row is
        // looked up by card number.
        LoginTest.await(() -> CustomerManageTest.rows(list) >= 3);
        return cards;
    }

    /**
     * Returns the index among the data rows, without headers, matching CustomerManageTest.row; a
     * card number absent from the list fails the test with that number.
     */
    private static int rowOf(XListView list, String cardNo) {
        for (int i = 0; i < CustomerManageTest.rows(list); i++) {
            if (cardNo.equals(CustomerManageTest.row(list, i).get("卡号"))) return i;
        }
        throw new AssertionError(cardNo + " not listed");
    }

    private static void typePassword(String password) {
        // Returning null keeps await polling until a password dialog is up.
        AlertDialog dialog = LoginTest.await(() -> {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            // Walks the shown dialogs newest first, and isShowing skips dismissed ones, so a
            // second call finds the new dialog and not the one closed by the first call.
            for (int i = shown.size() - 1; i >= 0; i--) {
                android.app.Dialog d = shown.get(i);
                if (d instanceof AlertDialog && d.isShowing() && firstEditText(d.getWindow().getDecorView()) != null) {
                    return (AlertDialog) d;
                }
            }
            return null;
        });
        EditText field = firstEditText(dialog.getWindow().getDecorView());
        field.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted on the main looper, so callers can assert on its
        // outcome right away.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order; returns null when the tree holds no EditText.
     */
    private static EditText firstEditText(android.view.View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void cardSearchListsTheCardsAndOpensTheDetail() {
        MemberShipResult cards = searchAllCards();
        XListView list = cards.findViewById(R.id.containlist);
        // The list position is the header count plus the data index; with one header and the card
        // at index 1, the click goes to position 2.
        list.performItemClick(null, list.getHeaderViewsCount() + rowOf(list, "VIP0002"), 0);
        Intent detailIntent = shadowOf(cards).getNextStartedActivity();
        assertEquals(MemberShipDetail.class.getName(), detailIntent.getComponent().getClassName());
        MemberShipDetail detail = Robolectric.buildActivity(MemberShipDetail.class, detailIntent).setup().get();
        TextView holder = detail.findViewById(R.id.cardhost);
        // The detail fills its labels after a load, so the test waits for the holder label before
        // comparing.
        LoginTest.await(() -> holder.getText().toString().startsWith("持卡人"));
        assertEquals("持卡人:冯磊", holder.getText().toString());
        assertEquals("储值余额:0.00", ((TextView) detail.findViewById(R.id.cardmoney)).getText().toString());
    }

    @Test
    public void aCardWithAPasswordOpensOnlyAfterTheRightPassword() {
        MemberShipResult cards = searchAllCards();
        XListView list = cards.findViewById(R.id.containlist);
        list.performItemClick(null, list.getHeaderViewsCount() + rowOf(list, "VIP0001"), 0);
        // A wrong password must start nothing.
        typePassword("0000");
        assertNull(shadowOf(cards).getNextStartedActivity());
        typePassword("1234");
        // After the right password the detail may start later, so the test waits for it.
        Intent detail = LoginTest.await(() -> shadowOf(cards).getNextStartedActivity());
        Map<?, ?> card = ((MapParcelable) detail.getParcelableExtra("iteminfo")).getMap();
        assertEquals("钱芳", card.get("持卡人"));
    }

    @Test
    public void choosingACardForABillChecksItAndReturnsIt() {
        LoginTest.logIn();
        // Built the way a bill asks for a card, with department, date and order type extras.
        Intent forBill = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MemberShipCheck.class)
                .putExtra("departid", 2).putExtra("orderdate", "2026-01-05").putExtra("ordertypeid", 1);
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, forBill).setup().get();
        ((EditText) check.findViewById(R.id.cardno)).setText("VIP0002");
        check.findViewById(R.id.confirm).performClick();
        Intent results = LoginTest.await(() -> shadowOf(check).getNextStartedActivity());
        // ischoose puts the result list in picking mode.
        assertTrue(results.getBooleanExtra("ischoose", false));
        MemberShipResult cards = Robolectric.buildActivity(MemberShipResult.class, results).setup().get();
        XListView list = cards.findViewById(R.id.containlist);
        LoginTest.await(() -> CustomerManageTest.rows(list) == 1);
        // The adapter builds the single row's view, so its buttons can be clicked directly.
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.spec).performClick(); // 查看详情
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment info = (DialogFragment) cards.getSupportFragmentManager().findFragmentByTag("vipcardinfo");
        assertEquals("持卡人:冯磊", ((TextView) info.getView().findViewById(R.id.cardhost)).getText().toString());
        info.dismiss();
        // Tapping the row selects the card, and the action button returns it, finishing the screen
        // with RESULT_OK and the card under membercard.
        row.findViewById(R.id.background).performClick();
        cards.findViewById(R.id.action_view).performClick();
        LoginTest.await(cards::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(cards).getResultCode());
        Map<?, ?> card = ((MapParcelable) shadowOf(cards).getResultIntent().getParcelableExtra("membercard")).getMap();
        assertEquals("VIP0002", card.get("卡号"));
    }

    @Test
    public void aStoppedCardIsRefusedForABill() {
        LoginTest.logIn();
        Intent forBill = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MemberShipCheck.class)
                .putExtra("departid", 2).putExtra("orderdate", "2026-01-05");
        MemberShipCheck check = Robolectric.buildActivity(MemberShipCheck.class, forBill).setup().get();
        ((EditText) check.findViewById(R.id.cardno)).setText("VIP0003");
        check.findViewById(R.id.confirm).performClick();
        // The refusal is shown only as a toast, and no result list is started.
        LoginTest.await(() -> "此会员卡不可使用".equals(Tiles.toast()));
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    @Test
    public void birthdayWarningListsTheMembersAndOpensOne() {
        NewMainActivity main = LoginTest.logIn();
        Intent intent = Tiles.open(main, "过生日会员查询");
        MembersBirthday members = Robolectric.buildActivity(MembersBirthday.class, intent).setup().get();
        XListView list = members.findViewById(R.id.containlist);
        // Waits for at least one row, then asserts exactly one, so a slow load isn't counted as an
        // empty list.
        LoginTest.await(() -> CustomerManageTest.rows(list) >= 1);
        assertEquals(1, CustomerManageTest.rows(list));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        MemberDetail detail = Robolectric.buildActivity(MemberDetail.class, shadowOf(members).getNextStartedActivity())
                .setup().get();
        assertEquals("会员名称:钱芳", ((TextView) detail.findViewById(R.id.membername)).getText().toString());
        assertEquals("消费金额:2360.00", ((TextView) detail.findViewById(R.id.consumemoney)).getText().toString());
    }
}
