/*
 * Shows one bill in tabs and runs its share, print, edit, copy and delete actions. The intent's
 * extras bundle is the shared state: onCreate derives tab titles and billState from it, the tab
 * fragments get copies of it, and the actions read and update it. Each action first loads the
 * order_type_conf permissions through BillLoader and continues in its callback. Print and share
 * may fetch accumulated balances through AccumulatedAmountCallback before running. Edit and copy
 * build a BillData from the tab-0 items and pass it to BillActivity through the static
 * BillUtils.cachedBundle, which onDestroy clears.
 */
package com.fensatra.t1fxzyb.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import printing.Printer;
import printing.PrinterFactory;

import flow.FlowWarp;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;
import app.util.ModeFlags;
import app.util.PrefsHelper;

import app.bill.BillItem;
import app.bill.BillData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.network.ApiQueryParams;
import app.network.ApiRequest;
import app.network.PriceSourceFactory;

import app.order.BundleBinder;

import app.report.BaseOrderListFragment;
import app.report.OrderDetailFragment;
import app.report.ShareConfirmSheet;
import app.report.VendorDetailFragment;

import kotlinx.coroutines.Dispatchers;

import com.google.gson.JsonObject;

import kotlin.Pair;

/**
 * 单据详情
 */
public class OrdersDetail extends BaseTabActivity {
    /**
     * Working copy of the bill: billState, the print count, accumulated balances and saveBill's
     * merged values are all written here, and getBundle exposes it to AccumulatedAmountCallback.
     */
    private Bundle billExtras;
    private int orderType;
    private int billId;
    /**
     * Set true only in saveBill's success handler; edit, copy, print and share show a re-enter
     * toast while it is false, and a failed account query leaves it false.
     */
    private boolean dataLoaded;
    /**
     * Filled asynchronously by the order_type_conf load started in onCreate; onDeleteConfirmed
     * loads it itself if it is still null.
     */
    private BillLoader.PermissionMap permissions;
    /**
     * Set by applyViewPermission and handed to the printer as isShownPrice; it stays false until
     * the ordergoods load returns.
     */
    private boolean showPrice;
    /**
     * Assigned only when createFragment builds tab 0; share, print, copy and delete all take their
     * item lists from it.
     */
    private BaseOrderListFragment billFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billExtras = getIntent().getExtras();
        // With no extras the activity stops here, before tabs, loaders and the presenter are set
        // up.
        if (billExtras == null){
            return;
        }
        // The extra defaults to true, so a bill without a complete flag gets no edit icon.
        actionVisible = !getIntent().getBooleanExtra("complete", true);
        actionIconRes = R.drawable.order_editbtn;
        titleText = getIntent().getStringExtra("title");
        setFilterVisible(actionVisible);
        setFilterIcon(R.drawable.ic_baseline_share_24_white);
        actionButtonVisible = true;
        actionText = "复制";
        extraButtonsVisible = true;

        orderType = billExtras.getInt("ordertypeid");
        billId = AppUtils.toInt(billExtras.get("单据ID"));

        // Offline bills and type 1002 use purchasecs_tabs, cash bills ql_tabs, and every other
        // bill orders_tabs.
        if (!billExtras.getBoolean("offline", false)) {
            if (orderType == 1002) {
                tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
            } else {
                if (BillUtils.isCashBill(orderType)) {
                    tabTitles = getResources().getStringArray(R.array.ql_tabs);
                } else {
                    tabTitles = getResources().getStringArray(R.array.orders_tabs);
                }
            }
        } else {
            tabTitles = getResources().getStringArray(R.array.purchasecs_tabs);
        }
        if (orderType == 102 || orderType == 103) {
            tabTitles[0] = "费用明细";
        }
        if (orderType == 101 || orderType == 100 || orderType == 105) {
            tabTitles[0] = "账户明细";
        }
        // Outside mode two a three-title set keeps only its first two titles, e.g. [a, b, c]
        // becomes [a, b].
        if (!ModeFlags.isModeTwo() && tabTitles.length == 3) {
            String[] tab = new String[2];
            System.arraycopy(tabTitles, 0, tab, 0, 2);
            tabTitles = tab;
        }


