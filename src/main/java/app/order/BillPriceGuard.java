/*
 * Guards bill posting when lines fall below the minimum sale price or below cost.
 * observePermissions first fills the shared permission map from four loaders. checkBillEntry then
 * reads that map, optionally lists the offending lines in a dialog, and hands off to checkPrice.
 * checkPrice compares a configured password with the last entered one and prompts again until they
 * match or the user cancels. Every outcome goes to resultCallback.
 */
package app.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.bill.BillData;
import app.network.PriceSourceFactory;
import app.util.BillLoader;
import app.util.DialogUtils;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import data.DataLoader;

import flow.FlowWarp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks bill lines priced below the minimum sale price or below cost and asks
 * for confirmation or a password. The callback receives -1 (blocked),
 * 0 (cancelled) or 1 (allowed) together with the low-price flag.
 */
public final class BillPriceGuard {
    private final BaseActivity context;
    private final int orderType;
    /**
     * Filled by observePermissions. Lookups below cast entries to Boolean after a not-null check
     * that throws on a missing key, so the keys read here must be present before checkBillEntry
     * runs.
     */
    private final BillLoader.PermissionMap permission;
    private DataLoader configStore;
    /**
     * Receives the result code and the isLowPrice flag; while it is null, results are dropped.
     */
    private Function2 resultCallback;
    /**
     * Last password typed by the user; checkBillEntry resets it to empty so an earlier entry does
     * not carry over to a new check.
     */
    private String password;

