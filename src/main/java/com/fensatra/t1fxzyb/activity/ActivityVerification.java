/*
 * Runs the goods inspection screen for one bill: the user counts goods by scanning, searching or
 * importing referenced orders, then submits the counts and optionally posts the bill. onCreate
 * reads the incoming bundle, builds the views and row list, loads permission flags into configMap,
 * and sends query 57, whose reply arrives in onDataLoaded and fills the bill header. Submitting
 * runs onActionViewClicked, chooseSubmitType, validateAndSubmit and ensureBillSaved, then
 * onSubmitResult, which either finishes or hands the bill to submitPresenter for posting. The
 * adapter's rows, the allGoods search snapshot, the extraGoods set and pickedIds are shared state
 * that search, import, clearing and submission all read and rewrite.
 */
package com.fensatra.t1fxzyb.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.PopupItemAdapter;
import adapter.VerificationAdapter;

import com.fensatra.lite.R;

import printing.Printer;
import printing.PrinterFactory;

import entry.SqlDataResponse;

import flow.FlowWarp;
import flow.SingleScheduler;

import app.util.DialogUtils;
import app.util.BillLoader;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;
import app.util.ListParcelable;
import app.util.GoodsLoader;

import app.bill.BillItem;
import app.bill.BillRow;
import app.bill.BillData;

import app.network.ApiRequest;
import app.network.ApiQueryParams;
import app.network.PriceSourceFactory;

import app.order.BillUploadMessage;
import app.order.BillSubmitter;
import app.order.ViewUtilsKt;

import app.report.ScanSettingsFragment;
import app.report.PickListFragment;
import app.report.OrderInspectFragment;

import app.ui.PopupHelper;

import com.google.gson.JsonObject;

import data.DataCallback;
import app.callback.GoodsCallback;

import kotlin.Pair;
import kotlin.Unit;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.flow.Flow;

/**
 * Clicks from every view registered with setOnClickListener(this), including the popup menu
 * entries, come to onClick; presenter, toolbar and actionIconRes are inherited from BaseActivity.
 */
public class ActivityVerification extends BaseActivity implements View.OnClickListener {

    /**
     * Read from the bundle key "单据ID" in initOrderList, before query 57 in onCreate uses it; it
     * also keys the account query, scan lookups and request 125.
     */
    private int orderId;


    /**
     * Wraps the incoming bundle; its bundle gains header data, account lists, submit flags and
     * print balances as the screen runs, and is copied for each request.
     */
    private BillData orderParams;

    /**
     * Set by chooseSubmitType from the chosen list index, or to 3 for a bill loaded from an order;
     * it selects the validation rules, the "inspecation" value and the finish path.
     */
    private int inspectionMode = 0;  //  2-执行验货并过账，3-分量销售

    /**
     * Holds the rows on screen, which can be a search-filtered subset of allGoods.
     */
    private VerificationAdapter goodsAdapter;

    /**
     * Looks up scanned or typed codes in setFocusedEditText, one unit per lookup.
     */
    private GoodsLoader goodsLoader;
    private TextView totalNumView;
    private TextView inspectNumView;
    private TextView trayNameView;
    private TextView stockNameView;
    private int orderTypeId;
    private String orderTypeName = "";
    /**
     * True when the bill has no AutoID yet, that is, it was not saved on the server before.
     */
    private boolean isNewRecord;

    /**
     * Both start from the bill data in onDataLoaded and change through the picker screens;
     * choosing a warehouse resets trayId to 0.
     */
    private int stockId ;
    private int trayId ;
    /**
     * Rows merged in from imported orders that did not match a row of this bill; filled by
     * mergeGoodsResponse, cleared on clear or re-import, and any content triggers a warning before
     * submit.
     */
    private final Set<BillItem> extraGoods = new HashSet<>();    //非本单商品
    private PopupHelper menuPopup;
    /**
     * Bill IDs referenced by this inspection: the bill's own AutoID when positive, plus every
     * order picked for import; non-empty at load means isFromOrder, and the list is sent
     * comma-joined with request 125.
     */
    private final List pickedIds = new ArrayList();
    private ScanSettingsFragment scannerDialog;
    private AutoCompleteTextView searchText;

    /**
     * Full row list copied the first time a search runs; while it is empty no filter has been
     * applied, and it is put back into the adapter before submit.
     */
    private final List allGoods = new ArrayList();
    private BillSubmitter submitPresenter;

    private int customerId;

   
    /**
     * Permission and option flags merged from the "ordergoods", "order_type_conf" and "model"
     * loaders started in onCreate.
     */
    private final BillLoader.PermissionMap configMap = new BillLoader.PermissionMap();

    private PopupWindow dropdownWindow;
    private EditText billNoEdit;
    private TextView docDateView;
    private TextView staffNameView;
    private int staffId;
    private EditText noteEdit;
    /**
     * Both stay -1 when the matching check box preference is off; otherwise they hold the stored
     * value, never below 0. 0 forbids an over or under count, and 1 lets mode 2 change the bill
     * quantity if draft edits are allowed.
     */
    private int moreCtrlValue = -1;
    private int lessCtrlValue = -1;
    /**
     * Set at the end of initOrderList; when true the import button and menu popup are absent and
     * submission is forced into mode 3.
     */
    private boolean isFromOrder = false;
    private boolean showNonOrderGoods = true;

    private TextView sortNameView;
    /**
     * Flipped after each sort, so it holds the direction the next sort will use.
     */
    private boolean sortDescending = false;

    /**
     * 加载单据类型配置后执行打印
     */
    private void loadOrderTypeConfig() {
        // The loader is asked for type 1003 when the bill came from an order, otherwise type 1,
        // and the print check runs once it returns.
        BillLoader loader = new BillLoader(this, "order_type_conf");
        loader.setOrderType(isFromOrder ? 1003 : 1);
        loader.load(this::onPrintConfigLoaded);
    }

    /**
     * 检查打印权限并打印单据
     */
    private void onPrintConfigLoaded(BillLoader.PermissionMap permissions) {
        // Printing needs the fresh "打印未过账单据" grant from this load and must not be blocked by
        // "单据打印前必须过账" in the flags loaded at start.
        if (permissions.get("打印未过账单据") && !configMap.get("单据打印前必须过账")) {
            Bundle bundle = buildPrintBundle();
            SharedPreferences preferences = PrefsHelper.getPreferences(this);
            String emptyKey = "";
            // With no default printer saved, the Bluetooth screen opens on tab 0 and reads the
            // print data from the static BillUtils.cachedBundle rather than from the intent.
            if (TextUtils.isEmpty(preferences.getString("default_print", ""))) {
                //未设置默认打印机
                Intent intent = new Intent(this, BluetoothMain.class);
                BillUtils.cachedBundle = bundle;
                bundle.putInt("defaultTab", 0);
                bundle.putString("modelKey", !isFromOrder ? "xsdyh" : emptyKey);
                startActivityWithResult(intent, 0);
            } else {
                // Keeps a "累计应收" value already set by onClick, and otherwise formats one from
                // "此前应收/付".
                bundle.putString("累计应收", bundle.getString("累计应收", AppUtils.formatAmount(bundle.getString("此前应收/付"))));
                Printer printer = PrinterFactory.createPrinter(this, 6, "");
                // A null printer means none could be created from the saved settings, so the user
                // is sent to the same Bluetooth setup screen.
                if (printer == null) {
                    Intent intent = new Intent(this, BluetoothMain.class);
                    BillUtils.cachedBundle = bundle;
                    bundle.putString("modelKey", !isFromOrder ? "xsdyh" : emptyKey);
                    bundle.putInt("defaultTab", 0);
                    startActivityWithResult(intent, 0);
                } else {
                    // The job is tied to this activity's lifecycle; onPrintResult shows the second
                    // value of the result pair and errors are shown as a toast.
                    printer.observe(this, bundle)
                            .subscribe(getLifecycle(), result -> onPrintResult((Pair) result), this::onPrintError);
                }
            }
            return;
        }
        DialogUtils.showToast(this, "无权限执行该动作");
    }

