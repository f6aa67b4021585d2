/*
 * Tests the goods screens reached from the 报表 tab: GoodsManage's list and its filters, adding a
 * goods through GoodsAddActivity, and GoodsDescription with its pictures, prices, edit and share.
 * tapTile finds the ReportFormFragment page in the main screen's ViewPager2, lays out its
 * RecyclerView until the tile's holder exists, and clicks it. openGoods uses tapTile for the "sp"
 * tile and builds the GoodsManage it starts. Every step that waits on a network answer goes
 * through LoginTest.await, which idles the main looper until its condition holds.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.load.model.GlideUrl;
import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adapter.GoodsListAdapter;
import adapter.TabPagerAdapter;
import app.report.ImageViewerFragment;
import app.util.BillLoader;
import app.util.PrefsHelper;
import app.report.ReportFormFragment;
import entry.ShowItemKeys;

/** Goods: the list from its tile on the 报表 tab, its filter, and the detail of one goods. */
@RunWith(RobolectricTestRunner.class)
public class GoodsManageTest {
    @Rule public final StubServer stub = new StubServer();

    @After
    public void tearDown() {
        // The BillLoader cache is static, so it outlives the activities. Without this call, a
        // later test could see what this test's session loaded.
        BillLoader.clearCache(); // as the main screen does when the session ends
    }

    /** Taps the tile of this key (a report or a warning) on the 报表 tab and returns the intent it starts. */
    static Intent tapTile(NewMainActivity main, String key) {
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        List<Fragment> pages = ((TabPagerAdapter) pager.getAdapter()).getFragments();
        // If several pages are ReportFormFragment, the last one found is used.
        ReportFormFragment tab = null;
        for (Fragment f : pages) {
            if (f instanceof ReportFormFragment) tab = (ReportFormFragment) f;
        }
        // Switching without smooth scroll makes the page current at once; the wait below then
        // needs it resumed with its tile list filled.
        pager.setCurrentItem(pages.indexOf(tab), false);
        ReportFormFragment page = tab;
        LoginTest.await(() -> page.isResumed() && !page.getItems().isEmpty());
        int position = -1;
        for (int i = 0; i < tab.getItems().size(); i++) {
            ShowItemKeys item = (ShowItemKeys) tab.getItems().get(i);
            // Among matching items the last one wins, and items with a negative type are never
            // picked as the tile.
            if (key.equals(item.getModelKey()) && item.getType() >= 0) position = i;
        }
        assertTrue("tile " + key, position >= 0);
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        // Scrolling alone does not bind a holder here, so the wait measures and lays out the list
        // at 1080 by 4000 on each pass until the holder for the position exists.
        list.scrollToPosition(position);
        int at = position;
        LoginTest.await(() -> {
            list.measure(1080, 4000);
            list.layout(0, 0, 1080, 4000);
            return list.findViewHolderForAdapterPosition(at) != null;
        });
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        // The tile's click starts the next activity, which await polls for and returns.
        return LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
    }

