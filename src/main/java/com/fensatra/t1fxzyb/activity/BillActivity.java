/*
 * Builds the entry screen of one bill. The bill data comes from the cached bundle or the extras,
 * and createPages picks, by bill type, a header fragment, one row fragment and the presenter that
 * drives them, all shown in a ViewPager2. A fragment lifecycle callback waits until every page has
 * its view, then starts the presenter with the defaults, offers to restore an unsaved snapshot
 * and, in mode 1, goes straight to the row pager. switchMode swaps between the bill pages and a
 * second pager with one BillDetailFragment per row. Leaving with rows asks first and writes a
 * snapshot that the next new bill of the type can restore.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.bill.BaseMarker;
import app.bill.BillBaseFragment;
import app.bill.BillActionListener2;
import app.bill.BillCostFragment;
import app.bill.BillData;
import app.bill.BillDetailFragment;
import app.bill.BillDetailView;
import app.bill.BillEditPresenter;
import app.bill.BillEventBinder;
import app.bill.BillFormFields;
import app.bill.BillFormFragment2;
import app.bill.BillGoodsController;
import app.bill.BillItem;
import app.bill.BillItemsPresenter;
import app.bill.BillPresenter;
import app.bill.BillPriceHandler;
import app.bill.BranchReceiveForm;
import app.bill.DeliveryOrderListFragment;
import app.bill.GoodsListFragment;
import app.bill.GoodsSelectFragment;
import app.bill.InstOrderQueryFragment;
import app.bill.OrderQueryBill;
import app.bill.PurchaseItemsPage;
import app.bill.ReceiptBillForm;
import app.bill.SalesBillForm;
import app.bill.SalesItemsPage;
import app.bill.SalesSettleFragment;
import app.bill.StockBillPresenter;
import app.bill.StockImportFragment;
import app.report.BillSettingDetailFragment;
import app.report.BillSettingMainFragment;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;
import entry.BillShownItem;

/**
 * Hosts the entry of one bill. BillLoader.startBill (and the bill detail pages) put the bill type,
 * its name and the defaults in the extras and the whole bundle in BillUtils.cachedBundle.
 *
 * Page 0 of the pager is the header of the bill, the pages after it its row lists; a row opens
 * the row pager (switchMode with a ListMode) where each row shows all its fields.
 */
public class BillActivity extends BaseActivity {
    /**
     * The bill's arguments, never null after onCreate; read again in startPresenter and
     * onBackPressed for "mode", "readOnly", "list1", "fmPov" and "position".
     */
    protected Bundle billBundle;
    private BillData billData;
    private BillPresenter presenter;
    private final List<Fragment> pages = new ArrayList<>();
    private ViewPager2 viewPager;
    private ViewPager2 itemPager;
    /**
     * Starts on the bill pages; onBackPressed checks it to decide whether back leaves the row
     * pager or the screen.
     */
    private Mode mode = new Mode.BillMode();

    /** What the screen shows: the bill's pages, or the rows of one list. */
    public abstract static class Mode {
        /** The header and the row lists of the bill. */
        public static final class BillMode extends Mode {
        }

        /** The rows of one list (billType: 0 main list, 1 in list), one page per row. */
        public static final class ListMode extends Mode {
            private final List<BillItem> items;
            private final int billType;

            public ListMode(List<BillItem> items, int billType) {
                this.items = items;
                this.billType = billType;
            }

            public List<BillItem> getItems() {
                return items;
            }

