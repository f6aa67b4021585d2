/*
 * Fills the header entries of an order submission from the wrapped OrderSubmitRequest and the
 * current user id, in one fixed sequence. Named entries may carry a mapper or default function,
 * such as the order id, warehouse, order source and check-edit flag. The addValue entries push
 * request totals, counts, the order type and the constant "Android" directly. The only branch
 * picks which warehouse key is written.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

// Fills the order header fields
final class OrderHeaderBuilder extends Lambda implements Function1 {
    final OrderSubmitRequest orderSubmitRequest;

    OrderHeaderBuilder(OrderSubmitRequest orderSubmitRequest) {
        super(1);
        this.orderSubmitRequest = orderSubmitRequest;
    }

    public final void populate(JsonArrayElement $this$mData) {
        Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
        $this$mData.addInt("orderid", this.orderSubmitRequest.getSignedAmountMapper());
        $this$mData.addString("orderno");
        $this$mData.addValue(0);
        $this$mData.addValue(this.orderSubmitRequest.getOrderType());
        $this$mData.addString("orderdate");
        $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
        $this$mData.addString("arrivedate");
        $this$mData.addInt("branchid");
        $this$mData.addInt("settleid");
        // Order type 6 writes the count mapper under outstockid and every other type writes it
        // under storeid, so exactly one of the two keys appears in a header.
        if (this.orderSubmitRequest.getOrderType() == 6) {
            $this$mData.addInt("outstockid", this.orderSubmitRequest.getCountMapper());
        } else {
            $this$mData.addInt("storeid", this.orderSubmitRequest.getCountMapper());
        }
        $this$mData.addInt("staffid");
        $this$mData.addInt("departid");
        $this$mData.addString("additional");
        $this$mData.addString("notes");
        // getNumber is pushed here and again after the goods count further down.
        $this$mData.addValue(this.orderSubmitRequest.getNumber());
        $this$mData.addValue(this.orderSubmitRequest.getTotalMoney());
        $this$mData.addValue(this.orderSubmitRequest.getTotalDisMoney());
        $this$mData.addValue(this.orderSubmitRequest.getIncTaxMoney());
        // Gift money is unboxed with doubleValue, so a null value throws NullPointerException.
        $this$mData.addValue(this.orderSubmitRequest.getGiftsMoney().doubleValue());
        $this$mData.addValue(BaseApplication.getUserID());
        // Any ordersource other than 2 is sent as 1.
        $this$mData.addInt("ordersource", OrderSourceDefaulter.INSTANCE);
        $this$mData.addKeyed("submit");
        $this$mData.addDouble("alreadypay");
        $this$mData.addDouble("alreadyprepay");
        $this$mData.addString("UUID");
        // The s_checkEdit value comes from a CheckEditMapper built on this request.
        $this$mData.addLong("s_checkEdit", new CheckEditMapper(this.orderSubmitRequest));
        $this$mData.addValue(this.orderSubmitRequest.getGoodsCount());
        $this$mData.addValue(this.orderSubmitRequest.getNumber());
        $this$mData.addString("");
        $this$mData.addString("");
        $this$mData.addString("");
        $this$mData.addString("");
        $this$mData.addString("");
        // bussType reuses the same count mapper that fed storeid or outstockid above.
        $this$mData.addInt("bussType", this.orderSubmitRequest.getCountMapper());
        $this$mData.addString("deliveryman");
        $this$mData.addString("deliveryadd");
        $this$mData.addValue(this.orderSubmitRequest.getPayTotal());
        $this$mData.addValue("Android");
    }

    @Override
    public Object invoke(Object p1) {
        // Casts the argument, so anything that is not a JsonArrayElement throws
        // ClassCastException.
        populate(((JsonArrayElement) p1));
        return Unit.INSTANCE;
    }
}
