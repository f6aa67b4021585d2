/*
 * Displays one business partner held in the launching intent's extras and turns taps into order,
 * edit, share, SMS and dial actions. onCreate reads the extras into customerArgs and starts the
 * BillLoader permission loads, and the "ordergoods" load is what first calls fillDetails, which
 * masks amounts unless its amount flag is set. One PopupHelper shows either the action menu or the
 * contact popups, and every popup item and card click arrives in onClick, where showAddressContact
 * picks basic or delivery-address fields. When an edit returns RESULT_OK, the partner is
 * re-queried, customerArgs is overwritten and the screen redrawn, and dataChanged makes the back
 * press report RESULT_OK to the caller.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.fensatra.lite.R;

import app.network.PriceSourceFactory;
import data.DataCallback;
import data.DataLoader;
import app.report.SalesOrderFragment;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows a business partner's details with quick actions: create orders, edit or add partners, view related orders,
 * share the contact details, and call or message the partner.
 */
public class CustomerDetail extends BaseActivity implements View.OnClickListener {
    private CardView basicLayout;
    private TextView custNameText;
    private TextView telText;
    private TextView phoneText;
    private TextView creditText;
    private TextView payBalanceText;
    private TextView gainBalanceText;
    private TextView basicAddressText;
    private TextView custNoText;
    private TextView salesReceivablesText;
    private TextView postcodeText;
    private TextView contactText;
    private TextView contactNameText;
    private TextView deliveryMobileText;
    private TextView addressText;
    private TextView deliveryPhoneText;

    /**
     * Every displayed value and every action reads from this bundle, and onResultReceived
     * overwrites its string keys in place after an edit.
     */
    private Bundle customerArgs;

    /**
     * Filled by the "model" loads and updated by loadPermissionAndOpen under the edit key; because
     * the edit actions only ask the server while that key is absent, one answer is reused for the
     * rest of the activity's life.
     */
    private BillLoader.PermissionMap permissionMap = new BillLoader.PermissionMap();
    /**
     * Created in onCreate and used both for re-querying the partner after an edit and for the edit
     * permission query.
     */
    private DataLoader customerApi;
    /**
     * One instance is reused for the action menu and the contact popups, so each show first
     * replaces its content layout.
     */
    private PopupHelper popupHelper;
    // true when the popup actions apply to the delivery address contact instead of the basic contact
    private boolean showAddressContact = false;
    /**
     * Set only from the "ordergoods" permission map; while false, fillDetails shows *** for credit
     * and both balances.
     */
    private boolean canViewAmount;
    /**
     * Set once an edit returns RESULT_OK, and read only by onBackPressed.
     */
    private boolean dataChanged = false;


    @Override
    protected void setContentLayout() {
        setContentView(R.layout.customerdetail);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inherited display flags: the action button is enabled, while the filter and title clicks
        // are disabled.
        actionVisible = true;
        filterVisible = false;
        titleClickable = false;

        // Views must be bound before any loader callback can reach fillDetails.
        findViews();

        customerArgs = getIntent().getExtras();
        if (customerArgs != null) {
            titleText = customerArgs.getString("名称");
        }
        new BillLoader(this, "model").load(map -> permissionMap.putAll(map));
        new BillLoader(this, "model").load(map -> permissionMap.putAll(map));

        // The callback of this load is what first fills the screen, through onPermissionMapLoaded.
        new BillLoader(this, "ordergoods").load(map -> onPermissionMapLoaded(map));

        customerApi = PriceSourceFactory.create(this, 1);
        popupHelper = PopupHelper.create();
    }

