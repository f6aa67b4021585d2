/*
 * Validates a product order submission built from a Bundle. Request building is inherited from
 * OrderSubmitTask, and only validate is overridden here. The checks run in a fixed order, and each
 * failure throws IllegalArgumentException with a message: first the amount rules for types 100 and
 * 101, then a non-empty product list, then the posting fields when the bill is submitted, and
 * finally BillUtils.validateBill on the data.
 */
package app.order;

import android.os.Bundle;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import app.util.AppUtils;
import app.util.BillUtils;

public final class ProductOrderSubmit extends OrderSubmitTask {
    public ProductOrderSubmit(final Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void validate() {
        refreshTotals();
        boolean bothZero = false;
        // This block follows the same rules as PaymentOrderSubmit for types 100 and 101. It clears
        // the account list, rejects a zero total when the preferential is also zero, and caps
        // total plus preferential at a positive totalVer.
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
        // An empty subject list stops here. Otherwise BillUtils.validateBill runs for every bill,
        // posted or draft, after the posting checks.
        if (getData().getList1().isEmpty()) {
            throw new IllegalArgumentException("商品信息不能为空");
        } else {
            if (getData().getSubmit()) {
                boolean compare;
                // compare is true only when the bill number is empty.
                if (getData().getOrderno().length() != 0) {
                    compare = false;
                } else {
                    compare = true;
                }
                if (compare) {
                    throw new IllegalArgumentException("请录入单据编号");
                }
                // The branch name is checked before the branch id. The id check rejects only 0, so
                // a negative branch id passes it.
                if (getData().getBranch().equals("")) {
                    throw new IllegalArgumentException("请录入机构名称");
                }
                if (getData().getBranchid() == 0) {
                    throw new IllegalArgumentException("请录入往来机构信息");
                }
                // The salesman is required only for order type 159. Other types may be posted with
                // a staffid of 0.
                if (getData().getStaffid() <= 0 && getOrderType() == 159) {
                    throw new IllegalArgumentException("请录入业务员信息");
                }
                // The department is required for every posted bill, with no ModeFlags exception.
                if (getData().getDepartid() <= 0) {
                    throw new IllegalArgumentException("请录入部门信息");
                }
            }
            BillUtils.validateBill(getData());
        }
    }
}
