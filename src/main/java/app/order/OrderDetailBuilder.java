/*
 * Writes one order detail row into a JsonArrayElement when invoked with the row element and its
 * index, adding every entry in a single fixed sequence. Named entries take an optional second
 * argument: either a decimal setting or a default function that adjusts the row's own value. The
 * addValue entries push the request's account id, the current user id, a constant 0 and the key
 * string given at construction. The index argument is received but never read.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

// Fills one order detail row
final class OrderDetailBuilder extends Lambda implements Function2 {
    final OrderSubmitRequest orderSubmitRequest;
    /**
     * Key string built in OrderSubmitRequest.createView from bundle integers, written unchanged
     * into every detail row.
     */
    final String fullCode;

    OrderDetailBuilder(OrderSubmitRequest orderSubmitRequest,
                              String fullCode) {
        super(2);
        this.orderSubmitRequest = orderSubmitRequest;
        this.fullCode = fullCode;
    }

    public final void fillDetail(JsonArrayElement $this$data, int idx) {
        Intrinsics.checkNotNullParameter($this$data, "$this$dData1");
        $this$data.addInt("ListID", this.orderSubmitRequest.getSignedAmountMapper());
        $this$data.addValue(this.orderSubmitRequest.getAccountId());
        // A non-positive warehouse id in the row is replaced by an id taken from the request; see
        // WarehouseIdResolver.
        $this$data.addInt("仓库ID", new WarehouseIdResolver(this.orderSubmitRequest));
        $this$data.addInt("商品ID");
        $this$data.addDouble("数量", BillUtils.amountScale);
        $this$data.addInt("单位ID");
        $this$data.addDouble("单价", BillUtils.priceScale);
        $this$data.addDouble("金额");
        $this$data.addDouble("折后单价", BillUtils.priceScale);
        $this$data.addDouble("折扣");
        $this$data.addDouble("折后金额");
        $this$data.addDouble("含税单价", BillUtils.priceScale);
        $this$data.addDouble("税率");
        $this$data.addDouble("含税金额");
        $this$data.addKeyed("赠品");
        $this$data.addString("notes");
        // Non-positive shelf ids are written as 0.
        $this$data.addInt("货位ID", LocationIdDefaulter.INSTANCE);
        $this$data.addValue(BaseApplication.getUserID());
        $this$data.addValue(this.fullCode);
        $this$data.addString("批号");
        $this$data.addString("保质期截止日期");
        $this$data.addString("出厂日期");
        $this$data.addString("保质期单位");
        // The cost price and the three difference amounts below pass 8, where the price fields
        // pass BillUtils.priceScale.
        $this$data.addDouble("成本价", 8);
        $this$data.addString("备注1");
        $this$data.addString("备注2");
        $this$data.addString("备注3");
        $this$data.addValue(0);
        $this$data.addInt("商品属性");
        $this$data.addString("条码");
        $this$data.addDouble("成本金额", 8);
        $this$data.addDouble("金额-折后金额", 8);
        $this$data.addDouble("含税金额-折后金额", 8);
        $this$data.addString("特价");
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Unboxes the index to int; a non-Number argument throws ClassCastException.
        fillDetail(((JsonArrayElement) p1), ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