        // Types 5 and 6 map to 2 and type 1002 to -1. Other types map 草稿 to 0 and 已过账 to 1; any
        // other or missing 单据状态 maps to 3.
        if (orderType == 5 || orderType == 6) {
            billExtras.putInt("billState", 2);
        } else {
            if (orderType == 1002) {
                billExtras.putInt("billState", -1);
            } else {
                switch (billExtras.getString("单据状态", "")) {
                    case "草稿":
                        billExtras.putInt("billState", 0);
                        break;
                    case "已过账":
                        billExtras.putInt("billState", 1);
                        break;
                    default:
                        billExtras.putInt("billState", 3);
                        break;
                }
            }


        }
        // Asynchronous: a print that runs before this callback arrives sends isShownPrice as
        // false.
        new BillLoader(this, "ordergoods").load(this::applyViewPermission);
        if (billExtras.getBoolean("offline", false)) {
            presenter = PriceSourceFactory.create(this, 2);
        } else {
            presenter = PriceSourceFactory.create(this, 3);
        }
        if (orderType == 1002) {
            actionButtonVisible = false;
        }
        BillLoader billLoader = new BillLoader(this, "order_type_conf");
        billLoader.setOrderType(orderType);
        billLoader.load(this::setPermissions);
    }

    private void setPermissions(BillLoader.PermissionMap map) {
        permissions = map;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static hand-off bundle that startBillActivity and printBill set.
        BillUtils.cachedBundle = null;
    }

    @Override
    protected void onFilterClicked() {
        super.onFilterClicked();
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }
        checkAndRun(this::shareBill);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // Request code 0 is the BluetoothMain screen opened by printBill: OK retries the print,
        // and cancel shows the Bluetooth prompt.
        if (resultCode == RESULT_OK && requestCode == 0) {
            printBill();
        } else if (resultCode == RESULT_CANCELED && requestCode == 0) {
            DialogUtils.showToastRes(this, R.string.bluetoothopenmsg);
        }
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        BillLoader billLoader = new BillLoader(this, "order_type_conf");
        billLoader.setOrderType(orderType);
        billLoader.load(this::onEditPermissionChecked);
    }

    private void onEditPermissionChecked(BillLoader.PermissionMap map) {
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }
        if (canEditBill(map)) {
            openBillActivity(true);
        } else {
            DialogUtils.showToast(this, "当前单据状态不允许编辑");
        }
    }

    /**
     * Type 1002 needs 采集记录状态 containing 未引用 and the 录入 right, and can show two toasts. Type 119
     * allows a draft with the draft-edit right, or a 未审核 state with the audit-center edit right.
     * Other types first reject audit states containing 已审, 完成, 审核中 or 不通过. They then allow a draft
     * with the draft-edit right, or a posted, unaudited bill with the audit-center edit right.
     * Every path that returns false shows a toast.
     */
    private boolean canEditBill(BillLoader.PermissionMap map) {
        boolean editFlag = false;
        if (orderType == 1002) {
            editFlag = String.valueOf(billExtras.getString("采集记录状态", "")).contains("未引用");
            if (!editFlag) {
                DialogUtils.showToast(this, "此单据状态已被引用不允许编辑");
            }
            if (!AppUtils.toBoolean(map.get("录入"))) {
                DialogUtils.showToast(this, "无权限执行该动作");
                return false;
            }
            return editFlag;
        }
        // String.valueOf turns a missing value into the text "null", so the contains checks below
        // fail instead of throwing.
        String result = String.valueOf(billExtras.getString("审核状态"));
        String state = String.valueOf(billExtras.getString("单据状态"));
        if (orderType == 119) {
            String s = billExtras.getString("单据状态", "");
            if ((s.contains("草稿") && map.get("草稿单据修改").booleanValue()) || s.contains("未审核") && map.get("审核中心单据修改")) {
                editFlag = true;
            }
        } else {
            if (result.contains("已审") || result.contains("完成") || result.contains("审核中") || result.contains("不通过")) {
                DialogUtils.showToast(this, "此单据状态不允许编辑");
                return false;
            }

            if ((state.contains("草稿") && map.get("草稿单据修改").booleanValue()) || (state.contains("已过账") && result.contains("未审核") && map.get("审核中心单据修改"))) {
                editFlag = true;
            }
        }
        if (!editFlag) {
            DialogUtils.showToast(this, "无权限执行该动作");
            return false;
        }
        return true;
    }

    @Override
    public void onButtonClicked() {
        super.onButtonClicked();
        checkAndRun(this::printBill);
    }

    @Override
    public void onActionButtonClicked() {
        super.onActionButtonClicked();
        BillLoader billLoader = new BillLoader(this, "order_type_conf");
        billLoader.setOrderType(orderType);
        billLoader.load(this::onCopyPermissionChecked);
    }

    private void onCopyPermissionChecked(BillLoader.PermissionMap map) {
        // Copying needs both the 单据复制 and the 录入 rights.
        if (map.get("单据复制").booleanValue() && map.get("录入").booleanValue()) {
            openBillActivity(false);
        } else {
            DialogUtils.showToast(this, "未被授权执行该动作功能");
        }
    }

    @Override
    public void onDeleteClicked() {
        super.onDeleteClicked();
        DialogUtils.showConfirmDialogDefault(this, "是否删除单据?", this::onDeleteConfirmed, null);
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // If the cached permissions are still null, this loads them and calls itself again with
        // the same arguments, so the checks below use a loaded map.
        if (permissions == null) {
            BillLoader billLoader = new BillLoader(this, "order_type_conf");
            billLoader.setOrderType(orderType);
            billLoader.load(map -> {
                setPermissions(map);
                onDeleteConfirmed(dialog, which);
            });
            return;
        }
        String result = String.valueOf(billExtras.getString("审核状态"));
        String state = String.valueOf(billExtras.getString("单据状态"));
        // For a non-order bill that is posted and whose audit state contains 作废, the audit-center
        // delete right decides, and the method returns here either way.
        if (!BillUtils.isOrderBill(orderType)) {
            if (state.contains("已过账") && result.contains("作废")) {
                if (permissions.get("审核中心单据删除")) {
                    deleteBill();
                } else {
                    DialogUtils.showToast(this, "未被授权执行该动作功能");
                }
                return;
            }
        }
        // Otherwise type 1002 is deleted without a rights check, drafts need the draft-delete
        // right, and every other state is refused.
        if (orderType == 1002) {
            deleteBill();
        } else if (state.contains("草稿")) {
            if (permissions.get("草稿单据删除")) {
                deleteBill();
            } else {
                DialogUtils.showToast(this, "未被授权执行该动作功能");
            }
        } else {
            DialogUtils.showToast(this, "非草稿单据不能删除");
        }
    }

    private void shareBill() {
        BillData billRecord = BillData.create(new Bundle(billExtras));

        // For type 14, i stops at the first row whose 显示类型 is 入库商品, e.g. types [A, A, 入库商品, A]
        // give i = 2. list1 gets rows 0–1, and list2 gets rows 2–3, including any later non-入库
        // rows.
        if (orderType == 14) {
            int i = 0;
            for (BillItem item : billFragment.getItems()) {
                if (!"入库商品".equals(item.get("显示类型"))) {
                    i++;
                } else {
                    break;
                }
            }
            billRecord.setList1(new ArrayList<>(billFragment.getItems().subList(0, i)));
            billRecord.setList2(new ArrayList<>(billFragment.getItems().subList(i, billFragment.getItems().size())));
        } else {
            billRecord.setList1(billFragment.getItems());
        }

        Bundle bundle = new Bundle();
        // ShareConfirmSheet receives the bill bundle wrapped in a BundleBinder under the key data.
        bundle.putBinder("data", new BundleBinder(billRecord.getBundle()));
        ShareConfirmSheet shareSheet = new ShareConfirmSheet();
        shareSheet.setArguments(bundle);
        shareSheet.show(getSupportFragmentManager(), "share");
    }

    public Bundle getBundle() {
        return billExtras;
    }

    public void saveBill(Bundle bundle) {
        // Copies 单据类型 into ordertypename, then merges; keys in the incoming bundle overwrite the
        // same keys in billExtras.
        bundle.putString("ordertypename", bundle.getString("单据类型"));
        billExtras.putAll(bundle);
        final BillData billRecord = BillData.create(billExtras);
        // Query 137 by bill id and type. Each returned account row gets copies of Act_Name,
        // PayMoney and Act_ID under the Chinese keys used elsewhere. The list is attached to the
        // bill and also kept as backUpAccount, and only after that does dataLoaded turn true.
        presenter.submit(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 137,
                new ApiQueryParams(billId, orderType))
                .subscribe(getLifecycle(), response -> {
                    List<Map<String, String>> accounts = response.toMapList();
                    for (Map<String, String> account : accounts) {
                        account.put("账户名称", account.get("Act_Name"));
                        account.put("支付金额", account.get("PayMoney"));
                        account.put("账户ID", account.get("Act_ID"));
                    }
                    billRecord.setAccountList(accounts);
                    billRecord.getBundle().putParcelable("backUpAccount", new ListParcelable(new ArrayList<>(accounts)));
                    dataLoaded = true;
                }, this::onSaveError);
    }

    private void onSaveError(Throwable e) {
        DialogUtils.showError(this, e);
    }

    @Override
    public void onError(String log, Exception e) {
        super.onError(log, e);
        DialogUtils.showToast(this, log);
    }

    /**
     * Share and print both enter here: the fresh order_type_conf map and the deferred action go to
     * checkPrintPermission.
     */
    private void checkAndRun(Runnable runnable) {
        BillLoader billLoader = new BillLoader(this, "order_type_conf");
        billLoader.setOrderType(orderType);
        billLoader.load(map -> checkPrintPermission(runnable, map));
    }


    private void checkPrintPermission(Runnable runnable, BillLoader.PermissionMap map) {
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }
        String result = BillUtils.nullToEmpty(billExtras.getString("审核状态"));
        String state = BillUtils.nullToEmpty(billExtras.getString("单据状态"));
        boolean hasPermissions;
        // The posted-print right applies when the bill is audited complete and posted, when the
        // state contains 完成, or when 采集记录状态 is exactly 已引用; otherwise the unposted-print right
        // applies.
        if ((result.contains("完成") && state.contains("已过账"))
                || state.contains("完成")
                || billExtras.getString("采集记录状态", "").equals("已引用")) {
            hasPermissions = map.get("打印过账单据").booleanValue();
        } else {
            hasPermissions = map.get("打印未过账单据").booleanValue();
        }
        // With 单据打印前必须过账 set, a non-empty state lacking 已过账 blocks the action; an empty state
        // passes this check.
        if (permissions.get("单据打印前必须过账") && !state.isEmpty() && !state.contains("已过账")) {
            DialogUtils.showToast(this, "单据打印前必须过账");
            return;
        }
        if (!hasPermissions) {
            DialogUtils.showToast(this, "未被授权执行该动作功能");
            return;
        }
        // Prefers the settlement unit and falls back to 往来单位ID when the settlement id is zero,
        // negative or unparseable to a positive value.
        int unitId = AppUtils.toInt(billExtras.get("结算单位ID"));
        if (unitId <= 0) {
            unitId = AppUtils.toInt(billExtras.get("往来单位ID"));
        }
        // With a positive unit, the balances come from query 11, and the action runs later from
        // AccumulatedAmountCallback. Otherwise 累计应收 is formatted from 此前应收/付 and the action runs
        // at once.
        if (unitId > 0 && !BillUtils.nullToEmpty(billExtras.getString("单据状态")).contains("累计应收")) {
            presenter.queryAccumulated(new AccumulatedAmountCallback(this, runnable), 11, unitId, BaseApplication.getUserID());
        } else {
            billExtras.putString("累计应收", AppUtils.formatAmount(AppUtils.toBigDecimal(billExtras.get("此前应收/付"))));
            runnable.run();
        }
    }


    @Override
    public Fragment createFragment(int position) {
        // Tabs 0 and 1 get copies of the extras; tab 0 is also kept in billFragment.
        if (position == 0) {
            billFragment = BaseOrderListFragment.create(new Bundle(billExtras));
            return billFragment;
        } else if (position == 1) {
            return OrderDetailFragment.newInstance(new Bundle(billExtras));
        }
        // Any other position receives billExtras itself, not a copy, after these three keys are
        // added to it.
        billExtras.putString("auditstat", billExtras.getString("审核状态"));
        billExtras.putInt("orderTypeId", orderType);
        billExtras.putInt("DraftID", AppUtils.toInt(billExtras.getString("单据ID")));
        return VendorDetailFragment.newInstance(billExtras);
    }


    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == 0) {
            if (billFragment != null) {
                // Reloads permissions on return to tab 0 only while the fragment is attached.
                if (billFragment.isAdded() && !billFragment.isDetached()) {
                    billFragment.loadPermissions();
                }
            }
        }
    }

    private void openBillActivity(boolean edit) {
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }
        if (billFragment.getItems().isEmpty()) {
            DialogUtils.showToast(this, "单据明细为空，请检查后重试");
            return;
        }
        // The loading view is dismissed in startBillActivity on success or in onBillDataError on
        // failure.
        showLoading(false);
        // Builds from a copy of the extras and delivers the result on the main dispatcher.
        FlowWarp.just(new Bundle(billExtras))
                .map(data -> buildBillData(edit, data))
                .observeOn(Dispatchers.getMain())
                .subscribe(getLifecycle(), data -> startBillActivity(edit, data), this::onBillDataError);
    }

    /**
     * For a copy (edit false), it clears the bill's id, number, state, audit and stock keys and
     * gives it a new UUID. It then rebuilds every item, stripping row ids and adjusting copied
     * fields, and sorts the rows into list1, list2 or neither.
     */
    private BillData buildBillData(boolean edit, Bundle data) {
        BillData billRecord = BillData.create(data);
        boolean queryEnabled = BillUtils.isCashBill(orderType);
        List<BillItem> items = billFragment.getItems();
        List<BillItem> filtered = new ArrayList<>(items.size());
        List<BillItem> items1 = new ArrayList<>();
        if (!edit) {
            billRecord.setOrderid(0);
            billRecord.setOrderno("");
            billRecord.getBundle().remove("s_ID");
            billRecord.getBundle().remove("单据状态");
            billRecord.getBundle().remove("审核状态");
            billRecord.setAuditid(-1);
            billRecord.setUUID(UUID.randomUUID().toString());
            billRecord.getBundle().remove("可用积分");
            billRecord.getBundle().remove("s_checkEdit");
            billRecord.getBundle().remove("累计出库数量");
            billRecord.getBundle().remove("未执行数量");
        }
        // Only when editing a cash bill, write-off rows add their 本次结算金额, e.g. rows of 30 and 20
        // give "50"; a copy always stores "0".
        BigDecimal totalVer = BigDecimal.ZERO;
        boolean clearBatch;
        boolean clearPromotion;
        // On copy, types 0 and 4 drop the batch fields, and type 1 drops 特价 and 单价 and resets 折扣
        // to 100 unless the copy-promotion right is set.
        if (orderType == 0 || orderType == 4) {
            clearBatch = true;
        } else {
            clearBatch = false;
        }
        if (orderType == 1) {
            clearPromotion = !permissions.get("单据复制时同时复制促销信息");
        } else {
            clearPromotion = false;
        }
        for (BillItem goods : items) {
            BillItem lv1gData = new BillItem(goods);
            if (!edit) {
                lv1gData.setListID(0);
                lv1gData.remove("g_ID");
                if (clearBatch) {
                    lv1gData.remove("批次");
                    lv1gData.remove("批次单据编号_ID");
                    lv1gData.remove("批次单据编号_Code");
                }
                if (clearPromotion && !BillUtils.isEmptyValue(lv1gData.get("特价"))) {
                    lv1gData.remove("特价");
                    lv1gData.remove("单价");
                    lv1gData.putValue("折扣", 100);
                }
                // Calculations are bound to the row before its serial number is cleared; rows with
                // 序列号管理ID 2 also get quantity 0.
                if (!BillUtils.isEmptyValue(lv1gData.get序列号())) {
                    lv1gData.bindCalculations(this, 10000.0, billRecord, permissions);
                    lv1gData.set序列号("");
                    if (AppUtils.toInt(lv1gData.get("序列号管理ID")) == 2) {
                        lv1gData.set数量(0.0);
                    }
                }
                lv1gData.remove("List_ID");
                lv1gData.remove("Bill_ID");
            }
            // containsValue matches a value, not a key: cash-bill rows holding 核销明细 go into
            // neither list, type-14 入库 rows go to list2, and the rest to list1.
            if (queryEnabled && lv1gData.containsValue("核销明细")) {
                if (edit) {
                    totalVer = totalVer.add(AppUtils.toBigDecimal(lv1gData.get("本次结算金额")));
                }
            } else if (orderType == 14 && BillUtils.nullToEmpty(lv1gData.get("显示类型")).contains("入库")) {
                items1.add(lv1gData);
            } else {
                filtered.add(lv1gData);
            }
        }
        billRecord.getBundle().putString("totalVer", totalVer.toPlainString());
        billRecord.setList1(filtered);
        billRecord.setList2(items1);
        // Runs for edits too, so every result carries a fresh UUID, replacing the one set for a
        // copy above.
        billRecord.setUUID(UUID.randomUUID().toString());
        return billRecord;
    }

    private void startBillActivity(boolean edit, BillData data) {
        postDismissLoading();
        Intent intent = new Intent();
        intent.setClass(this, BillActivity.class);
        // BillActivity gets the bill through the static cachedBundle; the intent carries no
        // extras.
        BillUtils.cachedBundle = data.getBundle();
        // When the fragment reports canSelect, only a dialog shows. An unsupported promotion or an
        // edit shows a message with no action, while a copy shows a confirmation that opens
        // BillActivity on click.
        if (billFragment.canSelect()) {
            DialogInterface.OnClickListener listener = null;
            final String error;
            if (!isSupportedOnPhone(data)) {
                error = "手机端暂不支持此单据使用的促销方案";
            } else {
                if (edit) {
                    error = getString(R.string.forbidden_edit);
                } else {
                    error = getString(R.string.confirm_copy);
                    listener = (dialog, which) -> onCopyConfirmed(intent, dialog, which);
                }
            }
            DialogUtils.showMessageDialog(this, error, listener);
        } else {
            startActivity(intent);
        }
    }

    private void onCopyConfirmed(Intent intent, DialogInterface dialog, int which) {
        startActivity(intent);
    }

    /**
     * The phone runs special prices alone (特价促销 is the only promotion it syncs): a row whose 特价
     * field names another promotion makes the bill unsupported.
     */
    private static boolean isSupportedOnPhone(BillData data) {
        // Collects both lists into a new list so data's own lists are not changed.
        List<Object> rows = new ArrayList<>(data.getList1());
        rows.addAll(data.getList2());
        for (Object row : rows) {
            String promotion = BillUtils.nullToEmpty(((Map) row).get("特价"));
            if (!promotion.isEmpty() && !promotion.contains("特价")) return false;
        }
        return true;
    }

    private void onBillDataError(Throwable t) {
        postDismissLoading();
        DialogUtils.showToast(this, t.getMessage());
    }

    private void applyViewPermission(BillLoader.PermissionMap map) {
        // Type 5 additionally requires the cost-view right to show prices.
        showPrice = map.get("查看金额权限");
        if (orderType == 5) {
            showPrice = this.showPrice && map.get("查看成本权限");
        }
    }

    private void printBill() {
        if (!dataLoaded) {
            DialogUtils.showToast(this, "请退出重进获取单据信息");
            return;
        }
        // The printer works on a copy of the extras plus the isShownPrice flag, so the extras are
        // left unchanged.
        Bundle bundle = new Bundle(billExtras);
        BillData billRecord = BillData.create(bundle);
        bundle.putBoolean("isShownPrice", showPrice);
        if (orderType == 14) {
            int i = 0;
            for (BillItem item : billFragment.getItems()) {
                if (!"入库商品".equals(item.get("显示类型"))) {
                    i++;
                } else {
                    break;
                }
            }
            billRecord.setList1(new ArrayList<>(billFragment.getItems().subList(0, i)));
            billRecord.setList2(new ArrayList<>(billFragment.getItems().subList(i, billFragment.getItems().size())));
        } else {
            billRecord.setList1(billFragment.getItems());
        }
        // Printer kind 6 is chosen by modelKey. With no printer, or with an offline bill whose
        // saved default_print is not a valid Bluetooth address, this opens BluetoothMain with
        // request code 0 and the print bundle parked in cachedBundle.
        Printer printer = PrinterFactory.createPrinter(this,
                6, bundle.getString("modelKey", ""));
        final String error;
        if (printer == null) {
            error = "打印尚未设置，请在新界面设置选择打印";
        } else {
            boolean offline = bundle.getBoolean("offline", false);
            if (offline && !BluetoothAdapter.checkBluetoothAddress((String) PrefsHelper.getString(this, "default_print", ""))) {
                error = "未保存单据仅支持蓝牙打印";
            } else {
                error = null;
            }
        }
        if (error != null) {
            Intent intent = new Intent(this, BluetoothMain.class);
            DialogUtils.showToast(this, error);
            intent.putExtra("showBlueTooth", true);
            BillUtils.cachedBundle = bundle;
            startActivityWithResult(intent, 0);
        } else {
            printer
                    .observe(this, bundle)
                    .subscribe(getLifecycle(), this::onPrintResult, this::onPrintError);
        }
    }

    private void deleteBill() {
        BillData billRecord = BillData.create(billExtras);
        billRecord.setStoreid(-1);
        // Negates the stored s_ID, e.g. 42 becomes -42, and sends the bill with store -1, the
        // delete flag, its items, a new UUID and the current time.
        billRecord.getBundle().putInt("s_ID", -AppUtils.toInt(billExtras.getString("s_ID")));
        billRecord.setDelete(true);
        billRecord.setList1(billFragment.getItems());
        billRecord.setUUID(UUID.randomUUID().toString());
        billRecord.setOrderdatetime(new Date());
        presenter.delete(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), new ApiRequest(billRecord.getBundle()))
                .subscribe(getLifecycle(), this::onDeleteResult, this::onDeleteError);
    }

    private void onPrintResult(Object result) {
        Pair data = (Pair) result;
        DialogUtils.showToast(this, (String) data.getSecond());
        // The printers answer Pair(success flag, message). The print count rises only in
        // the local extras.
        if ((Boolean) data.getFirst()) {
            int count = AppUtils.toInt(billExtras.get("打印次数"));
            billExtras.putInt("打印次数", count + 1);
        } else {
            DialogUtils.showToast(this, "打印失败");
        }
    }

    private void onPrintError(Throwable t) {
        t.printStackTrace();
        DialogUtils.showToast(this, "打印失败" + t.getMessage());
    }

    private void onDeleteResult(JsonObject data) {
        // Success is a Result text containing 成功 or a negative BillID; it returns RESULT_OK and
        // closes. Otherwise it shows Result, then 错误, and then a generic message.
        if (data.has("Result")) {
            String result = data.get("Result").toString();
            if (result.contains("成功") || AppUtils.toInt(data.get("BillID")) < 0) {
                DialogUtils.showToast(this, "删除成功！");
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                DialogUtils.showToast(this, result);
            }
        } else if (data.has("错误")) {
            DialogUtils.showToast(this, data.get("错误").toString());
        } else {
            DialogUtils.showToast(this, "发生未知错误");
        }
    }

    private void onDeleteError(Throwable t) {
        DialogUtils.showError(this, t);
    }
}
