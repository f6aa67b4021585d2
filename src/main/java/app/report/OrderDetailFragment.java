/*
 * Shows the header details of one bill in a fragment and hides amounts the user may not see.
 * onCreateView picks a data loader from the "offline" argument and calls initViews, which binds
 * the rows and asks BillLoader for the "ordergoods" permissions. The permission callback,
 * onOrderConfig, stores the amount and cost flags. It then either fills the rows at once from
 * already merged data, or loads the bill type's rights and then loadDetail, whose callback copies
 * the first result row into args before fillFields runs. fillFields writes caption and value text
 * and, per orderTypeId, changes captions, visibility and row order. args and keywords are the
 * shared state, saved in onSaveInstanceState and restored in onCreate.
 */
package app.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.OrdersDetail;

import app.bill.BillBase;
import app.bill.BillData;
import app.network.PriceSourceFactory;
import app.ui.PopupHelper;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import data.DataCallback;
import data.DataLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements View.OnClickListener itself, so one onClick method serves the contact card, the image
 * entry and the rows inside the popup that popupHelper shows.
 */
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {
    private TextView docName;
    private TextView docNo;
    private TextView orderDate;
    private TextView orderTime;
    private TextView deliveryDate;
    private TextView orderMoney;
    private TextView handIn;
    private TextView telPhone;
    private TextView additions;
    private TextView orderDiscount;
    private TextView store;
    private TextView payMoney;
    private TextView payAccount;
    private TextView vender;
    private TextView vName;
    private TextView vContact;
    private TextView vTel;
    private TextView vNote;
    private TextView number;
    private TextView alreadyPay;
    private TextView alreadyPrePay;
    private TextView priceTracked;
    private TextView outStore;
    private TextView outStoreNum;
    private TextView inStoreMoney;
    private TextView deliveryAdd;
    private TextView cardPay;
    private CardView custLayout;
    private TextView outStockMoney;
    private TextView deliveryMen;
    /**
     * Starts as the fragment arguments; loadDetail then adds every column of the detail row as a
     * string. fillFields reads only from here, and case 119 writes two extra keys back into it.
     */
    private Bundle args;
    /**
     * Column names of the detail result. A non-null value means a load already returned or was
     * restored, which makes onOrderConfig fill the rows without a new request. Several switch
     * cases index into it by position, so those cases need the array to be long enough.
     */
    private String[] keywords;
    /**
     * Bill type id from the "ordertypeid" argument; it selects the switch branch in fillFields and
     * is sent with every request this fragment makes.
     */
    private int orderTypeId;
    /**
     * Read once from the arguments in onCreateView; it picks the data loader and, for type 1002,
     * the key that fills the additions row.
     */
    private boolean offline;
    private TextView attachments;
    private TextView billImages;
    /**
     * Created only when still null in onCreateView, so a recreated view reuses the loader of the
     * same fragment instance.
     */
    private DataLoader dataLoader;

    /**
     * Shows the contact popup anchored on custLayout; its content rows report clicks back to
     * onClick.
     */
    private PopupHelper popupHelper;
    /**
     * Result of the 查看金额权限 entry; when false, amount rows show "***" instead of a formatted value.
     */
    private boolean canViewAmount;
    /**
     * Result of the 查看成本权限 entry, read only when canViewAmount is true; cost-type amounts need
     * both flags.
     */
    private boolean canViewCost;

    /**
     * Public no-argument constructor that the fragment framework uses to recreate the fragment;
     * newInstance is the path that also attaches arguments.
     */
    public OrderDetailFragment() {
    }

    /**
     * Binds every row view from the inflated layout, registers this fragment for clicks, then
     * starts the permission load. All view fields must be bound before that load's callback runs,
     * because onOrderConfig can reach fillFields, which writes to each of them.
     */
    private void initViews(View root) {
        custLayout = (CardView) root.findViewById(R.id.custlayout);
        docName = (TextView) root.findViewById(R.id.docname);
        vender = (TextView) root.findViewById(R.id.vendor);
        docNo = (TextView) root.findViewById(R.id.docno);
        orderTime = (TextView) root.findViewById(R.id.order_time);
        orderDate = (TextView) root.findViewById(R.id.order_date);
        deliveryDate = (TextView) root.findViewById(R.id.delivery_date);
        orderMoney = (TextView) root.findViewById(R.id.order_money);
        store = (TextView) root.findViewById(R.id.store);
        payAccount = (TextView) root.findViewById(R.id.pay_account);
        payMoney = (TextView) root.findViewById(R.id.pay_money);
        handIn = (TextView) root.findViewById(R.id.handin);
        vName = (TextView) root.findViewById(R.id.v_name);
        vContact = (TextView) root.findViewById(R.id.v_contact);
        vTel = (TextView) root.findViewById(R.id.v_tel);
        vNote = (TextView) root.findViewById(R.id.v_note);
        telPhone = (TextView) root.findViewById(R.id.telphone);
        number = (TextView) root.findViewById(R.id.number);
        additions = (TextView) root.findViewById(R.id.additions);
        orderDiscount = (TextView) root.findViewById(R.id.orderdiscount);
        alreadyPay = (TextView) root.findViewById(R.id.alreadypay);
        alreadyPrePay = (TextView) root.findViewById(R.id.alreadyprepay);
        priceTracked = (TextView) root.findViewById(R.id.pricetracked);
        outStore = (TextView) root.findViewById(R.id.outstore);
        outStoreNum = (TextView) root.findViewById(R.id.outstorenum);
        inStoreMoney = (TextView) root.findViewById(R.id.instoremoney);
        outStockMoney = (TextView) root.findViewById(R.id.outstockmoney);
        deliveryAdd = (TextView) root.findViewById(R.id.deliveryadd);
        cardPay = (TextView) root.findViewById(R.id.cardpay);
        deliveryMen = (TextView) root.findViewById(R.id.deliverymen);
        attachments = (TextView) root.findViewById(R.id.attachments);
        billImages = (TextView) root.findViewById(R.id.billImages);
        // A tap on the contact card opens the popcustomer popup in onClick.
        custLayout.setOnClickListener(this);
        popupHelper = PopupHelper.create();
        // The popup's inner rows (mmslayout, phone_layout, tel_layout, tellayout) reach onClick
        // through this listener.
        popupHelper.setClickListener(this);
        // The permission map for "ordergoods" arrives in onOrderConfig, which drives the rest of
        // the display flow.
        new BillLoader(this,"ordergoods").load(permissions -> onOrderConfig(permissions));
    }

    /**
     * Requests the attachment list for this bill and hands the result to an AttachmentCallback.
     * The bill id is parsed from the 单据ID string by AppUtils.toInt. The loader takes its arguments
     * by position: 308, bill id, type id, 20, 0, then the user id.
     */
    private void loadAttachments(View v) {
        dataLoader.request(new AttachmentCallback(this), 308, AppUtils.toInt(args.getString("单据ID")), orderTypeId, 20, 0, BaseApplication.getUserID());
    }

    /**
     * Runs as the permission callback. It reassigns args from getArguments, so a Bundle restored
     * in onCreate is replaced here. Because getArguments returns the arguments Bundle itself, keys
     * that loadDetail later puts into args also land in the fragment's arguments.
     */
    private void onOrderConfig(BillLoader.PermissionMap response) {
        args = getArguments();
        if (args != null) {
            orderTypeId = args.getInt("ordertypeid");
        }
        // The amount flag is stored before either branch below, so both the direct fill and the
        // later load see it.
        canViewAmount = response.get("查看金额权限");
        // The cost permission is read only when amounts are visible. Otherwise canViewCost keeps
        // its previous value, which is false on a new fragment, so a check of canViewCost &&
        // canViewAmount then shows "***".
        if (canViewAmount)
            canViewCost = response.get("查看成本权限");
        // Saved column names mean the details were already merged into args, so the fields are
        // filled straight away and no new load is started. The permission flags are read first.
        if (keywords != null) {
            fillFields();
            return;
        }
        // The bill type's 单据图片 right goes into args for the image entry, then the bill loads.
        BillLoader typeRights = new BillLoader(this, "order_type_conf");
        typeRights.setOrderType(orderTypeId);
        typeRights.load(rights -> {
            // Boolean.TRUE.equals turns a missing or null right into false, so there is no
            // unboxing of a null value.
            args.putBoolean("单据图片", Boolean.TRUE.equals(rights.get("单据图片")));
            // The detail load starts only after 单据图片 is in args, so the BillData built in
            // fillFields is created from a Bundle that already holds this right.
            loadDetail();
        });
    }

    /**
     * The given bundle becomes the fragment arguments. It must not be null, because onCreateView
     * reads "offline" from it directly. It is expected to carry ordertypeid and 单据ID, and may
     * carry billState and offline.
     */
    public static OrderDetailFragment newInstance(Bundle bundle) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fills the rows in two passes. The first pass sets defaults shared by all types. The switch
     * then overrides captions, values and visibility per orderTypeId, and its later setText calls
     * replace the defaults. It needs the views bound and args filled; cases that read keywords by
     * index also need that array.
     */
    private void fillFields() {
        // Each row passes a caption, a ':' separator and the value to BillUtils.concatObjects; the
        // masked literals in case 150 show the same caption:value form.
        docNo.setText(BillUtils.concatObjects("单据编号", ':', args.getString("单据编号")));
        orderDate.setText(BillUtils.concatObjects("单据日期", ':', args.getString("单据日期")));
        orderTime.setText(BillUtils.concatObjects("单据时间", ':', args.getString("单据时间")));
        handIn.setText(BillUtils.concatObjects("经手人", ':', args.getString("经手人")));
        // Default amount needs only canViewAmount; several cases below redo this row to require
        // canViewCost as well.
        orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
        vContact.setText(BillUtils.concatObjects("联系人", ':', args.getString("联系人")));
        vTel.setText(BillUtils.concatObjects("联系人电话", ':', args.getString("电话")));
        // The "" default keeps the replaceAll call below from running on a null summary.
        String note = args.getString("摘要", "");
        // For cash bills without the amount right, every character of the summary becomes "*". The
        // alternation is needed because '.' alone does not match \r or \n. For example, "ab\nc"
        // becomes "****", four characters in and four stars out.
        vNote.setText(BillUtils.concatObjects("摘要", ':', !canViewAmount && BillUtils.isCashBill(orderTypeId) ? note.replaceAll("(.|\\r|\\n)", "*") : note));
        telPhone.setText(BillUtils.concatObjects("联系人手机", ':', args.getString("往来单位手机")));
        // Quantity uses the shared BillUtils.amountScale, like every other quantity row in this
        // method.
        number.setText(BillUtils.concatObjects("数量", ':', AppUtils.formatAmountScale(args.getString("数量"), BillUtils.amountScale)));
        vName.setText(BillUtils.concatObjects("名称", ':', args.getString("往来单位名称")));
        additions.setText(BillUtils.concatObjects("附加说明", ':', args.getString("附加说明")));
        // The card title is the 单据类型 value followed by "信息".
        docName.setText(BillUtils.concatObjects(args.getString("单据类型"), "信息"));
        billImages.setOnClickListener(this);
        BillData bill = new BillData(args);
        // The image entry stays visible when either the type allows images or the bill already has
        // some; otherwise it is removed from layout with GONE.
        billImages.setVisibility(bill.isImageAllowed() || bill.hasImages() ? View.VISIBLE : View.GONE);
        // The attachment row starts a new request on each tap.
        attachments.setOnClickListener(v -> loadAttachments(v));
        // Fields shown and their captions depend on the bill type
        switch (orderTypeId) {
            // Type 0: amount and payment rows need both flags; previous payable, prepaid and
            // discount rows are made visible; the store comes from 库房2 with a "" default.
            case 0:
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户")));
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrePay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                deliveryAdd.setText(BillUtils.concatObjects("收货地址", ':', args.getString("送货地址")));
                if (canViewAmount && canViewCost) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                // These three rows need only canViewAmount, unlike the payment row above, which
                // also needs canViewCost.
                orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', (canViewAmount ? AppUtils.formatAmount(args.getString("整单折让")) : "***")));
                alreadyPay.setText(BillUtils.concatObjects("此前应付", ':', (canViewAmount ? AppUtils.formatAmount(args.getString("此前应收/付")) : "***")));
                alreadyPrePay.setText(BillUtils.concatObjects("此前预付", ':', (canViewAmount ? AppUtils.formatAmount(args.getString("此前预收/付")) : "***")));
                // AppUtils.toBoolean turns the stored string into the 是/否 label.
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房2", "")));
                break;
            // Type 1: the partner card is captioned 客户信息, and delivery address, receiver and
            // stored-value payment rows become visible; amounts need only canViewAmount.
            case 1:
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                }
                vender.setText("客户信息");
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                deliveryAdd.setVisibility(View.VISIBLE);
                deliveryAdd.setText(BillUtils.concatObjects("收货地址", ':', args.getString("送货地址")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', "***"));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', "***"));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', "***"));
                }
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                alreadyPrePay.setVisibility(View.VISIBLE);
                cardPay.setVisibility(View.VISIBLE);
                priceTracked.setVisibility(View.VISIBLE);
                deliveryMen.setText(BillUtils.concatObjects("收货人", ':', args.getString("送货联系人")));
                deliveryMen.setVisibility(View.VISIBLE);
                // String.format puts either the formatted value or "***" after the fixed caption,
                // for example "储值支付:***" when amounts are hidden.
                cardPay.setText(String.format("储值支付:%s", canViewAmount ? AppUtils.formatAmount(args.getString("储值卡支付")) : "***"));
                break;
            // Type 2 shows two store rows from 库房2 and 库房1 and hides the partner card, payment and
            // delivery rows; values are read with args.get rather than getString.
            case 2:
                custLayout.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("调价仓库", ':', args.get("库房2")));
                outStore.setText(BillUtils.concatObjects("其他调价仓库", ':', args.get("库房1")));
                outStore.setVisibility(View.VISIBLE);
                payMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                break;
            // Type 3: the amount and received-payment rows need both flags, while discount and
            // previous balance rows need only canViewAmount; price tracking is hidden.
            case 3:
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount && canViewCost) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", (Serializable) ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", (Serializable) ':', "***"));
                }
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrePay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                if (canViewAmount) {
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", (Serializable) ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应付", (Serializable) ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预付", (Serializable) ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", (Serializable) ':', "***"));
                    alreadyPay.setText(BillUtils.concatObjects("此前应付", (Serializable) ':', "***"));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预付", (Serializable) ':', "***"));
                }
                priceTracked.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("仓库", (Serializable) ':', args.getString("库房1")));
                break;
            // Type 4 mirrors type 1's customer layout but with payment captions, the 库房2 store and
            // no price tracking row.
            case 4:
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                vender.setText("客户信息");
                deliveryDate.setVisibility(View.GONE);
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', "***"));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', "***"));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', "***"));
                }
                priceTracked.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房2", "")));
                alreadyPrePay.setVisibility(View.VISIBLE);
                cardPay.setVisibility(View.VISIBLE);
                cardPay.setText(String.format("储值支付:%s", canViewAmount ? AppUtils.formatAmount(args.getString("储值卡支付")) : "***"));
                break;
            // Type 5 keeps the delivery date row, fills it from 到货/取货日期 under 到货日期, and labels the
            // card 供应商信息; amount and payment need both flags.
            case 5:
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                deliveryDate.setText(BillUtils.concatObjects("到货日期", ':', args.getString("到货/取货日期")));
                payAccount.setText(BillUtils.concatObjects("预付款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount && canViewCost) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                vender.setText("供应商信息");
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                break;
            // Type 6 uses the same 到货/取货日期 key under 交货日期 and adds delivery address and receiver
            // rows for the customer.
            case 6:
                deliveryDate.setText(BillUtils.concatObjects("交货日期", ':', args.getString("到货/取货日期")));
                payAccount.setText(BillUtils.concatObjects("预收款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                }
                vender.setText("客户信息");
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                deliveryAdd.setVisibility(View.VISIBLE);
                deliveryAdd.setText(BillUtils.concatObjects("收货地址", ':', args.getString("送货地址")));
                deliveryMen.setText(BillUtils.concatObjects("收货人", ':', args.getString("送货联系人")));
                deliveryMen.setVisibility(View.VISIBLE);
                break;
            // Type 7 shows outbound (库房1) and inbound (库房2) stores, hides money and partner rows,
            // and moves the quantity row; the braces scope the local parent variable.
            case 7: {
                outStore.setText(BillUtils.concatObjects("出库仓库", ':', args.getString("库房1", "")));
                store.setText(BillUtils.concatObjects("入库仓库", ':', args.getString("库房2", "")));
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                outStore.setVisibility(View.VISIBLE);
                deliveryDate.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                // Move the quantity row next to the outbound store row
                ViewGroup parent = (ViewGroup) number.getParent();
                parent.removeView(number);
                parent = (ViewGroup) outStore.getParent();
                // number was removed from its old parent first, because addView throws
                // IllegalStateException for a view that still has a parent. Index 9 counts the
                // children of outStore's parent, so that parent needs at least nine children or
                // addView throws.
                parent.addView(number, 9);
                custLayout.setVisibility(View.GONE);
                // Whether price tracking shows for this type depends only on ModeFlags.isModeTwo,
                // decided after its text is set.
                priceTracked.setVisibility(ModeFlags.isModeTwo() ? View.VISIBLE : View.GONE);
                break;
            }
            // Type 8 reads by column position: keywords[9] serves both as caption and as key of
            // the delivery-date row, and keywords[14] and keywords[13] give the inbound and
            // outbound stores.
            case 8:
                deliveryDate.setText(BillUtils.concatObjects(keywords[9], ":", AppUtils.formatAmountScale(args.get(keywords[9]), BillUtils.amountScale)));
                store.setText(BillUtils.concatObjects("入库仓库", ':', args.get(keywords[14])));
                outStore.setText(BillUtils.concatObjects("出库仓库", ':', args.get(keywords[13])));
                payMoney.setVisibility(View.GONE);
                custLayout.setVisibility(View.GONE);
                break;
            // Types 9 and 10 hide the same rows and differ only in the store key, 库房1 here and 库房2
            // in type 10.
            case 9:
                custLayout.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.get("库房1")));
                break;
            case 10:
                custLayout.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.get("库房2")));
                break;
            // Type 13 reuses the payment account row for the outbound store, and the amount row
            // shows 差额 from the column named by keywords[8].
            case 13:
                store.setText(BillUtils.concatObjects("入库仓库", ':', args.get(keywords[13])));
                payAccount.setText(BillUtils.concatObjects("出库仓库", ':', args.get(keywords[14])));
                orderMoney.setText(BillUtils.concatObjects("差额", ':', canViewAmount ? AppUtils.formatAmount(args.get(keywords[8])) : "***"));
                custLayout.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                break;
            // Type 14 shows outbound and inbound stores with their own quantities and money rows,
            // moves deliveryDate to carry 应收金额, and fills the balance rows for a customer.
            case 14: {
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.getString("收/付款账户")));
                outStore.setText(BillUtils.concatObjects("出库仓库", ':', args.getString("库房1")));
                outStoreNum.setText(BillUtils.concatObjects("出库数量", ':', AppUtils.formatAmountScale(args.getString("出库数量"), BillUtils.amountScale)));
                store.setText(BillUtils.concatObjects("入库仓库", ':', args.getString("库房2")));
                number.setText(BillUtils.concatObjects("入库数量", ':', AppUtils.formatAmountScale(args.getString("入库数量"), BillUtils.amountScale)));
                vender.setText("客户信息");
                // Show the receivable amount right below the order amount
                ViewGroup parent = (ViewGroup) deliveryDate.getParent();
                parent.removeView(deliveryDate);
                // The index is read after the removal, so it reflects the current order. If
                // orderMoney sits at index 3, deliveryDate goes to 4. If orderMoney were not in
                // this parent, indexOfChild gives -1 and the row lands at index 0.
                parent.addView(deliveryDate, parent.indexOfChild(orderMoney) + 1);
                // 应收金额 is not a result column; loadDetail copies it from 成交金额 before calling
                // fillFields.
                deliveryDate.setText(BillUtils.concatObjects("应收金额", ':',
                        AppUtils.formatAmountScale(args.getString("应收金额"), BillUtils.amountScale)));
                alreadyPay.setVisibility(View.VISIBLE);
                alreadyPrePay.setVisibility(View.VISIBLE);
                outStoreNum.setVisibility(View.VISIBLE);
                inStoreMoney.setVisibility(View.VISIBLE);
                outStore.setVisibility(View.VISIBLE);
                outStockMoney.setVisibility(View.VISIBLE);
                if (canViewAmount) {
                    // The 差额 caption here reads 含税金额 directly; when amounts are hidden, the row
                    // keeps the masked default set above the switch.
                    orderMoney.setText(BillUtils.concatObjects("差额", ':', AppUtils.formatAmount(args.getString("含税金额"))));
                    inStoreMoney.setText(BillUtils.concatObjects("入库金额", ':', AppUtils.formatAmount(args.getString("入库金额"))));
                    outStockMoney.setText(BillUtils.concatObjects("出库金额", ':', AppUtils.formatAmount(args.getString("出库金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    orderDiscount.setVisibility(View.VISIBLE);
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    inStoreMoney.setText(BillUtils.concatObjects("入库金额", ':', "***"));
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', "***"));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', "***"));
                    outStockMoney.setText(BillUtils.concatObjects("出库金额", ':', "***"));
                }
                break;
            }
            // Types 17 and 18 differ only in the caption on the 出/入库类型 value: 入库类型 here, 出库类型 in
            // type 18.
            case 17:
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("入库类型", ':', args.get("出/入库类型")));
                vender.setText("往来单位信息");
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                break;
            case 18:
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("出库类型", ':', args.get("出/入库类型")));
                vender.setText("往来单位信息");
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                break;
            // Type 61 reads every value by column position in keywords, indexes 13 to 25, with
            // captions taken from the same array for the quantity and amount rows.
            case 61:
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("出库仓库", ':', args.get(keywords[13])));
                deliveryDate.setText(BillUtils.concatObjects(keywords[22], ":", AppUtils.formatAmountScale(args.get(keywords[22]), BillUtils.amountScale)));
                if (canViewAmount) {
                    orderMoney.setText(BillUtils.concatObjects(keywords[21], ":", AppUtils.formatAmount(args.get(keywords[21]))));
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.get(keywords[25]))));
                } else {
                    orderMoney.setText(BillUtils.concatObjects(keywords[21], ":***"));
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.get(keywords[24])));
                store.setText(BillUtils.concatObjects("入库仓库", ':', args.get(keywords[14])));
                outStore.setText(BillUtils.concatObjects(keywords[20], ":", AppUtils.formatAmountScale(args.get(keywords[20]), BillUtils.amountScale)));
                outStockMoney.setText(BillUtils.concatObjects(keywords[19], ":", canViewAmount ? AppUtils.formatAmount(args.get(keywords[19])) : "***"));
                // The cast requires store to sit inside a LinearLayout. At a density of 2.75, the
                // left margin becomes 33 px and the top margin 8 px, since 8.25 is truncated.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) store.getLayoutParams();
                // The margins are scaled by density and then truncated to whole pixels. The params
                // object is changed in place, so no new layout params are set.
                params.leftMargin = (int) (12 * getResources().getDisplayMetrics().density);
                params.topMargin = (int) (3 * getResources().getDisplayMetrics().density);
                break;
            // Types 100 and 101 share one branch: store, date, quantity and payment rows are
            // hidden, and only the discount row is added.
            case 100:
            case 101:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', canViewAmount ? AppUtils.formatAmount(args.getString("整单折让")) : "***"));
                vender.setText("往来单位信息");
                orderDiscount.setVisibility(View.VISIBLE);
                break;
            // Type 102 hides the partner card and the payment amount but keeps the payment account
            // row.
            case 102:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                custLayout.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户")));
                payMoney.setVisibility(View.GONE);
                break;

            // Type 103 keeps the partner card under 往来单位信息 and shows both payment account and
            // amount.
            case 103:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                vender.setText("往来单位信息");
                break;
            // Type 104 reads the receipt account and amount by column position, keywords[24] and
            // keywords[25].
            case 104:
                deliveryDate.setVisibility(View.GONE);
                store.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.get(keywords[24])));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.get(keywords[25]))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                }
                vender.setText("往来单位信息");
                break;
            // Type 105 is type 103 without the partner card and without the caption change.
            case 105:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                custLayout.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                break;
            // Types 113 and 114 hide the same rows and read positions 24 and 25. Type 113 captions
            // them as a receipt using args.get; type 114 captions them as a payment using
            // getString.
            case 113:
                custLayout.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.get(keywords[24])));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.get(keywords[25]))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', "***"));
                }
                break;
            case 114:
                custLayout.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setVisibility(View.GONE);
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString(keywords[24])));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString(keywords[25]))));
                } else {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', "***"));
                }
                break;
            // Type 119 reuses rows for other meanings: orderTime carries the delivery date,
            // deliveryDate the delivery address, and the money rows the requested, shipped and
            // open quantities.
            case 119:
                custLayout.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                outStore.setVisibility(View.VISIBLE);
                orderTime.setText(BillUtils.concatObjects("交货日期", ':', args.getString("交货日期")));
                deliveryDate.setText(BillUtils.concatObjects("交货地址", ':', args.getString("交货地址")));
                // Copy delivery info under the keys used by the other bill types
                args.putString("送货地址", args.getString("交货地址"));
                args.putString("到货/取货日期", args.getString("交货日期"));
                store.setText(BillUtils.concatObjects("本方仓库", ':', args.getString("库房2")));
                outStore.setText(BillUtils.concatObjects("对方仓库", ':', args.getString("库房1")));
                number.setText(BillUtils.concatObjects("要货数量", ':', AppUtils.formatAmountScale(args.getString("要货数量"), BillUtils.amountScale)));
                orderMoney.setText(BillUtils.concatObjects("累计出库数量", ':', AppUtils.formatAmountScale(args.getString("累计出库数量"), BillUtils.amountScale)));
                payMoney.setText(BillUtils.concatObjects("未执行数量", ':', AppUtils.formatAmountScale(args.getString("未执行数量"), BillUtils.amountScale)));
                break;
            // Types 128 and 129 share a branch that leaves only the partner card, quantity and
            // amount among the type-specific rows.
            case 128:
            case 129:
                deliveryDate.setVisibility(View.GONE);
                store.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                vender.setText("往来单位信息");
                break;
            // Types 135 and 136 differ only in the store key: 库房1 here, 库房2 in type 136. The
            // amount needs both flags in both.
            case 135:
                vender.setText("往来单位信息");
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                break;
            case 136:
                vender.setText("往来单位信息");
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房2")));
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                break;
            // Type 150 shows an organisation as the partner, with phone and name from the 要货机构
            // keys. When amounts are hidden, it sets literal "caption:***" strings instead of
            // calling concatObjects.
            case 150:
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                vender.setText("往来机构信息");
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("要货机构手机")));
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.getString("收/付款账户", "")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText("收款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应收:***");
                    alreadyPrePay.setText("此前预收:***");
                }
                deliveryAdd.setVisibility(View.VISIBLE);
                deliveryAdd.setText(BillUtils.concatObjects("送货地址", ':', args.getString("送货地址")));
                alreadyPrePay.setVisibility(View.VISIBLE);
                priceTracked.setVisibility(View.VISIBLE);
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                deliveryMen.setVisibility(View.VISIBLE);
                deliveryMen.setText(BillUtils.concatObjects("送货联系人", ':', args.getString("送货联系人")));
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("要货机构名称", "")));
                break;
            // Type 151 uses the 发货机构 keys for phone and name, payable captions, and an amount that
            // needs both flags.
            case 151:
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                vender.setText("往来机构信息");
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("发货机构手机")));
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户", "")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应付", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预付", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText("付款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应付:***");
                    alreadyPrePay.setText("此前预付:***");
                }
                alreadyPrePay.setVisibility(View.VISIBLE);
                priceTracked.setVisibility(View.VISIBLE);
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                deliveryMen.setVisibility(View.GONE);
                deliveryMen.setText(BillUtils.concatObjects("送货联系人", ':', args.getString("送货联系人")));
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("发货机构名称", "")));
                break;
            // Type 152 follows type 150's 要货机构 keys but with payment captions for the account and
            // amount.
            case 152:
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                vender.setText("往来机构信息");
                telPhone.setText(BillUtils.concatObjects("手机", ':', args.getString("要货机构手机")));
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户", "")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应收", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预收", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText("付款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应收:***");
                    alreadyPrePay.setText("此前预收:***");
                }
                alreadyPrePay.setVisibility(View.VISIBLE);
                priceTracked.setVisibility(View.VISIBLE);
                priceTracked.setText(BillUtils.concatObjects("价格跟踪本单", ':', AppUtils.toBoolean(args.getString("价格跟踪本单")) ? "是" : "否"));
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("要货机构名称", "")));
                break;
            // Type 153 uses the 发货机构 keys and hides the delivery date; the amount row needs both
            // flags.
            case 153:
                alreadyPay.setVisibility(View.VISIBLE);
                orderDiscount.setVisibility(View.VISIBLE);
                deliveryDate.setVisibility(View.GONE);
                vender.setText("往来机构信息");
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("发货机构手机")));
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                payAccount.setText(BillUtils.concatObjects("收款账户", ':', args.getString("收/付款账户", "")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("收款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', AppUtils.formatAmount(args.getString("整单折让"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应付", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预付", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText("收款金额:***");
                    orderDiscount.setText("整单优惠:***");
                    alreadyPay.setText("此前应付:***");
                    alreadyPrePay.setText("此前预付:***");
                }
                alreadyPrePay.setVisibility(View.VISIBLE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("发货机构名称", "")));
                break;
            // Type 154 and type 155 below end with the same visible rows and texts; only the order
            // of the calls differs.
            case 154:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("往来机构手机")));
                orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', canViewAmount ? AppUtils.formatAmount(args.getString("整单折让")) : "***"));
                vender.setText("往来机构信息");
                orderDiscount.setVisibility(View.VISIBLE);
                break;
            case 155:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                number.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("往来机构手机")));
                payMoney.setVisibility(View.GONE);
                orderDiscount.setText(BillUtils.concatObjects("整单优惠", ':', canViewAmount ? AppUtils.formatAmount(args.getString("整单折让")) : "***"));
                vender.setText("往来机构信息");
                orderDiscount.setVisibility(View.VISIBLE);
                break;
            // Type 158 keeps the arrival date from 到货/取货日期, and the amount needs both flags; no
            // discount row is made visible.
            case 158:
                alreadyPay.setVisibility(View.VISIBLE);
                vender.setText("往来机构信息");
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("要货机构手机")));
                orderMoney.setText(BillUtils.concatObjects("金额", ':', canViewCost && canViewAmount ? AppUtils.formatAmount(args.getString("金额")) : "***"));
                deliveryDate.setText(BillUtils.concatObjects("到货日期", ':', args.getString("到货/取货日期")));
                payAccount.setText(BillUtils.concatObjects("付款账户", ':', args.getString("收/付款账户", "")));
                if (canViewAmount) {
                    payMoney.setText(BillUtils.concatObjects("付款金额", ':', AppUtils.formatAmount(args.getString("收/付款金额"))));
                    alreadyPay.setText(BillUtils.concatObjects("此前应付", ':', AppUtils.formatAmount(args.getString("此前应收/付"))));
                    alreadyPrePay.setText(BillUtils.concatObjects("此前预付", ':', AppUtils.formatAmount(args.getString("此前预收/付"))));
                } else {
                    payMoney.setText("付款金额:***");
                    alreadyPay.setText("此前应付:***");
                    alreadyPrePay.setText("此前预付:***");
                }
                alreadyPrePay.setVisibility(View.VISIBLE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("库房1")));
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("要货机构名称", "")));
                break;
            // Type 159 reuses the vTel row for 处理说明 and takes the name from 机构名称.
            case 159:
                store.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                payMoney.setVisibility(View.GONE);
                vTel.setVisibility(View.VISIBLE);
                vender.setText("往来机构信息");
                vName.setText(BillUtils.concatObjects("名称", ':', args.getString("机构名称", "")));
                vTel.setText(BillUtils.concatObjects("处理说明", ':', args.getString("处理说明")));
                telPhone.setText(BillUtils.concatObjects("移动电话", ':', args.getString("要货机构手机")));
                break;
            // Type 1002 reads the store from 仓库 and chooses the additions key by the offline flag:
            // 附加说明 when offline, 备注 otherwise. The attachment entry is hidden.
            case 1002:
                orderMoney.setVisibility(View.GONE);
                deliveryDate.setVisibility(View.GONE);
                store.setText(BillUtils.concatObjects("仓库", ':', args.getString("仓库")));
                custLayout.setVisibility(View.GONE);
                payAccount.setVisibility(View.GONE);
                vNote.setText(BillUtils.concatObjects("摘要", ':', args.getString("摘要")));
                additions.setText(BillUtils.concatObjects("附加说明", ':', args.getString(offline ? "附加说明" : "备注")));
                payMoney.setVisibility(View.GONE);
                attachments.setVisibility(View.GONE);
                break;
            // Any other type id keeps only the shared rows set before the switch.
            default:
                break;
        }
    }

    /**
     * Only the first number of each stored phone value is used. 电话 is split on a full-width comma
     * "，" and 往来单位手机 on an ASCII comma, so "a，b" gives "a" and "a,b" gives "a". Without args, both
     * stay "".
     */
    @Override
    public void onClick(View v) {
        String telPhone = "";
        String tel = "";
        if (args != null) {
            telPhone = args.getString("电话", "");
            telPhone = telPhone.contains("，") ? telPhone.split("，")[0] : telPhone;
            tel = args.getString("往来单位手机", "");
            tel = tel.contains(",") ? tel.split(",")[0] : tel;
        }
        int id = v.getId();
        // The contact popup is anchored on custLayout, and its content layout is set again on
        // every open.
        if (id == R.id.custlayout) {
            popupHelper.setContentLayout(getActivity(), R.layout.popcustomer);
            popupHelper.show(custLayout);
        } else if (id == R.id.billImages) {
            // The image dialog gets the type id and the bill id parsed from 单据ID, and is shown
            // through the child fragment manager with the tag "images".
            BillImageFragment df = new BillImageFragment();
            Bundle data = new Bundle();
            data.putInt("ordertypeid", orderTypeId);
            data.putInt("orderid", AppUtils.toInt(args.getString("单据ID")));
            df.setArguments(data);
            df.show(getChildFragmentManager(), "images");
        } else if (id == R.id.mmslayout) {
            Intent intent_message = new Intent(Intent.ACTION_VIEW);
            // Text the phone number only when the partner's mobile is unusable and the phone is
            if (!AppUtils.isMobileNumber(args.getString("往来单位手机")) && AppUtils.isMobileNumber(args.getString("电话"))) {
                intent_message.setData(Uri.parse("smsto:" + telPhone));
            } else {
                intent_message.setData(Uri.parse("smsto:" + tel));
            }
            // createChooser lets the user pick the messaging app; the popup is dismissed after the
            // chooser starts.
            Intent chooserMms = Intent.createChooser(intent_message, "请选择");
            if (chooserMms != null) startActivity(chooserMms);
            popupHelper.dismiss();
        } else if (id == R.id.phone_layout) {
            // ACTION_DIAL opens the dialer with the first 电话 number filled in and does not place
            // the call.
            Intent intent_phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telPhone));
            Intent chooser = Intent.createChooser(intent_phone, "请选择");
            if (chooser != null) startActivity(chooser);
            popupHelper.dismiss();
        } else if (id == R.id.tel_layout) {
            // Same as the phone row, but with the first number from 往来单位手机.
            Intent intent_tel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            Intent chooserTel = Intent.createChooser(intent_tel, "请选择");
            if (chooserTel != null) startActivity(chooserTel);
            popupHelper.dismiss();
        } else if (id == R.id.tellayout) {
            // The popup is closed before its content is swapped to poptelphone and shown again at
            // the same anchor.
            popupHelper.dismiss();
            popupHelper.setContentLayout(getActivity(), R.layout.poptelphone);
            popupHelper.show(custLayout);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore, args is taken from saved state only when keywords were saved. onOrderConfig
        // later reassigns args from getArguments, so the restored keywords are what change the
        // flow: onOrderConfig then fills the rows without a new load.
        if (savedInstanceState != null) {
            keywords = savedInstanceState.getStringArray("keyword");
            if (keywords != null) {
                args = savedInstanceState.getBundle("bundle");
            }
            if (args != null) {
                // Falls back to type 0 when the restored Bundle has no ordertypeid.
                orderTypeId = args.getInt("ordertypeid", 0);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false, because the fragment returns the root
        // and the framework attaches it.
        View root = inflater.inflate(R.layout.orderdetailmain, container, false);
        if (dataLoader == null) {
            offline = getArguments().getBoolean("offline", false);
            // The offline flag picks which of two loaders PriceSourceFactory creates; both are
            // used the same way afterward.
            dataLoader = offline ? PriceSourceFactory.create(this, 2) : PriceSourceFactory.create(this, 3);
        }
        initViews(root);
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys "bundle" and "keyword" must match those read in onCreate.
        outState.putBundle("bundle", args);
        outState.putStringArray("keyword", keywords);
    }

    /**
     * Loads the detail row for this bill and, on success, merges it into args and fills the rows.
     * Also called from onOrderConfig, after the image right is stored.
     */
    public void loadDetail() {
        DataCallback callback = new DataCallback() {
            @Override
            public void onDataLoaded(List rowList, String[] colList, boolean noData) {
                // keywords is set before the empty check, so an empty result still leaves it
                // non-null. A later onOrderConfig on this instance then calls fillFields without
                // loading again.
                keywords = colList;
                // On no data the rows keep their layout defaults; the toast is the only feedback.
                if (noData || getActivity() == null) {
                    DialogUtils.showToast(getActivity(), "没有找到单据的明细数据");
                    return;
                }
                // Only the first row is used, and each value is cast to String, so the loader must
                // deliver string values.
                Map map = (Map) rowList.get(0);
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    args.putString(key, (String) map.get(key));
                }
                // The hosting OrdersDetail receives args before the two keys below are added.
                if (getActivity() instanceof OrdersDetail) {
                    ((OrdersDetail) getActivity()).saveBill(args);
                }
                // 差额 copies 含税金额, and 应收金额 copies 成交金额, which case 14 shows.
                args.putString("差额", (String) map.get("含税金额"));
                args.putString("应收金额", (String) map.get("成交金额"));
                fillFields();
            }

            @Override
            public void onError(String message, Exception exception) {
                // Load errors only show the loader's message; the rows stay unfilled.
                DialogUtils.showToast(getActivity(), message);
            }
        };
        // The loader reads these parameters by position: 57, the type id, billState (default 2),
        // the bill id parsed from 单据ID, then the user id.
        List<Object> initParam = new ArrayList<>();
        initParam.add(57);
        initParam.add(orderTypeId);
        initParam.add(args.getInt("billState", 2));
        initParam.add(AppUtils.toInt(args.get("单据ID")));
        initParam.add(BaseApplication.getUserID());
        dataLoader.load(callback, initParam);
    }
}
