/*
 * Lays out the fields of one order-detail row for the request JSON. It registers fields on the
 * JsonArrayElement in a fixed sequence: some plain, some given BillUtils scales, and some run
 * through mappers that hold the OrderSubmitTask. createView hands it to addDataArray together with
 * the value 2. Several slots are added with addValue, which takes no key, between the keyed
 * fields.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/** Fills one order detail row; i is the row index. */
final class OrderDetailData extends Lambda implements Function2 {
    /**
     * Task whose page data, totals and mapper getters supply the row's values.
     */
    final OrderSubmitTask orderSubmitTask;
    /**
     * Flag string that createView builds from bundle ints; every row writes it once as a keyless
     * value.
     */
    final String configKey;

    OrderDetailData(OrderSubmitTask orderSubmitTask, String configKey) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
        this.configKey = configKey;
    }

    /**
     * i is the zero-based row index; it feeds WarehouseIdMapper and the type-14 row number below.
     */
    public final void invoke2(JsonArrayElement dData1, int i) {
        Intrinsics.checkNotNullParameter(dData1, "$this$dData1");
        dData1.addInt("ListID", orderSubmitTask.getSignedAmountMapper());
        dData1.addValue(orderSubmitTask.getAccountId());
        // A fresh WarehouseIdMapper for each row captures i, so its type-14 fallback can single
        // out the first row.
        dData1.addInt("仓库ID", new WarehouseIdMapper(orderSubmitTask, i));
        dData1.addInt("商品ID");
        dData1.addInt("单位ID");
        dData1.addString("批号");
        dData1.addString("出厂日期");
        dData1.addDouble("数量", BillUtils.amountScale);
        dData1.addDouble("单价", BillUtils.priceScale);
        dData1.addInt("批次", orderSubmitTask.getCountMapper());
        dData1.addDouble("折扣");
        dData1.addDouble("折后单价", BillUtils.priceScale);
        dData1.addDouble("税率");
        dData1.addKeyed("赠品");
        dData1.addString("notes");
        // Unlike the price fields, which use BillUtils.priceScale, 成本价 is given a fixed 8 as its
        // second argument.
        dData1.addDouble("成本价", 8);
        dData1.addString("保质期截止日期");
        dData1.addValue(configKey);
        dData1.addInt("iscost");
        dData1.addString("条码");
        dData1.addInt("保质期");
        // This keyless slot holds 1 for type 3, 2 for type 4, and the 1-based row number for type
        // 14. Every other type gets the type of the bill it was imported from.
        int orderType = orderSubmitTask.getOrderType();
        if (orderType != 3) {
            if (orderType != 4) {
                if (orderType != 14) {
                    dData1.addValue(orderSubmitTask.getData().getImportBllType());
                } else {
                    // For example, the third row (i = 2) of a type 14 order writes 3.
                    dData1.addValue(Integer.valueOf(i + 1));
                }
            } else {
                dData1.addValue(2);
            }
        } else {
            dData1.addValue(1);
        }
        dData1.addString("特价");
        dData1.addInt("List_ID", orderSubmitTask.getCountMapper());
        dData1.addInt("Bill_ID", orderSubmitTask.getCountMapper());
        // Both slot ids go through clamping mappers, so a missing or negative id is sent as 0.
        dData1.addInt("货位ID", LocationIdMapper.INSTANCE);
        dData1.addInt("货位ID1", LocationIdMapperAlt.INSTANCE);
        dData1.addString("序列号");
        dData1.addString("保质期单位");
        // The current user id from BaseApplication is written as a keyless value.
        dData1.addValue(BaseApplication.getUserID());
        // Former_Type becomes -1 when neither the row nor the imported bill has a positive type.
        dData1.addInt("Former_Type", new FormerTypeMapper(orderSubmitTask));
        dData1.addDouble("运费税金");
        dData1.addDouble("应计成本费用");
        dData1.addKeyed("批次赠送标识");
        dData1.addInt("商品属性");
        dData1.addInt("批次单据编号_ID");
        dData1.addString("批次单据日期");
        dData1.addString("备注1");
        dData1.addString("备注2");
        dData1.addString("备注3");
        dData1.addDouble("金额");
        dData1.addDouble("折后金额");
        dData1.addDouble("金额-折后金额");
        dData1.addDouble("含税单价", BillUtils.priceScale);
        dData1.addDouble("含税金额");
        dData1.addDouble("含税金额-折后金额");
        dData1.addDouble("成本金额");
    }

    @Override
    public Object invoke(Object o, Object o1) {
        // Unboxes the index and returns Unit, as Kotlin's Function2 contract requires.
        invoke2((JsonArrayElement) o, ((Number) o1).intValue());
        return Unit.INSTANCE;
    }
}