    /**
     * 组装打印参数
     */
    private Bundle buildPrintBundle() {
        // Copying the bill bundle keeps print-only keys such as "list1" and "isYh" out of
        // orderParams; the header fields are added only for a bill loaded from an order.
        Bundle bundle = new Bundle(orderParams.getBundle());
        bundle.putParcelable("list1", new ListParcelable(goodsAdapter.getItems()));
        bundle.putString("ordertypename", orderTypeName);
        bundle.putBoolean("isYh", !isFromOrder);
        if (isFromOrder) {
            bundle.putString("orderdate", docDateView.getText().toString());
            bundle.putString("orderno", billNoEdit.getText().toString());
            bundle.putString("additional", noteEdit.getText().toString());
            bundle.putString("staff", staffNameView.getText().toString());
        }
        return bundle;
    }

    /**
     *  验证并提交
     */
    private void validateAndSubmit(List orgList) {

        // Raising a bill quantity to match the count in mode 2 needs both the draft-edit and the
        // quantity-edit flags.
        boolean allowModifyDraft = AppUtils.toBoolean(configMap.get("草稿单据修改")) && AppUtils.toBoolean(configMap.get("允许修改数量"));
        // The row checks apply only to modes other than 1 and 3 and above; chooseSubmitType
        // produces 0 or 2 here.
        if (!(inspectionMode==1 || inspectionMode >= 3)) {
            // The first failing row shows an alert and returns, so nothing is sent until every row
            // passes.
            for (BillItem record:(List<BillItem>)orgList){
                BillItem oldRecord = record;
                BigDecimal yanhuo = AppUtils.toBigDecimal(oldRecord.get("验货数量"));
                BigDecimal num =AppUtils.toBigDecimal(oldRecord.get("数量"));
                int result = yanhuo.compareTo(num);
                int id =AppUtils.toInt(oldRecord.get("ListID"));
                // True only in mode 2 when the count differs from the bill quantity in a direction
                // whose control value is 1; for example counted 5 against 3 with moreCtrlValue 1.
                boolean isExecute =inspectionMode==2 && result>0 && moreCtrlValue==1 ||  (inspectionMode==2 && result<0 && lessCtrlValue==1);

                // A row with ListID 0 comes from outside the bill and blocks mode 2 outright,
                // before any other rule is checked.
                if (AppUtils.toInt(oldRecord.get("ListID"))==0 && inspectionMode==2){
                    DialogUtils.createAlertDialog(this,"存在非单据列表商品",null);
                    return;
                }else if (id<0){
                    //ListID 为负数的商品已标记删除,跳过校验
                    continue;
                }
                else if (isExecute && !allowModifyDraft){
                    DialogUtils.createAlertDialog(this,"你没有权限修改单据数量",null);
                    return;
                }else if (result>0 && moreCtrlValue==0){
                    DialogUtils.createAlertDialog(this,"当前设置不允许验货数量大于本单数量",null);
                    return;
                }else if (result<0 && lessCtrlValue==0){
                    DialogUtils.createAlertDialog(this,"当前设置不允许验货数量小于本单数量",null);
                    return;
                }else if (AppUtils.toInt(oldRecord.get("ListID"))==0 && inspectionMode==2){
                    DialogUtils.createAlertDialog(this,"存在非单据列表商品",null);
                    return;
                }
            }
        }

        // Maps the mode to the value sent: mode 0 sends 1, mode 1 sends 2, while mode 2 gives 3
        // and mode 3 gives 4, both above 2, so both send 1.
        orderParams.getBundle().putInt("inspecation", inspectionMode+1>2?1:inspectionMode+1);
        orderParams.getBundle().putInt("orderid", (int) orderId);
        // The list passed in becomes the bill's goods; from chooseSubmitType it holds BillItem
        // objects built from the rows, from an order it is the adapter list itself.
        orderParams.setList1(orgList);
        System.out.println(orderParams.getUUID());
        orderParams.getBundle().putBoolean("yh", true);
        orderParams.getBundle().putBoolean("component", inspectionMode==3);

        // The animation stays up until onSubmitError or a later result handler clears it.
        showAnimation();
        orderParams.getBundle().putString("fl_BillSn", billNoEdit.getText().toString());
        orderParams.getBundle().putString("fl_notes", noteEdit.getText().toString());
        orderParams.getBundle().putInt("fl_staffid", staffId);
        orderParams.getBundle().putString("fl_order_date", docDateView.getText().toString());
        // Only set when missing, so a resubmit after the -10163 confirmation keeps the first time.
        if (!orderParams.getBundle().containsKey("orderdatetime")) {
            orderParams.getBundle().putSerializable("orderdatetime", new Date());
        }
        // The bill is sent to the account path "UID/book" built from a copy of the bundle, passed
        // through ensureBillSaved, and the reply plus the list reach onSubmitResult.
        presenter.submitBill(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                new ApiRequest(orderParams.copyBundle())
        ).concatMap(this::ensureBillSaved)
        .subscribe(getLifecycle(),x -> onSubmitResult(orgList, x), this::onSubmitError);
    }

    /**
     * 加载单据编号
     */
    private void loadBillSerialNo() {
        // Query 124 takes the document date; when flag is false the first row's value under the
        // first column name becomes the bill number, and errors are ignored.
        presenter.query(new DataCallback() {
                @Override
                public void onError(String error, Exception ex) {

                }

                @Override
                public void onDataLoaded(List list, String[] chNameList, boolean flag) {
                    if (!flag) {
                        billNoEdit.setText((CharSequence) ((Map) list.get(0)).get(chNameList[0]));
                    }

                }
            }, 124, docDateView.getText().toString());
    }

    /**
     * 加载会员卡信息
     */
    private void loadMemberCard() {

        // Runs only when the bill has a member card ID above 0.
        if (AppUtils.toInt(orderParams.getBundle().getString("会员卡ID"))>0) {
            // Parameters are positional, starting with query number 300, then card number, two
            // blanks, server date, user ID and bill type; the order must match the server query.
            List keyValueList = new ArrayList();
            keyValueList.add(300);
            keyValueList.add(orderParams.getBundle().getString("会员卡"));
            keyValueList.add("");
            keyValueList.add("");
            keyValueList.add(BaseApplication.getServerDate());
            keyValueList.add(BaseApplication.getUserID());
            keyValueList.add(orderTypeId);
            presenter.queryWithParams(new DataCallback() {
                @Override
                public void onError(String error, Exception ex) {
                    DialogUtils.showToast(ActivityVerification.this, error);
                }

                @Override
                public void onDataLoaded(List list, String[] chNameList, boolean flag) {
                    // On data, the first row supplies the card number and the whole row becomes
                    // the bill's VIP card data.
                    if (!flag) {
                        Map member = (Map) list.get(0);
                        orderParams.setMemcardno(BillUtils.nullToEmpty(member.get("卡号")));
                        orderParams.setVipCard(member);

                    }

                }
            }, keyValueList, false);
        }

    }

    /**
     * 初始化订单商品列表
     */
    private void initOrderList() {
        // Suggestion list for the search box, filled with one name per bill row below.
        ArrayAdapter listAdapter = new PopupItemAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1);

        //初始化默认的商品列表
        ListParcelable listParcels = orderParams.getBundle().getParcelable("orders");
        List<BillItem> fromDb;
        if (listParcels != null) {
            fromDb = (List<BillItem>) listParcels.getList();
            if (fromDb != null) {
                for (BillItem items : fromDb) {
                    // earlierDate decides between two 验货时间 values by returning the one that parses
                    // to the earlier date.
                    items.intercept("验货时间", ActivityVerification::earlierDate);   //比较验货时间
                    // Whenever 验货数量 is written with a value above 0, the current time is written
                    // to 验货时间 through the same BillItem.
                    items.after("验货数量", (o, o1) -> {
                        //设置验货时间
                        BigDecimal bigDecimal = AppUtils.toBigDecimal(o1);
                        if (bigDecimal.doubleValue() > 0) {
                            items.writeValue(null,"验货时间", BillUtils.dateTimeFormat.format(new Date()));
                        }
                        return Unit.INSTANCE;
                    });

                    listAdapter.addAll(new String[] {items.get名称()});
                }
                goodsAdapter.setItems(fromDb);
                // Totals are set from the bill rows before any counting happens.
                updateTotals();   //初始化合计
            }
        }
        searchText.setAdapter(listAdapter);
        // Picking a suggestion selects the first row whose name contains it, or keeps the first
        // visible row when none does.
        searchText.setOnItemClickListener((parent, view1, position, id) -> {

            String selectedGoodsName = searchText.getAdapter().getItem(position).toString();
            LinearLayoutManager localView = (LinearLayoutManager) ((RecyclerView) findViewById(R.id.listView)).getLayoutManager();
            int selectedRow = localView.findFirstVisibleItemPosition();     //默认的行号
            //通过商品名称反查它所在的行
            for (int i = 0; i < goodsAdapter.getItems().size(); i++) {
                if (goodsAdapter.getItem(i).get名称().contains(selectedGoodsName)) {
                    selectedRow = i;   //找到了
                    break;
                }
            }
            clearFocusAndHideKeyboard();
            localView.scrollToPosition(selectedRow);
            int finalSelectedRow = selectedRow;
            // The focus call is delayed 200 ms so it runs after scrollToPosition has had a chance
            // to lay out the row.
            view1.postDelayed(() -> scrollToPosition(finalSelectedRow), 200);
        });

