package app.order;

import android.os.Bundle;

import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import l6.Function1;
import l6.Function2;

import z5.Unit;

/**
 * Builds the order submit payload (doc type, header row, detail rows, second data block), and
 * checkAccounts rejects incomplete orders.
 */
public final class OrderSubmitParams extends OrderBuilder {
    public OrderSubmitParams(Bundle bundle) {
        super(bundle);
    }

    @Override
    public JsonBuilder createView() {
        // 由各项配置值拼接成的明细标志串
        String flags = String.valueOf(getBundle().getInt("DZSign")) +
                        getBundle().getInt("TeamNo") +
                        getBundle().getInt("stockNumConf") +
                        "1" +
                        getBundle().getInt("duplicate");
        // flags is captured by JsonConfig and written into every detail row.
        return JsonFactory.create(getBundle(), new JsonConfig(flags));
    }

    private final class JsonConfig implements Function1 {
        private final String flags;

        @Override
        public Object invoke(Object p1) {
            configure((JsonBuilder) p1);
            return Unit.INSTANCE;
        }

        /**
         * Adds, in this order, doc type "DD", the header row, the detail array and the second
         * block from getDataBuilder().
         */
        public final void configure(JsonBuilder json) {
            json.addCall(DocTypeCode.INSTANCE);
            json.addMetaData(new OrderDataBuilder());
            json.addDataArray(1, new ItemDataBuilder());
            json.addDataTwo(getDataBuilder());
        }

        private final class OrderDataBuilder implements Function1 {
            @Override
            public Object invoke(Object p1) {
                mData((JsonArrayElement) p1);
                return Unit.INSTANCE;
            }

            private final class CheckEditSelector implements Function2 {
                @Override
                public Object invoke(Object p1, Object p2) {
                    return s_checkEdit(((Number) p1).longValue(), (FieldContext) p2);
                }

                CheckEditSelector() {
                }

                /**
                 * When getCheckEdit() is 0 the field is forced to 0; otherwise the incoming value
                 * passes through unchanged.
                 */
                public final Long s_checkEdit(long checkEdit, FieldContext context) {
                    if (getCheckEdit() == 0) {
                        return 0L;
                    }
                    return Long.valueOf(checkEdit);
                }
            }

            /**
             * addValue entries carry no field name, so only their place in the sequence identifies
             * them. Keep this order when editing.
             */
            public void mData(JsonArrayElement j) {
                j.addInt("orderid", getOrderId());
                JsonArrayElement.addString$default(j, "orderno", null, 2, null);
                JsonArrayElement.addValue$default(j, 0, null, 2, null);
                JsonArrayElement.addValue$default(j, Integer.valueOf(getOrderType()), null, 2, null);
                JsonArrayElement.addString$default(j, "orderdate", null, 2, null);
                j.addAny("orderdatetime", OrderDateFormatter.INSTANCE);
                JsonArrayElement.addString$default(j, "arrivedate", null, 2, null);
                JsonArrayElement.addNull$default(j, "branchid", null, 2, null);
                JsonArrayElement.addNull$default(j, "settleid", null, 2, null);
                // Order type 6 writes the store id under "outstockid" instead of "storeid", so a
                // row never has both keys.
                if (getOrderType() == 6) {
                    j.addInt("outstockid", getStoreId());
                } else {
                    j.addInt("storeid", getStoreId());
                }
                JsonArrayElement.addNull$default(j, "staffid", null, 2, null);
                JsonArrayElement.addNull$default(j, "departid", null, 2, null);
                JsonArrayElement.addString$default(j, "additional", null, 2, null);
                JsonArrayElement.addString$default(j, "notes", null, 2, null);
                JsonArrayElement.addValue$default(j, getTotalCount(), null, 2, null);
                JsonArrayElement.addValue$default(j, getTotalMoney(), null, 2, null);
                JsonArrayElement.addValue$default(j, getTotalDisMoney(), null, 2, null);
                JsonArrayElement.addValue$default(j, getIncTaxMoney(), null, 2, null);
                JsonArrayElement.addValue$default(j, getGiftsMoney().doubleValue(), null, 2, null);
                JsonArrayElement.addValue$default(j, BaseApplication.getUserID(), null, 2, null);
                // The selector turns any value other than 2 into 1.
                j.addInt("ordersource", OrderSourceSelector.INSTANCE);
                JsonArrayElement.addEmpty$default(j, "submit", null, 2, null);
                JsonArrayElement.addDecimal$default(j, "alreadypay", 0, null, 6, null);
                JsonArrayElement.addDecimal$default(j, "alreadyprepay", 0, null, 6, null);
                JsonArrayElement.addString$default(j, "UUID", null, 2, null);
                // Zeroed whenever getCheckEdit() is 0.
                j.addLong("s_checkEdit", new CheckEditSelector());
                JsonArrayElement.addValue$default(j, getGoodsCount(), null, 2, null);
                // The total count is added a second time here, after the goods count.
                JsonArrayElement.addValue$default(j, getTotalCount(), null, 2, null);
                JsonArrayElement.addString$default(j, "message", null, 2, null);
                JsonArrayElement.addString$default(j, "deliveryadd", null, 2, null);
                JsonArrayElement.addString$default(j, "deliveryman", null, 2, null);
                JsonArrayElement.addString$default(j, "phone", null, 2, null);
                JsonArrayElement.addString$default(j, "", null, 2, null);
                // "bussType" carries the store id, not a separate type value.
                j.addInt("bussType", getStoreId());
                JsonArrayElement.addString$default(j, "deliveryman", null, 2, null);
                JsonArrayElement.addString$default(j, "deliveryadd", null, 2, null);
                JsonArrayElement.addValue$default(j, getPayTotal(), null, 2, null);
                JsonArrayElement.addValue$default(j, "Android", null, 2, null);
            }

