/*
 * Builds the order submit payload and checks it before submission. createView turns bundle
 * settings into a flags string and hands JsonFactory a JsonConfig callback. JsonConfig registers
 * the header builder and the per-row detail builder, both inner classes, so they read the
 * inherited OrderBuilder getters directly. Small nested function objects rewrite single fields as
 * they are added. validate runs the parent checks and then this class's own rules.
 */
package app.order;

import android.os.Bundle;

import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.Unit;

/**
 * Builds the order submit payload (doc type, header row, detail rows, second data block), and
 * validate rejects incomplete orders.
 */
public final class OrderSubmitParams extends OrderBuilder {
    /**
     * The bundle goes to the superclass, and getBundle() later reads the settings from it.
     */
    public OrderSubmitParams(Bundle bundle) {
        super(bundle);
    }

    /**
     * Starting with String.valueOf makes each + concatenate instead of adding ints. For example,
     * DZSign 1, TeamNo 0, stockNumConf 2 and duplicate 0 give "10210", with the literal "1" as the
     * fourth character.
     */
    @Override
    public JsonBuilder createView() {
        // 由各项配置值拼接成的明细标志串
        String flags = String.valueOf(getBundle().getInt("DZSign")) +
                        getBundle().getInt("TeamNo") +
                        getBundle().getInt("stockNumConf") +
                        "1" +
                        getBundle().getInt("duplicate");
        // JsonFactory receives the bundle plus the JsonConfig callback, which fills the builder it
        // is handed.
        return JsonFactory.create(getBundle(), new JsonConfig(flags));
    }

    /**
     * An inner class, so that its nested builders can call the outer getters. It also holds the
     * flags string, which every detail row repeats.
     */
    private final class JsonConfig implements Function1 {
        private final String flags;

        /**
         * The Function1 contract requires a return value, so Unit is returned after configure
         * fills the builder.
         */
        @Override
        public Object invoke(Object p1) {
            configure((JsonBuilder) p1);
            return Unit.INSTANCE;
        }

        /**
         * Adds, in this order, doc type "DD", the header row, the detail array and the second
         * block from getListBuilder().
         */
        public final void configure(JsonBuilder json) {
            json.addCall(DocTypeCode.INSTANCE);
            json.addMetaData(new OrderDataBuilder());
            // The detail builder is a two-argument callback that gets an element and a row index,
            // unlike the one-argument header builder.
            json.addDataArray(1, new ItemDataBuilder());
            json.addDataTwo(getListBuilder());
        }

        /**
         * Fills the single header row from the outer order getters.
         */
        private final class OrderDataBuilder implements Function1 {
            @Override
            public Object invoke(Object p1) {
                mData((JsonArrayElement) p1);
                return Unit.INSTANCE;
            }

            /**
             * An inner class, so s_checkEdit can read getAccountId() from the enclosing order.
             */
            private final class CheckEditSelector implements Function2 {
                @Override
                public Object invoke(Object p1, Object p2) {
                    return s_checkEdit(((Number) p1).longValue(), (DataSupply) p2);
                }

                CheckEditSelector() {
                }

                /**
                 * When getAccountId() is 0 the field is forced to 0; otherwise the incoming value
                 * passes through unchanged.
                 */
                public final Long s_checkEdit(long checkEdit, DataSupply context) {
                    // For example, account 0 with an incoming 5 sends 0, while account 7 with an
                    // incoming 5 sends 5.
                    if (getAccountId() == 0) {
                        return 0L;
                    }
                    return Long.valueOf(checkEdit);
                }
            }

            /**
             * Keyed calls name a source field, but addValue calls carry only a value. Each call
             * appends in sequence, so moving one call shifts every later field.
             */
            public void mData(JsonArrayElement j) {
                j.addInt("orderid", getSignedAmountMapper());
                j.addString("orderno");
                // A literal 0 occupies this position, ahead of the order type.
                j.addValue(0);
                j.addValue(Integer.valueOf(getOrderType()));
                j.addString("orderdate");
                j.addAny("orderdatetime", OrderDateFormatter.INSTANCE);
                j.addString("arrivedate");
                j.addInt("branchid");
                j.addInt("settleid");
                // Type 6 sends the mapped id under "outstockid" and every other type sends it
                // under "storeid", so only one of the two keys is written.
                if (getOrderType() == 6) {
                    j.addInt("outstockid", getCountMapper());
                } else {
                    j.addInt("storeid", getCountMapper());
                }
                j.addInt("staffid");
                j.addInt("departid");
                j.addString("additional");
                j.addString("notes");
                // getNumber() is written here and again later, after the goods count.
                j.addValue(getNumber());
                j.addValue(getTotalMoney());
                j.addValue(getTotalDisMoney());
                j.addValue(getIncTaxMoney());
                // The gifts amount is converted to a double before it is added.
                j.addValue(getGiftsMoney().doubleValue());
                j.addValue(BaseApplication.getUserID());
                j.addInt("ordersource", OrderSourceSelector.INSTANCE);
                j.addKeyed("submit");
                j.addDouble("alreadypay");
                j.addDouble("alreadyprepay");
                j.addString("UUID");
                // Zeroed whenever getAccountId() is 0.
                j.addLong("s_checkEdit", new CheckEditSelector());
                j.addValue(getGoodsCount());
                j.addValue(getNumber());
                j.addString("message");
                j.addString("deliveryadd");
                j.addString("deliveryman");
                j.addString("phone");
                // A string field with an empty key is appended at this position.
                j.addString("");
                // "bussType" goes through the same mapper as the store id, so 0 or less is sent as -1.
                j.addInt("bussType", getCountMapper());
                // deliveryman and deliveryadd appear a second time here, in the reverse order of
                // their first appearance.
                j.addString("deliveryman");
                j.addString("deliveryadd");
                j.addValue(getPayTotal());
                // A literal "Android" tag closes the header row.
                j.addValue("Android");
            }

