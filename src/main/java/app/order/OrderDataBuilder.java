package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import l6.Function1;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

final class OrderDataBuilder extends Lambda implements Function1 {
    final OrderBuilder $this_createView;

    OrderDataBuilder(final OrderBuilder $receiver) {
        super(1);
        this.$this_createView = $receiver;
    }

    public final void fill(JsonArrayElement $this$mData) {
        Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
        // orderid uses the same mapper as ListID in each item row, so header and rows carry
        // matching values.
        $this$mData.addInt("orderid", $this_createView.getSignedAmountMapper());
        JsonArrayElement.addStringDefault$default($this$mData, "orderno", null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData, 0, null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData, this.$this_createView.getOrderType(), null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "orderdate", null, 2, null);
        // The order time is written as HH:mm:ss by TimeFormatter.
        $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
        JsonArrayElement.addStringDefault$default($this$mData, "arrivedate", null, 2, null);
        JsonArrayElement.addIntDefault$default($this$mData, "partnerid", null, 2, null);
        JsonArrayElement.addIntDefault$default($this$mData, "settleid", null, 2, null);
        // Order type 6 writes the count mapper under "outstockid"; all other types write it under
        // "storeid". Only one of the two keys is ever present.
        if (this.$this_createView.getOrderType() == 6) {
            $this$mData.addInt("outstockid", $this_createView.getCountMapper());
        } else {
            $this$mData.addInt("storeid", $this_createView.getCountMapper());
        }

        JsonArrayElement.addIntDefault$default($this$mData, "staffid", null, 2, null);
        JsonArrayElement.addIntDefault$default($this$mData, "departid", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "additional", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "notes", null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getNumber(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getTotalMoney(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getTotalDisMoney(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getIncTaxMoney(), null, 2, null);
        // The gift amount is unboxed to a primitive double here, so a null from getGiftsMoney
        // throws.
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getGiftsMoney().doubleValue(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData, BaseApplication.getUserID(), null, 2, null);
        // ordersource is normalised by SourceCodeMapper to either 1 or 2.
        $this$mData.addInt("ordersource", SourceCodeMapper.INSTANCE);
        JsonArrayElement.addFlagDefault$default($this$mData, "submit", null, 2, null);
        JsonArrayElement.addDoubleDefault$default($this$mData, "alreadypay", 0, null, 6, null);
        JsonArrayElement.addDoubleDefault$default($this$mData, "alreadyprepay", 0, null, 6, null);
        JsonArrayElement.addStringDefault$default($this$mData, "UUID", null, 2, null);
        // s_checkEdit is written as 0 whenever the builder's account ID is 0.
        $this$mData.addLong("s_checkEdit", new CheckEditValue(this.$this_createView));
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getGoodsCount(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getNumber(), null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryPhone", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryman", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryMobile", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryadd", null, 2, null);
        // bussType uses the same count mapper as storeid or outstockid above.
        $this$mData.addInt("bussType", $this_createView.getCountMapper());
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryman", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$mData, "deliveryadd", null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData,$this_createView.getDeviceInfo(), null, 2, null);
        JsonArrayElement.addAnyDefault($this$mData, "Android", null, 2, null);
    }

    @Override
    public Object invoke(Object element) {
        this.fill((JsonArrayElement)element);
        return Unit.INSTANCE;
    }
}
