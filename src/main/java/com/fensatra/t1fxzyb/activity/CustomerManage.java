/*
 * Lists business partner records in a paged, searchable list, either for browsing or, in choice
 * mode, for picking one record and returning it to the caller. Search input, category picks from
 * the side menu, the sort popup and location fixes all change the shared paging and filter fields
 * and then call loadData. loadData builds the argument list for the current mode and hands it to
 * the presenter. The presenter answers through onDataLoaded or onError, and onDataLoaded either
 * appends a page or replaces the whole list. Row buttons in the adapter start SMS, dial and share
 * intents from the row's map.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import adapter.BaseListAdapter;

import data.DataCallback;

import app.network.PriceSourceFactory;
import app.order.TreeNode;
import app.order.ViewUtilsKt;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.DialogUtils;
import app.util.PrefsHelper;
import app.util.BillUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.fensatra.lite.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 业务档案管理类
 */
public class CustomerManage extends SearchMenuActivity {

    /**
     * pageIndex is the next page to request; it starts at 1, and onDataLoaded increments it after
     * each page is appended. companyId is the category filter, 0 until resetSearch sets it from a
     * menu node.
     */
    private int pageIndex = 1, companyId = 0;
    //搜索标签
    private String keyword = "";
    /**
     * Rows per request; it is sent as an argument in both request layouts built by loadData.
     */
    private final int pageSize = 20;
    //类型如送货单位、供应单位
    private int custType = 0, sortType = 0, listState = 1;
    //权限Map集合
    private BillLoader.PermissionMap permissionMap = new BillLoader.PermissionMap();
    /**
     * choiceMode is read once from the "choice" extra and picks the request layout, the row layout
     * and what a row click does. filterByDistance is restored in onCreate and saved in onDestroy.
     */
    private boolean choiceMode, filterByDistance = false;
    /**
     * A single popup is shared by the sort menu and the per-row phone menus, so each use sets its
     * own content and click listener before showing it.
     */
    private PopupHelper popupMenu;

    private BaseListAdapter adapter;
    /**
     * Stays null until the first fix arrives; while it is null, loadData sends an empty distance
     * argument.
     */
    private BDLocation location;
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // These base-class flags are set after super.onCreate, so they must be read by the base
        // class later, not during its own onCreate.
        drawerEnabled = true;
        actionVisible = true;
        titleText = getIntent().getStringExtra("title");
        actionIconRes = R.drawable.ic_add_white_36dp;
        //获取权限Map集合
        new BillLoader(this, "model")
                .load(this::setPermissionMap);
        // Refresh by pull is turned off while picking, and the sort filter is shown only when
        // picking and not in offline mode.
        choiceMode = getIntent().getBooleanExtra("choice", false);
        pullLoadEnabled = true;
        pullRefreshEnabled = !choiceMode;
        filterVisible = choiceMode && !BaseApplication.isOffMode();
        setFilterIcon(R.drawable.ic_baseline_sort_24);
        //往来单位类型
        custType = getIntent().getIntExtra("custtype", 0);
        // The data source code depends on the mode: 0 when picking and 3 when browsing.
        // onOfflineConfirm can later swap it for 2.
        presenter = PriceSourceFactory.create(this, choiceMode ? 0 : 3);
        setSearchHint("输入往来单位名称/编码查询");
        popupMenu = PopupHelper.create();
        // The preference holds a Boolean, so the cast unboxes the stored flag and falls back to
        // false when nothing was saved.
        filterByDistance = (Boolean) PrefsHelper.get(this, "filterByDistance", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sort choice is saved here so that the next launch opens with the same distance
        // setting.
        PrefsHelper.put(this, "filterByDistance", filterByDistance);
        if (locationClient != null) {
            // This stops location updates if the activity closes before the first fix has stopped
            // the client.
            locationClient.stop();
        }
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        // The purchase popup layout is reused here. Its two rows are relabelled as default sort
        // and distance sort, and their icons are cleared.
        View popView = LayoutInflater.from(this).inflate(R.layout.purchase_pop, null);
        popupMenu.setContentView(popView);
        TextView name = popView.findViewById(R.id.name);
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        name.setText("默认排序");
        TextView date = popView.findViewById(R.id.date);
        date.setText("按距离排序");
        date.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        popupMenu.setClickListener(this::onSortSelected);
        popupMenu.show(findViewById(R.id.filter));
    }

