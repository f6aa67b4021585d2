/*
 * Describes the header row of the order JSON. It adds fields in a fixed sequence: keyed fields
 * from the element's data, totals held by the captured order builder, and fixed values such as the
 * user id and the literal platform name. Several fields pass through mapper functions: the order
 * id through the signed amount mapper, the source through SourceCodeMapper, and s_checkEdit
 * through CheckEditValue.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class OrderDataBuilder extends Lambda implements Function1 {
    final OrderBuilder $this_createView;

    OrderDataBuilder(final OrderBuilder $receiver) {
        super(1);
        this.$this_createView = $receiver;
    }

    public final void fill(JsonArrayElement $this$mData) {
        Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
        $this$mData.addInt("orderid", $this_createView.getSignedAmountMapper());
        $this$mData.addString("orderno");
        $this$mData.addValue(0);
        $this$mData.addValue(this.$this_createView.getOrderType());
        $this$mData.addString("orderdate");
        $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
        $this$mData.addString("arrivedate");
        $this$mData.addInt("partnerid");
        $this$mData.addInt("settleid");
        // For order type 6 the count-mapped id is written under outstockid; for every other type
        // it goes under storeid, so only one of the two keys appears.
        if (this.$this_createView.getOrderType() == 6) {
            $this$mData.addInt("outstockid", $this_createView.getCountMapper());
        } else {
            $this$mData.addInt("storeid", $this_createView.getCountMapper());
        }

        $this$mData.addInt("staffid");
        $this$mData.addInt("departid");
        $this$mData.addString("additional");
        $this$mData.addString("notes");
        $this$mData.addValue($this_createView.getNumber());
        $this$mData.addValue($this_createView.getTotalMoney());
        $this$mData.addValue($this_createView.getTotalDisMoney());
        $this$mData.addValue($this_createView.getIncTaxMoney());
        // Gifts money is held as a number object and turned into a double here.
        $this$mData.addValue($this_createView.getGiftsMoney().doubleValue());
        $this$mData.addValue(BaseApplication.getUserID());
        $this$mData.addInt("ordersource", SourceCodeMapper.INSTANCE);
        $this$mData.addKeyed("submit");
        $this$mData.addDouble("alreadypay");
        $this$mData.addDouble("alreadyprepay");
        $this$mData.addString("UUID");
        // s_checkEdit becomes 0 when the builder has account id 0 and otherwise keeps the entered
        // value.
        $this$mData.addLong("s_checkEdit", new CheckEditValue(this.$this_createView));
        $this$mData.addValue($this_createView.getGoodsCount());
        // The builder's number is added a second time here, after the goods count.
        $this$mData.addValue($this_createView.getNumber());
        $this$mData.addString("");
        $this$mData.addString("deliveryPhone");
        $this$mData.addString("deliveryman");
        $this$mData.addString("deliveryMobile");
        $this$mData.addString("deliveryadd");
        $this$mData.addInt("bussType", $this_createView.getCountMapper());
        $this$mData.addString("deliveryman");
        $this$mData.addString("deliveryadd");
        $this$mData.addValue($this_createView.getPayTotal());
        // The final column is always the literal "Android".
        $this$mData.addValue("Android");
    }

    @Override
    public Object invoke(Object element) {
        this.fill((JsonArrayElement)element);
        return Unit.INSTANCE;
    }
}
