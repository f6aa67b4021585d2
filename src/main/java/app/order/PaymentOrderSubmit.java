/*
 * Validates and builds an order submission whose OrderSummary data comes from a Bundle. validate
 * refreshes the totals first, then runs rules that each throw IllegalArgumentException with a
 * user-facing message, so the first failing rule ends validation. createView builds the request
 * through JsonFactory: CallTypeKey supplies the call code, OrderDataFiller the header fields,
 * DetailRowFiller one detail row, and the inherited list builder the second data block.
 * SettlementOrderSubmit extends this class and replaces validate but keeps createView.
 */
package app.order;

import android.os.Bundle;

import app.bill.BillItem;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtils;
import app.util.ModeFlags;

public class PaymentOrderSubmit extends OrderSummary {

    public PaymentOrderSubmit(final Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void validate() {
        // Totals are refreshed before any rule, so the amount checks below read values recomputed
        // for the current data.
        refreshTotals();
        boolean bothZero = false;
        // Only order types 100 and 101 get the amount checks. For these types the account list is
        // cleared, so the account-id loop at the end finds nothing to reject.
        boolean isPaymentType = ArraysKt.contains(new int[]{101, 100}, getOrderType());
        if (isPaymentType) {
            getData().getAccountList().clear();
            if (getTotalMoney().doubleValue() == 0.0) {
                if (getData().getPreferential().doubleValue() == 0.0) {
                    bothZero = true;
                }
            }
            if (bothZero) {
                throw new IllegalArgumentException("科目金额合计和优惠金额不能同时为零");
            }
            java.math.BigDecimal totalVer = AppUtils.toBigDecimal(getBundle().get("totalVer"));
            java.math.BigDecimal payTotal = getData().getPreferential();
            Intrinsics.checkNotNullExpressionValue(totalVer, "totalVer");
            // The cap applies only when totalVer is above zero. For example, total 80,
            // preferential 30 and totalVer 100 give 110, which exceeds 100, so the message ends
            // with the excess of 10. A totalVer of 0 or less disables the cap.
            if (ViewUtilsKt.compareToInt(totalVer, 0) > 0) {
                java.math.BigDecimal add = getTotalMoney().add(payTotal);
                Intrinsics.checkNotNullExpressionValue(add, "this.add(other)");
                if (add.compareTo(totalVer) > 0) {
                    java.math.BigDecimal add2 = getTotalMoney().add(payTotal);
                    Intrinsics.checkNotNullExpressionValue(add2, "this.add(other)");
                    java.math.BigDecimal subtract = add2.subtract(totalVer);
                    Intrinsics.checkNotNullExpressionValue(subtract, "this.subtract(other)");
                    String str = "超出可支配金额" + (Object) subtract;
                    throw new IllegalArgumentException(str);
                }
            }
        }
        if (getData().getList1().isEmpty()) {
            throw new IllegalArgumentException("请选择科目信息");
        }
        // Posted bills need the bill number, settle unit, handler, department and past unit, checked
        // in that order. The department is skipped when ModeFlags.isModeOther() is set.
        if (getData().getSubmit()) {
            if (getData().getOrderno().length() == 0) {
                throw new IllegalArgumentException("请录入单据编号");
            }
            if (getData().getSettleid() <= 0) {
                throw new IllegalArgumentException("请录入结算单位信息");
            }
            if (getData().getStaffid() <= 0) {
                throw new IllegalArgumentException("请录入经手人信息");
            }
            if (!ModeFlags.isModeOther() && getData().getDepartid() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }
            if (getData().getPartnerid() <= 0) {
                throw new IllegalArgumentException("请录入往来单位信息");
            }
            // first subject whose unit price is zero
            Iterator it = getData().getList1().iterator();
            Object zeroPriceItem = null;
            while (it.hasNext()) {
                Object next = it.next();
                // A subject fails when its 单价 compares equal to zero. compareTo ignores scale, so
                // 0.00 fails just as 0 does.
                if (AppUtils.toBigDecimal(((BillItem) next).get("单价")).compareTo(BigDecimal.ZERO) == 0) {
                    zeroPriceItem = next;
                    break;
                }
            }
            BillItem item = (BillItem) zeroPriceItem;
            if (item != null) {
                String str = "科目\"" + item.get("名称") + "\"金额不能为0或空";
                throw new IllegalArgumentException(str);
            }
        }
        // first account without a valid id
        Object invalidAccount = null;
        // The scan stops at the first account whose 账户ID converts to zero or less. That account's
        // 账户名称 is placed in the message.
        for (Object account : getData().getAccountList()) {
            if (AppUtils.toInt(((Map) account).get("账户ID")) <= 0) {
                invalidAccount = account;
                break;
            }
        }
        Map map = (Map) invalidAccount;
        if (map != null) {
            String str = "账户" + map.get("账户名称") + "发生异常，请重新选择收付款账户！";
            throw new IllegalArgumentException(str);
        }
    }

    @Override
    public JsonBuilder createView() {
        // The filler lambdas keep a reference to this order and read its getters when they are
        // invoked, not when they are created.
        final Bundle bundle = getBundle();
        return JsonFactory.create(bundle, json -> {
            Intrinsics.checkNotNullParameter(json, "$this$json");
            json.addCall(CallTypeKey.INSTANCE);
            json.addMetaData(new OrderDataFiller(this));
            json.addDataArray(1, new DetailRowFiller(this));
            json.addDataTwo(getListBuilder());
            return Unit.INSTANCE;
        });
    }
}
