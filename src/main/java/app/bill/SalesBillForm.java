package app.bill;

import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.ViewType;

import collections.CollectionUtils;

import app.util.AppUtils;
import app.util.ModeFlags;

import runtime.Intrinsics;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sales bill header form. Point and stored-value rows appear only when the mode, config and
 * permissions allow them.
 */
public final class SalesBillForm extends BillFormFragment<Object> implements ExprSource {
    @Override
    public void bindShownItemValue(TextView textView, BillShownItem item) {
        Intrinsics.checkNotNullParameter(textView, "value");
        Intrinsics.checkNotNullParameter(item, "showItem");
        // Gravity.END | Gravity.CENTER_VERTICAL
        textView.setGravity(8388629);
        // Only the two point keys get their own binding. Every other key uses the base binding.
        final String key = item.getKey();
        if (Intrinsics.areEqual(key, "pointmoney")) {
            // decimal number input
            textView.setInputType(8194);
            final ValueCallback valueCallback = new ValueCallback() {
                @Override
                public final void apply(View view, String str, Object obj) {
                    SalesBillForm.showPointMoney((TextView) view, str, obj);
                }
            };
            // The same callback is bound to the view and registered on the model under the key, so
            // model-side changes redraw with the same formatter.
            FormBinder.bindField(getBillModel(), item.getKey(), textView, valueCallback, null, null, null, 56, null);
            ((BillBase) getBillModel()).registerCallback(item.getKey(), valueCallback);
        } else if (Intrinsics.areEqual(key, "pointvalue")) {
            // signed number input
            textView.setInputType(4098);
            final ValueCallback valueCallback2 = new ValueCallback() {
                @Override
                public final void apply(View view, String str, Object obj) {
                    SalesBillForm.showPointValue((TextView) view, str, obj);
                }
            };
            FormBinder.bindField(getBillModel(), item.getKey(), textView, valueCallback2, null, null, null, 56, null);
            ((BillBase) getBillModel()).registerCallback(item.getKey(), valueCallback2);
        } else {
            super.bindShownItemValue(textView, item);
        }
    }

    /**
     * Shows the value formatted as an amount. The string argument is not used.
     */
    public static final void showPointMoney(TextView value, String str, Object obj) {
        value.setText(AppUtils.formatAmount(obj));
    }

    public static final void showPointValue(TextView value, String str, Object obj) {
        // The value must be non-null, since it is converted with toString.
        value.setText(obj.toString());
    }