    public BillPriceGuard(BaseActivity context, int orderType) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.orderType = orderType;
        permission = new BillLoader.PermissionMap();
        password = "";
        DataLoader createActivity = PriceSourceFactory.create(context, 0);
        Intrinsics.checkNotNullExpressionValue(createActivity, "getInstance(context, Dat…tureFactory.ACTIVITY_NET)");
        configStore = createActivity;
    }

    private final void checkPrice(final boolean isLowPrice, final boolean z) {
        double doubleValue;
        if (isLowPrice) {
            // The password is cached as a number under a label suffixed with orderType, so each
            // order type has its own; a missing entry counts as 0.
            Double d = (Double) BillLoader.getScaleCache().get("低于最低售价过账控制密码" + orderType);
            doubleValue = d != null ? d.doubleValue() : 0.0d;
        } else {
            Double d2 = (Double) BillLoader.getScaleCache().get("低于成本过账控制密码" + orderType);
            doubleValue = d2 != null ? d2.doubleValue() : 0.0d;
        }
        // A configured password of 0 means no password is set
        final String str = (doubleValue > 0.0d ? 1 : (doubleValue == 0.0d ? 0 : -1)) == 0 ? "" : String.valueOf((long) doubleValue);
        // z2 starts as allowed and is cleared only when z (the bill's submit flag) is set and the
        // low-price posting permission is false; when z is false, a low-price check is always let
        // through below.
        boolean z2 = true;
        if (z) {
            Object obj = permission.get("允许低于最低售价过账");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"允许低于最低售价过账\"]");
            if (!((Boolean) obj).booleanValue()) {
                z2 = false;
            }
        }
        // Low price, no password configured and not allowed: nothing can unlock it, so the result
        // is -1 without a prompt.
        if (isLowPrice && str.length() == 0 && !z2) {
            Function2 callback = resultCallback;
            if (callback != null) {
                callback.invoke(-1, isLowPrice);
                return;
            }
            return;
        }
        if (isLowPrice && z2) {
            Function2 callback = resultCallback;
            if (callback != null) {
                callback.invoke(1, isLowPrice);
                return;
            }
            return;
        }
        // Reached for cost checks and for blocked low-price checks that have a password. For a
        // cost check with no configured password, both strings are empty right after
        // checkBillEntry, so it passes at once. Otherwise the first pass fails because password
        // was reset, and the prompt below runs.
        if (Intrinsics.areEqual(str, password)) {
            Function2 callback = resultCallback;
            if (callback != null) {
                callback.invoke(1, isLowPrice);
                return;
            }
            return;
        }
        // The lambda captures the expected password, so the answer is compared without reading the
        // cache again.
        DialogUtils.showTextInput(context, isLowPrice ? "请输入低于最低售价过账密码" : "请输入成本价过账密码", 129, false,
                (input, cancelled) -> onPasswordEntered(this, str, isLowPrice, z, input, cancelled));
    }

    /**
     * Cancelling reports 0. Otherwise the input is stored in password and checkPrice runs again.
     * That reports 1 on a match, or shows the error toast and then the prompt again on a mismatch.
     */
    private static final void onPasswordEntered(BillPriceGuard this$0, String conformPsd, boolean z, boolean z2, String result, boolean z3) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(conformPsd, "$conformPsd");
        if (z3) {
            Function2 callback = this$0.resultCallback;
            if (callback != null) {
                callback.invoke(0, Boolean.valueOf(z));
                return;
            }
            return;
        }
        Intrinsics.checkNotNullExpressionValue(result, "s");
        this$0.password = result;
        if (!Intrinsics.areEqual(conformPsd, result)) {
            DialogUtils.showToast(this$0.context, "密码错误，请检查后重试！");
        }
        this$0.checkPrice(z, z2);
    }

    /**
     * Confirm button of the bill dialog: proceeds to the password check using the bill's submit
     * flag.
     */
    private static final void onBillConfirmed(BillPriceGuard this$0, boolean z, BillData billData, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(billData, "$billData");
        this$0.checkPrice(z, billData.getSubmit());
    }

    /**
     * Cancel button of the bill dialog: reports 0 with the isLowPrice flag and runs no password
     * check.
     */
    private static final void onBillCancelled(BillPriceGuard this$0, boolean z, DialogInterface dialogInterface, int i) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Function2 callback = this$0.resultCallback;
        if (callback != null) {
            callback.invoke(0, Boolean.valueOf(z));
        }
    }

    /**
     * Loads four permission sources in list order: order goods, order-type config (with
     * orderType), price tracked, and system config (with orderType). It folds them into the shared
     * permission map through MapMerger, so on a duplicate key the later map's value replaces the
     * earlier one.
     */
    public final FlowWarp observePermissions() {
        ArrayList arrayList = new ArrayList();
        FlowWarp priceObservable = new BillLoader(this.context, "ordergoods").fetchFlow();
        BillLoader permissionListUtil = new BillLoader(this.context, "order_type_conf");
        permissionListUtil.setOrderType(this.orderType);
        Intrinsics.checkNotNullExpressionValue(priceObservable, "priceObservable");
        arrayList.add(priceObservable);
        FlowWarp observable = permissionListUtil.fetchFlow();
        Intrinsics.checkNotNullExpressionValue(observable, "permissionListUtil.toObservable()");
        arrayList.add(observable);
        FlowWarp observable2 = new BillLoader(this.context, "price_tracked").fetchFlow();
        Intrinsics.checkNotNullExpressionValue(observable2, "PermissionListUtil(conte…E_TRACKED).toObservable()");
        arrayList.add(observable2);
        BillLoader util = new BillLoader(this.context, "systemconfig");
        util.setOrderType(this.orderType);
        FlowWarp observable3 = util.fetchFlow();
        Intrinsics.checkNotNullExpressionValue(observable3, "util.toObservable()");
        arrayList.add(observable3);
        return FlowWarp.Companion.concat(arrayList).fold(this.permission, MapMerger.INSTANCE);
    }

    /**
     * newKeys maps header label to FieldType, and its key order sets the column order because the
     * labels become the adapter's footerValues; list holds row maps keyed by the same labels.
     * Without a confirm listener only the cancel button appears. setCancelable(false) blocks back
     * and outside-touch dismissal.
     */
    public final void showBillDialog(Map newKeys, List list, String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener cancelListener) {
        Intrinsics.checkNotNullParameter(newKeys, "newKeys");
        Intrinsics.checkNotNullParameter(list, "list");
        Intrinsics.checkNotNullParameter(title, "title");
        BaseActivity baseActivity = this.context;
        BillListAdapter billListAdapter = new BillListAdapter(newKeys, baseActivity);
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.bluetoothlist, null, false);
        inflate.setPadding(0, 0, 0, 0);
        ListView listView = (ListView) inflate.findViewById(R.id.listView);
        ((TextView) inflate.findViewById(R.id.textView)).setText(title);
        billListAdapter.setColumnCount(4);
        billListAdapter.setGravity(1);
        billListAdapter.attachToListView(listView, false);
        billListAdapter.setFooterValues((String[]) newKeys.keySet().toArray(new String[0]));
        billListAdapter.addAll(list);
        listView.setAdapter(billListAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setView(inflate);
        builder.setCancelable(false);
        if (onClickListener != null) {
            builder.setPositiveButton(R.string.confirm, onClickListener);
        }
        builder.setNegativeButton(R.string.cancel, cancelListener);
        Dialog create = builder.create();
        Intrinsics.checkNotNullExpressionValue(create, "b.create()");
        create.show();
    }

    public final void checkBillEntry(final BillData billData, final boolean isLowPrice, String prices) throws JSONException {
        Intrinsics.checkNotNullParameter(billData, "billData");
        Intrinsics.checkNotNullParameter(prices, "prices");
        password = "";
        // Cost checks return 1 at once when the posting-below-cost permission is true; the
        // low-price case has no such bypass here and relies on checkPrice.
        if (!isLowPrice) {
            Object obj2 = permission.get("低于成本价允许过账");
            Intrinsics.checkNotNullExpressionValue(obj2, "permission[\"低于成本价允许过账\"]");
            if (((Boolean) obj2).booleanValue()) {
                Function2 callback = this.resultCallback;
                if (callback != null) {
                    callback.invoke(1, Boolean.FALSE);
                    return;
                }
                return;
            }
        }
        Object obj = permission.get(isLowPrice ? "录入单据时低于最低售价提示" : "录入单据时低于成本过账显示提示信息");
        Intrinsics.checkNotNullExpressionValue(obj, "if (isLowPrice) permissi…sion[\"录入单据时低于成本过账显示提示信息\"]");
        // When the prompt setting is off, the line list is skipped and the password check runs
        // directly.
        if (!((Boolean) obj).booleanValue()) {
            checkPrice(isLowPrice, billData.getSubmit());
            return;
        }
        // Each column: JSON field, header label, display type
        final Triple[] columns = isLowPrice ? new Triple[]{new Triple("Prod_Name", "商品名称", FieldType.Text), new Triple("DW_Name", "单位名称", FieldType.Text), new Triple("Stor_Name", "仓库名称", FieldType.Text), new Triple("DisPrice", "折后单价", FieldType.Price), new Triple("CostPrice", "最低售价", FieldType.Price), new Triple("Remark", "备注", FieldType.Text)} : new Triple[]{new Triple("Prod_Name", "商品名称", FieldType.Text), new Triple("DW_Name", "单位名称", FieldType.Text), new Triple("Stor_Name", "仓库名称", FieldType.Text), new Triple("Ss_Name", "货位名称", FieldType.Text), new Triple("DisPrice", "折后单价", FieldType.Price), new Triple("Remark", "备注", FieldType.Text)};
        String str = isLowPrice ? "是否低于最低价售价继续过账" : "是否低于成本价继续过账";
        DialogInterface.OnClickListener onClickListener = (dialogInterface, which) -> onBillConfirmed(this, isLowPrice, billData, dialogInterface, which);
        // prices must be JSON array text; a parse failure throws JSONException out of this method.
        Iterable<JSONObject> objects = JsonUtils.toObjects(new JSONArray(prices));
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        for (JSONObject jSONObject : objects) {
            HashMap hashMap = new HashMap();
            for (Triple column : columns) {
                // Each row maps header label to the JSON field's string, with "" for missing
                // fields. For example, {"Prod_Name":"A","DisPrice":"3.5"} gives 商品名称→A, 折后单价→3.5
                // and every other label empty.
                hashMap.put(column.getSecond(), JsonUtils.optString(jSONObject, (String) column.getFirst(), ""));
            }
            arrayList.add(hashMap);
        }
        DialogInterface.OnClickListener cancelListener = (dialogInterface, which) -> onBillCancelled(this, isLowPrice, dialogInterface, which);
        int length = columns.length;
        // LinkedHashMap keeps the order of the columns array, which becomes the dialog's column
        // order.
        LinkedHashMap linkedHashMap = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(length), 16));
        for (Triple column2 : columns) {
            Pair pair = TuplesKt.to(column2.getSecond(), column2.getThird());
            linkedHashMap.put(pair.getFirst(), pair.getSecond());
        }
        showBillDialog(linkedHashMap, arrayList, str, onClickListener, cancelListener);
    }

    public final BillLoader.PermissionMap getPermission() {
        return this.permission;
    }

    public final void setResultCallback(Function2 callback) {
        this.resultCallback = callback;
    }
}