            public int getBillType() {
                return billType;
            }
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_bill);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached bundle wins over the intent extras; both exits through onBackPressed clear it
        // so the next bill does not start from this one.
        billBundle = BillUtils.cachedBundle != null ? BillUtils.cachedBundle : getIntent().getExtras();
        if (billBundle == null) {
            billBundle = new Bundle();
        }
        titleText = billBundle.getString("ordertypename", "");
        actionIconRes = R.drawable.ic_baseline_more_horiz_36;
        // The detail pages hand over their source row, which the factory maps; edit and copy hand over
        // a bill the factory has made already (it stamps orderdatetime), which stays as they left it.
        billData = billBundle.containsKey("orderdatetime") ? new BillData(billBundle) : BillData.factory.create(billBundle);
        if (BaseApplication.isOffMode()) billData.setOffmode(true);  // i12: a bill made offline is kept on the device (保存本地)
        viewPager = (ViewPager2) findViewById(R.id.viewPager);
        itemPager = (ViewPager2) findViewById(R.id.itemPager);
        // Pages must be filled before the pager adapter counts them and before the offscreen limit
        // is set.
        presenter = createPages(billData.getOrdertypeid());
        // An offscreen limit equal to the page count makes the pager create every page's view up
        // front; a page never created would keep the callback below from reaching its count, and
        // the presenter would never start.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // The pager gets the very instances held in pages, which the presenter was given
                // and which the callback matches with pages.contains.
                return pages.get(position);
            }

