package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

// Fills one order detail row
final class OrderDetailBuilder extends Lambda implements Function2 {
    final OrderSubmitRequest orderSubmitRequest;
    final String fullCode;

    OrderDetailBuilder(OrderSubmitRequest orderSubmitRequest,
                              String fullCode) {
        super(2);
        this.orderSubmitRequest = orderSubmitRequest;
        this.fullCode = fullCode;
    }

    /**
     * Fields are appended in call order and some carry no name, so their position matters.
     */
    public final void fillDetail(JsonArrayElement $this$data, int idx) {
        Intrinsics.checkNotNullParameter($this$data, "$this$dData1");
        // This uses the same getter as the header orderid.
        $this$data.addInt("ListID", this.orderSubmitRequest.getSignedAmountMapper());
        JsonArrayElement.addValue$default($this$data, this.orderSubmitRequest.getAccountId(), null, 2, null);
        // Non-positive ids fall back according to the order type (see WarehouseIdResolver).
        $this$data.addInt("仓库ID", new WarehouseIdResolver(this.orderSubmitRequest));
        JsonArrayElement.addNull$default($this$data, "商品ID", null, 2, null);
        // Quantities use BillUtils.amountScale and unit prices use BillUtils.priceScale, while
        // cost fields use a fixed 8.
        JsonArrayElement.addScaled$default($this$data, "数量", BillUtils.amountScale, null, 4, null);
        JsonArrayElement.addNull$default($this$data, "单位ID", null, 2, null);
        JsonArrayElement.addScaled$default($this$data, "单价", BillUtils.priceScale, null, 4, null);
        // The trailing int flags arguments left at their defaults. 4 keeps the given scale, but 6
        // also defaults the scale, so the 0 here is not applied.
        JsonArrayElement.addScaled$default($this$data, "金额", 0, null, 6, null);
        JsonArrayElement.addScaled$default($this$data, "折后单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addScaled$default($this$data, "折扣", 0, null, 6, null);
        JsonArrayElement.addScaled$default($this$data, "折后金额", 0, null, 6, null);
        JsonArrayElement.addScaled$default($this$data, "含税单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addScaled$default($this$data, "税率", 0, null, 6, null);
        JsonArrayElement.addScaled$default($this$data, "含税金额", 0, null, 6, null);
        JsonArrayElement.addFlag$default($this$data, "赠品", null, 2, null);
        JsonArrayElement.addString$default($this$data, "notes", null, 2, null);
        // Negative shelf ids become 0 (see LocationIdDefaulter).
        $this$data.addInt("货位ID", LocationIdDefaulter.INSTANCE);
        JsonArrayElement.addValue$default($this$data, BaseApplication.getUserID(), null, 2, null);
        // This is the key built in createView from Bundle ints, e.g. "12010".
        JsonArrayElement.addValue$default($this$data, this.fullCode, null, 2, null);
        JsonArrayElement.addString$default($this$data, "批号", null, 2, null);
        JsonArrayElement.addString$default($this$data, "保质期截止日期", null, 2, null);
        JsonArrayElement.addString$default($this$data, "出厂日期", null, 2, null);
        JsonArrayElement.addString$default($this$data, "保质期单位", null, 2, null);
        JsonArrayElement.addScaled$default($this$data, "成本价", 8, null, 4, null);
        JsonArrayElement.addString$default($this$data, "备注1", null, 2, null);
        JsonArrayElement.addString$default($this$data, "备注2", null, 2, null);
        JsonArrayElement.addString$default($this$data, "备注3", null, 2, null);
        JsonArrayElement.addValue$default($this$data, 0, null, 2, null);
        JsonArrayElement.addNull$default($this$data, "商品属性", null, 2, null);
        JsonArrayElement.addString$default($this$data, "条码", null, 2, null);
        JsonArrayElement.addScaled$default($this$data, "成本金额", 8, null, 4, null);
        JsonArrayElement.addScaled$default($this$data, "金额-折后金额", 8, null, 4, null);
        JsonArrayElement.addScaled$default($this$data, "含税金额-折后金额", 8, null, 4, null);
        JsonArrayElement.addString$default($this$data, "特价", null, 2, null);
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        fillDetail(((JsonArrayElement) p1), ((Number) p2).intValue());
        return Unit.INSTANCE;
    }
}
