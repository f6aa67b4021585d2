/*
 * Exercises the new-partner form against a stub server whose tables the tests read and write
 * directly over JDBC. Every test reaches the form through openNewPartnerForm, and most then call
 * pickCategory, which drives the category chooser to a child category and feeds its result back;
 * only after that does the code field fill. The tests fill fields, click the toolbar's action view
 * to save, and check either the toast and the stored row or the refusal. The region and map-point
 * tests each build a picker from the recorded request intent, pick an entry, and return its result
 * to the form by hand.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.sql.Connection;
import java.sql.ResultSet;


/** Adding a partner from the partner list: next code of the picked category, pinyin initials, the server's refusal. */
@RunWith(RobolectricTestRunner.class)
public class AddOrEditCustomerTest {
    /**
     * Declared as a JUnit rule, so it wraps every test of the class; stub.server.connect gives the
     * tests direct JDBC access to the data the app reads.
     */
    @Rule public final StubServer stub = new StubServer();

    /** The partner list's add button (after the server grants the edit right) and the form it opens. */
    private static AddOrEditCustomer openNewPartnerForm() {
        CustomerManage partners = CustomerManageTest.openPartners();
        partners.findViewById(R.id.action_view).performClick();
        // The add button acts only after the server grants the edit right, so the started intent
        // is polled rather than read once.
        Intent add = LoginTest.await(() -> shadowOf(partners).getNextStartedActivity());
        // The test fails here if the list opened the form without the isaddnew flag.
        assertTrue(add.getBooleanExtra("isaddnew", false));
        return Robolectric.buildActivity(AddOrEditCustomer.class, add).setup().get();
    }

    /** Picks a category in CustTypeChoose the way the form opens it: 零售客户, then its 超市. */
    private static void pickCategory(AddOrEditCustomer form) {
        form.findViewById(R.id.category).performClick();
        // The recorded IntentForResult is used twice: to build the chooser and to route the
        // chooser's result back to the form.
        ShadowActivity.IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
        CustTypeChoose types = Robolectric.buildActivity(CustTypeChoose.class, choose.intent).setup().get();
        ListView list = types.findViewById(R.id.listView);
        // The chooser's rows load from the server; at least four must be present before row 1 can
        // be used.
        LoginTest.await(() -> list.getCount() >= 4);
        list.getAdapter().getView(1, null, list).findViewById(R.id.icon).performClick(); // 零售客户's arrow opens it
        // Opening a category takes main-looper time, so 500 ms of it are run before the child rows
        // are expected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // A fifth row means the opened category's child is listed, at adapter position 2 as
        // checked next.
        LoginTest.await(() -> list.getCount() >= 5);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("超市", ((TextView) row.findViewById(R.id.itemName)).getText().toString());
        ((RadioButton) row.findViewById(R.id.ratio)).performClick();
        types.findViewById(R.id.action_view).performClick();
        // The chooser confirms with result code 77, and that code is passed back to the form
        // unchanged.
        assertEquals(77, shadowOf(types).getResultCode());
        shadowOf(form).receiveResult(choose.intent, 77, shadowOf(types).getResultIntent());
    }