    @Override
    protected void onActionViewClicked() {
        super.onActionViewClicked();
        // The content layout is set again on every open because the same helper may still hold a
        // contact popup layout.
        popupHelper.setContentLayout(this, R.layout.customeractionview);
        // The related-orders item stays only in mode two, and the new-order item is removed in the
        // other mode.
        if (!ModeFlags.isModeTwo()) {
            popupHelper.getContentView().findViewById(R.id.relete).setVisibility(View.GONE);
        }
        if (ModeFlags.isModeOther()) {
            popupHelper.getContentView().findViewById(R.id.neworder).setVisibility(View.GONE);
        }
        popupHelper.show(actionButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The popup's items deliver their clicks to onClick through this listener.
        popupHelper.setClickListener(this);
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
        super.onResultReceived(requestCode, resultCode, data);
        // Only RESULT_OK triggers the reload; a cancelled edit leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            DataCallback dataCallback = new DataCallback() {

                @Override
                public void onDataLoaded(List dataList, String[] keys, boolean hasMoreData) {
                    // Reads the first returned row, so the query is expected to return at least
                    // one; each key is copied in as a string, replacing the opening values, and
                    // the key list itself is stored under "keyword".
                    for (String key : keys) {
                        customerArgs.putString(key, (String) ((Map) dataList.get(0)).get(key));
                    }
                    customerArgs.putStringArray("keyword", keys);
                    fillDetails();
                }

                @Override
                public void onError(String errorMessage, Exception exception) {
                    if (exception != null) {
                        exception.printStackTrace();
                    }
                    DialogUtils.showToast(CustomerDetail.this, errorMessage);
                }
            };
            // Marked before the query is sent, so the back press reports a change even if the
            // reload then fails.
            dataChanged = true;
            // Query parameters are positional: the fixed value 87, this partner's s_ID, then the
            // current user ID.
            List<Object> value = new ArrayList<Object>();
            value.add(87);
            value.add(customerArgs.get("s_ID"));
            value.add(BaseApplication.getUserID());
            customerApi.query(dataCallback, value);
        }

    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void findViews() {
        custNoText = (TextView) findViewById(R.id.custno);
        custNameText = (TextView) findViewById(R.id.custname);
        contactText = (TextView) findViewById(R.id.contact);
        telText = (TextView) findViewById(R.id.tel);
        phoneText = (TextView) findViewById(R.id.phone);
        creditText = (TextView) findViewById(R.id.credit);
        payBalanceText = (TextView) findViewById(R.id.paybalance);
        gainBalanceText = (TextView) findViewById(R.id.gainbalance);
        basicAddressText = (TextView) findViewById(R.id.adderss_basic);
        salesReceivablesText = (TextView) findViewById(R.id.sales_receivables);
        contactNameText = (TextView) findViewById(R.id.contact_name);
        addressText = (TextView) findViewById(R.id.address);
        deliveryPhoneText = (TextView) findViewById(R.id.textView3);
        deliveryMobileText = (TextView) findViewById(R.id.textView4);
        basicLayout = (CardView) findViewById(R.id.basic_layout);
        postcodeText = (TextView) findViewById(R.id.postcode);

        // Only these three views are wired here; the popup items reach onClick through
        // popupHelper's listener.
        basicLayout.setOnClickListener(this);
        salesReceivablesText.setOnClickListener(this);
        findViewById(R.id.address_layout).setOnClickListener(this);
    }