            @Override
            public int getItemCount() {
                return pages.size();
            }
        });
        // The presenter fills the pages, so it starts once every page has its view.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            private int created;

            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle state) {
                // Only this bill's pages count. With a header and one row page, the second view
                // created brings created to 2 and starts the presenter once. Unregistering first
                // stops views recreated later from starting it again.
                if (pages.contains(f) && ++created == pages.size()) {
                    fm.unregisterFragmentLifecycleCallbacks(this);
                    startPresenter();
                }
            }
        }, false);
    }

    private void startPresenter() {
        ListParcelable defaults = billBundle.getParcelable("defultset");
        // Without a "defultset" the presenter starts with an empty list of defaults.
        presenter.start(defaults != null ? (List<Map<String, Object>>) defaults.getList() : Collections.emptyList());
        // A new bill of a type left unsaved last time may take that bill back.
        final java.io.File snapshot = presenter.snapshotFile();
        // Offered only for a new bill (no order id yet) that is not read-only, and only when a
        // snapshot file for the type exists.
        if (billData.getOrderid() <= 0 && !billBundle.getBoolean("readOnly", false) && snapshot.exists()) {
            DialogUtils.showConfirmDialog(this, "是否恢复上次未保存的单据?", (dialog, which) -> {
                Bundle saved = BillUtils.readBundleFile(snapshot);
                // An unreadable file loads nothing. Declining deletes the file, so the question is
                // not asked again.
                if (saved != null) presenter.loadFromSnapshot(new BillData(saved));
            }, (dialog, which) -> snapshot.delete());
        }
        // The bill detail pages open one row of a saved bill, read-only.
        if (billBundle.getInt("mode", 0) == 1) {
            ListParcelable rows = billBundle.getParcelable("list1");
            List<BillItem> items = new ArrayList<>();
            if (rows != null) {
                for (Object row : rows.getList()) {
                    // Rows may arrive as BillItem or as plain maps; maps are wrapped so the row
                    // pager always gets BillItem.
                    items.add(row instanceof BillItem ? (BillItem) row : new BillItem((Map) row));
                }
            }
            // "fmPov" picks the list kind and "position" the row the pager opens on.
            switchMode(new Mode.ListMode(items, billBundle.getInt("fmPov", 0)), billBundle.getInt("position", 0));
        }
    }

    /**
     * The header page, the row pages and the presenter of each bill type.
     */
    private BillPresenter createPages(int orderTypeId) {
        BillPresenter billPresenter;
        // Each case adds exactly one header page and one row page, so pages.get(0) is the header
        // and pages.get(1) the rows, as the settings menu and refreshSettings expect.
        switch (orderTypeId) {
            case 0: {
                SalesBillForm master = new SalesBillForm();
                BillCostFragment goods = new BillCostFragment();
                billPresenter = new BillEditPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 3: {
                // a purchase return takes its goods out: the header of an outbound bill (出库仓库)
                BillFormFragment2 master = new BillFormFragment2();
                BillCostFragment goods = new BillCostFragment();
                billPresenter = new BillEditPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 5: {
                SalesBillForm master = new SalesBillForm();
                BillCostFragment goods = new BillCostFragment();
                billPresenter = new OrderQueryBill(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 4: {
                // a sales return takes its goods in: the header of an inbound bill (入库仓库)
                SalesBillForm master = new SalesBillForm();
                SalesSettleFragment goods = new SalesSettleFragment();
                billPresenter = new BillPriceHandler(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 6: {
                BillFormFragment2 master = new BillFormFragment2();
                SalesSettleFragment goods = new SalesSettleFragment();
                billPresenter = new OrderQueryBill(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 7:
            case 135:
            case 136: {
                BillFormFields master = new BillFormFields();
                StockImportFragment goods = new StockImportFragment();
                billPresenter = new StockBillPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 119:
            case 158: {
                BillFormFields master = new BillFormFields();
                GoodsSelectFragment goods = new GoodsSelectFragment();
                billPresenter = new StockBillPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 1002: {
                BillFormFields master = new BillFormFields();
                GoodsListFragment goods = new GoodsListFragment();
                billPresenter = new BillEventBinder(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 150:
            case 152: {
                ReceiptBillForm master = new ReceiptBillForm();
                InstOrderQueryFragment goods = new InstOrderQueryFragment();
                billPresenter = new BillGoodsController(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 151: {
                ReceiptBillForm master = new ReceiptBillForm();
                DeliveryOrderListFragment goods = new DeliveryOrderListFragment();
                billPresenter = new StockBillPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 153: {
                ReceiptBillForm master = new ReceiptBillForm();
                BranchReceiveForm goods = new BranchReceiveForm();
                billPresenter = new StockBillPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 159: {
                ReceiptBillForm master = new ReceiptBillForm();
                GoodsSelectFragment goods = new GoodsSelectFragment();
                billPresenter = new BillGoodsController(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                BillFormFields master = new BillFormFields();
                SalesItemsPage goods = new SalesItemsPage();
                billPresenter = new BillItemsPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            case 154:
            case 155: {
                BillFormFields master = new BillFormFields();
                PurchaseItemsPage goods = new PurchaseItemsPage();
                billPresenter = new BillItemsPresenter(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
            // Any bill type not listed above gets this header, row page and presenter.
            default: {
                BillFormFragment2 master = new BillFormFragment2();
                SalesSettleFragment goods = new SalesSettleFragment();
                billPresenter = new BillPriceHandler(this, billData, master, goods);
                addPages(master, goods);
                break;
            }
        }
        return billPresenter;
    }

    private void addPages(Fragment master, Fragment... details) {
        pages.add(master);
        Collections.addAll(pages, details);
    }

    public BillPresenter getPresenter() {
        return presenter;
    }

    /**
     * Shows the bill's pages (BillMode) or the rows of one list from position on (ListMode).
     */
    public void switchMode(Mode newMode, int position) {
        // Clearing focus first hides the keyboard of a field on the page that is about to be
        // hidden.
        clearFocusAndHideKeyboard();
        mode = newMode;
        if (newMode instanceof Mode.ListMode) {
            final Mode.ListMode listMode = (Mode.ListMode) newMode;
            // A fresh adapter per switch builds a new BillDetailFragment for each row index on
            // demand, each bound to the presenter, the list kind and the bill's read-only state.
            itemPager.setAdapter(new FragmentStateAdapter(this) {
                @NonNull
                @Override
                public Fragment createFragment(int index) {
                    BillDetailFragment fragment = new BillDetailFragment(presenter, this, listMode.getBillType());
                    fragment.goodsItem = listMode.getItems().get(index);
                    fragment.setReadOnlyValue(billData);
                    return fragment;
                }

                @Override
                public int getItemCount() {
                    return listMode.getItems().size();
                }
            });
            // Jumps straight to the chosen row without a scroll animation.
            itemPager.setCurrentItem(position, false);
            itemPager.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.GONE);
        } else {
            // Dropping the adapter releases the row fragments of the last list.
            itemPager.setAdapter(null);
            itemPager.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            for (int i = 0; i < 2; i++) {
                // Rebinds the row lists after returning from a row. With the two pages every type
                // has, pages.size() - 1 is 1, so only index 0 runs.
                if (i < pages.size() - 1) presenter.bindSubItems(null, i);
            }
        }
    }

    @Override
    protected void onActionViewClicked() {
        presenter.saveDraft(true);
    }

    /** The request of the bill field settings: coming back from them, the pages read them again. */
    private static final int BILL_SETTINGS = 1511;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Item ids 1 and 2 are the ones onOptionsItemSelected handles.
        menu.add(0, 1, 0, "表头设置");
        menu.add(0, 2, 0, "明细设置");
        return true;
    }

    /**
     * Opens the settings of this bill kind's header fields (1) or detail columns (2), with every
     * field the page has and the ones it shows now.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Any other item, such as the toolbar's up button, goes to the default handling.
        if (item.getItemId() != 1 && item.getItemId() != 2) return super.onOptionsItemSelected(item);
        Intent intent = new Intent(this, BaseFragmentActivity.class);
        intent.putExtra("ordertypeid", billData.getOrdertypeid());
        intent.putExtra("title", item.getTitle().toString());
        if (item.getItemId() == 1) {
            BillBaseFragment<?, ?> master = (BillBaseFragment<?, ?>) pages.get(0);
            intent.putExtra("className", BillSettingMainFragment.class.getName());
            // mainItems lists every header field the page can build; mainSelected lists those it
            // shows now.
            intent.putExtra("mainItems", titles(master.buildShownItems()));
            intent.putExtra("mainSelected", titles(master.getShownItemList()));
        } else {
            List<String> columns = BillShownItem.getBillShowDetails(this, billData);
            // The five basic columns always count as shown; a row page that is a BaseMarker adds
            // its own column titles.
            List<String> shown = new ArrayList<>(Arrays.asList("名称", "编码", "数量", "单位", "单价"));
            if (pages.get(1) instanceof BaseMarker) Collections.addAll(shown, ((BaseMarker) pages.get(1)).getTitles());
            intent.putExtra("className", BillSettingDetailFragment.class.getName());
            intent.putExtra("goodsItems", columns.toArray(new String[0]));
            intent.putExtra("goodsSelected", shown.toArray(new String[0]));
        }
        // The request code sends the answer to refreshSettings rather than to the presenter.
        startActivityWithResult(intent, BILL_SETTINGS);
        return true;
    }

    private static String[] titles(List<BillShownItem> items) {
        String[] titles = new String[items.size()];
        // Keeps the items' order, so the settings page lists fields as the bill page does.
        for (int i = 0; i < items.size(); i++) titles[i] = items.get(i).getTitle();
        return titles;
    }

    /** The header and the goods page show the fields as the settings now say. */
    private void refreshSettings() {
        BillBaseFragment<?, ?> master = (BillBaseFragment<?, ?>) pages.get(0);
        // Pages whose view is not created yet are skipped; they read the settings when their view
        // is built.
        if (master.getView() != null) master.getAdapter().submitList(master.arrangeShownItems(master.buildShownItems()));
        if (pages.get(1) instanceof BillDetailView && pages.get(1).getView() != null) ((BillDetailView) pages.get(1)).refreshSettings();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        if (requestCode == BILL_SETTINGS) {
            // The settings are re-read whatever the result code, and this result never reaches the
            // presenter.
            refreshSettings();
            return;
        }
        // Other results reach the presenter only with extras; a result without data is dropped.
        if (data != null && data.getExtras() != null) {
            presenter.handleResult(requestCode, resultCode, -1, data.getExtras());
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the row pager returns to the bill pages, except when the screen was opened on
        // a saved row (mode 1), where back leaves the screen.
        if (mode instanceof Mode.ListMode && billBundle.getInt("mode", 0) != 1) {
            switchMode(new Mode.BillMode(), 0);
            return;
        }
        // A read-only bill or one without rows in list1 leaves without asking and without a
        // snapshot.
        if (billBundle.getBoolean("readOnly", false) || billData.getList1().isEmpty()) {
            BillUtils.cachedBundle = null;
            super.onBackPressed();
            return;
        }
        // Cancelling keeps the user on the bill; confirming writes the whole bill to the type's
        // snapshot file before finishing.
        DialogUtils.showConfirmDialog(this, "单据尚未保存，是否退出?", (dialog, which) -> {
            // The unsaved bill is kept on the device; the next bill of this type can take it back.
            BillUtils.writeBundleFile(presenter.snapshotFile(), billData.getBundle());
            BillUtils.cachedBundle = null;
            finish();
        }, null);
    }
}
