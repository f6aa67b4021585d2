/*
 * Validates a settlement submission. It inherits createView from PaymentOrderSubmit, so the
 * request is built the same way, but it replaces validate. The amount rules apply to order types
 * 154 and 155 instead of 100 and 101. Posted bills need a bill number, branch name, branch id,
 * handler and department, and then each subject's unit price is checked. Unlike the parent, no
 * partner, settle-unit or account-id checks run, and the department has no ModeFlags exception.
 */
package app.order;

import android.os.Bundle;

import app.bill.BillItem;

import java.math.BigDecimal;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtils;

public class SettlementOrderSubmit extends PaymentOrderSubmit {

    public SettlementOrderSubmit(final Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void validate() {
        boolean bothZero = false;
        refreshTotals();
        // Only types 154 and 155 clear the account list and apply the zero-amount rule and the
        // totalVer cap. Every other type skips this block.
        boolean isSettlementType = ArraysKt.contains(new int[]{154, 155}, getOrderType());
        if (isSettlementType) {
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
            // For example, total 50, preferential 0 and totalVer 40 fail, and the message carries
            // the excess of 10. A totalVer of 0 disables the cap.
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
        // No subjects stops validation. Drafts with subjects pass with no further checks.
        if (getData().getList1().isEmpty()) {
            throw new IllegalArgumentException("请选择科目信息");
        } else if (getData().getSubmit()) {
            boolean compare;
            if (getData().getOrderno().length() != 0) {
                compare = false;
            } else {
                compare = true;
            }
            if (compare) {
                throw new IllegalArgumentException("请录入单据编号");
            }
            if (getData().getBranch().equals("")) {
                throw new IllegalArgumentException("请录入往来机构名称");
            }
            // Only a branch id of exactly 0 is rejected here.
            if (getData().getBranchid() == 0) {
                throw new IllegalArgumentException("请录入往来机构信息");
            }
            // A handler is required for every posted bill, whatever the order type.
            if (getData().getStaffid() <= 0) {
                throw new IllegalArgumentException("请录入经手人信息");
            }
            if (getData().getDepartid() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }
            // first subject whose unit price is zero
            Iterator it = getData().getList1().iterator();
            Object zeroPriceItem = null;
            while (it.hasNext()) {
                Object next = it.next();
                // The scan stops at the first subject whose 单价 compares equal to zero, such as 0
                // or 0.00. That subject's 名称 is placed in the message.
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
    }
}
