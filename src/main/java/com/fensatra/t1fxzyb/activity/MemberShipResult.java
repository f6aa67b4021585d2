/*
 * Lists membership cards from a remote query and either lets the user browse them or pick one for
 * a bill. The launching intent decides the mode. With ischoose set, command 300 fetches matching
 * cards for the order date, and the check action returns the radio-selected card after status,
 * expiry, password and server (command 305) checks. Otherwise command 304 pages through cards
 * twenty at a time, and a tap opens MemberShipDetail. Permission maps loaded through BillLoader
 * gate card taps, mask card numbers and control amount visibility, while password checks share the
 * password and firstAttempt fields with the password dialog.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.MapParcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.network.PriceSourceFactory;

import app.report.MemberCardDetailFragment;

import callback.ActionCallback;
import data.DataCallback;
import data.DataLoader;

public class MemberShipResult extends SearchMenuActivity {
    private String unit, cardNo, cardHost, telphone;
    private boolean choose, canViewAmount;
    /**
     * Page sent with command 304; starts at 1 and moves on in onDataLoaded after rows are
     * appended.
     */
    private int pageIndex = 1;
    private DataLoader api;
    /**
     * True until a password check fails; that first failure opens the dialog without an error
     * toast, and cancelling the dialog sets it back to true.
     */
    private boolean firstAttempt = true;
    /**
     * Text last typed in the password dialog and sent by checkPassword; browse-mode taps reset it
     * to empty before checking.
     */
    private String orderDate, password = "";
    private boolean hasAuth = false;
    /**
     * Card map checked in choose mode; rows compare against it by reference, so only the row
     * holding this exact object shows as checked.
     */
    private Map selectedItem;
    private BaseListAdapter adapter;
    /**
     * Stays false unless the permission map grants it, in which case card numbers appear in rows,
     * the detail dialog and the detail screen instead of ***.
     */
    private boolean showCardNo = false;
    private BillLoader.PermissionMap params = new BillLoader.PermissionMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "会员卡列表";
        pullRefreshEnabled = false;
        searchPartVisible = false;
        // Replaced below once the mode is known: choose mode uses source 1, browsing uses source
        // 3.
        api = PriceSourceFactory.create(this, 1);
        Intent intent = getIntent();
        if (intent != null) {
            unit = intent.getStringExtra("unit");
            cardNo = intent.getStringExtra("cardno");
            cardHost = intent.getStringExtra("cardhost");
            telphone = intent.getStringExtra("telphone");
            choose = intent.getBooleanExtra("ischoose", false);
            orderDate = intent.getStringExtra("orderdate");
            // The check action exists only in choose mode, and pull-to-load paging only when
            // browsing, matching loadGoods where only command 304 carries page parameters.
            actionVisible = choose;
            pullLoadEnabled = !actionVisible;
            if (actionVisible) {
                actionIconRes = R.drawable.ic_baseline_check_32_white;
            }
        }
        if (choose) {
            api = PriceSourceFactory.create(this, 1);
        } else {
            api = PriceSourceFactory.create(this, 3);
        }
        BillLoader billLoader = new BillLoader(this, "ordergoods");
        // The first list load waits for this permission map, so hasAuth is set before rows exist
        // to be tapped.
        billLoader.load(map -> {
            hasAuth = map.get("过生日会员查询");
            loadGoods();
        });
    }

    @Override
    public void onSearchKeys(String[] keys) {
        super.onSearchKeys(keys);
        // Browse-mode rows read their column names from these labels at indexes 4, 5, 6, 10 and
        // 11.
        adapter.setLabels(keys);
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        // With no row checked, the action closes the screen without setting a result.
        Map map = selectedItem;
        if (map == null) {
            finish();
            return;
        }
        // s_Syb is the card status code; in the switch below only 1 proceeds to the password and
        // server checks, and a value outside the listed cases does nothing.
        int ret = AppUtils.toInt(map.get("s_Syb"));
        try {
            // A card whose 有效日期 is earlier than the bill's order date becomes 4 (expired) whatever
            // its status; a missing or unparsable date leaves the status code as it was.
            if (BillUtils.dateFormat.parse((String) map.get("有效日期")).compareTo(
                    BillUtils.dateFormat.parse(orderDate)) < 0) {
                ret = 4;
            }
        } catch (ParseException | NullPointerException ignore) { }
        // Each accepted path ends in queryCard, so the server confirms the card before it is
        // returned.
        ActionCallback callback = (message, e) -> queryCard(map, message, e);
        // For order type 4, a card over its count (-2) or amount (-3) limit still goes on to the
        // password and server checks instead of being refused.
        if (getIntent().getIntExtra("ordertypeid", 1) == 4 && (ret == -2 || ret == -3)) {
            if (AppUtils.toBoolean(map.get("是否使用密码"))) {
                checkPassword(selectedItem, callback);
            } else {
                callback.onResult(null,null);
            }
            return;
        }
        switch (ret) {
            case -3:
                DialogUtils.showToast(this, "此会员卡超出金额消费限制");
                break;
            case -2:
                DialogUtils.showToast(this, "此会员卡超出次数消费限制");
                break;
            case -1:
                DialogUtils.showToast(this, "此卡已经作废");
                break;
            case 1:
                if (AppUtils.toBoolean(map.get("是否使用密码"))) {
                    checkPassword(selectedItem, callback);
                } else {
                    callback.onResult(null,null);
                }
                break;
            case 0:
                DialogUtils.showToast(this, "此为初始化卡片，未能使用");
                break;
            case 2:
                DialogUtils.showToast(this, "此卡已经停用");
                break;
            case 3:
                DialogUtils.showToast(this, "此卡已经挂失");
                break;
            case 4:
                DialogUtils.showToast(this, "此会员卡过期，刷卡无效");
                break;
            case 5:
                DialogUtils.showToast(this, "此会员卡已失效");
                break;
        }
    }

    @Override
    protected void onListItemClick(int position) {
        super.onListItemClick(position);
        // Taps need the 过生日会员查询 permission; in choose mode an authorised tap does nothing here,
        // because selection is handled by the row's own listeners.
        if (!hasAuth) {
            DialogUtils.showToast(this, "未被授权执行该动作功能");
            return;
        }
        Map map = (Map) adapter.getItem(position);
        if (!choose && map != null) {
            if (AppUtils.toBoolean(map.get("是否使用密码"))) {
                // The first check is sent with an empty password; if it fails, the dialog opens
                // without an error toast when firstAttempt is still true.
                password = "";
                checkPassword(map, (type, data) -> showDetail(map));
            } else {
                showDetail(map);
            }
        }
    }

    @Override
    protected void onHeaderClick() {
        super.onHeaderClick();
        // Reloads using the current mode and pageIndex.
        loadGoods();
    }

    /**
     * A map with a password entry has already passed a check on this screen, so its callback runs
     * at once without a server call.
     */
    private void checkPassword(Map map, ActionCallback callback) {
        if (map.get("password") != null) {//已验证
            callback.onResult(null, null);
        } else {
            DataLoader netApis = api;
            String uidAndBook = BaseApplication.getUID() + "/" + BaseApplication.getBookName();
            // Rows name the card id column either 卡ID or 会员卡ID; 卡ID is used when present.
            String cardIdKey = !map.containsKey("卡ID") ? "会员卡ID" : "卡ID";
            netApis.checkCardPassword(uidAndBook, BillUtils.nullToEmpty(map.get("密码")),
                    password, BillUtils.nullToEmpty(map.get(cardIdKey)))
                    .subscribe(getLifecycle(), response -> {
                        response.requireSuccess();
                        // Storing the password and clearing 是否使用密码 on the row lets later taps on
                        // the same card skip the password step.
                        map.put("password", password);
                        map.put("是否使用密码", "0");
                        callback.onResult(null, null);
                    }, e -> {
                        // The first failure reopens the dialog quietly, and each later one also
                        // shows the error; either way the dialog returns until a check succeeds,
                        // the user cancels, or the activity is finishing.
                        if (firstAttempt) {
                            firstAttempt = false;
                        } else {
                            DialogUtils.showError(this, e);
                        }
                        if (!isFinishing()) {
                            showPasswordDialog(map, callback);
                        }
                    });
        }
    }

    @Override
    protected void initViews() {
        // Rows reuse the product_detail layout; the inline comments pair each view's goods meaning
        // with the card field it shows here.
        adapter = new BaseListAdapter(this) {

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Map map = (Map) getItem(position);
                if (map == null) {
                    return;
                }
                TextView productName = (TextView) holder.findView(R.id.product_name);//商品名称-卡号
                TextView unit = (TextView) holder.findView(R.id.unit);//计量单位-卡类型
                TextView ordertype = (TextView) holder.findView(R.id.ordertype);//销售单据-持卡人/名称
                TextView spec = (TextView) holder.findView(R.id.spec);//商品规格-查看详情
                TextView type = (TextView) holder.findView(R.id.type);//所属类别-会员卡名称
                TextView number = (TextView) holder.findView(R.id.number);//数量-通用折扣
                TextView price = (TextView) holder.findView(R.id.price);//单价-状态
                TextView total = (TextView) holder.findView(R.id.total_money);//总金额-状态
                RadioButton checkBox = holder.findView(R.id.checkBox);//复选框
                LinearLayout bg = holder.findView(R.id.background);
                // Choose mode reads fixed column names from the command 300 rows, while browse
                // mode takes them from the adapter's labels.
                if (choose) {
                    productName.setText(BillUtils.concatObjects("卡号", ':',
                            showCardNo ? map.get("卡号"): "***"));
                    type.setText(BillUtils.concatObjects("名称", ':',
                            map.get("会员卡名称")));
                    ordertype.setVisibility(View.VISIBLE);
                    ordertype.setText(BillUtils.concatObjects("持卡人", ':',
                            map.get("持卡人")));
                    checkBox.setVisibility(View.VISIBLE);
                    unit.setText(BillUtils.concatObjects("卡类型", ':',
                            map.get("卡类型")));
                    spec.setText("查看详情");
                    spec.setGravity(Gravity.END);
                    spec.setTextColor(Color.BLUE);
                    number.setText(BillUtils.concatObjects("有效折扣", ':',
                            map.get("通用折扣率")));
                    price.setVisibility(View.GONE);
                    String text = BillUtils.concatObjects("状态", ':',
                            map.get("s_SybName"));
                    SpannableString span = new SpannableString(text);
                    // A status other than 使用 is painted red from just after the first colon to the
                    // end; for the text 状态:停用, only 停用 turns red.
                    if (!"使用".equals(map.get("s_SybName"))) {
                        span.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf(":") + 1
                                , text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    total.setText(span);
                    total.setGravity(Gravity.END);
                    // Each radio click or row tap updates selectedItem and rebinds the list, so
                    // the reference comparison leaves at most one row checked.
                    checkBox.setChecked(selectedItem == getItem(position));
                    checkBox.setOnClickListener(v -> {
                        if (((RadioButton) v).isChecked()) {
                            selectedItem = (Map) getItem(position);
                        } else {
                            selectedItem = null;
                        }
                        notifyDataSetChanged();
                    });
                    spec.setOnClickListener(v -> {
                        onCardItemClick((Map) getItem(position));
                    });
                    // Tapping anywhere on the row toggles the radio button and the selection in
                    // the same way.
                    bg.setOnClickListener(v -> {
                        checkBox.setChecked(!checkBox.isChecked());
                        if (checkBox.isChecked()) {
                            selectedItem = (Map) getItem(position);
                        } else {
                            selectedItem = null;
                        }
                        notifyDataSetChanged();
                    });
                } else {
                    productName.setText(BillUtils.concatObjects("卡号", ':',
                            showCardNo ? map.get(getLabels()[10]): "***"));
                    unit.setText(BillUtils.concatObjects(getLabels()[4], ":", (String) map.get(getLabels()[4])));
                    String text = BillUtils.concatObjects("状态", ':',
                            map.get("状态"));
                    SpannableString span = new SpannableString(text);
                    if (!"使用".equals(map.get("状态"))) {
                        span.setSpan(new ForegroundColorSpan(Color.RED), text.indexOf(":") + 1
                                , text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    price.setText(span);
                    ordertype.setVisibility(View.VISIBLE);
                    ordertype.setText(BillUtils.concatObjects("名称", ':',
                            map.get(getLabels()[11])));
                    type.setText(BillUtils.concatObjects(getLabels()[5], ":", (String) map.get(getLabels()[5])));
                    spec.setText(BillUtils.concatObjects(getLabels()[6], ":", (String) map.get(getLabels()[6])));
                    number.setVisibility(View.GONE);
                    total.setVisibility(View.GONE);
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.product_detail;
            }
        };
        BillLoader billLoader = new BillLoader(this, "ordergoods");
        // A second permission load sets card number masking and amount visibility, then refreshes
        // rows that were already bound before it arrived.
        billLoader.load(map -> {
            params.putAll(map);
            showCardNo = map.get("会员卡--单据显示编号");
            canViewAmount = map.get("查看金额权限");
            adapter.setMultiSelect(canViewAmount);
            adapter.notifyDataSetChanged();
        });
        listView.setAdapter(adapter);
    }

    /**
     * Reached from a row's 查看详情 text in choose mode, behind the same permission and password gate
     * as browse taps, but it shows a dialog instead of opening a new screen.
     */
    public void onCardItemClick(Map map) {
        if (!hasAuth) {
            DialogUtils.showToast(this, "未被授权执行该动作功能");
            return;
        }
        if (AppUtils.toBoolean(map.get("是否使用密码"))) {
            checkPassword(map, (ret, err) -> showCardInfo(map));
        } else {
            showCardInfo(map);
        }
    }
    @Override
    public void onDataLoaded(List data, String[] labels, boolean isAll) {
        super.onDataLoaded(data, labels, isAll);
        // When isAll is false, the rows are appended and pageIndex advances, so the next loadGoods
        // asks for the following page; when it is true, nothing is added here.
        if (!isAll) {
            pageIndex++;
            adapter.addAll(data);
        }
    }

    //显示卡信息详情
    private void showCardInfo(Map map) {
        Bundle b = new Bundle();
        // Each entry is copied as a String keyed by its column name for the detail fragment.
        for (Map.Entry en : (Set<Map.Entry>)map.entrySet()) {
            b.putString((String) en.getKey(), (String) en.getValue());
        }
        // isShownPrice passes the amount permission on to the fragment.
        b.putBoolean("isShownPrice", canViewAmount);
        if (!showCardNo) b.putString("卡号", "***");
        DialogFragment dialog = MemberCardDetailFragment.newInstance(b);
        dialog.show(getSupportFragmentManager(), "vipcardinfo");
    }

    //显示详情信息
    private void showDetail(Map map) {
        // The mask is applied to a copy, so the adapter's own row keeps its real card number.
        Map detail = new HashMap(map);
        if (!showCardNo) detail.put("卡号", "***");
        MapParcelable parcelable = new MapParcelable(detail);
        Intent intent = new Intent(this, MemberShipDetail.class);
        intent.putExtra("iteminfo", parcelable);
        startActivity(intent);
    }

    //输入会员卡密码的对话框
    private void showPasswordDialog(final Map map, ActionCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText et = new EditText(this);
        et.setPadding(14,14,14,14);
        builder.setTitle("请输入此会员卡密码");
        builder.setView(et);
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Confirming re-runs checkPassword with the typed text; another failure brings this dialog
        // back.
        builder.setPositiveButton("确定", (dialog, which) -> {
            password = et.getText().toString();
            checkPassword(map, callback);
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        // Cancelling drops the typed text and restores quiet handling of the next first failure.
        builder.setNegativeButton("取消", (dialog, which) -> {
            password = "";
            firstAttempt = true;//重置
        });
        // The dialog closes only through its two buttons, so every close runs one of the handlers
        // above.
        builder.setCancelable(false);
        // The focus and keyboard request below is posted to the field's queue, so it runs after
        // the dialog has been shown.
        builder.show();
        //自动弹出键盘
        et.post(() -> {
            // 设置可获得焦点
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            // 请求获得焦点
            et.requestFocus();
            // 调用系统输入法
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.restartInput(et);
                inputManager.showSoftInput(et, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Sends command 305 with the card number, department and user; result code 1 returns the card
     * to the caller, -1 shows the server's 结果信息, and other codes change nothing.
     */
    private void queryCard(Map map, String message, Exception e) {
        DataCallback callBack = new DataCallback() {

            @Override
            public void onDataLoaded(List data, String[] labels, boolean isAll) {
                if (!isAll) {
                    if (AppUtils.toInt(((Map)data.get(0)).get("结果编码")) == 1) {
                        // selectedItem is returned here; on the action path it is the same object
                        // as map.
                        returnResult(selectedItem);
                    } else if (AppUtils.toInt(((Map)data.get(0)).get("结果编码")) == -1) {
                        DialogUtils.showToast(MemberShipResult.this,
                                (String)((Map)data.get(0)).get("结果信息"));
                    }
                }
            }

            @Override
            public void onError(String errorType, Exception e) {
                DialogUtils.showToast(MemberShipResult.this, errorType);
            }
        };
        // departid falls back to 0 when the launching intent carries none.
        api.execute(callBack, 305, BillUtils.nullToEmpty(map.get("卡号")),
                getIntent().getIntExtra("departid", 0), BaseApplication.getUserID());
    }

    /**
     * Arguments are positional: the command number comes first, followed by that command's
     * parameters in order.
     */
    private void loadGoods() {
        List params = new ArrayList();
        if (choose) {
            // Choose mode sends no page number or size, only the search fields, order date, user
            // and order type.
            params.add(300);
            params.add(cardNo);//卡号
            params.add(cardHost);
            params.add(telphone);//电话
            params.add(getIntent().getStringExtra("orderdate"));//当前所选单据日期
            params.add(BaseApplication.getUserID());
            params.add(getIntent().getIntExtra("ordertypeid", 1));//所选单据类型ID
        } else {
            params.add(304);
            // Page size is fixed at 20, and pageIndex is advanced by onDataLoaded.
            params.add(pageIndex);
            params.add(20);
            params.add(unit);//单位
            params.add(cardNo);//卡号
            params.add(cardHost);
            params.add(telphone);//电话
            params.add(BaseApplication.getUserID());
        }
        api.fetch(this, params);
    }

    private void returnResult(Map selectedItem) {
        Intent intent = new Intent();
        // The caller receives the chosen card in the membercard extra along with RESULT_OK.
        intent.putExtra("membercard", new MapParcelable(selectedItem));
        setResult(RESULT_OK, intent);
        finish();
    }
}
