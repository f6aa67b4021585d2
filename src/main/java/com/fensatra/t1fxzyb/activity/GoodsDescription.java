/*
 * Shows one goods record: onCreate reads the goods ID from the launching intent, loads the record
 * through a DataLoader and fills the text views, price lines and an image carousel from the first
 * returned row. That row is also copied into the shared extras Bundle, which later click handlers
 * read for unit IDs and hand on to the edit screen. A popup built in onCreate offers edit and
 * share; the toolbar action and filter icon route into the same onClick branches. When a child
 * screen returns result code 136, image caches are cleared, the record is reloaded, and closing
 * the screen then reports result 13.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fensatra.lite.R;

import flow.FlowWarp;

import app.network.PriceSourceFactory;
import app.report.ImageViewerFragment;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.util.List;
import java.util.Map;

import kotlinx.coroutines.Dispatchers;

import data.DataCallback;
import data.DataLoader;

import kotlin.Unit;

public class GoodsDescription extends BaseActivity implements View.OnClickListener {
    /**
     * Starts as the launching intent's extras; after a load it also holds every column of the
     * loaded row, so onClick and the edit screen see the latest values.
     */
    private Bundle extras;
    private TextView noView;
    private TextView nameView;
    private TextView modelView;
    private TextView originView;
    private TextView brandView;
    private TextView specView;
    private TextView shelfLifeView;
    private TextView unitView;
    private TextView recentPriceView;
    private TextView recentPpView;
    private TextView recentSpView;
    private TextView memberPriceView;
    private TextView retailPriceView;
    private TextView descriptionView;
    private DataLoader dataLoader;
    /**
     * Read from the "goodsid" extra in initViews (default 0), and used by every load, image URL
     * and child intent.
     */
    private int goodsId = 0;
    /**
     * Set only by a 136 result; it makes image loads skip the cache and makes onBackPressed report
     * result 13.
     */
    private boolean refreshRequested = false;
    private PopupHelper popupHelper = PopupHelper.create();

    private void initViews() {
        noView = findViewById(R.id.no);
        nameView = findViewById(R.id.name);
        modelView = findViewById(R.id.model);
        originView = findViewById(R.id.origin);
        brandView = findViewById(R.id.brand);
        specView = findViewById(R.id.spec);
        shelfLifeView = findViewById(R.id.shelflife);
        unitView = findViewById(R.id.unit);
        recentPriceView = findViewById(R.id.recentprice);
        recentPpView = findViewById(R.id.recentpp);
        recentSpView = findViewById(R.id.recentsp);
        memberPriceView = findViewById(R.id.memberprice);
        retailPriceView = findViewById(R.id.retailprice);
        descriptionView = findViewById(R.id.description);
        TextView stockSearch = findViewById(R.id.stock_search);
        // goodsId must be set here, before onCreate calls loadGoodsDetail, or the request would go
        // out with 0.
        goodsId = getIntent().getIntExtra("goodsid", 0);
        // ORs in the underline flag so the link's existing paint flags are kept.
        stockSearch.getPaint().setFlags(stockSearch.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        stockSearch.setOnClickListener(this::onStockSearchClick);
    }

    private void onStockSearchClick(View view) {
        Intent intent = new Intent(this, StockListDetal.class);
        intent.putExtra("goodsid", Integer.toString(goodsId));
        startActivity(intent);
    }

    /**
     * Requests the record with code 13, goodsId and the current user ID; nothing changes on an
     * empty result, and errors only print and toast.
     */
    private void loadGoodsDetail() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List result, String[] columns, boolean empty) {
                if (!empty) {
                    // Only the first row is used; any further rows are ignored.
                    Map<String, String> map = (Map<String, String>) result.get(0);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        extras.putString(entry.getKey(), entry.getValue());
                    }

                    noView.setText(BillUtils.concatObjects("编码", "", ':', map.get("编码")));
                    nameView.setText(map.get("名称"));
                    modelView.setText(BillUtils.concatObjects("规格", ':', map.get("规格")));
                    specView.setText(BillUtils.concatObjects("型号:", map.get("型号")));
                    brandView.setText(BillUtils.concatObjects("供应商", ':', map.get("供应商")));
                    originView.setText(BillUtils.concatObjects("产地", ':', map.get("产地")));
                    shelfLifeView.setText(BillUtils.concatObjects("保质期", ':', map.get("保质期")));
                    TextView custom1View = findViewById(R.id.custom1);
                    TextView custom2View = findViewById(R.id.custom2);
                    TextView custom3View = findViewById(R.id.custom3);

                    custom1View.setText(BillUtils.concatObjects(map.get("自定义1名称"), ":", map.get("自定义1")));
                    custom2View.setText(BillUtils.concatObjects(map.get("自定义2名称"), ":", map.get("自定义2")));
                    custom3View.setText(BillUtils.concatObjects(map.get("自定义3名称"), ":", map.get("自定义3")));

                    // Price lines are filled only for permissions granted by the "ordergoods" bill
                    // permissions; a view whose permission is denied keeps its layout text, which
                    // is also what the share text then picks up for the recent price.
                    new BillLoader(GoodsDescription.this, "ordergoods").load(permissions -> {
                        if (permissions.get("商品最近售价")) {
                            recentPriceView.setText(BillUtils.concatObjects("最近售价", ':', AppUtils.formatAmountScale(map.get("最近售价"), BillUtils.priceScale), "元"));
                        }
                        if (permissions.get("商品会员价")) {
                            memberPriceView.setText(BillUtils.concatObjects("会员价", ':', AppUtils.formatAmountScale(map.get("会员价"), BillUtils.priceScale), "元"));
                        }
                        if (permissions.get("商品零售价")) {
                            retailPriceView.setText(BillUtils.concatObjects("零售价", ':', AppUtils.formatAmountScale(map.get("零售价"), BillUtils.priceScale), "元"));
                        }
                        if (permissions.get("商品最低售价")) {
                            recentSpView.setText(BillUtils.concatObjects("最低售价", ':', AppUtils.formatAmountScale(map.get("最低售价"), BillUtils.priceScale), "元"));
                        }
                        // The recent purchase price needs two permissions at once: cost viewing
                        // and its own permission.
                        if (permissions.get("查看成本权限") && permissions.get("商品最近进价类")) {
                            recentPpView.setText(BillUtils.concatObjects("最近进价", ':', AppUtils.formatAmountScale(map.get("最近进价"), BillUtils.priceScale), "元"));
                        }
                    });

                    unitView.setText(BillUtils.concatObjects("单位", ':', map.get("单位")));
                    descriptionView.setText(map.get("商品描述"));

                    // The more-prices button gets its listener only after a successful load, so
                    // taps before that do nothing and the unit IDs it reads are already in extras.
                    findViewById(R.id.morePrice).setOnClickListener(GoodsDescription.this);

                    loadImages();
                }
            }

            @Override
            public void onError(String message, Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                DialogUtils.showToast(GoodsDescription.this, message);
            }
        };

        dataLoader.load(callback, 13, goodsId, BaseApplication.getUserID());
    }

    private void loadImages() {
        String[] images;
        // Example: with goodsId 42 and a sequence list of "3,5", two URLs are built from 42,3,1
        // and 42,5,1; an empty or missing list gives a zero-length array.
        if (!extras.getString("图片序号集合", "").isEmpty()) {
            String[] sequences = extras.getString("图片序号集合", "").split(",");
            images = new String[sequences.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = BillUtils.buildProdUrl("Imge.api", BillUtils.concatObjects(goodsId, ',', sequences[i], ',', 1));
            }
        } else {
            images = new String[0];
        }

        Bundle bundle = new Bundle();
        bundle.putStringArray("urlPaths", images);
        bundle.putBoolean("autoSwipe", true);
        bundle.putBoolean("skipCache", refreshRequested);
        Fragment fragment = new ImageViewerFragment();
        fragment.setArguments(bundle);
        // Replacing rather than adding means a reload swaps out the previous viewer, even when the
        // new array is empty.
        getSupportFragmentManager().beginTransaction().replace(R.id.imageLayout, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Only after a 136 refresh does the caller get result 13; otherwise the default result is
        // left unchanged.
        if (refreshRequested) {
            this.setResult(13, null);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        int id = v.getId();
        if (id == R.id.morePrice) {
            intent.setClass(GoodsDescription.this, GoodsPriceChoose.class);
            Bundle bundle = new Bundle();
            bundle.putInt("s_ID", goodsId);
            // The main unit ID goes both as DWID and as the first of three unit IDs, followed by
            // the two auxiliary unit IDs, each converted with AppUtils.toInt.
            bundle.putInt("DWID", AppUtils.toInt(extras.getString("单位ID")));
            bundle.putIntArray("dwids", new int[]{
                    AppUtils.toInt(extras.getString("单位ID")),
                    AppUtils.toInt(extras.getString("辅助单位1ID")),
                    AppUtils.toInt(extras.getString("辅助单位2ID"))
            });
            bundle.putInt("storeid", 0);
            bundle.putInt("partnerid", 0);
            intent.putExtras(bundle);
            // Started for a result so that a 136 reply from this screen reaches onResultReceived.
            startActivityWithResult(intent, 0);
        } else if (id == R.id.stock_search) {
            intent.setClass(GoodsDescription.this, StockListDetal.class);
            intent.putExtra("goodsid", Integer.toString(goodsId));
            startActivity(intent);
        } else if (id == R.id.mmslayout) {
            // Edit access is checked with request 83 first; only a non-empty reply whose first
            // row's permission field converts to true opens the edit screen, and anything else
            // shows the forbidden toast.
            presenter.load(new DataCallback() {
                @Override
                public void onDataLoaded(List result, String[] columns, boolean empty) {
                    if (!empty && AppUtils.toBoolean(((Map) result.get(0)).get("权限"))) {
                        Intent intent = new Intent(GoodsDescription.this, GoodsAddActivity.class);
                        intent.setClass(GoodsDescription.this, GoodsAddActivity.class);
                        // The edit screen receives the whole row copied into extras, with the edit
                        // flag added.
                        extras.putBoolean("edit", true);
                        intent.putExtras(extras);
                        startActivityWithResult(intent, 0);
                    } else {
                        DialogUtils.showToastRes(GoodsDescription.this, R.string.author_forbidden);
                    }
                }

                @Override
                public void onError(String message, Exception e) {
                    DialogUtils.showToast(GoodsDescription.this, message);
                }
            }, 83, BaseApplication.getUserID(), "商品信息", 2);
        } else if (id == R.id.tellayout) {
            intent.setAction(Intent.ACTION_SEND);
            // The shared text is built from the name, spec and recent-price views as currently
            // shown, so it reflects whatever the last load and permission check left there.
            String content = BillUtils.concatObjects("名称", ':', nameView.getText().toString(),
                    "\n", specView.getText().toString(), "\n", recentPriceView.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, content);
            intent.setType("text/plain");
            Intent chooserIntent = Intent.createChooser(intent, "请选择");
            // The share chooser is started only when a chooser intent was created.
            if (chooserIntent != null) {
                startActivity(chooserIntent);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "商品详情";
        actionVisible = true;
        titleClickable = false;
        filterVisible = true;
        actionIconRes = R.drawable.order_editbtn;

        setFilterIcon(R.drawable.ic_share_white_24dp);

        extras = getIntent().getExtras();
        // Without extras isOff counts as 0; any nonzero value uses data source 2 and hides the
        // action (edit) button.
        int isOff = extras != null ? extras.getInt("isOff") : 0;
        if (isOff == 0) {
            dataLoader = PriceSourceFactory.create(this, 3);
        } else {
            dataLoader = PriceSourceFactory.create(this, 2);
            actionVisible = false;
        }

        // Views are bound before loading because the load callback writes straight into them.
        initViews();
        loadGoodsDetail();

        LayoutInflater inflater = LayoutInflater.from(this);
        // The popup's two entries are relabelled as edit and share, and its clicks go to onClick,
        // which dispatches on these view IDs.
        View contentView = inflater.inflate(R.layout.popcustomer, null);
        TextView tvEdit = contentView.findViewById(R.id.mmslayout);
        tvEdit.setText("编辑");
        tvEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order, 0, 0, 0);
        TextView tvTransfer = contentView.findViewById(R.id.tellayout);
        tvTransfer.setText("转发");
        tvTransfer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_share, 0, 0, 0);
        popupHelper.setContentView(contentView);
        popupHelper.setClickListener(this);
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        // The filter (share) icon reuses the popup's share entry so both paths run the same
        // onClick branch.
        View view = popupHelper.getContentView().findViewById(R.id.tellayout);
        onClick(view);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        if (resultCode == 136) {
            // Marks the screen refreshed and goes back to source 3 regardless of the isOff value
            // it started with.
            refreshRequested = true;
            dataLoader = PriceSourceFactory.create(this, 3);
            // The map step runs before observeOn, on the IO dispatcher, because the disk cache may
            // only be cleared off the main thread; the subscriber runs on the main thread, where the
            // views are updated by loadGoodsDetail.
            FlowWarp.just(0)
                    .map(__ -> {
                        Glide.get(GoodsDescription.this).clearDiskCache();
                        return Unit.INSTANCE;
                    })
                    .observeOn(Dispatchers.getIO())
                    .subscribe(getLifecycle(),
                            unit -> {
                                // Memory cache is cleared before reloading, so that together with
                                // skipCache the images are fetched again.
                                Glide.get(GoodsDescription.this).clearMemory();
                                loadGoodsDetail();
                            },
                            Throwable::printStackTrace);
        }
    }

    @Override
    protected void initToolbar() {
        setSupportActionBar(toolbar = findViewById(R.id.toolbar));
    }

    @Override
    protected void setContentLayout() {
        // Supplies the goodsdetail layout whose view IDs initViews and the load callback look up.
        setContentView(R.layout.goodsdetail);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        // The toolbar action uses the popup's edit entry, so it goes through the same permission
        // check as the popup.
        View view = popupHelper.getContentView().findViewById(R.id.mmslayout);
        onClick(view);
    }
}
