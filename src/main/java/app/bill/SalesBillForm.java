/*
 * Builds the header fields of a sales bill and customizes how its two point fields are bound.
 * buildShownItems assembles a mutable list of BillShownItem entries, adding points, card payment,
 * photo and invoice entries according to offline mode, form data, permissions and mode flags.
 * bindShownItemValue then binds each displayed item: pointmoney and pointvalue get their own input
 * types and ValueCallback formatters registered with the bill data, and all other keys go to the
 * superclass. When invoicing is off, buildShownItems also writes default values into the bill
 * data, so calling it has side effects.
 */
package app.bill;

import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.ViewType;

import kotlin.collections.CollectionsKt;

import app.util.AppUtils;
import app.util.ModeFlags;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SalesBillForm extends BillFormFragment<BillPresenter> implements ExprSource, BillCallback {
    @Override
    public void bindShownItemValue(TextView textView, BillShownItem item) {
        Intrinsics.checkNotNullParameter(textView, "value");
        Intrinsics.checkNotNullParameter(item, "showItem");
        // Gravity.END | Gravity.CENTER_VERTICAL
        textView.setGravity(8388629);
        // Gravity is set before the key check, so it also reaches items forwarded to super.
        final String key = item.getKey();
        if (Intrinsics.areEqual(key, "pointmoney")) {
            // decimal number input
            textView.setInputType(8194);
            // The same callback instance is passed to bindTextView and registered with setListener
            // under the same key, so the value is always rendered through showPointMoney.
            final ValueCallback valueCallback = new ValueCallback() {
                @Override
                public final void apply(View view, String str, Object obj) {
                    SalesBillForm.showPointMoney((TextView) view, str, obj);
                }
            };
            getBillData().bindTextView(item.getKey(), textView, valueCallback, null, null, null);
            getBillData().setListener(item.getKey(), valueCallback);
        } else if (Intrinsics.areEqual(key, "pointvalue")) {
            // signed number input
            textView.setInputType(4098);
            // Same binding pattern as pointmoney, but the value is shown with toString and no
            // amount formatting.
            final ValueCallback valueCallback2 = new ValueCallback() {
                @Override
                public final void apply(View view, String str, Object obj) {
                    SalesBillForm.showPointValue((TextView) view, str, obj);
                }
            };
            getBillData().bindTextView(item.getKey(), textView, valueCallback2, null, null, null);
            getBillData().setListener(item.getKey(), valueCallback2);
        } else {
            super.bindShownItemValue(textView, item);
        }
    }

    public static final void showPointMoney(TextView value, String str, Object obj) {
        value.setText(AppUtils.formatAmount(obj));
    }

    public static final void showPointValue(TextView value, String str, Object obj) {
        value.setText(obj.toString());
    }

    @Override
    public List<BillShownItem> buildShownItems() {
        ViewType text;
        ViewType input;
        ShowType normal;
        ClickType partner;
        ShowType money;
        // The assignment expressions inside the arguments cache ViewType, ShowType and ClickType
        // constants in locals that the conditional entries below reuse. mutableListOf is required
        // because entries are appended and inserted later.
        List list = CollectionsKt.mutableListOf(new BillShownItem[]{
                new BillShownItem("orderdate", "单据日期", "orderdate",
                        (text = ViewType.Text).plus(ShowType.DATA).plus(ClickType.DATE), "", "[允许修改单据日期]"),
                new BillShownItem("orderno", "单据编号", "orderno",
                        (input = ViewType.InputText).plus(normal = ShowType.NORMAL_TEXT), "", "[允许修改单据编号]"),
                new BillShownItem("partnerid", "往来单位", "partner",
                        text.plus(normal).plus(partner = ClickType.PARTNER)),
                new BillShownItem("staffid", "经手人", "staff", text.plus(normal).plus(ClickType.STAFF)),
                new BillShownItem("storeid", "入库仓库", "stock",
                        text.plus(normal).plus(ClickType.STOCK)),
                new BillShownItem("settleid", "结算单位", "settle", text.plus(normal).plus(partner)),
                new BillShownItem("departid", "部门", "depart", text.plus(normal).plus(ClickType.DEPART)),
                new BillShownItem("alreadypay", "此前应收", "alreadypay",
                        text.plus(money = ShowType.MONEY)),
                new BillShownItem("alreadyprepay", "此前预收", "alreadyprepay", text.plus(money)),
                new BillShownItem("accountid", "付款账户", "account",
                        text.plus(normal).plus(ClickType.ACCOUNT)),
                new BillShownItem("paymoney", "付款金额", "paymoney", input.plus(money)),
                new BillShownItem("vipCard", "会员卡", "memcardno", text.plus(normal).plus(ClickType.VIP))});
        Map map = getFormState().getFormData();
        boolean showPoints = false;
        // Point fields appear only when online, when the 积分类型 form entry is truthy, when the
        // 销售立账类型 permission is false, and when both 允许兑换积分 and 允许积分抵现 are true.
        if (!BaseApplication.isOffMode() && AppUtils.toBoolean(map.get("积分类型"))
                && !(Boolean) ((HashMap) getPermission()).get("销售立账类型")) {
            Object obj = ((HashMap) getPermission()).get("允许兑换积分");
            Intrinsics.checkNotNullExpressionValue(obj, "permission[\"允许兑换积分\"]");
            if ((Boolean) obj) {
                Object obj2 = ((HashMap) getPermission()).get("允许积分抵现");
                Intrinsics.checkNotNullExpressionValue(obj2, "permission[\"允许积分抵现\"]");
                showPoints = (Boolean) obj2;
            }
        }
        if (showPoints) {
            // Both point entries are added together; pointvalue uses the INT show type while
            // pointmoney is a money field.
            CollectionsKt.addAll((Collection) list, new BillShownItem[]{
                    new BillShownItem("pointmoney", "积分抵现", "pointmoney",
                            input.plus(money)),
                    new BillShownItem("pointvalue", "积分兑换", "pointvalue", input.plus(ShowType.INT))});
        }
        // The card payment entry shares the online and 销售立账类型 gate but depends on the 储值类型 form
        // entry instead of the point permissions.
        if (!BaseApplication.isOffMode() && AppUtils.toBoolean(map.get("储值类型"))
                && !((Boolean) ((HashMap) getPermission()).get("销售立账类型")).booleanValue()) {
            list.add(new BillShownItem("cardpayvalue", "储值支付", "cardpayvalue", input.plus(money)));
        }
        // These three entries always follow any optional payment entries added above.
        CollectionsKt.addAll((Collection) list, new BillShownItem[]{
                new BillShownItem("auditid", "审核人", "audit", text.plus(normal), "", "[操作员可以选择审核人]"),
                new BillShownItem("notes", "摘要", "notes", input.plus(normal)),
                new BillShownItem("additional", "附加说明", "additional", input.plus(normal))});
        // Photos go at the end of the list unless the form state hides them; the invoice
        // insertions below do not move them.
        if (!getFormState().isPhotoHidden()) {
            list.add(new BillShownItem("billPhotos", "单据图片", "billPhotos", ViewType.Custom.toFlag()));
        }
        if (ModeFlags.isInvoiceEnabled()) {
            ViewType spinner;
            // Inserting at 2 and then at 3 places the invoice and business-type spinners right
            // after orderdate and orderno, shifting partnerid from index 2 to index 4.
            list.add(2, new BillShownItem("invoicePos", "发票类型", "invoiceName",
                    (spinner = ViewType.Spinner).toFlag()));
            list.add(3, new BillShownItem("bussTypePos", "业务类型", "bussTypeName", spinner.toFlag()));
        } else {
            // Without invoicing the spinners are absent, so fixed defaults of bussType 3 and
            // invoice 1 are written straight into the bill data.
            getBillData().writeValue(null, "bussType", 3);
            getBillData().writeValue(null, "invoice", 1);
        }
        return list;
    }
}