    @Override
    public List<BillShownItem> buildItems() {
        ViewType text;
        ViewType input;
        ShowType normal;
        ClickType partner;
        ShowType money;
        // Order in this list is display order. Later appends go to the end, and the invoice rows
        // are inserted by index.
        List list = CollectionUtils.mutableListOf(new BillShownItem[]{
                new BillShownItem("orderdate", "单据日期", "orderdate",
                        (text = ViewType.Text).plus(ShowType.DATA).plus(ClickType.DATE), null,
                        "[允许修改单据日期]", null, 80, null),
                new BillShownItem("orderno", "单据编号", "orderno",
                        (input = ViewType.InputText).plus(normal = ShowType.NORMAL_TEXT), null,
                        "[允许修改单据编号]", null, 80, null),
                new BillShownItem("partnerid", "往来单位", "partner",
                        text.plus(normal).plus(partner = ClickType.PARTNER), null, null, null, 112, null),
                new BillShownItem("staffid", "经手人", "staff", text.plus(normal).plus(ClickType.STAFF),
                        null, null, null, 112, null),
                new BillShownItem("storeid", "入库仓库", "stock",
                        text.plus(normal).plus(ClickType.STOCK), null, null, null, 112, null),
                new BillShownItem("settleid", "结算单位", "settle", text.plus(normal).plus(partner), null,
                        null, null, 112, null),
                new BillShownItem("departid", "部门", "depart", text.plus(normal).plus(ClickType.DEPART), null,
                        null, null, 112, null),
                new BillShownItem("alreadypay", "此前应收", "alreadypay",
                        text.plus(money = ShowType.MONEY), null, null, null, 112, null),
                new BillShownItem("alreadyprepay", "此前预收", "alreadyprepay", text.plus(money), null,
                        null, null, 112, null),
                new BillShownItem("accountid", "付款账户", "account",
                        text.plus(normal).plus(ClickType.ACCOUNT), null, null, null, 112, null),
                new BillShownItem("paymoney", "付款金额", "paymoney", input.plus(money), null, null,
                        null, 112, null),
                new BillShownItem("vipCard", "会员卡", "memcardno", text.plus(normal).plus(ClickType.VIP),
                        null, null, null, 112, null)});
        Map map = getFormState().getConfig();
        boolean showPoints = false;
        // Point rows need online mode, the point type enabled in config, the sales account-type
        // permission off, and both point permissions on.
        if (!BaseApplication.isOffMode() && AppUtils.toBoolean(map.get("积分类型"))
                && !(Boolean) ((HashMap) getPermissions()).get("销售立账类型")) {
            Object obj = ((HashMap) getPermissions()).get("允许兑换积分");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"允许兑换积分\"]");
            if ((Boolean) obj) {
                Object obj2 = ((HashMap) getPermissions()).get("允许积分抵现");
                Intrinsics.checkNotNullExpressionValue(obj2, "permission[\"允许积分抵现\"]");
                showPoints = (Boolean) obj2;
            }
        }
        if (showPoints) {
            CollectionUtils.addAll((Collection) list, new BillShownItem[]{
                    new BillShownItem("pointmoney", "积分抵现", "pointmoney",
                            input.plus(money), null, null, null, 112, null),
                    new BillShownItem("pointvalue", "积分兑换", "pointvalue", input.plus(ShowType.INT),
                            null, null, null, 112, null)});
        }
        // The stored-value row has the same online, config and account-type conditions as the
        // point rows, without the point permissions.
        if (!BaseApplication.isOffMode() && AppUtils.toBoolean(map.get("储值类型"))
                && !((Boolean) ((HashMap) getPermissions()).get("销售立账类型")).booleanValue()) {
            list.add(new BillShownItem("cardpayvalue", "储值支付", "cardpayvalue", input.plus(money),
                    null, null, null, 112, null));
        }
        // These rows come after all optional payment rows, so audit, notes and additional info
        // stay near the bottom.
        CollectionUtils.addAll((Collection) list, new BillShownItem[]{
                new BillShownItem("auditid", "审核人", "audit", text.plus(normal), null,
                        "[操作员可以选择审核人]", null, 80, null),
                new BillShownItem("notes", "摘要", "notes", input.plus(normal), null, null, null, 112, null),
                new BillShownItem("additional", "附加说明", "additional", input.plus(normal), null, null,
                        null, 112, null)});
        // The photo row, when present, is always the last appended row.
        if (!getFormState().isPhotoHidden()) {
            list.add(new BillShownItem("billPhotos", "单据图片", "billPhotos", ViewType.Custom.toFlag(),
                    null, null, null, 112, null));
        }
        // This runs after every append so that indexes 2 and 3 fall right after orderdate and
        // orderno. For example, invoicePos becomes third and bussTypePos fourth.
        if (ModeFlags.isInvoiceEnabled()) {
            ViewType spinner;
            list.add(2, new BillShownItem("invoicePos", "发票类型", "invoiceName",
                    (spinner = ViewType.Spinner).toFlag(), null, null, null, 112, null));
            list.add(3, new BillShownItem("bussTypePos", "业务类型", "bussTypeName", spinner.toFlag(), null,
                    null, null, 112, null));
        } else {
            ((BillBase) getBillModel()).putValue(null, "bussType", 3);
            ((BillBase) getBillModel()).putValue(null, "invoice", 1);
        }
        return list;
    }
}