            OrderDataBuilder() {
            }
        }

        private final class ItemDataBuilder implements Function2 {
            @Override
            public Object invoke(Object p1, Object p2) {
                dData((JsonArrayElement) p1, ((Number) p2).intValue());
                return Unit.INSTANCE;
            }

            private final class StoreIdResolver implements Function2 {
                @Override
                public Object invoke(Object p1, Object p2) {
                    return f_storeid(((Number) p1).intValue(), (FieldContext) p2);
                }

                StoreIdResolver() {
                }

                /**
                 * A store id of 0 or below falls back to getOutStockId() for order type 6 and to
                 * getDefaultStoreId() otherwise. Positive ids are kept, so 0 with type 6 becomes
                 * the out-stock id. This mirrors the outstockid/storeid split in the header.
                 */
                public final Integer f_storeid(int storeId, FieldContext context) {
                    if (storeId <= 0) {
                        if (getOrderType() == 6) {
                            storeId = getOutStockId();
                        } else {
                            storeId = getDefaultStoreId();
                        }
                    }
                    return Integer.valueOf(storeId);
                }
            }

            public void dData(JsonArrayElement j, int rowIndex) {
                j.addInt("ListID", getOrderId());
                JsonArrayElement.addValue$default(j, getCheckEdit(), null, 2, null);
                j.addInt("仓库ID", new StoreIdResolver());
                JsonArrayElement.addNull$default(j, "商品ID", null, 2, null);
                // Quantity uses BillUtils.amountScale and unit prices use priceScale. Money,
                // discount and tax fields pass 0, and cost fields pass 8.
                JsonArrayElement.addDecimal$default(j, "数量", BillUtils.amountScale, null, 4, null);
                JsonArrayElement.addNull$default(j, "单位ID", null, 2, null);
                JsonArrayElement.addDecimal$default(j, "单价", BillUtils.priceScale, null, 4, null);
                JsonArrayElement.addDecimal$default(j, "金额", 0, null, 6, null);
                JsonArrayElement.addDecimal$default(j, "折后单价", BillUtils.priceScale, null, 4, null);
                JsonArrayElement.addDecimal$default(j, "折扣", 0, null, 6, null);
                JsonArrayElement.addDecimal$default(j, "折后金额", 0, null, 6, null);
                JsonArrayElement.addDecimal$default(j, "含税单价", BillUtils.priceScale, null, 4, null);
                JsonArrayElement.addDecimal$default(j, "税率", 0, null, 6, null);
                JsonArrayElement.addDecimal$default(j, "含税金额", 0, null, 6, null);
                JsonArrayElement.addEmpty$default(j, "赠品", null, 2, null);
                JsonArrayElement.addString$default(j, "notes", null, 2, null);
                // A location id below 1 is written as 0.
                j.addInt("货位ID", PositiveOrZero.INSTANCE);
                JsonArrayElement.addValue$default(j, BaseApplication.getUserID(), null, 2, null);
                // Every detail row gets the same flags string built in createView.
                JsonArrayElement.addValue$default(j, flags, null, 2, null);
                JsonArrayElement.addString$default(j, "批号", null, 2, null);
                JsonArrayElement.addString$default(j, "保质期截止日期", null, 2, null);
                JsonArrayElement.addString$default(j, "出厂日期", null, 2, null);
                JsonArrayElement.addString$default(j, "保质期单位", null, 2, null);
                JsonArrayElement.addDecimal$default(j, "成本价", 8, null, 4, null);
                JsonArrayElement.addString$default(j, "备注1", null, 2, null);
                JsonArrayElement.addString$default(j, "备注2", null, 2, null);
                JsonArrayElement.addString$default(j, "备注3", null, 2, null);
                JsonArrayElement.addValue$default(j, 0, null, 2, null);
                JsonArrayElement.addNull$default(j, "商品属性", null, 2, null);
                JsonArrayElement.addString$default(j, "条码", null, 2, null);
                JsonArrayElement.addDecimal$default(j, "成本金额", 8, null, 4, null);
                JsonArrayElement.addDecimal$default(j, "金额-折后金额", 8, null, 4, null);
                JsonArrayElement.addDecimal$default(j, "含税金额-折后金额", 8, null, 4, null);
                JsonArrayElement.addString$default(j, "特价", null, 2, null);
            }

            ItemDataBuilder() {
            }
        }

        JsonConfig(String flags) {
            this.flags = flags;
        }
    }

    @Override
    public void checkAccounts() {
        // Parent checks run first, so their failures are reported before these.
        super.checkAccounts(); // 调用父类方法

        // 子类特定验证规则
        if (getData().getGoods().isEmpty()) {
            throw new IllegalArgumentException("商品信息不能为空");
        }

        // 如果需要账户检查
        if (getData().needsAccountCheck()) {
            // 检查订单编号
            if (getData().getTotalNumber().length() == 0) {
                throw new IllegalArgumentException("请录入单据编号");
            }

            // 检查往来机构信息
            if (getData().refreshTotals() <= 0) {
                throw new IllegalArgumentException("请录入往来机构信息");
            }

            // 检查业务部门信息
            if (getData().getDepartId() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }

            // 检查业务员信息
            if (getData().getStaffId() <= 0) {
                throw new IllegalArgumentException("请录入业务员信息");
            }
        }
    }
}
