package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

/** Fills one order detail row; i is the row index. */
final class OrderDetailData extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;
    final String configKey;

    OrderDetailData(OrderSubmitTask orderSubmitTask, String configKey) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
        this.configKey = configKey;
    }

    /**
     * configKey is the same for every row. Only the warehouse fallback and the type-14 row number
     * depend on i.
     */
    public final void invoke2(JsonArrayElement dData1, int i) {
        Intrinsics.checkNotNullParameter(dData1, "$this$dData1");
        dData1.addSameAs("ListID", orderSubmitTask.getSignedAmountMapper());
        JsonArrayElement.addValue$default(dData1, orderSubmitTask.getAccountId(), null, 2, null);
        // Passes i so that type 14 can treat its first row differently when defaulting the
        // warehouse.
        dData1.addSameAs("仓库ID", new WarehouseIdMapper(orderSubmitTask, i));
        JsonArrayElement.addInt$default(dData1, "商品ID", null, 2, null);
        JsonArrayElement.addInt$default(dData1, "单位ID", null, 2, null);
        JsonArrayElement.addString$default(dData1, "批号", null, 2, null);
        JsonArrayElement.addString$default(dData1, "出厂日期", null, 2, null);
        // 数量 and the price fields pass BillUtils.amountScale or priceScale, and 成本价 passes 8. The
        // other decimal fields take the method's default.
        JsonArrayElement.addDouble$default(dData1, "数量", BillUtils.amountScale, null, 4, null);
        JsonArrayElement.addDouble$default(dData1, "单价", BillUtils.priceScale, null, 4, null);
        dData1.addSameAs("批次", orderSubmitTask.getCountMapper());
        JsonArrayElement.addDouble$default(dData1, "折扣", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "折后单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addDouble$default(dData1, "税率", 0, null, 6, null);
        JsonArrayElement.addBoolean$default(dData1, "赠品", null, 2, null);
        JsonArrayElement.addString$default(dData1, "notes", null, 2, null);
        JsonArrayElement.addDouble$default(dData1, "成本价", 8, null, 4, null);
        JsonArrayElement.addString$default(dData1, "保质期截止日期", null, 2, null);
        JsonArrayElement.addValue$default(dData1, configKey, null, 2, null);
        JsonArrayElement.addInt$default(dData1, "iscost", null, 2, null);
        JsonArrayElement.addString$default(dData1, "条码", null, 2, null);
        JsonArrayElement.addInt$default(dData1, "保质期", null, 2, null);
        // This keyless slot holds 1 for type 3, 2 for type 4, and the 1-based row number for type
        // 14. Every other type gets the source bill ID.
        int orderType = orderSubmitTask.getOrderType();
        if (orderType != 3) {
            if (orderType != 4) {
                if (orderType != 14) {
                    JsonArrayElement.addValue$default(dData1, orderSubmitTask.getData().getSourceBillId(), null, 2, null);
                } else {
                    JsonArrayElement.addValue$default(dData1, Integer.valueOf(i + 1), null, 2, null);
                }
            } else {
                JsonArrayElement.addValue$default(dData1, 2, null, 2, null);
            }
        } else {
            JsonArrayElement.addValue$default(dData1, 1, null, 2, null);
        }
        JsonArrayElement.addString$default(dData1, "特价", null, 2, null);
        dData1.addSameAs("List_ID", orderSubmitTask.getCountMapper());
        dData1.addSameAs("Bill_ID", orderSubmitTask.getCountMapper());
        dData1.addSameAs("货位ID", LocationIdMapper.INSTANCE);
        dData1.addSameAs("货位ID1", LocationIdMapperAlt.INSTANCE);
        JsonArrayElement.addString$default(dData1, "序列号", null, 2, null);
        JsonArrayElement.addString$default(dData1, "保质期单位", null, 2, null);
        JsonArrayElement.addValue$default(dData1, BaseApplication.getUserID(), null, 2, null);
        dData1.addSameAs("Former_Type", new FormerTypeMapper(orderSubmitTask));
        JsonArrayElement.addDouble$default(dData1, "运费税金", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "应计成本费用", 0, null, 6, null);
        JsonArrayElement.addBoolean$default(dData1, "批次赠送标识", null, 2, null);
        JsonArrayElement.addInt$default(dData1, "商品属性", null, 2, null);
        JsonArrayElement.addInt$default(dData1, "批次单据编号_ID", null, 2, null);
        JsonArrayElement.addString$default(dData1, "批次单据日期", null, 2, null);
        JsonArrayElement.addString$default(dData1, "备注1", null, 2, null);
        JsonArrayElement.addString$default(dData1, "备注2", null, 2, null);
        JsonArrayElement.addString$default(dData1, "备注3", null, 2, null);
        JsonArrayElement.addDouble$default(dData1, "金额", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "折后金额", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "金额-折后金额", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "含税单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addDouble$default(dData1, "含税金额", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "含税金额-折后金额", 0, null, 6, null);
        JsonArrayElement.addDouble$default(dData1, "成本金额", 0, null, 6, null);
    }

    @Override
    public Object invoke(Object o, Object o1) {
        invoke2((JsonArrayElement) o, ((Number) o1).intValue());
        return Unit.INSTANCE;
    }
}