    /**
     * Asks the server whether the user may edit partners. The answer is handled only when
     * hasMoreData is false, and errors are logged and shown to the user.
     */
    private void loadPermissionAndOpen(final boolean isaddnew) {
        DataCallback dataCallback = new DataCallback() {

            @Override
            public void onDataLoaded(List dataList, String[] keys, boolean hasMoreData) {
                if (!hasMoreData) {
                    // The permission value of the first row selects the outcome: -1 and -2 only
                    // report a bad parameter and cache nothing, 1 caches true and opens the
                    // editor, and any other value caches false and refuses.
                    switch (AppUtils.toInt(((Map) dataList.get(0)).get("权限"))) {
                        case -1:
                            DialogUtils.showToast(CustomerDetail.this, "明细权限项参数不正确");
                            break;
                        case -2:
                            DialogUtils.showToast(CustomerDetail.this, "基本信息类型参数不正确");
                            break;
                        case 1:
                            permissionMap.put("往来单位编辑", true);
                            Intent intent = new Intent(CustomerDetail.this, AddOrEditCustomer.class);
                            // Editing passes the whole partner bundle so the form starts filled
                            // in; adding sends only the title and the flag.
                            if (!isaddnew) {
                                intent.putExtras(customerArgs);
                                intent.putExtra("title", "往来单位编辑");
                            } else {
                                intent.putExtra("title", "往来单位新增");
                            }
                            intent.putExtra("isaddnew", isaddnew);
                            // Its result comes back through onResultReceived, which reloads the
                            // partner on RESULT_OK.
                            startActivityWithResult(intent, 0);
                            break;
                        default:
                            permissionMap.put("往来单位编辑", false);
                            Toast.makeText(CustomerDetail.this, "你没有权限执行该功能", Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onError(String errorMessage, Exception exception) {
                if (exception != null) {
                    exception.printStackTrace();
                }
                DialogUtils.showToast(CustomerDetail.this, errorMessage);
            }
        };
        // The answer arrives asynchronously, so a second tap before it returns sends another
        // query, since the edit key is still absent.
        customerApi.queryPermission(dataCallback, 83, BaseApplication.getUserID(), "往来单位", 2);
    }

    private void onPermissionMapLoaded(BillLoader.PermissionMap permissionMap) {
        // Reads from the map passed by the load, which shadows the field permissionMap; only this
        // one flag is kept.
        canViewAmount = permissionMap.get("查看金额权限");
        fillDetails();
    }

    private void fillDetails() {
        // ORs the underline flag into the existing paint flags, so other flags set on the paint
        // are kept.
        salesReceivablesText.getPaint().setFlags(salesReceivablesText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView location = (TextView) findViewById(R.id.location);
        // Refreshed on every fill because a reload after an edit may change the name.
        titleText = customerArgs.getString("名称");
        custNoText.setText(BillUtils.concatObjects("编码", ':', customerArgs.getString("编码")));
        custNameText.setText(BillUtils.concatObjects("名称", ':', customerArgs.getString("名称")));
        contactText.setText(BillUtils.concatObjects("联系人", ':', customerArgs.getString("联系人")));
        telText.setText(BillUtils.concatObjects("联系人手机", ':', customerArgs.getString("手机")));
        phoneText.setText(BillUtils.concatObjects("联系人电话", ':', customerArgs.getString("电话")));
        basicAddressText.setText(BillUtils.concatObjects("联系人地址", ':', customerArgs.getString("地址")));
        payBalanceText.setText(BillUtils.concatObjects("应付余额", ':', customerArgs.getString("应付余额")));
        location.setText(BillUtils.concatObjects("地区", ':', customerArgs.getString("所属地区")));
        // With the flag true, payable and receivable balances pass through AppUtils.formatAmount
        // while credit is shown as stored; with it false, all three show ***.
        if (canViewAmount) {
            creditText.setText(BillUtils.concatObjects("信用额度", ':', customerArgs.getString("信用额度")));
            payBalanceText.setText(BillUtils.concatObjects("应付余额", ':', AppUtils.formatAmount(customerArgs.getString("应付余额"))));
            gainBalanceText.setText(BillUtils.concatObjects("应收余额", ':', AppUtils.formatAmount(customerArgs.getString("应收余额"))));
        } else {
            creditText.setText(BillUtils.concatObjects("信用额度", ':', "***"));
            payBalanceText.setText(BillUtils.concatObjects("应付余额", ':', "***"));
            gainBalanceText.setText(BillUtils.concatObjects("应收余额", ':', "***"));
        }
        contactNameText.setText(BillUtils.concatObjects("收货人", ':', customerArgs.getString("送货地址|联系人")));
        addressText.setText(BillUtils.concatObjects("收货人地址", ':', customerArgs.getString("送货地址|地址")));
        deliveryPhoneText.setText(BillUtils.concatObjects("收货人电话", ':', customerArgs.getString("送货地址|电话")));
        deliveryMobileText.setText(BillUtils.concatObjects("收货人手机", ':', customerArgs.getString("送货地址|手机")));
        postcodeText.setText(BillUtils.concatObjects("邮编", ':', customerArgs.getString("送货地址|邮编")));
        ((TextView) findViewById(R.id.createTime)).setText(BillUtils.concatObjects("建档日期", ':', customerArgs.getString("建档日期")));
        // Suppliers have their delivery card hidden, so its click and the delivery-contact popups
        // cannot be reached for them.
        if ("供应商".equals(customerArgs.getString("类型"))) {
            findViewById(R.id.address_layout).setVisibility(View.GONE);

        }

    }



    @Override
    public void onBackPressed() {
        // The caller only sees RESULT_OK if an edit succeeded during this visit.
        if (dataChanged) {
            setResult(RESULT_OK, new Intent());
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Every click first closes the popup, whether it came from a popup item or from a card on
        // the screen.
        popupHelper.dismiss();
        int id = view.getId();
        // Customers open bill type 6 and suppliers type 5; partners of both kinds choose in a
        // dialog whose position 0 or 1 becomes 5 or 6 in onNewOrderTypeChosen, and any other type
        // does nothing.
        if (id == R.id.neworder) { // 新增订单
            if (!permissionMap.get("dd")) {
                DialogUtils.showToast(this, "未被授权执行该动作功能");
                return;
            }
            // Added to the shared bundle passed to the bill screen, so it stays set for later
            // actions too.
            customerArgs.putBoolean("fromPartner", true);
            if ("客户".equals(customerArgs.getString("类型"))) {
                BillLoader.startBill(this, 6, "销售订单", customerArgs);
            } else if ("供应商".equals(customerArgs.getString("类型"))) {
                BillLoader.startBill(this, 5, "进货订单", customerArgs);
            } else if ("两者都是".equals(customerArgs.getString("类型")) || "两者皆是".equals(customerArgs.getString("类型"))) {
                DialogUtils.showSingleChoice(this, "选择新增单据类型", new String[]{"进货订单", "销售订单"}, 0, true,
                        (string, position) -> onNewOrderTypeChosen(string, position));
            }
        } else if (id == R.id.edit) { // 编辑
            // Uses the cached answer when present; otherwise loadPermissionAndOpen asks the server
            // and opens the editor if allowed.
            if (permissionMap.containsKey("往来单位编辑")) {
                if (permissionMap.get("往来单位编辑")) {
                    Intent intent = new Intent(this, AddOrEditCustomer.class);
                    intent.putExtras(customerArgs);
                    intent.putExtra("isaddnew", false);
                    intent.putExtra("title", "往来单位编辑");
                    startActivityWithResult(intent, 0);
                } else {
                    DialogUtils.showToast(this, "未被授权执行该动作功能");
                }
            } else {
                loadPermissionAndOpen(false);
            }

        } else if (id == R.id.share) { // 分享
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Shares the already captioned view texts, so each of the four lines includes its
            // caption and separator.
            intent.putExtra(Intent.EXTRA_TEXT, BillUtils.concatObjects(custNameText.getText().toString(), "\n",
                    contactText.getText().toString(), "\n", phoneText.getText().toString(), "\n", telText.getText().toString()));
            intent.setType("text/plain");
            startActivity(intent);
        } else if (id == R.id.relete) {
            // Related orders open SalesOrderFragment inside the host activity with empty dates and
            // audit and bill state both 2; suppliers list type 5, every other single type lists
            // type 6.
            Intent intent2 = new Intent(this, BaseFragmentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("startdate", "");
            bundle.putString("enddate", "");
            bundle.putInt("partnerid", AppUtils.toInt(customerArgs.getString("s_ID")));
            bundle.putInt("auditStatus", 2);
            bundle.putInt("billState", 2);
            bundle.putString("title", "订单管理");

            intent2.putExtra("className", SalesOrderFragment.class.getCanonicalName());
            if ("两者都是".equals(customerArgs.getString("类型")) || "两者皆是".equals(customerArgs.getString("类型"))) {
                DialogUtils.showSingleChoice(this, "选择新增单据类型", new String[]{"进货订单", "销售订单"}, 0, true,
                        (string, position) -> onRelatedOrderTypeChosen(bundle, intent2, string, position));
                // Returns here because the dialog callback starts the activity later; falling
                // through would start it without an order type.
                return;
            } else if ("供应商".equals(customerArgs.getString("类型"))) {
                bundle.putInt("ordertypeid", 5);
                bundle.putString("ordertypename", "进货订单");
            } else {
                bundle.putInt("ordertypeid", 6);
                bundle.putString("ordertypename", "销售订单");
            }
            intent2.putExtras(bundle);
            startActivity(intent2);
        } else if (id == R.id.add_new) {
            if (permissionMap.containsKey("往来单位编辑")) {
                if (permissionMap.get("往来单位编辑")) {
                    Intent intent1 = new Intent(this, AddOrEditCustomer.class);
                    intent1.putExtra("title", "往来单位新增");
                    intent1.putExtra("isaddnew", true);
                    startActivityWithResult(intent1, 0);
                } else {
                    DialogUtils.showToast(this, "未被授权执行该动作功能");
                }
            } else {
                loadPermissionAndOpen(true);
            }
        } else if (id == R.id.mmslayout) {
            // Picks the SMS target: if only the phone field passes isMobileNumber, the message
            // goes to the phone; in every other case, including both failing, it goes to the
            // mobile field.
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            if (showAddressContact) {
                if (!AppUtils.isMobileNumber(customerArgs.getString("送货地址|手机"))
                        && AppUtils.isMobileNumber(customerArgs.getString("送货地址|电话"))) {
                    intent1.setData(Uri.parse(BillUtils.concatObjects("smsto", ':', customerArgs.getString("送货地址|电话"))));
                } else {
                    intent1.setData(Uri.parse(BillUtils.concatObjects("smsto", ':', customerArgs.getString("送货地址|手机"))));
                }
            } else {
                if (!AppUtils.isMobileNumber(customerArgs.getString("手机"))
                        && AppUtils.isMobileNumber(customerArgs.getString("电话"))) {
                    intent1.setData(Uri.parse(BillUtils.concatObjects("smsto", ':', customerArgs.getString("电话"))));
                } else {
                    intent1.setData(Uri.parse(BillUtils.concatObjects("smsto", ':', customerArgs.getString("手机"))));
                }
            }
            // A chooser lets the user pick the messaging app.
            Intent sms = Intent.createChooser(intent1, "请选择");
            if (sms != null) {
                startActivity(sms);
            }
        } else if (id == R.id.tellayout) {
            // Swaps in the phone popup, anchored to the same view as the contact popup it
            // replaces, so the selected address stays in effect.
            popupHelper.setContentLayout(this, R.layout.poptelphone);
            if (showAddressContact) {
                popupHelper.show(findViewById(R.id.textView2));
            } else {
                popupHelper.show(basicLayout);
            }
        } else if (id == R.id.phone_layout) {
            // ACTION_DIAL only fills the dialer; the user still has to place the call.
            Intent phone = Intent.createChooser(showAddressContact
                    ? new Intent(Intent.ACTION_DIAL,
                    Uri.parse(BillUtils.concatObjects("tel", ':', customerArgs.getString("送货地址|电话"))))
                    : new Intent(Intent.ACTION_DIAL,
                    Uri.parse(BillUtils.concatObjects("tel", ':', customerArgs.getString("电话")))), "请选择");
            if (phone != null) {
                startActivity(phone);
            }
        } else if (id == R.id.tel_layout) {
            // Same as the phone case, but dials the mobile field of the selected contact.
            Intent tel = Intent.createChooser(showAddressContact
                    ? new Intent(Intent.ACTION_DIAL,
                    Uri.parse(BillUtils.concatObjects("tel", ':', customerArgs.getString("送货地址|手机"))))
                    : new Intent(Intent.ACTION_DIAL,
                    Uri.parse(BillUtils.concatObjects("tel", ':', customerArgs.getString("手机")))), "请选择");
            if (tel != null) {
                startActivity(tel);
            }
        } else if (id == R.id.basic_layout) {
            // Choosing a card sets which field set the later SMS and dial actions read.
            showAddressContact = false;
            popupHelper.setContentLayout(this, R.layout.popcustomer);
            popupHelper.show(basicLayout);
        } else if (id == R.id.address_layout) {
            showAddressContact = true;
            popupHelper.setContentLayout(this, R.layout.popcustomer);
            popupHelper.show(findViewById(R.id.textView2));
        } else if (id == R.id.sales_receivables) {
            Intent receive = new Intent(this, Salesreceive.class);
            // The receivables screen receives this partner's s_ID under the "ID" key.
            receive.putExtra("ID", customerArgs.getString("s_ID"));

            startActivity(receive);
        }
    }

    /**
     * Position 0 is the purchase choice and 1 the sales choice, matching the dialog array; each is
     * gated by its own key, "ddjh" for 0 and "ddxs" for 1, and position + 5 gives bill type 5 or
     * 6. A negative position does nothing.
     */
    private void onNewOrderTypeChosen(String selected, int position) {
        if (position >= 0) {
            if (!permissionMap.get("ddxs") && position == 1) {
                DialogUtils.showToast(this, "未被授权执行该动作功能");
                return;
            }
            if (!permissionMap.get("ddjh") && position == 0) {
                DialogUtils.showToast(this, "未被授权执行该动作功能");
                return;
            }
            BillLoader.startBill(this, position + 5, selected, customerArgs);
        }
    }

    /**
     * Completes the bundle prepared in onClick: position 0 gives type 5 and 1 gives type 6, with
     * the chosen label as the type name, then starts the host activity.
     */
    private void onRelatedOrderTypeChosen(Bundle bundle, Intent intent2, String str, int position) {
        if (position >= 0) {
            bundle.putInt("ordertypeid", position + 5);
            bundle.putString("ordertypename", str);
            intent2.putExtras(bundle);
            startActivity(intent2);
        }
    }


}