            OrderDataBuilder() {
            }
        }

        /**
         * Builds one detail row per invocation, with keyed fields interleaved with fixed values in
         * a set order.
         */
        private final class ItemDataBuilder implements Function2 {
            @Override
            public Object invoke(Object p1, Object p2) {
                dData((JsonArrayElement) p1, ((Number) p2).intValue());
                return Unit.INSTANCE;
            }

            /**
             * An inner class, so f_storeid can read the order type and the fallback ids from the
             * enclosing order.
             */
            private final class StoreIdResolver implements Function2 {
                @Override
                public Object invoke(Object p1, Object p2) {
                    return f_storeid(((Number) p1).intValue(), (DataSupply) p2);
                }

                StoreIdResolver() {
                }

                /**
                 * A store id of 0 or below falls back to getPayChannel() for order type 6 and to
                 * getSortMode() otherwise. Positive ids are kept, so 0 with type 6 becomes
                 * the out-stock id. This mirrors the outstockid/storeid split in the header.
                 */
                public final Integer f_storeid(int storeId, DataSupply context) {
                    // For example, store 0 with order type 6 and a pay channel of 12 gives 12.
                    // Store 0 with type 3 gives getSortMode(), and store 5 stays 5.
                    if (storeId <= 0) {
                        if (getOrderType() == 6) {
                            storeId = getPayChannel();
                        } else {
                            storeId = getSortMode();
                        }
                    }
                    return Integer.valueOf(storeId);
                }
            }

            public void dData(JsonArrayElement j, int rowIndex) {
                j.addInt("ListID", getSignedAmountMapper());
                // The account id is written into every row as a plain value, not read from the
                // row.
                j.addValue(getAccountId());
                j.addInt("仓库ID", new StoreIdResolver());
                j.addInt("商品ID");
                // Quantity is scaled with amountScale and unit prices with priceScale, while the
                // cost fields further down pass a literal 8.
                j.addDouble("数量", BillUtils.amountScale);
                j.addInt("单位ID");
                j.addDouble("单价", BillUtils.priceScale);
                j.addDouble("金额");
                j.addDouble("折后单价", BillUtils.priceScale);
                j.addDouble("折扣");
                j.addDouble("折后金额");
                j.addDouble("含税单价", BillUtils.priceScale);
                j.addDouble("税率");
                j.addDouble("含税金额");
                j.addKeyed("赠品");
                j.addString("notes");
                // PositiveOrZero turns a negative or zero position id into 0.
                j.addInt("货位ID", PositiveOrZero.INSTANCE);
                j.addValue(BaseApplication.getUserID());
                // Each row carries the flags string that createView built from the bundle.
                j.addValue(flags);
                j.addString("批号");
                j.addString("保质期截止日期");
                j.addString("出厂日期");
                j.addString("保质期单位");
                j.addDouble("成本价", 8);
                j.addString("备注1");
                j.addString("备注2");
                j.addString("备注3");
                j.addValue(0);
                j.addInt("商品属性");
                j.addString("条码");
                j.addDouble("成本金额", 8);
                j.addDouble("金额-折后金额", 8);
                j.addDouble("含税金额-折后金额", 8);
                j.addString("特价");
            }

            ItemDataBuilder() {
            }
        }

        /**
         * Flags are fixed when the config is created, so all rows in one payload share the same
         * string.
         */
        JsonConfig(String flags) {
            this.flags = flags;
        }
    }

    /**
     * The parent checks run first, so their exceptions take precedence. Each rule throws
     * IllegalArgumentException, and only the first failing rule is reported.
     */
    @Override
    public void validate() {
        super.validate(); // 调用父类方法

        // 子类特定验证规则
        if (getData().getList1().isEmpty()) {
            // An empty item list fails whether or not the submit flag is set.
            throw new IllegalArgumentException("商品信息不能为空");
        }

        // 如果需要账户检查
        if (getData().getSubmit()) {
            // 检查订单编号
            if (getData().getOrderno().length() == 0) {
                // The order number, branch, department and staff checks apply only when
                // getSubmit() is true.
                throw new IllegalArgumentException("请录入单据编号");
            }

            // 检查往来机构信息
            if (getData().getBranchid() <= 0) {
                // Ids are tested with <= 0, so both 0 and negative values are rejected. With
                // branch 0 and staff 0, only the branch message is thrown.
                throw new IllegalArgumentException("请录入往来机构信息");
            }

            // 检查业务部门信息
            if (getData().getDepartid() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }

            // 检查业务员信息
            if (getData().getStaffid() <= 0) {
                throw new IllegalArgumentException("请录入业务员信息");
            }
        }
    }
}
