package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;
import com.fensatra.t1fxzyb.activity.OrdersDetail;
import com.fensatra.t1fxzyb.activity.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import entry.ShowItemKeys;

/** The bill query of a bill type: its form, the bill list it opens (Call 89) and the bill a row opens. */
@RunWith(RobolectricTestRunner.class)
public class BillListTest {
    @Rule public final StubServer stub = new StubServer();

    /** The bill numbers the list shows, in order. */
    static List<String> numbers(OrderListFragment4 list) {
        List<String> numbers = new ArrayList<>();
        for (Object row : list.getAdapter().getItems()) numbers.add(((Map<?, ?>) row).get("单据编号").toString());
        return numbers;
    }

    /** The distinct values of a column of the list's rows. */
    static List<String> column(OrderListFragment4 list, String key) {
        List<String> values = new ArrayList<>();
        for (Object row : list.getAdapter().getItems()) {
            String value = String.valueOf(((Map<?, ?>) row).get(key));
            if (!values.contains(value)) values.add(value);
        }
        return values;
    }

    /** Opens the 销售单 query of the order-query page and returns its form. */
    static OrderListFragment3 salesQuery(NewMainActivity main, BaseFragmentActivity[] host) {
        OrderCategoryFragment orders = MainScreen.page(main, OrderCategoryFragment.class);
        Intent query = MainScreen.tap(main, orders, ShowItemKeys.ORDER_QUERY, "ywxs");
        host[0] = Forms.host(query);
        return Forms.top(host[0], OrderListFragment3.class);
    }

    @Test
    public void theFormsFilterListsTheMatchingBillsPagedAndARowOpensItsBill() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        BaseFragmentActivity[] host = new BaseFragmentActivity[1];
        OrderListFragment3 form = salesQuery(main, host);
        LocalDate today = LocalDate.now();
        Forms.date(form, R.id.starttime, today.minusDays(3));
        Forms.pick(host[0], form, "staffid", 1);
        assertEquals("李娜", Forms.shown(form, "staffid"));
        Forms.choose(form, "billState", 2);
        Forms.search(form);

        OrderListFragment4 list = Forms.top(host[0], OrderListFragment4.class);
        // the range and the values as the form set them; posted sales bills of 李娜 in it
        assertEquals(today.minusDays(3).toString(), list.getStartDate());
        assertEquals(today.toString(), list.getEndDate());
        assertEquals(1, list.getBillState());
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        List<String> all = numbers(list);
        assertTrue(all.containsAll(List.of("XS-0901", "XS-0002")));
        assertFalse(all.contains("XS-0001"));
        assertEquals(List.of("李娜"), column(list, "经手人"));
        assertEquals(List.of("已过账"), column(list, "单据状态"));
        assertEquals("销售单列表", list.getFragmentTitle());

        // one bill a page: the list asks for the next page when the footer is pulled
        list.setPageSize(1);
        list.reload();
        LoginTest.await(() -> list.getAdapter().getCount() == 1 && list.getPage() == 2);
        java.lang.reflect.Field footer = views.XListView.class.getDeclaredField("footerView");
        footer.setAccessible(true);
        ((View) footer.get(list.getBinding().containList)).performClick();
        LoginTest.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(all.subList(0, 2), numbers(list));
        assertEquals(3, list.getPage());

        // a row opens its bill
        views.XListView rows = list.getBinding().containList;
        rows.performItemClick(new View(host[0]), rows.getHeaderViewsCount(), 0);
        Intent bill = LoginTest.await(() -> shadowOf(host[0]).getNextStartedActivity());
        assertEquals(OrdersDetail.class.getName(), bill.getComponent().getClassName());
        assertEquals(all.get(0), bill.getStringExtra("单据编号"));
        assertEquals(1, bill.getIntExtra("ordertypeid", -1));
    }

    @Test
    public void theHomeGridsQueryTilesOpenByTheUsersRights() {
        NewMainActivity main = LoginTest.logIn("sales", "sales123");
        HomeFragment home = MainScreen.page(main, HomeFragment.class);
        // no module right to purchase bills: their query refuses
        assertNull(MainScreen.tap(main, home, ShowItemKeys.ORDER_QUERY, "jhd"));
        assertEquals(main.getString(R.string.author_forbidden), MainScreen.toast());
        BaseFragmentActivity host = Forms.host(MainScreen.tap(main, home, ShowItemKeys.ORDER_QUERY, "ywxs"));
        OrderListFragment3 form = Forms.top(host, OrderListFragment3.class);
        assertEquals("销售单", form.requireArguments().getString("name"));
        // drafts are open to the user: the list shows the sales drafts of today
        Forms.choose(form, "billState", 1);
        Forms.search(form);
        OrderListFragment4 list = Forms.top(host, OrderListFragment4.class);
        LoginTest.await(() -> list.getAdapter().getCount() > 0);
        assertTrue(numbers(list).contains("XS-0003"));
        assertEquals(List.of("草稿"), column(list, "单据状态"));
        // posted bills need 经营历程, which the user lacks
        Forms.choose(form, "billState", 2);
        org.robolectric.shadows.ShadowToast.reset();
        Forms.search(form);
        LoginTest.await(() -> MainScreen.toast() != null);
        assertEquals(main.getString(R.string.author_forbidden), MainScreen.toast());
    }
}