        orderId = AppUtils.toInt(orderParams.getBundle().getString("单据ID"));
        trayNameView.setText("货位:");
        goodsLoader = new GoodsLoader(this, orderTypeId);
        // Each lookup adds a quantity of 1.
        goodsLoader.setAmount(1.0);

        int autoId = AppUtils.toInt(orderParams.getBundle().get("AutoID"));
        // A positive AutoID means the bill was saved before: its ID counts as picked and importing
        // is hidden; otherwise the menu popup with the non-order toggle and help entry is built.
        if (autoId > 0) {
            pickedIds.add(autoId);
            findViewById(R.id.importComp).setVisibility(View.GONE);
        } else {
            View popView = View.inflate(this, R.layout.goodsmangeractionview, null);
            View popView1 = popView.findViewById(R.id.modeswitch);
            popView1.setVisibility(View.GONE);
            TextView newGoods = popView.findViewById(R.id.newgoods);
            newGoods.setText("隐藏非本单商品");
            newGoods.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_new_order, 0, 0, 0);
            TextView help = popView.findViewById(R.id.custom);
            help.setCompoundDrawablesWithIntrinsicBounds(R.drawable.popup_icon_msg, 0, 0, 0);
            help.setVisibility(View.VISIBLE);
            help.setText("帮助信息");
            menuPopup = PopupHelper.create();
            menuPopup.setClickListener(this);
            menuPopup.setContentView(popView);
        }

        // Only a saved bill has put an ID into pickedIds at this point, so this is true exactly
        // when AutoID was positive.
        isFromOrder = !pickedIds.isEmpty();
    }

    /**
     * 初始化头部弹窗
     */
    private void initHeaderPopup() {

        // The header fields live in a drop-down popup, not in the main layout.
        View popView = View.inflate(this, R.layout.flyhd_master, null);
        docDateView = popView.findViewById(R.id.docdate);
        String dateText = orderParams.getBundle().getString("BillDate","");
        docDateView.setText(dateText);
        // An empty stored date falls back to today in BillUtils.dateFormat.
        if (dateText.isEmpty()){
            docDateView.setText(BillUtils.dateFormat.format(new Date()));
        }
        docDateView.setOnClickListener(this);
        billNoEdit = popView.findViewById(R.id.docno);
        String sn = orderParams.getBundle().getString("BillSN","");
        billNoEdit.setText(sn);
        // A missing bill number is fetched from the server for the shown date.
        if (sn.isEmpty()){
            loadBillSerialNo();
        }
        staffNameView = popView.findViewById(R.id.staffnaeme);
        String text = orderParams.getBundle().getString("Emp_Name","");
        staffNameView.setText(text);
        if (text.isEmpty()){
            staffNameView.setText("请选择");
        }
        staffId = AppUtils.toInt(orderParams.getBundle().get("Emp_ID"));
        staffNameView.setOnClickListener(this);
        docDateView.setOnClickListener(this);
        noteEdit= popView.findViewById(R.id.note);
        noteEdit.setText(orderParams.getBundle().getString("Remark"));
        // An AutoID of 0 or unparsable marks a bill never saved on the server.
        isNewRecord = AppUtils.toInt(orderParams.getBundle().get("AutoID"))==0;
        // Measuring with 0,0 (unspecified) gives the content height used for the popup, which
        // spans the full screen width.
        popView.measure(0,0);
        dropdownWindow = new PopupWindow(popView, getResources().getDisplayMetrics().widthPixels, popView.getMeasuredHeight());
        dropdownWindow.setFocusable(true);
        dropdownWindow.setAnimationStyle(R.style.top_popView_animation);
        dropdownWindow.setOutsideTouchable(false);
        // Dismissing the popup, by the arrow or otherwise, turns the arrow back.
        dropdownWindow.setOnDismissListener(this::rotateArrow);
    }

    /**
     * 初始化控件
     */
    @SuppressLint("NotifyDataSetChanged")
    private void initViews() {

        findViewById(R.id.scan).setOnClickListener(this);
        findViewById(R.id.print).setOnClickListener(this);

        totalNumView = (TextView) findViewById(R.id.totalnum);
        inspectNumView = (TextView) findViewById(R.id.yanhuonum);
        trayNameView = (TextView) findViewById(R.id.tray_name);
        stockNameView = (TextView) findViewById(R.id.stockname);
        sortNameView = findViewById(R.id.sortName);
        searchText = (AutoCompleteTextView) findViewById(R.id.search_text);
        trayNameView.setOnClickListener(this);
        findViewById(R.id.clearNum).setOnClickListener(this);
        stockNameView.setOnClickListener(this);
        ((ImageView) findViewById(R.id.filter)).setImageDrawable(getDrawableCompat(R.drawable.ic_baseline_settings_24));
        findViewById(R.id.importComp).setOnClickListener(this);
        RecyclerView listView = findViewById(R.id.listView);
        goodsAdapter = new VerificationAdapter(this);
        LinearLayoutManager manger = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        goodsAdapter.setLayoutManager(manger);
        listView.setLayoutManager(manger);
        listView.setAdapter(goodsAdapter);

        //读取用户设置的多少验货/少验货控制
       SharedPreferences sharedPreferences = PrefsHelper.getPreferences(this);
       // The control values are read only when their check box is on; a stored negative is raised
       // to 0, which forbids the difference.
       Boolean isSetMore = (Boolean) PrefsHelper.getValue(this,"check_box_more_ctrl",false);

       if (isSetMore){
           moreCtrlValue = (int) PrefsHelper.getPrefValue(sharedPreferences,"check_box_more_ctrl_value", 0);
           moreCtrlValue = Math.max(moreCtrlValue, 0);
       }
        Boolean isSetless = (Boolean) PrefsHelper.getValue(this,"check_box_less_ctrl",false);
        if (isSetless){
            lessCtrlValue = (int) PrefsHelper.getPrefValue(sharedPreferences,"check_box_less_ctrl_value", 0);
            lessCtrlValue = Math.max(lessCtrlValue, 0);
        }
        inspectNumView.setFocusable(false);
        findViewById(R.id.arrDown).setOnClickListener(this);
        findViewById(R.id.sortLayout).setOnClickListener(this);
        // Must run before the loader below, because applyFieldPermissions enables or disables the
        // bill number and date views built here.
        initHeaderPopup();
        new BillLoader(this, "ordergoods").load(this::applyFieldPermissions);
        //输入关键字后按键查询商品
        searchText.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                filterGoodsBySearch();
            }
            // Returning false leaves the editor action to default handling after filtering.
            return false;
        });
        //清空搜索内容后恢复完整列表
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the box is emptied while the list is filtered, filtering again with an
                // empty keyword restores every row, since every name contains the empty string.
                if (BillUtils.isEmptyValue(s)) {   //原来有搜索值
                    if (!allGoods.isEmpty() && allGoods.size() != goodsAdapter.getItemCount()) {
                        filterGoodsBySearch();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionIconRes = R.drawable.ic_baseline_check_32_white;
        //接收传进来的商品列表
        Bundle bundle = BillUtils.cachedBundle;
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            // The title is the bill type name with "验货" appended; the type ID defaults to 1.
            orderTypeName = bundle.getString("ordertypename", "") + "验货";
            orderTypeId = bundle.getInt("ordertypeid", 1);
            orderParams = new BillData(bundle);
        }
        // initViews creates the adapter, search box and labels that initOrderList fills, so the
        // order of these two calls matters.
        initViews();
        initOrderList();

        scannerDialog = new ScanSettingsFragment();
        scannerDialog.setShowSerialOption(!ModeFlags.isModeTwo());
        scannerDialog.setScanType(1);
        // Each scan result is looked up as a keyword; in single-scan mode the dialog closes after
        // one result.
        scannerDialog.setResultListener(scannerDialog1 -> {
            String scanVale = scannerDialog1.getText().trim();
            setFocusedEditText(scanVale);
            if (scannerDialog.getSingleScan()) {
                scannerDialog.dismiss();
            }
            return false;
        });
        presenter = PriceSourceFactory.create(this, 3);
        //加载配置
        new BillLoader(this, "ordergoods").load(configMap::putAll);
        BillLoader orderConfig = new BillLoader(this, "order_type_conf");
        orderConfig.setOrderType(orderTypeId);   //设置单据类型
        orderConfig.load(configMap::putAll);    //加载权限
        new BillLoader(this, "model").load(configMap::putAll);
        // After posting, success leaves the screen, and failure clears the loading state and shows
        // the error; removeItem moves focus to the given row index.
        submitPresenter = new BillSubmitter(this) {
            @Override
            public void showResult(boolean success, String error, boolean serialIsChanged, BillData data) {
                if (success) {
                    ActivityVerification.this.finishWithResult();
                } else {
                    ActivityVerification.this.postDismissLoading();
                    DialogUtils.createAlertDialog(ActivityVerification.this, error, null);
                }

            }

            @Override
            public void removeItem(int itemId, int quantity) {
                ActivityVerification.this.goodsAdapter.focusNumberInput(quantity);

            }
        };
        // Query 57 loads the bill header; its reply comes back to this activity's onDataLoaded.
        presenter.query(this, 57, orderTypeId, 0, orderId, BaseApplication.getUserID());
    }

    @Override
    protected void onResultReceived(int resID, int resultCode, Intent data) {
        super.onResultReceived(resID, resultCode, data);
        // Request 6 is the Bluetooth return: on success printing is retried as if the print button
        // were pressed.
        if (resID == 6) {
            if (resultCode == RESULT_OK) {
                onClick(findViewById(R.id.print));
            }else if (resultCode == RESULT_CANCELED){
                DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
            }

        }
        if (data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();
            // Result codes identify the screen that answered, as the case comments show.
            switch (resultCode) {
                case 9:  //导入订单
                    // The cached bundle again wins over the returned extras.
                    Bundle orgBundle = BillUtils.cachedBundle;
                    if (orgBundle == null) {
                        orgBundle = bundle;
                    }
                    ListParcelable listParcelable = orgBundle.getParcelable("selectedList");
                    if (listParcelable != null && listParcelable.getList() != null) {
                        Iterator<BillItem> iterator = listParcelable.getList().iterator();
                        while (iterator.hasNext()) {
                            BillItem item = iterator.next();
                            // A row matched by pickMatchingUnit is removed from the iterator, so
                            // only unmatched goods are left for the warning.
                            boolean findPos = goodsAdapter.pickMatchingUnit(item);
                            if (findPos) {
                                iterator.remove();
                            }
                            // Any match may change the list order, so the sort label returns to
                            // its neutral text.
                            sortNameView.setText("排序");
                        }

                        //没有找到的商品进行提示
                        warnUnmatchedGoods(listParcelable.getList().iterator());
                    }
                    break;

                case 113:  //货位选择返回
                    trayId = AppUtils.toInt(bundle.getString("货位ID"));
                    String trayName = bundle.getString("货位名称", "");
                    trayNameView.setText(BillUtils.concatObjects(new Serializable[]{"货位", ':', trayName}));
                    break;
                case 62:  //仓库选择返回
                    String stockName1 = bundle.getString("名称", "");
                    stockNameView.setText(BillUtils.concatObjects(new Serializable[]{"仓库", ':', stockName1}));
                    stockId = AppUtils.toInt(bundle.getString("仓库ID"));
                    // Builds a left-justified format as wide as the warehouse label; for a label
                    // of 8 characters "%-8s" pads "请选择" with spaces to 8.
                    String formatStr = BillUtils.concatObjects(new Serializable[]{"%-", stockNameView.length(), "s"});
                    trayNameView.setText(String.format(Locale.CHINA, formatStr, "请选择"));
                    // The old tray belonged to the previous warehouse, so it is cleared.
                    trayId = 0;
                    break;
                case 63:  //职员
                    staffNameView.setText(bundle.getString("职员信息", ""));
                    staffId = AppUtils.toInt(bundle.getString("职员ID"));
                    break;
                case 110:  //商品序列号选择接收返回值
                    String finalResult = data.getExtras().getString("result", "");
                    // For example the result "a,b,c" counts as 3 serial numbers.
                    int number = BillUtils.countCommaSeparated(finalResult);
                    BillItem item = (BillItem)goodsAdapter.getItems().get(resID);
                    if (item != null) {
                        // When serial entry is required the count equals the number of serials;
                        // otherwise the change in serial count is added: counted 5, previous
                        // serials "a,b", new result of 3 gives 5 + 3 - 2 = 6.
                        boolean isSerial = BillUtils.requiresSerialEntry(item,1);
                        if (isSerial) {
                            item.writeValue(null, "验货数量", String.valueOf(number));
                        } else {
                            BigDecimal total = AppUtils.toBigDecimal(item.get("验货数量")).add(BigDecimal.valueOf(number
                                    - BillUtils.countCommaSeparated(BillUtils.nullToEmpty(item.get("已选序列号")))));
                            item.writeValue(null, "验货数量", String.valueOf(total));
                        }
                        // The selected serials are replaced when "pickedSerial" is empty and
                        // appended with a comma otherwise.
                        if (BillUtils.isEmptyValue(item.get("pickedSerial"))) {   //选中的序列号
                            item.putValue("已选序列号", finalResult);
                        } else {
                            item.putValue("已选序列号", BillUtils.concatObjects(new String[]{BillUtils.nullToEmpty(item.get("已选序列号")), ",", finalResult}));
                        }
                        updateTotals();
                        goodsAdapter.notifyDataSetChanged();
                    }
                    break;
                case 123:  // 选择引入单据
                    int[] pickArray = bundle.getIntArray("pick");
                    if (pickArray != null && pickArray.length > 0) {
                        List<Flow<SqlDataResponse>> flows = new ArrayList<>();
                        for (int pick :  pickArray) {
                            // Picked IDs are remembered so later imports and request 125 know
                            // which orders were used.
                            pickedIds.add(pick);    //单据参照引入ID,非本单商品在这些引入单据中找
                            // Each picked order is fetched with request 122, and
                            // mergeGoodsResponse merges its rows as the reply is mapped.
                            flows.add(presenter.request(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 122,
                                                        new ApiQueryParams(pick)
                                            ).map(this::mergeGoodsResponse));

                        }
                        // The extra-goods count is taken before merging so onGoodsAdded can tell
                        // whether the imports added any.
                        final int size = extraGoods.size();
                        // The replies are concatenated and reduced to one value only to signal
                        // that every merge has run.
                        FlowWarp.concat(flows).reduce(ActivityVerification::keepSecondResponse)
                                 .subscribe(getLifecycle(), a -> onGoodsAdded(size, a),this::onGoodsLoadError);
                    }
                    break;

            }
        }
    }


    /**
     * 根据扫描结果搜索商品
     */
    @Override
    protected void setFocusedEditText(String keyword) {
        goodsAdapter.clearEditFocus();
        List list = new ArrayList<>();
        // With the serial preference on, lookup 80 is used, otherwise 195; the values are
        // positional, so each list must keep its order.
        if ((Boolean) PrefsHelper.getTypedValue(this, 1, "preferences_serial", false)) {
            list.add(80);
            list.add(keyword);
            list.add(customerId);
            list.add(stockId);
            list.add(1);
            list.add(1);
            list.add(BaseApplication.getUserID());
            list.add(3);
            list.add(1);
            list.add(trayId);
            list.add(orderTypeId);
            list.add(orderId);
        } else {
            list.add(195);
            list.add(keyword);
            list.add(customerId);
            list.add(stockId);
            list.add(trayId);
            list.add(orderTypeId);
            list.add(orderId);
            list.add(BaseApplication.getUserID());
        }

        goodsLoader.loadGoods(list, false, new GoodsCallback() {
            @Override
            public void onGoodsLoaded(List items) {
                // Matched scan results are removed; the rest are reported one by one by
                // warnUnmatchedGoods.
                if (!BillUtils.isEmptyValue(items)) {
                    Iterator iterator = items.iterator();
                    while (iterator.hasNext()) {
                        boolean findPos = goodsAdapter.pickMatchingUnit((BillItem) iterator.next());
                        if (findPos) {
                            iterator.remove();
                        }
                    }
                    //没有找到的商品进行提示
                    warnUnmatchedGoods(items.iterator());
                    sortNameView.setText("排序");
                }
                // The scanner restarts only while its dialog is still at least created.
                if (scannerDialog.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    scannerDialog.startScanning();
                }
            }
            @Override
            public FlowWarp selectBatch(BillItem item) {
                // Batch selection is refused during inspection by throwing.
                throw new IllegalStateException("验货时不支持选择商品批次");
            }
        });

    }

    /**
     * 初始化ActionBar
     */
    @Override
    protected void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        clearFocusAndHideKeyboard();
        // With extra goods present the user must confirm that they will not be submitted before
        // choosing a type.
        if (extraGoods.isEmpty()) {
            chooseSubmitType();    //不存在非本单商品
        }else {
            DialogUtils.showMessageDialog(ActivityVerification.this, "导入单据存在非本单商品,提交时不会提交这些非本单商品的信息,是否继续?", (dialog, which)-> chooseSubmitType());
        }
    }

    /**
     * 更新列表合计值
     */
    public void updateTotals() {
        // sumOrderTotals returns the totals under "number" and "yanhuonum", both shown at
        // BillUtils.amountScale.
        Map map = AppUtils.sumOrderTotals(goodsAdapter.getItems());
        totalNumView.setText(String.format("商品总数:%s", AppUtils.formatAmountScale(map.get("number"), BillUtils.amountScale)));
        inspectNumView.setText(String.format("验货总数:%s", AppUtils.formatAmountScale(map.get("yanhuonum"), BillUtils.amountScale)));
    }

    @Override
    public void onDataLoaded(List list, String[] chNameList, boolean flag) {
        super.onDataLoaded(list, chNameList, flag);
        // flag false means rows came back; the first row's entries are cast to String and copied
        // into a new bundle.
        if (!flag) {
            Bundle bundle = new Bundle();
            Map map = (Map) list.get(0);
            for (Object o : map.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                bundle.putString((String) entry.getKey(), (String) entry.getValue());
            }
            BillData data = BillData.create(bundle);
            stockNameView.setText(data.getOutstock());
            // The header is shown, merged into the bill bundle, and then the bill's accounts are
            // loaded with query 137.
            orderParams.getBundle().putAll(bundle);
            presenter.query(new DataCallback() {
                @Override
                public void onError(String error, Exception ex) {
                    DialogUtils.showToast(ActivityVerification.this, error);
                }

                @Override
                public void onDataLoaded(List list, String[] chNameList, boolean flag) {
                    for (Object o : list) {
                        Map map = (Map) o;
                        // Each account row gets ListID "1" and copies of Act_ID, Act_Name and
                        // PayMoney under the keys the bill uses.
                        map.put("ListID", "1");
                        map.put("账户ID", (String) map.get("Act_ID"));
                        map.put("账户名称", (String) map.get("Act_Name"));
                        map.put("支付金额", (String) map.get("PayMoney"));
                    }
                    orderParams.setAccountList(list);

                }
            }, 137, orderId, orderTypeId);
            loadMemberCard();
        }

        // Runs whether or not data came back, taking customer and warehouse from the bundle; the
        // label replaces the one set from getOutstock above.
        customerId =  AppUtils.toInt(orderParams.getBundle().getString("往来单位ID"));
        String stockName = orderParams.getBundle().getString("库房1");   //默认
        stockId = AppUtils.toInt(orderParams.getBundle().getString("库存1ID"));
        stockNameView.setText(BillUtils.concatObjects(new Serializable[]{"仓库", ':', stockName}));

    }

    private void onPrintResult(Pair result) {
        DialogUtils.showToast(this, (String) result.getSecond());
    }

    private void onPrintError(Throwable throwable) {
        DialogUtils.showToast(this, new StringBuilder().append("打印失败").append(throwable != null ? throwable.getMessage() : "").toString());
    }

    /**
     * Turns request 58 rows into BillItem objects with the key aliases the bill expects, and
     * replaces the adapter's rows with them.
     */
    private ArrayList convertResponseToGoods(SqlDataResponse data) {
        ArrayList goodsList = new ArrayList<>(data.getSize());
        for (Map<String, String> map : data.toMapList()) {
            BillItem item = new BillItem((Map) map);
            BigDecimal bigDecimal = AppUtils.toBigDecimal(item.get("验货数量"));
            BigDecimal num = AppUtils.toBigDecimal(item.get("数量"));
            int val = bigDecimal.compareTo(num);
            // The same over/under rule as validateAndSubmit, computed before the aliases are
            // added.
            boolean isExecute = inspectionMode==2 && val>0 && moreCtrlValue==1 || inspectionMode==2  && (val<0 && lessCtrlValue==1);
            map.put("已选序列号", BillUtils.nullToEmpty(map.get("CheckSerialNO")));
            map.put("名称", (String) map.get("商品名称"));
            map.put("单位名称", (String) map.get("单位"));
            map.put("notes", (String) map.get("商品备注"));

            // SN_Syb takes priority over 序列号管理方式 when both keys are present.
            if (map.containsKey("SN_Syb")) {
                map.put("序列号管理ID", (String) map.get("SN_Syb"));   //序列号管理ID
            } else if (map.containsKey("序列号管理方式")){
                map.put("序列号管理ID", (String) map.get("序列号管理方式"));
            }

            map.put("inTray", (String) map.get("货位管理"));
            map.put("outTray", (String) map.get("货位管理_2"));
            map.put("货位名称1", (String) map.get("货位名称_2"));
            map.put("货位ID1", (String) map.get("货位ID_2"));
            map.put("金额", (String) map.get("发生金额"));
            // Rows whose count may change the bill quantity get price calculations bound and take
            // their counted quantity and serials as the bill values.
            if (isExecute){
                item.bindCalculations(ActivityVerification.this,10000.0, orderParams,configMap);
                item.set序列号(BillUtils.nullToEmpty(item.get("已选序列号")));
                item.set数量(AppUtils.toBigDecimal(item.get("验货数量")).doubleValue());

            }
            goodsList.add(item);
        }

        goodsAdapter.setItems(goodsList);
        return goodsList;
    }

    @SuppressLint("CheckResult")
    private Flow buildGoodsFlow(ArrayList records) {
        ArrayList list = new ArrayList();
        // Only mode 2 asks about zero counts; every other row passes through unchanged.
        boolean executeInspection = inspectionMode==2;
        for (BillItem record:(ArrayList<BillItem>)records){
            BigDecimal yanhuo = AppUtils.toBigDecimal(record.get("验货数量"));
            int id =AppUtils.toInt(record.get("ListID"));
            // A bill row (ListID above 0) with a zero or empty count produces a confirmation
            // dialog.
            if (id>0 && yanhuo.doubleValue()==0 && executeInspection){
                list.add(FlowWarp.create(supplier -> {
                    DialogUtils.showConfirmDialog(this, BillUtils.concatObjects(new String[]{"商品'", record.get名称(), "'验货数量为零或空,是否从列表中删除以进行过账"}),
                            (dialog, which)-> toggleGoodsListId(record,dialog,which),null,(dialog)->{
                                supplier.supply(record); supplier.complete();}, true);
                    return Unit.INSTANCE;
                }));
            }else{
                list.add(FlowWarp.just(record));
            }
        }
        // concat emits the rows in list order.
        return FlowWarp.concat(list);
    }
    //ListID 改为负数
    private static void toggleGoodsListId(BillItem record, DialogInterface dialog, int which) {
        // Example: ListID 12 becomes -12, which validateAndSubmit then skips; a second call would
        // turn it back to 12.
        int itemId = AppUtils.toInt(record.get("ListID")) *-1;
        record.putValue("ListID", String.valueOf(itemId));
    }

    private JsonObject attachGoodsToBill(JsonObject response, List s) {
        orderParams.setList1(s);
        return response;
    }

    /**
     * The server response passes straight through only when it carries a positive BillID and the
     * mode is not 2. Otherwise the bill's goods are refetched with request 58, each row goes
     * through buildGoodsFlow, and the collected rows become the goods (list1) before the same
     * response continues.
     */
    private Flow<JsonObject> ensureBillSaved(JsonObject x) {
        // getAsInt assumes BillID is a number in the response.
        if (x.has("BillID") && x.getAsJsonPrimitive("BillID").getAsInt() > 0 && inspectionMode!=2) {
            return FlowWarp.just(x);
        } else {
            return presenter.request(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 58,
                            new ApiQueryParams(1,0,orderParams.getOrderid(), BaseApplication.getUserID())
                    ).map(this::convertResponseToGoods)
                    .concatMap(this::buildGoodsFlow).collectInto(new ArrayList())
                    .map(s -> attachGoodsToBill(x, (List) s));
        }
    }

    /**
     * 处理提交结果
     */
    private void onSubmitResult(List s,JsonObject x) {
        // A positive BillID means the bill was saved.
        if (x.has("BillID") && x.getAsJsonPrimitive("BillID").getAsInt() > 0) {
            if (inspectionMode!=2){
                DialogUtils.showToast(ActivityVerification.this,"提交成功");
                finishWithResult();
            }else {
                // Mode 2 then posts the bill as a sales bill (type 1): the returned Result goes
                // into "s_checkEdit", "submit" is set and "yh" removed before submitPresenter
                // sends a copy.
                showLoading(false);
                DialogUtils.showToast(ActivityVerification.this,"提交成功,开始执行单据过账");
                orderParams.getBundle().putLong("s_checkEdit", AppUtils.toInt(x.getAsJsonPrimitive("Result").getAsString()));
                orderParams.getBundle().putBoolean("submit", true);
                orderParams.getBundle().remove("yh");
                orderParams.getBundle().putInt("ordertypeid", 1);   //销售单
                orderParams.getBundle().putString("ordertypename", "销售单");
                submitPresenter.setSelectedAction(new BillUploadMessage(BillSubmitter.SubmitType.BILL_SUBMIT, ""));
                submitPresenter.submit(new BillData(orderParams.copyBundle()), BillSubmitter.SubmitType.BILL_SUBMIT);
            }
        } else if (!x.has("Result") || !x.get("Result").isJsonObject() || x.getAsJsonObject("Result").getAsJsonPrimitive("Result").getAsInt() != -10163) {
            throw new IllegalStateException(x.get("Result").toString());
        } else {
            // Code -10163 asks the user; agreeing sets "confim" to 1 and runs validateAndSubmit
            // again with the same list.
            DialogUtils.confirmWithOptions(this, x.getAsJsonObject("Result").get("Msg").getAsString(), (dialog, which) -> {
                orderParams.getBundle().putInt("confim", 1);
                validateAndSubmit(s);
            }, (dialog, which) -> DialogUtils.showToast(ActivityVerification.this, "提交保存取消"), false);
        }

    }

    /**
     * 提交完成后跳转到验货列表
     */
    private void finishWithResult() {
        DialogUtils.showToast(this, "提交成功");
        // Mode 3 opens the pick list of split sales for this order; from an order the intent is
        // returned as the result instead of being started.
        if (inspectionMode == 3) {
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("startdate", "");
            bundle.putString("enddate", docDateView.getText().toString());
            bundle.putString("ordertypename", "销售单");
            bundle.putInt("ordertypeid", 1);
            bundle.putInt("staffid", staffId);
            bundle.putInt("org_doc_id", orderParams.getOrderid());
            bundle.putString("org_doc_no", orderParams.getOrderno());
            bundle.putString("orderno", billNoEdit.getText().toString());
            intent.putExtra("className", PickListFragment.class.getCanonicalName());
            bundle.putString("title", "分量销售单验货列表");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!isFromOrder) {
                startActivity(intent);
            } else {
                setResult(RESULT_OK, intent);
            }
            finish();
        } else {
            Runnable openList = this::openGoodsListScreen;
            // With no picked IDs the inspection list opens at once; otherwise request 125 first
            // sends this bill and the comma-joined IDs, and the list opens on success or error
            // alike.
            if (pickedIds.isEmpty()) {
                openList.run();
                return;
            }
            presenter.query(new DataCallback() {
                @Override
                public void onError(String error, Exception ex) {
                    DialogUtils.showToast(ActivityVerification.this, error);
                    openList.run();
                }

                @Override
                public void onDataLoaded(List list, String[] chNameList, boolean flag) {
                    openList.run();
                }
            }, 125, BaseApplication.getID(), orderId, ViewUtilsKt.joinWithComma(pickedIds, new StringBuilder()));
        }
    }

    private void onSubmitError(Throwable throwable) {
        // Stops the animation started by validateAndSubmit before showing the error.
        dismissAnimation();
        DialogUtils.showError(ActivityVerification.this,throwable);
    }

    /**
     *  通过接口返回的商品合并到当前记录
     */
    private SqlDataResponse mergeGoodsResponse(SqlDataResponse data) {
        List responseList = data.toMapList();
        // Merges the reply rows into the current rows using matchesFormerGoods; the collection it
        // returns is added to extraGoods.
        Collection newItemSet =ViewUtilsKt.mergeCheckedRecords(goodsAdapter.getItems(), responseList,ActivityVerification::matchesFormerGoods,true);
        extraGoods.addAll(newItemSet);
        return data;
    }


    /*合并导入的订单选择
    * */
    private static SqlDataResponse keepSecondResponse(SqlDataResponse a,SqlDataResponse b) {
        // The first reply is dropped because each has already been merged in mergeGoodsResponse.
        return b;
    }

    /**
     * 判断返回记录是否对应当前商品(原单标识、商品ID、单位ID相同)
     * @param d1 商品数据1
     * @param d2 商品数据2
     */
    private static Boolean matchesFormerGoods(BillItem d1, Object d2) {
        Map map = (Map) d2;
        // All three must hold: Former_GUIdentity contains the row's GUIdentity, Prod_ID equals
        // 商品ID and Prod_ProdDw equals 单位ID; a missing Prod_ID or Prod_ProdDw fails the equals.
        return BillUtils.nullToEmpty(map.get("Former_GUIdentity"))
                .contains(BillUtils.nullToEmpty(d1.get("GUIdentity")))
                && (BillUtils.nullToEmpty(d1.get("商品ID")))
                .equals(map.get("Prod_ID")) && (BillUtils.nullToEmpty(d1.get("单位ID")))
                .equals(map.get("Prod_ProdDw"));
    }

    private void onGoodsAdded(int size,SqlDataResponse a) {
        updateTotals();
        goodsAdapter.notifyDataSetChanged();
        // The non-order rows are shown only if the import added some.
        if (size!=extraGoods.size()){
            toggleNonOrderGoods(true);
        }
    }

    private void onGoodsLoadError(Throwable throwable) {
        DialogUtils.showError(this,throwable);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void scrollToPosition(int selectedRow) {
        goodsAdapter.focusNumberInput(selectedRow);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Enter on the back action view only clears its focus and is consumed; other keys go to
        // the default handler.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            View focusView= getWindow().getCurrentFocus();
            if (focusView != null && focusView.getId() == R.id.action_back) {
                focusView.clearFocus();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private static Object earlierDate(Object o1, Object o2) {
        Date date = new Date();
        // Unparsable values count as now, and on a tie o2 is returned; for example a valid past
        // time against an empty value returns the past time.
        Date dt1 = BillUtils.parseDateOrDefault(o1, date);
        Date dt2 = BillUtils.parseDateOrDefault(o2, date);
        if (dt1.compareTo(dt2) < 0) {
            return o1;
        } else {
            return o2;
        }
    }


    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void rotateArrow(){
        View arrow = (View) findViewById(R.id.arrDown);
        // Turns to the next multiple of 180 degrees: 180 goes to 360, and 90 caught mid-turn goes
        // to 180.
        float currentRotation = arrow.getRotation();
        arrow.animate()
                .rotation(currentRotation + 180 - (currentRotation % 180))
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
    }


    @Override
    public void onClick(View v) {
        clearFocusAndHideKeyboard();
        int viewId = v.getId();
        if (viewId == R.id.sortLayout) {
            // The sort result is applied with observeOn(SingleScheduler.INSTANCE), and the label
            // shows the direction just used before the flag flips.
            showAnimation();
            /*商品按照验货时间排序*/
            FlowWarp.just(goodsAdapter.getItems())
                    .map(this::sortGoodsByTime)
                    .observeOn(SingleScheduler.INSTANCE)
                    .subscribe(getLifecycle(),x -> { goodsAdapter.setItems(x); dismissAnimation();
                        sortNameView.setText(sortDescending?"排序(降)":"排序(升)");
                        sortDescending = !sortDescending;
                    }, this::onSortError);

        } else if (viewId == R.id.print) {
            // For a non-draft bill not loaded from an order, the customer balance is fetched
            // first; a missing status becomes "null" and so counts as non-draft.
            if (!String.valueOf(orderParams.getBundle().getString("单据状态")).contains("草稿") && !isFromOrder){
                presenter.query(new DataCallback() {
                    @Override
                    public void onError(String error, Exception ex) {
                        if (ex instanceof IOException) {
                            DialogUtils.showToast(ActivityVerification.this, "获取累计应收付信息失败");
                        }else {
                            DialogUtils.showToast(ActivityVerification.this, error);
                        }
                    }

                    @Override
                    public void onDataLoaded(List list, String[] chNameList, boolean flag) {
                        if (!flag) {
                            Map map = (Map) list.get(0);
                            // The balance is receivable minus payable; for example 500 - 120 gives
                            // 380.
                            orderParams.getBundle().putString("累计应收",
                                    AppUtils.formatAmount(AppUtils.toBigDecimal(map.get("应收余额")).subtract(AppUtils.toBigDecimal(map.get("应付余额")))));
                            loadOrderTypeConfig();
                        } else {
                            DialogUtils.showToast(ActivityVerification.this, "获取累计应收付信息失败!");
                        }
                    }
                }, 11, AppUtils.toInt(orderParams.getBundle().getString("往来单位ID")), BaseApplication.getUserID());
            }else {
                orderParams.getBundle().putString("累计应收", AppUtils.formatAmount(AppUtils.toBigDecimal(orderParams.getBundle().get("此前应收/付"))));
                loadOrderTypeConfig();
            }
        } else if (viewId == R.id.stockname) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("callno", 62);   //仓库
            intent.putExtra("title", "仓库选择列表");
            startActivityWithResult(intent, 0);
            // Clearing the search makes the text watcher restore the full list.
            searchText.setText("");
        } else if (viewId == R.id.importComp) {
            Intent intent = new Intent(this, BaseFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("startdate", orderParams.getOrderdate());
            // pickedIds holds Integer values only, so the cast to ArrayList<Integer> matches what
            // is stored.
            bundle.putIntegerArrayList("picked",(ArrayList<Integer>) pickedIds);
            bundle.putBoolean("select",true);
            bundle.putString("enddate", "");
            bundle.putString("ordertypename", "销售单");
            bundle.putInt("ordertypeid", 1);
            bundle.putInt("staffid", 0);
            bundle.putInt("org_doc_id", orderParams.getOrderid());
            bundle.putString("org_doc_no", orderParams.getOrderno());
            // The first import, when nothing is picked yet, wipes counts, serials and extra goods
            // so imported counts start from zero.
            if (pickedIds.isEmpty()){
                for (BillRow billRow:(List<BillRow>) goodsAdapter.getItems()){
                    billRow.putValue("验货数量","");
                    billRow.putValue("已选序列号","");
                }
                extraGoods.clear();
                goodsAdapter.notifyDataSetChanged();
                toggleNonOrderGoods(false);
            }
            bundle.putString("className", PickListFragment.class.getCanonicalName());
            intent.putExtras(bundle);
            startActivityWithResult(intent, 0);
        }else if (viewId==R.id.custom){
            View headerView = View.inflate(this, R.layout.helpinfolayout, null);
            TextView custContent = (TextView)headerView.findViewById(R.id.textView2);
            custContent.setTextSize(16.0f);
            TextView custTitle = (TextView)headerView.findViewById(R.id.textView);
            custTitle.setText("帮助说明");
            custContent.setText(R.string.yhd_help);
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
            localBuilder.setView(headerView);
            localBuilder.show();
            this.menuPopup.dismiss();
        } else if (v.getId() == R.id.newgoods){
            toggleNonOrderGoods(!showNonOrderGoods);  //隐藏或显示非本单商品
            this.menuPopup.dismiss();
        }else if (viewId == R.id.clearNum){
            /*清空已有的验货数据*/
            DialogUtils.showMessageDialog(ActivityVerification.this, "是否清空已录入验货数据?", (dialog, which) -> {
                for (BillRow row:(List<BillRow>) goodsAdapter.getItems()){
                    row.putValue("验货数量","");
                    row.putValue("已选序列号","");
                    row.putValue("验货时间","");
                }
                goodsAdapter.notifyDataSetChanged();
                pickedIds.clear();
                extraGoods.clear();
                toggleNonOrderGoods(false);
                int orderId1 = AppUtils.toInt(orderParams.getBundle().get("AutoID"));
                if (orderId1 > 0) {
                    pickedIds.add(orderId1);
                }
                updateTotals();
            });

        } else if (viewId == R.id.tray_name) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("callno", 113);
            intent.putExtra("title", "货位选择列表");
            // Passes the current warehouse so the tray list belongs to it.
            intent.putExtra("stockid", stockId);
            intent.putExtra("isStop",1);
            intent.putExtra("goodsid",0);
            startActivityWithResult(intent, 0);
        } else if (viewId == R.id.staffnaeme) {
            Intent intent = new Intent(this, EDchoiceActivility.class);
            intent.putExtra("callno", 63);//职员选择列表编号
            intent.putExtra("title", "职员选择列表");
            intent.putExtra("includestop", 0);
            startActivityWithResult(intent, 0);
        }else if (viewId==R.id.arrDown) {
            // The arrow turns when the popup opens; its dismiss listener turns it back.
            if (dropdownWindow.isShowing()) {
                dropdownWindow.dismiss();
            }else {
                float currentRotation = v.getRotation();
                v.animate()
                        .rotation(currentRotation + 180 - (currentRotation % 180))
                        .setDuration(300)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
                dropdownWindow.showAsDropDown(v);
            }
        } else if (viewId==R.id.docdate) {
            DialogUtils.showDatePickerDialog(ActivityVerification.this,docDateView.getText().toString(), calendar -> {
                try {
                    Date date = calendar.getTime();
                    DateFormat dateFormat = BillUtils.dateFormat;
                    // A date earlier than the original bill date is refused; an unparsable
                    // original date only prints the exception and leaves the date unchanged.
                    if (date.before(dateFormat.parse(orderParams.getOrderdate()))) {
                        DialogUtils.showToast(ActivityVerification.this,"单据日期不得早于原单据日期");
                    } else {
                        docDateView.setText(dateFormat.format(calendar.getTime()));
                        loadBillSerialNo();   //重新获取单据编号
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            });

        } else if (viewId==R.id.scan) {
            goodsAdapter.clearEditFocus();  //移除输入框焦点
            // The scanner dialog is shown only if not already added, so it cannot be added twice.
            if (!scannerDialog.isAdded()) {
                scannerDialog.show(getSupportFragmentManager(), "scanner");
            }
        }

    }

    /**
     * 设置是否显示非本单商品
     */
    @SuppressLint("NotifyDataSetChanged")
    private void toggleNonOrderGoods(boolean isShow){
        // Bills loaded from an order have no menu popup, so nothing is toggled.
        if (isFromOrder){
            return;
        }
        View popView = menuPopup.getContentView();
        TextView newGoods1 = popView.findViewById(R.id.newgoods);
        newGoods1.setText(isShow?"隐藏非本单商品":"显示非本单商品");
        showNonOrderGoods = isShow;
        if (isShow){
            // Removing before re-adding at the top keeps each extra row in the list only once.
            goodsAdapter.getItems().removeAll(extraGoods);
            goodsAdapter.getItems().addAll(0,extraGoods);
            if (!allGoods.isEmpty()) {
                allGoods.removeAll(extraGoods);
                allGoods.addAll(0, extraGoods);
            }
        }else {
            // Hiding drops every row with ListID 0, from both the adapter list and the search
            // snapshot.
            Iterator iterator = goodsAdapter.getItems().iterator();
            while (iterator.hasNext()){
                BillItem item = (BillItem)iterator.next();
                if (AppUtils.toInt(item.get("ListID"))==0){
                    iterator.remove();
                }
            }
            Iterator allIterator = allGoods.iterator();
            while (allIterator.hasNext()){
                if (AppUtils.toInt(((BillItem) allIterator.next()).get("ListID"))==0){
                    allIterator.remove();
                }
            }
        }
        updateTotals();
        goodsAdapter.notifyDataSetChanged();
    }


    /**
     * 选择验货提交类型
     */
    private void chooseSubmitType(){
        if (!isFromOrder) {
            // The chosen list index becomes inspectionMode; a negative index does nothing.
            DialogUtils.showSingleChoiceDefault(ActivityVerification.this, "选择类型", getResources().getStringArray(R.array.yh_submit), true, (selectType, which1) -> {
                if (which1 >= 0) {
                    //搜索过滤后先恢复完整列表
                    if (!allGoods.isEmpty() && allGoods.size() != goodsAdapter.getItemCount()){
                        goodsAdapter.setItems(allGoods);
                    }

                    inspectionMode = which1;
                    // A new BillItem is built from each row, so the submit list is separate from
                    // the adapter's list.
                    List orgList = new ArrayList(goodsAdapter.getItemCount());
                    for (BillItem x:(List<BillItem>)goodsAdapter.getItems()){
                        orgList.add(new BillItem(x));
                    }

                    if (inspectionMode==2){
                        /*执行验货需要该权限*/
                        boolean executeStock =AppUtils.toBoolean( configMap.get("过账"));
                        boolean orderType = AppUtils.toBoolean(configMap.get(BillUtils.getOrderTypeRights().get("销售单")));
                        if (executeStock && orderType) {
                            validateAndSubmit(orgList);
                        }else {
                            DialogUtils.showToast(ActivityVerification.this, "你没有权限执行该行为");
                        }

                    }else {
                        validateAndSubmit(orgList);
                    }

                }
            });
        }else {
            inspectionMode = 3;
            //从订单引入时按分量销售提交
            //搜索过滤后先恢复完整列表
            if (!allGoods.isEmpty() && allGoods.size() != goodsAdapter.getItemCount()){
                goodsAdapter.setItems(allGoods);
            }
            validateAndSubmit(goodsAdapter.getItems());
        }
    }

    /**
     * 给予操作提示
     */
    private void warnUnmatchedGoods(Iterator iterator) {
        // Shows one dialog per unmatched item with a sound, and the next dialog opens only when
        // the previous one is dismissed; when none remain, totals and the list are refreshed.
        if (iterator.hasNext()) {
            BillItem record =  (BillItem) iterator.next();
            playPromptSound();
            DialogUtils.showConfirmDialog(ActivityVerification.this, BillUtils.concatObjects(new Serializable[]{"单据未包含商品", record.get名称(),
                    "'单位(", record.get单位名称(), ')', record.get序列号().isEmpty() ? "" : "序列号(" + record.get序列号() + ")"}),
                    null, null,(dialog)-> warnUnmatchedGoods(iterator), false);
        }else {
            updateTotals();   //更新合计
            goodsAdapter.notifyDataSetChanged();
        }
    }

    private void filterGoodsBySearch() {
        // The first search snapshots all rows; later searches always filter that snapshot, not the
        // shown subset.
        if (allGoods.isEmpty()) {
            allGoods.addAll(goodsAdapter.getItems());
        }

        final String keyword = searchText.getText().toString();
        FlowWarp.fromIterable((List<BillItem>) allGoods).filter(item -> goodsNameMatches(keyword, (BillItem) item))
                .toList().subscribe(getLifecycle(),this::setGoodsList,this::onSearchError);
    }

    private static Boolean goodsNameMatches(String filterText, BillItem item) {
        // A plain contains match on the name, case sensitive.
        return item.get名称().contains(filterText);
    }

    private void onSearchError(Throwable th) {
        DialogUtils.showError(ActivityVerification.this, th);
    }

    private void setGoodsList(List list) {
        // Replaces the adapter's rows in place with the filtered result.
        goodsAdapter.getItems().clear();
        goodsAdapter.getItems().addAll(list);
        goodsAdapter.notifyDataSetChanged();
    }

    private void onSortError(Throwable e) {
        DialogUtils.showError(ActivityVerification.this,e);
        dismissAnimation();
    }

    private List sortGoodsByTime(List list) {
        Calendar cal =Calendar.getInstance();
        // set(0,0,0) gives a date far in the past, used for rows with no time when sorting
        // descending.
        cal.set(0,0,0);
        // Rows with no inspection time sort last either way: as now when ascending, and as the
        // far-past date under the reversed order when descending.
        Date defaultDate = sortDescending?cal.getTime():new Date();
        Comparator comparator1 = (o1,o2)-> compareInspectTime(defaultDate,o1,o2);
         if (sortDescending)
             Collections.sort(list, Collections.reverseOrder(comparator1));
         else
             Collections.sort(list, comparator1);

         // Sorts the given list in place and returns it, so the adapter's own list is reordered.
         return list;
    }

    private static int compareInspectTime(Date defaultDate,Object o1,Object o2) {
        Map m1 = (Map) o1;
        Map m2 = (Map) o2;
        Date dt1 = BillUtils.parseDateOrDefault(m1.get("验货时间"), defaultDate);
        Date dt2 = BillUtils.parseDateOrDefault(m2.get("验货时间"), defaultDate);
        return dt1.compareTo(dt2);
    }

    /**
     * 根据权限设置单据编号和日期是否可修改
     */
    private void applyFieldPermissions(BillLoader.PermissionMap map) {
        //单据编号
        billNoEdit.setEnabled(AppUtils.toBoolean( map.get("允许修改单据编号")));
        // The bill number and date stay editable only when their flags are true.
        docDateView.setEnabled(AppUtils.toBoolean( map.get("允许修改单据日期")));
    }

    private void openGoodsListScreen() {
        Intent intent = new Intent(this, BaseFragmentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("startdate", "");
        bundle.putString("enddate", BillUtils.dateFormat.format(new Date()));
        bundle.putString("ordertypename", orderParams.getBundle().getString("ordertypename", ""));
        bundle.putInt("ordertypeid", orderTypeId);
        bundle.putString("BillSN", "");
        bundle.putInt("EmpID", 0);
        bundle.putInt("UnitID", 0);
        // The list screen is filtered to this bill's number and opened with CLEAR_TOP.
        bundle.putString("filter", orderParams.getBundle().getString("单据编号", ""));
        bundle.putString("notes", "");
        bundle.putString("additions", "");
        bundle.putString("title", orderParams.getBundle().getString("ordertypename", "") + "验货列表");
        bundle.putBoolean("inspector", true);
        bundle.putInt("inspectorState", 0);
        intent.putExtra("className", OrderInspectFragment.class.getCanonicalName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onFilterClicked(){
        // The menu exists only for bills without an AutoID.
        if (menuPopup != null) {
            this.menuPopup.show(findViewById(R.id.filter));
        }
    }

    @Override
    public void showAlertMessage(String text) {
        DialogUtils.createAlertDialog(this,text,null);
    }

    @Override
    public void onBackPressed(){
        // Leaving asks for confirmation because the counts are not saved until submitted.
        DialogUtils.showMessageDialog(this, "单据尚未提交，是否确认退出?", this::onExitConfirmed);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_verification);

    }


}
