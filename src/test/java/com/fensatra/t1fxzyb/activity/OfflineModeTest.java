package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.network.ApiQueryParams;
import app.network.OfflinePriceSource;
import app.network.PriceSourceFactory;
import app.util.PrefsHelper;
import data.DataLoader;
import entry.SqlDataResponse;

/** Offline mode: the screens read the downloaded data, and bill rows are priced by PriceResolver. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        BaseApplication.setHelper(null);
    }

    @After
    public void tearDown() {
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("offlinemode", false).commit();
    }

    /** Logs in, downloads the offline data and goes offline. */
    private NewMainActivity offline() {
        NewMainActivity main = LoginTest.logIn();
        assertEquals("离线数据状态:已完成", OfflineDataTest.download(OfflineDataTest.openOfflineData(main)));
        PrefsHelper.getPrefs(main).edit().putBoolean("offlinemode", true).commit();
        return main;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Map) names.add(String.valueOf(((Map<?, ?>) adapter.getItem(i)).get("名称")));
        }
        return names;
    }

    @Test
    public void thePartnerPickerShowsTheDownloadedPartners() throws Exception {
        NewMainActivity main = offline();
        // changed on the server after the download: offline, the picker still shows the downloaded name
        try (Connection c = stub.server.connect(); Statement s = c.createStatement()) {
            s.execute("update 往来单位 set 名称 = '红星超市(总店)' where id = 1");
        }
        Intent intent = ConnectSetTest.openFromSettings(main, R.id.order_defult);
        DefultOrderSet set = Robolectric.buildActivity(DefultOrderSet.class, intent).setup().get();
        set.findViewById(R.id.customertext).performClick();
        Intent pick = shadowOf(set).getNextStartedActivityForResult().intent;
        // the picker lists once the device has located itself
        CustomerManageTest.enableLocation();
        CustomerManage picker = Robolectric.buildActivity(CustomerManage.class, pick).setup().get();
        CustomerManageTest.fixAt(32.0101, 118.7301);
        ListView list = picker.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null && !names(list).isEmpty());
        assertEquals("红星超市", names(list).get(0));
        assertTrue(names(list).contains("宏达日化"));
        assertTrue(!names(list).contains("红星超市(总店)"));
    }

    /** Call 94 for goods 1 in unit 2 (箱 of 24) on a bill of this type at this price level, one piece. */
    private static Map<String, String> price(NewMainActivity main, int billType, int level) {
        DataLoader loader = PriceSourceFactory.create(main, 1);
        assertTrue(loader instanceof OfflinePriceSource);
        List<Object> p = Arrays.asList(billType, 1, 1, 2, level, 1, 1, "2026-01-05", 1, 0, "", 2, "1", 1, 0, -1, -1, -1, "", "",
                0, 0);
        Object[] answer = new Object[1];
        loader.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 94, new ApiQueryParams(new ArrayList<>(p)))
                .subscribe(main.getLifecycle(), r -> answer[0] = r, e -> answer[0] = e);
        LoginTest.await(() -> answer[0]);
        @SuppressWarnings("unchecked")
        Map<String, String> row = (Map<String, String>) ((SqlDataResponse) answer[0]).toMapList().get(0);
        return row;
    }

    @Test
    public void offlineBillRowsArePricedByThePriceRulesOfTheDownloadedData() {
        NewMainActivity main = offline();
        // a sale by the system rules: the goods' default (first) sale price of the unit
        Map<String, String> sale = price(main, 1, 0);
        assertEquals("58", sale.get("单价").replaceAll("\\.?0+$", ""));
        assertEquals("默认商品价格", sale.get("取价类型"));
        assertEquals("100", sale.get("折扣"));
        // the weighted cost of the stock in the warehouse
        assertEquals("1.80000000", sale.get("成本价"));
        // a purchase: the purchase price of the unit
        assertEquals("43.2", price(main, 0, 0).get("单价").replaceAll("0+$", ""));
        // a chosen price level: 预设售价2 is the retail price of the unit, 3.00 a can
        Map<String, String> level = price(main, 1, 2);
        assertEquals("72", level.get("单价").replaceAll("\\.?0+$", ""));
        assertEquals("预设售价2", level.get("取价类型"));
    }
}