    /** Logs in as this user (LoginTest.logIn's steps) and returns the main screen. */
    static NewMainActivity logInAs(String user, String password) {
        // Follows LoginTest.logIn's steps, but it neither checks the next activity's class nor
        // stores the controller in LoginTest.mainScreen.
        Login login = LoginTest.typeLogin(user, password);
        Intent next = LoginTest.await(() -> shadowOf(login).getNextStartedActivity());
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), MyService.class);
        MyService service = Robolectric.buildService(MyService.class, serviceIntent).create().get();
        // Registers MyService's binder with the shadow application, so the main screen's
        // bindService call receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                serviceIntent.getComponent(), service.onBind(serviceIntent));
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        // The main screen counts as ready once its pager has an adapter with at least one page.
        LoginTest.await(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 0);
        return main;
    }

    static List<String> names(GoodsListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Rows are maps keyed by column name; the cast expects 商品名称 to hold a String.
        for (Map<String, Object> row : adapter.getItems()) names.add((String) row.get("商品名称"));
        return names;
    }

    static GoodsManage openGoods(NewMainActivity main) {
        Intent intent = tapTile(main, "sp");
        // The "sp" tile must open GoodsManage, or the helper fails before building anything.
        assertEquals(GoodsManage.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GoodsManage.class, intent).setup().get();
    }

    @Test
    public void goodsListShowsTheGoodsAndTheNormalFilterLeavesOutDisabledOnes() {
        GoodsManage goods = openGoods(LoginTest.logIn());
        // The full list holds 7 goods. The R.id.exits filter drops one of them (金号毛巾), leaving 6
        // with 可口可乐 first.
        LoginTest.await(() -> goods.listAdapter.getCount() == 7);
        assertTrue(names(goods.listAdapter).contains("金号毛巾"));
        goods.findViewById(R.id.exits).performClick();
        LoginTest.await(() -> goods.listAdapter.getCount() == 6);
        assertEquals("可口可乐", names(goods.listAdapter).get(0));
        assertTrue(!names(goods.listAdapter).contains("金号毛巾"));
        // The title's popup turns the pictures of the list off, and the choice is kept.
        goods.titleView.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.modeswitch).performClick();
        // The pref is read with a default of true, so false proves that the switch wrote it.
        assertEquals(false, PrefsHelper.getPrivateSpValue(goods, "goodspicmode", true));
        // A hardware scanner's code (here a case barcode) searches the list.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.intent.action.SCANRESULT").putExtra("value", "16921168509253"));
        // The broadcast reaches the open list, which narrows to the single goods the code finds.
        LoginTest.await(() -> goods.listAdapter.getCount() == 1);
        assertEquals("[农夫山泉]", names(goods.listAdapter).toString());
    }

    @Test
    public void theCategoryDrawerFiltersTheGoods() {
        GoodsManage goods = openGoods(LoginTest.logIn());
        LoginTest.await(() -> goods.listAdapter.getCount() == 7);
        // Reuses CustomerManageTest's drawer helpers on the goods screen; the category 粮油调味 leaves
        // one goods.
        CustomerManageTest.tapCategory(CustomerManageTest.openDrawer(goods), "粮油调味");
        LoginTest.await(() -> goods.listAdapter.getCount() == 1);
        assertEquals("[金龙鱼调和油]", names(goods.listAdapter).toString());
    }

    @Test
    public void addGoodsSavesItAndTheListFindsIt() {
        GoodsManage goods = openGoods(LoginTest.logIn());
        LoginTest.await(() -> goods.listAdapter.getCount() == 7);
        // The action button starts GoodsAddActivity, whose form gets only a name, a unit and a
        // retail price here.
        goods.actionButton.performClick();
        Intent intent = LoginTest.await(() -> shadowOf(goods).getNextStartedActivity());
        assertEquals(GoodsAddActivity.class.getName(), intent.getComponent().getClassName());
        GoodsAddActivity add = Robolectric.buildActivity(GoodsAddActivity.class, intent).setup().get();
        ((TextView) add.findViewById(R.id.name)).setText("竹纤维毛巾");
        ((TextView) add.findViewById(R.id.unit)).setText("条");
        ((TextView) add.findViewById(R.id.retailprice)).setText("19.9");
        add.actionButton.performClick();
        // Saving finishes the add screen only after the save completes, so the wait is on
        // isFinishing.
        LoginTest.await(add::isFinishing);
        shadowOf(goods).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // After the result, the list narrows to one row: the new goods, with the code P008 it was
        // given.
        LoginTest.await(() -> goods.listAdapter.getCount() == 1);
        assertEquals("[竹纤维毛巾]", names(goods.listAdapter).toString());
        assertEquals("P008", goods.listAdapter.getItems().get(0).get("编码"));
    }

    @Test
    public void goodsDetailShowsTheFieldsAndPricesOfTheTappedGoods() {
        GoodsManage goods = openGoods(LoginTest.logIn());
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        ListAdapter rows = goods.listView.getAdapter();
        // Clicks the first data row past any header views, passing the adapter's own id for that
        // position.
        goods.listView.performItemClick(null, goods.listView.getHeaderViewsCount(), rows.getItemId(goods.listView.getHeaderViewsCount()));
        Intent intent = LoginTest.await(() -> shadowOf(goods).getNextStartedActivity());
        assertEquals(GoodsDescription.class.getName(), intent.getComponent().getClassName());
        GoodsDescription detail = Robolectric.buildActivity(GoodsDescription.class, intent).setup().get();
        TextView name = detail.findViewById(R.id.name);
        // The detail fills over the network, so each field is awaited before its text is checked;
        // the price is shown with two decimals.
        LoginTest.await(() -> name.getText().length() > 0);
        assertEquals("可口可乐", name.getText().toString());
        TextView retail = detail.findViewById(R.id.retailprice);
        LoginTest.await(() -> retail.getText().toString().startsWith("零售价"));
        assertEquals("零售价:3.00元", retail.getText().toString());
        assertEquals("产地:上海", ((TextView) detail.findViewById(R.id.origin)).getText().toString());
        // The pictures: one Imge.api address per stored picture, each answered with the picture.
        ImageViewerFragment images = LoginTest.await(() ->
                (ImageViewerFragment) detail.getSupportFragmentManager().findFragmentById(R.id.imageLayout));
        // The viewer fragment gets its picture addresses in the "urlPaths" argument, and the
        // second address must end with the Imge.api path and query.
        String[] urls = images.requireArguments().getStringArray("urlPaths");
        assertEquals(2, urls.length);
        assertTrue(urls[1], urls[1].endsWith("/Imge.api?UID=880001/华盛商贸&Prod=1,2,1"));
        // Decoding the fetched address gives a 4-pixel-wide bitmap, so the address serves an image
        // rather than an error page.
        assertEquals(4, picture(urls[1]).getWidth());
        // Tapping the picture opens the gallery with every picture.
        Fragment page = LoginTest.await(() -> images.getChildFragmentManager().getFragments().isEmpty() ? null
                : images.getChildFragmentManager().getFragments().get(0));
        page.requireView().performClick();
        Intent gallery = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals(ImageDetail.class.getName(), gallery.getComponent().getClassName());
        ImageDetail pictures = Robolectric.buildActivity(ImageDetail.class, gallery).setup().get();
        // The gallery screen is given the same two addresses as the detail's viewer.
        Fragment all = pictures.getSupportFragmentManager().findFragmentById(R.id.imageLayout);
        assertEquals(2, all.requireArguments().getStringArray("urlPaths").length);
        // More prices: every price of each unit of the goods.
        detail.findViewById(R.id.morePrice).performClick();
        Intent more = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        GoodsPriceChoose prices = Robolectric.buildActivity(GoodsPriceChoose.class, more).setup().get();
        // NowStockTest.rows reads the price list: 8 rows in all, with row 4 priced 58 for the unit
        // 箱.
        LoginTest.await(() -> NowStockTest.rows(prices).size() == 8);
        assertEquals("58", NowStockTest.rows(prices).get(4).get("价格"));
        assertEquals("箱", NowStockTest.rows(prices).get(4).get("单位名称"));
        // Share: the title bar's share button sends the name as text through the chooser.
        detail.findViewById(R.id.filter).performClick();
        Intent share = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        // The started intent wraps the real send intent in EXTRA_INTENT, so it is unwrapped before
        // its action and text are checked.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("名称:可口可乐\n"));
    }

    /** Fetches a picture the way Glide does, by its address. */
    static Bitmap picture(String url) {
        // A failed fetch becomes an AssertionError carrying the IOException, so callers need no
        // throws clause.
        try (InputStream in = new GlideUrl(url).toURL().openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void editGoodsFromItsDetailSavesAndReloadsIt() {
        GoodsManage goods = openGoods(LoginTest.logIn());
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        // Only the click position picks the row; the id passed is 0.
        goods.listView.performItemClick(null, goods.listView.getHeaderViewsCount(), 0);
        Intent intent = LoginTest.await(() -> shadowOf(goods).getNextStartedActivity());
        GoodsDescription detail = Robolectric.buildActivity(GoodsDescription.class, intent).setup().get();
        TextView retail = detail.findViewById(R.id.retailprice);
        // Waiting for the trailing 元 means the goods is loaded before the edit button is pressed,
        // so the edit form opens filled.
        LoginTest.await(() -> retail.getText().toString().endsWith("元"));
        detail.actionButton.performClick();
        Intent edit = LoginTest.await(() -> shadowOf(detail).getNextStartedActivity());
        assertEquals(GoodsAddActivity.class.getName(), edit.getComponent().getClassName());
        GoodsAddActivity add = Robolectric.buildActivity(GoodsAddActivity.class, edit).setup().get();
        assertEquals("可口可乐", ((TextView) add.findViewById(R.id.name)).getText().toString());
        ((TextView) add.findViewById(R.id.retailprice)).setText("3.5");
        add.actionButton.performClick();
        LoginTest.await(add::isFinishing);
        // The add screen reports an edit with result code 136, and the same code is handed back to
        // the detail.
        assertEquals(136, shadowOf(add).getResultCode());
        shadowOf(detail).receiveResult(edit, 136, shadowOf(add).getResultIntent());
        // The detail reloads after the result: the typed 3.5 is shown as 3.50.
        LoginTest.await(() -> retail.getText().toString().equals("零售价:3.50元"));
    }

    @Test
    public void goodsDetailHidesThePricesTheUserHasNoRightTo() {
        // The sales user lacks some price rights, so parts of the detail are masked.
        GoodsManage goods = openGoods(logInAs("sales", "sales123"));
        LoginTest.await(() -> goods.listAdapter.getCount() > 0);
        goods.listView.performItemClick(null, goods.listView.getHeaderViewsCount(), 0);
        Intent intent = LoginTest.await(() -> shadowOf(goods).getNextStartedActivity());
        GoodsDescription detail = Robolectric.buildActivity(GoodsDescription.class, intent).setup().get();
        TextView retail = detail.findViewById(R.id.retailprice);
        LoginTest.await(() -> retail.getText().toString().endsWith("元"));
        assertEquals("零售价:3.00元", retail.getText().toString());
        // The retail price is shown, but the member price and the lowest selling price are masked
        // as *** for this user.
        assertEquals("会员价:***", ((TextView) detail.findViewById(R.id.memberprice)).getText().toString());
        assertEquals("最低售价:***", ((TextView) detail.findViewById(R.id.recentsp)).getText().toString());
        // 最近进价 needs the cost right too, which this user lacks.
        assertEquals("最近进价:***", ((TextView) detail.findViewById(R.id.recentpp)).getText().toString());
    }
}