    @Test
    public void newPartnerGetsTheCategorysNextCodeAndIsSavedWithItsPinyin() throws Exception {
        AddOrEditCustomer form = openNewPartnerForm();
        pickCategory(form);
        EditText code = form.findViewById(R.id.custno);
        // The code field fills only after the category result is handled, through the server,
        // hence the wait for C004.
        LoginTest.await(() -> "C004".equals(code.getText().toString()));
        ((EditText) form.findViewById(R.id.custname)).setText("新华书店");
        ((EditText) form.findViewById(R.id.contact)).setText("马新");
        form.findViewById(R.id.action_view).performClick();
        // Saving goes to the server and back; on success the form finishes, which is the signal
        // that the save is done.
        LoginTest.await(form::isFinishing);
        assertEquals("添加成功", Tiles.toast());
        // The stored row is read straight from the stub's tables: the code, the pinyin initials,
        // the category id (4 for the category picked above) and the contact.
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 编码, 拼音码, 类别ID, 联系人 from 往来单位 where 名称 = '新华书店'")) {
            assertTrue(rs.next());
            assertEquals("C004", rs.getString(1));
            // XHSD is the first pinyin letter of each of the four characters of the name.
            assertEquals("XHSD", rs.getString(2));
            assertEquals(4, rs.getInt(3));
            assertEquals("马新", rs.getString(4));
        }
    }

    @Test
    public void savingANameInUseIsRefusedWithTheServersMessage() {
        AddOrEditCustomer form = openNewPartnerForm();
        pickCategory(form);
        EditText code = form.findViewById(R.id.custno);
        LoginTest.await(() -> "C004".equals(code.getText().toString()));
        ((EditText) form.findViewById(R.id.custname)).setText("红星超市");
        form.findViewById(R.id.action_view).performClick();
        // The refusal toast arrives after the server round trip, so the test first waits for any
        // toast to appear.
        LoginTest.await(() -> Tiles.toast() != null);
        assertEquals("添加失败：名称红星超市已存在", Tiles.toast());
        // On refusal the form stays open, with the user's input still in place.
        assertFalse(form.isFinishing());
    }

    @Test
    public void theRegionIsPickedFromTheRegionListAndSavedWithThePartner() throws Exception {
        try (Connection c = stub.server.connect()) {
            // A sixth region is inserted before the form opens, so the region list loaded later
            // holds six entries with this one last.
            c.createStatement().execute("insert into 地区 values (6,'3206','南京市浦口区')");
        }
        AddOrEditCustomer form = openNewPartnerForm();
        pickCategory(form);
        EditText code = form.findViewById(R.id.custno);
        LoginTest.await(() -> "C004".equals(code.getText().toString()));
        ((EditText) form.findViewById(R.id.custname)).setText("浦口粮油店");
        form.findViewById(R.id.location).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        EDchoiceActivility regions = Robolectric.buildActivity(EDchoiceActivility.class, pick.intent).setup().get();
        ListView list = regions.findViewById(R.id.containlist);
        // the regions in code order (Call 196), the new one last
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 6);
        // performItemClick positions count header views, so the sixth region sits at the header
        // count plus 5.
        list.performItemClick(null, list.getHeaderViewsCount() + 5, 0);
        // The region picker's own result code and intent are forwarded, whatever that code is.
        shadowOf(form).receiveResult(pick.intent, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        assertEquals("南京市浦口区", ((TextView) form.findViewById(R.id.location)).getText().toString());
        form.findViewById(R.id.action_view).performClick();
        LoginTest.await(form::isFinishing);
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select 所属地区ID from 往来单位 where 名称 = '浦口粮油店'")) {
            assertTrue(rs.next());
            // The partner row stores the region by its id, 6 as inserted above, not by its name.
            assertEquals(6, rs.getInt(1));
        }
    }

    /**
     * Depth-first search of a view tree that returns the first RecyclerView met, or null if there
     * is none; the location picker's list is found this way, by type rather than by id.
     */
    private static androidx.recyclerview.widget.RecyclerView firstRecycler(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) return (androidx.recyclerview.widget.RecyclerView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = firstRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theMapPointIsPickedFromThePlacesNearHere() {
        AddOrEditCustomer form = openNewPartnerForm();
        form.findViewById(R.id.addressLayout).performClick();
        ShadowActivity.IntentForResult map = shadowOf(form).getNextStartedActivityForResult();
        // The map page opens inside the generic fragment host, named by the className extra.
        assertEquals(app.report.LocationPickerFragment.class.getCanonicalName(), map.intent.getStringExtra("className"));
        // enableLocation runs before the picker is created and fixAt after it; the nearby places
        // then load for that coordinate.
        CustomerManageTest.enableLocation();
        BaseFragmentActivity picker = Robolectric.buildActivity(BaseFragmentActivity.class, map.intent).setup().get();
        CustomerManageTest.fixAt(32.0603, 118.7969);
        androidx.recyclerview.widget.RecyclerView places = firstRecycler(picker.getWindow().getDecorView());
        LoginTest.await(() -> places.getAdapter() != null && places.getAdapter().getItemCount() >= 2);
        // Measuring and laying out on a fixed box makes the recycler bind its first holders, which
        // otherwise stay null.
        places.measure(0, 0);
        places.layout(0, 0, 1000, 2000);
        LoginTest.await(() -> places.findViewHolderForAdapterPosition(0) != null);
        places.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.action_view).performClick();
        // Confirming the pick finishes the picker at once, so its result can be read without
        // waiting.
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(map.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The address field takes the formatted address of the first nearby place.
        assertEquals("江苏省南京市玄武区北京东路1号", ((EditText) form.findViewById(R.id.address)).getText().toString());
    }
}