    private void onSortSelected(View view) {
        // The list is reloaded only when the choice really changes. For example, with
        // filterByDistance false, tapping the date row sets it to true, clears the list and
        // reloads from page 1. Tapping the name row in that state only dismisses the popup.
        if (filterByDistance != (view.getId() == R.id.date)) {
            filterByDistance = view.getId() == R.id.date;
            adapter.clearItems();
            pageIndex = 1;
            loadData();
        }
        popupMenu.dismiss();
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A child screen that returns RESULT_OK, such as the add screen or the detail screen,
            // causes a refresh of the first page.
            onLoadMore();
        }
    }

    @Override
    public void showAlertMessage(String message) {
        super.showAlertMessage(message);
        // The next request starts at page 1 again. A toast appears only when the list is empty, so
        // a message after the last page only updates the footer.
        pageIndex = 1;
        if (adapter.getCount() <= 0) {
            DialogUtils.showToast(this, message);
        }
        listView.setFootText("下面已经没有了");
    }

    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        pageIndex = 1;
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // The column labels from the search are stored on the adapter, and onListItemClick
        // forwards them to the next screen.
        adapter.setLabels(keys);
    }

    private void onOfflineConfirm(DialogInterface dialog, int which) {
        //使用离线数据重新加载
        presenter = PriceSourceFactory.create(this, 2);
        loadData();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        /*先判断权限Map集合是否有"往来单位编辑"*/
        if (permissionMap.containsKey("往来单位编辑")) {
            //包含了就需要判断权限
            if (permissionMap.get("往来单位编辑")) {
                //boolean的值是true就启动新增单位
                Intent intent = new Intent(this, AddOrEditCustomer.class);
                intent.putExtra("isaddnew", true);
                intent.putExtra("title", "新增往来单位");
                startActivityWithResult(intent, 0);
            } else {
                //boolean的值是false表示没有权限
                DialogUtils.showToast(this, "未被授权执行该动作功能");
            }
        } else {
            //不包含就需要先去判断有没有权限
            DataCallback callback = new DataCallback() {
                @Override
                public void onDataLoaded(List data, String[] labels, boolean canLoadMore) {
                    if (!canLoadMore) {
                        Map<?, ?> jsonObject = (Map<?, ?>) data.get(0);
                        String str = (String) jsonObject.get("权限");
                        //判断返回值情况
                        if ("1".equals(str)) {
                            //返回1时表示有权限，直接打开新增
                            permissionMap.put("往来单位编辑", true);
                            //有权限启动新增界面
                            Intent intent = new Intent(CustomerManage.this, AddOrEditCustomer.class);
                            intent.putExtra("isaddnew", true);
                            intent.putExtra("title", "新增往来单位");
                            startActivityWithResult(intent, 0);
                        } else if ("-1".equals(str)) {
                            //明细权限-1表示传参不正确
                            Toast.makeText(CustomerManage.this, "明细权限项参数不正确", Toast.LENGTH_SHORT).show();
                        } else if ("-2".equals(str)) {
                            //基本信息类型-2表示传参不正确
                            Toast.makeText(CustomerManage.this, "基本信息类型参数不正确", Toast.LENGTH_SHORT).show();
                        } else {
                            //其他返回值表示无权限
                            permissionMap.put("往来单位编辑", false);
                            Toast.makeText(CustomerManage.this, "你没有权限执行该动作", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onError(String message, Exception e) {
                    if (e != null)
                        e.printStackTrace();
                    DialogUtils.showToast(CustomerManage.this, message);
                }
            };
            // The query code 83, the record type and the 2 make up the permission request. The
            // reply arrives in the callback above.
            presenter.query(callback, 83, BaseApplication.getUserID(), "往来单位", 2);
        }
    }


    @Override
    protected void onCategoryExpand(TreeNode row) {
        super.onCategoryExpand(row);
        // The children of the node are loaded and attached to it, and the labels that come back
        // also replace the menu adapter's labels.
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] labels, boolean canLoadMore) {
                menuAdapter.setLabels(labels);
                List<TreeNode> subs = new ArrayList<>();
                for (Map item : (List<Map>) data) {
                    subs.add(new TreeNode(item));
                }
                row.setChildren(subs);
            }

            @Override
            public void onError(String message, Exception error) {
                if (error != null)
                    error.printStackTrace();
                DialogUtils.showToast(CustomerManage.this, message);
            }
        };
        // The order is the same as the choice-mode request in loadData, but without the trailing
        // location value. The sort slot holds 2 and the list-state slot holds 0, the node's
        // company ID filters the request, and it asks for 20 rows with a page index of 0.
        List params = new ArrayList();
        params.add(61);       //单据类型编码
        params.add("");       //关键字
        params.add(custType); //类型如送货单位、供应单位
        params.add(2);
        params.add(AppUtils.toInt(((Map) row.getData()).get("往来单位ID")));
        params.add(0);
        params.add(BaseApplication.getUserID());
        params.add(20);
        params.add(0);
        params.add(getIntent().getIntExtra("includestop", 1));
        params.add(0);
        presenter.fetch(callback, params);
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        listState = 1;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Rows without a map are ignored. Otherwise the row's values are copied into the result
        // bundle along with the current labels.
        Map item = (Map) adapter.getItem(position);
        if (item == null)
            return;
        ViewUtilsKt.putStrings(bundle, item);
        intent.putExtra("keyword", adapter.getLabels());
        intent.putExtras(bundle);
        if (choiceMode) {
            // In choice mode the result code is 1, not RESULT_OK, so the caller must check for 1.
            setResult(1, intent);
            finish();
        } else {
            intent.setClass(this, CustomerDetail.class);
            // Request code 0 lets onResultReceived refresh the list when the detail screen returns
            // RESULT_OK.
            startActivityWithResult(intent, 0);
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // This reloads with the current page, keyword and filters unchanged.
        loadData();
    }

    @Override
    protected void resetSearch(int index) {
        super.resetSearch(index);
        // Selecting a menu node turns it into a company filter. Keyword, sort and page are reset,
        // and the list is cleared before the first page is loaded.
        if (menuAdapter.getItem(index) != null) {
            Map item = (Map) ((TreeNode) menuAdapter.getItem(index)).getData();
            if (item == null)
                return;
            pageIndex = 1;
            //列表状态
            listState = 1;
            //排序类型
            sortType = 0;
            //搜索标签
            keyword = "";
            companyId = AppUtils.toInt(item.get("往来单位ID"));
            adapter.setDistinct(false);
            adapter.clearItems();
            loadData();
        }
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        // The first page is requested as a distinct load, so onDataLoaded replaces every row.
        // pageIndex is restored right after the call, which works because loadData copies it into
        // the argument list before returning. For example, with pageIndex at 4, page 1 is
        // requested and the field goes back to 4.
        int currentPage = pageIndex;
        adapter.setDistinct(true);
        pageIndex = 1;
        loadData();
        pageIndex = currentPage;
    }

    @Override
    protected void checkSearchInput() {
        super.checkSearchInput();
        // A new search starts from an empty, non-distinct list, so the results are appended and
        // pageIndex moves past page 1.
        pageIndex = 1;
        adapter.setDistinct(false);
        adapter.clearItems();
        keyword = searchText.getText().toString();
        loadData();
    }

    private void loadData() {
        List<Object> args = new ArrayList<>();
        // The choice-mode request has 12 arguments, and the last one is longitude then latitude,
        // each at 6 decimals and joined by a comma. It is sent only when sorting by distance and a
        // fix exists; otherwise it is an empty string.
        if (choiceMode) {
            args.add(61);
            args.add(keyword);
            args.add(custType);
            args.add(sortType);
            args.add(companyId);
            args.add(listState);
            args.add(BaseApplication.getUserID());
            args.add(pageSize);
            args.add(pageIndex);
            args.add(getIntent().getIntExtra("includestop", 1));
            args.add(0);
            args.add(filterByDistance && location != null ?
                    BillUtils.concat(new Serializable[]{AppUtils.formatAmountScale(location.getLongitude(), 6), ',',
                            AppUtils.formatAmountScale(location.getLatitude(), 6)}) : "");
        } else {
            // Browsing uses a shorter 6-argument layout that has no type, sort or location values.
            args.add(10);
            args.add(pageSize);
            args.add(pageIndex);
            args.add(companyId);
            args.add(keyword);
            args.add(BaseApplication.getUserID());
        }
        // The activity itself is the callback, so results arrive in onDataLoaded or onError.
        presenter.fetch(this, args);
    }

    @Override
    public void initViews() {
        // The label indexes depend on the mode. In choice mode, 1 is the company, 2 the contact, 3
        // the phone, 6 the type and 7 the mobile. Otherwise, 2 is the company, 3 the type, 4 the
        // contact, 5 the phone and 6 the mobile.
        adapter = new BaseListAdapter(this) {
            private void sendSms(Map map, View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The mobile field (label 7) is preferred. The phone field (label 3) is used only
                // when the mobile is empty and the phone has text, and the first number before a
                // full-width comma is taken. Otherwise the first number before an ASCII comma in
                // the mobile field is used.
                boolean hasMobile = AppUtils.hasText((String) map.get(getLabels()[7]));
                if (!hasMobile && AppUtils.hasText((String) map.get(getLabels()[3]))) {
                    intent.setData(Uri.parse(BillUtils.concat(new Serializable[]{"smsto", ':',
                            BillUtils.nullToEmpty(map.get(getLabels()[3])).split("，")[0]})));
                } else {
                    intent.setData(Uri.parse(BillUtils.concat(new Serializable[]{"smsto", ':',
                            BillUtils.nullToEmpty(map.get(getLabels()[7])).split(",")[0]})));
                }
                Intent chooser = Intent.createChooser(intent, "请选择");
                if (chooser != null) {
                    CustomerManage.this.startActivity(chooser);
                }
            }

            private void showPhonePopup(Map map, TextView anchor, View clicked) {
                // Each row resets the shared popup's layout and listener, so a tap dials the
                // number of the row that opened it.
                popupMenu.setContentLayout(CustomerManage.this, R.layout.poptelphone);
                popupMenu.setClickListener(v -> dialFromPopup(map, v));
                popupMenu.show(anchor);
            }

            private void dialFromPopup(Map map, View view) {
                new Intent(Intent.ACTION_VIEW);
                // The phone row dials the first number from label 3, split on a full-width comma.
                // The mobile row dials the first from label 7, split on an ASCII comma. Either way
                // the popup is then closed.
                if (view.getId() == R.id.phone_layout) {
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_DIAL,
                            Uri.parse(BillUtils.concat(new Serializable[]{"tel", ':',
                                    BillUtils.nullToEmpty(map.get(getLabels()[3])).split("，")[0]}))), "请选择");
                    if (intent != null) {
                        CustomerManage.this.startActivity(intent);
                    }
                } else if (view.getId() == R.id.tel_layout) {
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_DIAL,
                            Uri.parse(BillUtils.concat(new Serializable[]{"tel", ':',
                                    BillUtils.nullToEmpty(map.get(getLabels()[7])).split(",")[0]}))), "请选择");
                    if (intent != null) {
                        CustomerManage.this.startActivity(intent);
                    }
                }
                popupMenu.dismiss();
            }

            private void sendSmsAlt(Map map, View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // This is the browsing-mode version of sendSms, with label 6 as the mobile and
                // label 5 as the phone, using the same fallback and comma rules.
                boolean hasMobile = AppUtils.hasText((String) map.get(getLabels()[6]));
                if (!hasMobile && AppUtils.hasText((String) map.get(getLabels()[5]))) {
                    intent.setData(Uri.parse(BillUtils.concat(new Serializable[]{"smsto", ':',
                            BillUtils.nullToEmpty(map.get(getLabels()[5])).split("，")[0]})));
                } else {
                    intent.setData(Uri.parse(BillUtils.concat(new Serializable[]{"smsto", ':',
                            BillUtils.nullToEmpty(map.get(getLabels()[6])).split(",")[0]})));
                }
                Intent chooser = Intent.createChooser(intent, "请选择");
                if (chooser != null) {
                    CustomerManage.this.startActivity(chooser);
                }
            }

            private void shareContact(Map map, View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The shared plain text has four lines: name, contact, phone and mobile. In choice
                // mode the mobile value comes from the 手机号码 key.
                intent.putExtra(Intent.EXTRA_TEXT, BillUtils.concat(new Serializable[]{
                        "名称", ':', (Serializable) map.get("名称"), '\n',
                        "姓名", ':', (Serializable) map.get(getLabels()[2]), '\n',
                        "电话", ':', (Serializable) map.get(getLabels()[3]), '\n',
                        "手机", ':', (Serializable) map.get("手机号码")}));
                intent.setType("text/plain");
                Intent chooser = Intent.createChooser(intent, "请选择");
                if (chooser != null) {
                    CustomerManage.this.startActivity(chooser);
                }
            }

            private void dialFromPopupAlt(Map map, View view) {
                // This is the browsing-mode version of dialFromPopup, reading label 5 for the
                // phone row and label 6 for the mobile row.
                if (view.getId() == R.id.phone_layout) {
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_DIAL,
                            Uri.parse(BillUtils.concat(new Serializable[]{"tel", ':',
                                    BillUtils.nullToEmpty(map.get(getLabels()[5])).split("，")[0]}))), "请选择");
                    if (intent != null) {
                        CustomerManage.this.startActivity(intent);
                    }
                } else if (view.getId() == R.id.tel_layout) {
                    Intent intent = Intent.createChooser(new Intent(Intent.ACTION_DIAL,
                            Uri.parse(BillUtils.concat(new Serializable[]{"tel", ':',
                                    BillUtils.nullToEmpty(map.get(getLabels()[6])).split(",")[0]}))), "请选择");
                    if (intent != null) {
                        CustomerManage.this.startActivity(intent);
                    }
                }
                popupMenu.dismiss();
            }

            private void shareContactAlt(Map map, View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // This is the same text share as shareContact, but it reads the browsing-mode
                // labels and the 手机 key.
                intent.putExtra(Intent.EXTRA_TEXT, BillUtils.concat(new Serializable[]{
                        "名称", ':', (Serializable) map.get("名称"), '\n',
                        "姓名", ':', (Serializable) map.get(getLabels()[4]), '\n',
                        "电话", ':', (Serializable) map.get(getLabels()[5]), '\n',
                        "手机", ':', (Serializable) map.get("手机")}));
                intent.setType("text/plain");
                Intent chooser = Intent.createChooser(intent, "请选择");
                if (chooser != null) {
                    CustomerManage.this.startActivity(chooser);
                }
            }

            private void showPhonePopupAlt(Map map, TextView anchor, View clicked) {
                popupMenu.setContentLayout(CustomerManage.this, R.layout.poptelphone);
                popupMenu.setClickListener(v -> dialFromPopupAlt(map, v));
                popupMenu.show(anchor);
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.custer_item;
            }

            @Override
            public void bindViewHolder(ViewHolder h, int position) {
                // Rows without a map are left as they are.
                Map customer = (Map) getItem(position);
                if (customer == null)
                    return;
                TextView comp = (TextView) h.findView(R.id.comp);
                TextView name = (TextView) h.findView(R.id.name);
                TextView tel = (TextView) h.findView(R.id.tel);
                TextView phone = (TextView) h.findView(R.id.phone);
                TextView mms = (TextView) h.findView(R.id.mms);
                TextView tell = (TextView) h.findView(R.id.tell);
                TextView address = (TextView) h.findView(R.id.address);
                TextView share = (TextView) h.findView(R.id.share);
                TextView type = (TextView) h.findView(R.id.type);
                TextView location = (TextView) h.findView(R.id.location);
                TextView createTime = (TextView) h.findView(R.id.createTime);
                // In choice mode the creation date is hidden and the address and region come from
                // the 联系人地址 and 地区 keys. Browsing mode shows 建档日期 and reads 地址 and 所属地区.
                if (choiceMode) {
                    createTime.setVisibility(View.GONE);
                    comp.setText((CharSequence) customer.get(getLabels()[1]));
                    address.setText(BillUtils.concat(new Serializable[]{"地址", ':', (Serializable) customer.get("联系人地址")}));
                    type.setText(BillUtils.concat(new Serializable[]{"类型", ':', (Serializable) customer.get(getLabels()[6])}));
                    name.setText(BillUtils.concat(new Serializable[]{"联系人", ':', (Serializable) customer.get(getLabels()[2])}));
                    phone.setText(BillUtils.concat(new Serializable[]{"电话", ':', (Serializable) customer.get(getLabels()[3])}));
                    tel.setText(BillUtils.concat(new Serializable[]{"手机", ':', (Serializable) customer.get(getLabels()[7])}));
                    location.setText(BillUtils.concat(new Serializable[]{"地区", ':', (Serializable) customer.get("地区")}));
                    mms.setOnClickListener(v -> sendSms(customer, v));
                    tell.setOnClickListener(v -> showPhonePopup(customer, tell, v));
                    share.setOnClickListener(v -> shareContact(customer, v));
                } else {
                    createTime.setText(BillUtils.concat(new Serializable[]{"建档日期", ':', (Serializable) customer.get("建档日期")}));
                    comp.setText((CharSequence) customer.get(getLabels()[2]));
                    address.setText(BillUtils.concat(new Serializable[]{"地址", ':', (Serializable) customer.get("地址")}));
                    type.setText(BillUtils.concat(new Serializable[]{"类型", ':', (Serializable) customer.get(getLabels()[3])}));
                    name.setText(BillUtils.concat(new Serializable[]{"联系人", ':', (Serializable) customer.get(getLabels()[4])}));
                    // These two lines use the column label itself as the prefix, not a fixed word.
                    phone.setText(BillUtils.concat(new String[]{getLabels()[5], ":", (String) customer.get(getLabels()[5])}));
                    tel.setText(BillUtils.concat(new String[]{getLabels()[6], ":", (String) customer.get(getLabels()[6])}));
                    location.setText(BillUtils.concat(new Serializable[]{"地区", ':', (Serializable) customer.get("所属地区")}));
                    mms.setOnClickListener(v -> sendSmsAlt(customer, v));
                    tell.setOnClickListener(v -> showPhonePopupAlt(customer, tell, v));
                    share.setOnClickListener(v -> shareContactAlt(customer, v));
                }
            }
        };
        listView.setAdapter(adapter);
        // Location setup errors are caught and printed, so the list still works with location left
        // null and no distance argument.
        try {
            LocationClient client = locationClient = new LocationClient(getApplicationContext());
            client.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // After the first fix is stored, the client is stopped and the listener
                    // removed, so the 5000 ms scan interval yields a single update. The reload
                    // then uses the current pageIndex, and unless the adapter is marked distinct
                    // its rows are appended.
                    CustomerManage.this.location = location;
                    client.stop();
                    client.unRegisterLocationListener(this);
                    loadData();
                }
            });
            LocationClientOption option = new LocationClientOption();
            //开启GPS
            option.setOpenGnss(true);
            //可选，设置定位模式
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            //可选，设置地址类型
            option.setIsNeedAddress(true);
            //可选，设置语义化结果的方式
            option.setIsNeedLocationDescribe(true);
            // bd09ll is the Baidu longitude/latitude coordinate type, and loadData sends those
            // values.
            option.setCoorType("bd09ll"); //设置定位结果类型
            option.setScanSpan(5000);
            client.setLocOption(option);
            client.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataLoaded(List data, String[] labels, boolean canLoadMore) {
        super.onDataLoaded(data, labels, canLoadMore);
        // The key field is set from the first label on every response, and a distinct reload in
        // choice mode switches it to label 4.
        adapter.setKeyField(labels[0]);
        // Rows are applied only when canLoadMore is false. A distinct load, such as one from
        // onLoadMore, replaces the list and stamps the refresh time. Any other load appends and
        // advances the page. For example, after a new search page 1 is appended and pageIndex
        // becomes 2.
        if (!canLoadMore) {
            if (adapter.isDistinct()) {
                listView.setRefreshTime(new Date());
                if (choiceMode)
                    adapter.setKeyField(labels[4]);
                else {
                    adapter.setKeyField(labels[0]);
                }
                adapter.replaceAll(data);
            } else {
                pageIndex++;
                adapter.addAll(data);
            }
        }
        // The one-shot distinct flag is cleared after each response, so the next load appends
        // unless it is set again.
        listState = 1;
        adapter.setDistinct(false);
    }

    @Override
    public void onError(String result, Exception e) {
        super.onError(result, e);
        // Only an IOException while in offline mode offers the switch to offline data, handled by
        // onOfflineConfirm.
        if (BaseApplication.isOffMode() && (e instanceof IOException))
            DialogUtils.showMessageDialog(this, "网络连接出现故障,是否使用离线数据", this::onOfflineConfirm);
    }

    private void setPermissionMap(BillLoader.PermissionMap map) {
        // The map loaded in onCreate replaces the field as a whole, which drops any entry
        // onActionViewClicked cached before the load finished.
        permissionMap = map;
    }
}
