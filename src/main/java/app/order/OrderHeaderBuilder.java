package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import l6.Function1;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

// Fills the order header fields
final class OrderHeaderBuilder extends Lambda implements Function1 {
    final OrderSubmitRequest orderSubmitRequest;

    OrderHeaderBuilder(OrderSubmitRequest orderSubmitRequest) {
        super(1);
        this.orderSubmitRequest = orderSubmitRequest;
    }

    /**
     * Entries are appended in call order and several carry no name, so moving or removing one
     * shifts everything after it.
     */
    public final void populate(JsonArrayElement $this$mData) {
        Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
        // This uses the same getter as ListID in each detail row, so the header and rows carry one
        // id.
        $this$mData.addInt("orderid", this.orderSubmitRequest.getSignedAmountMapper());
        JsonArrayElement.addString$default($this$mData, "orderno", null, 2, null);
        JsonArrayElement.addValue$default($this$mData, 0, null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getOrderType(), null, 2, null);
        JsonArrayElement.addString$default($this$mData, "orderdate", null, 2, null);
        // The value is passed through TimeFormatter, giving HH:mm:ss.
        $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
        JsonArrayElement.addString$default($this$mData, "arrivedate", null, 2, null);
        JsonArrayElement.addNull$default($this$mData, "branchid", null, 2, null);
        JsonArrayElement.addNull$default($this$mData, "settleid", null, 2, null);
        // Order type 6 sends the count-mapper value as outstockid, and every other type sends it
        // as storeid. bussType below reads the same getter.
        if (this.orderSubmitRequest.getOrderType() == 6) {
            $this$mData.addInt("outstockid", this.orderSubmitRequest.getCountMapper());
        } else {
            $this$mData.addInt("storeid", this.orderSubmitRequest.getCountMapper());
        }
        JsonArrayElement.addNull$default($this$mData, "staffid", null, 2, null);
        JsonArrayElement.addNull$default($this$mData, "departid", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "additional", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "notes", null, 2, null);
        // getNumber is sent here and again after the goods count.
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getNumber(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getTotalMoney(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getTotalDisMoney(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getIncTaxMoney(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getGiftsMoney().doubleValue(), null, 2, null);
        // The user id is read when the header is built, not when the request is created.
        JsonArrayElement.addValue$default($this$mData, BaseApplication.getUserID(), null, 2, null);
        $this$mData.addInt("ordersource", OrderSourceDefaulter.INSTANCE);
        JsonArrayElement.addFlag$default($this$mData, "submit", null, 2, null);
        JsonArrayElement.addScaled$default($this$mData, "alreadypay", 0, null, 6, null);
        JsonArrayElement.addScaled$default($this$mData, "alreadyprepay", 0, null, 6, null);
        JsonArrayElement.addString$default($this$mData, "UUID", null, 2, null);
        // This is zeroed when the request's account id is 0 (see CheckEditMapper).
        $this$mData.addLong("s_checkEdit", new CheckEditMapper(this.orderSubmitRequest));
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getGoodsCount(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getNumber(), null, 2, null);
        // Five entries with an empty name follow, and each keeps its slot in the sequence.
        JsonArrayElement.addString$default($this$mData, "", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "", null, 2, null);
        $this$mData.addInt("bussType", this.orderSubmitRequest.getCountMapper());
        JsonArrayElement.addString$default($this$mData, "deliveryman", null, 2, null);
        JsonArrayElement.addString$default($this$mData, "deliveryadd", null, 2, null);
        JsonArrayElement.addValue$default($this$mData, this.orderSubmitRequest.getPayTotal(), null, 2, null);
        JsonArrayElement.addValue$default($this$mData, "Android", null, 2, null);
    }

    @Override
    public Object invoke(Object p1) {
        populate(((JsonArrayElement) p1));
        return Unit.INSTANCE;
    }
}
