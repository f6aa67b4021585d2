package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Fills the header fields of the submitted order. */
final class OrderDataFiller extends Lambda implements Function1 {
    final PaymentOrderSubmit order;

    OrderDataFiller(final PaymentOrderSubmit order) {
        super(1);
        this.order = order;
    }

    public final void fill(final FieldBuilder data) {
        // In each $default call the mask marks which arguments take their declared defaults. 2
        // means only the second argument, 6 means the second and third, so the nulls and zeros
        // passed in those slots are ignored.
        FieldBuilder.putAction$default(data, "submit", null, 2, null);
        FieldBuilder.putInt$default(data, "ordertypeid", null, 2, null);
        data.put("orderid", order.getOrderId());
        FieldBuilder.putString$default(data, "orderdate", null, 2, null);
        // orderdatetime goes through TimeFormatter, so it carries only the time of day.
        data.putFormatted("orderdatetime", TimeFormatter.INSTANCE);
        FieldBuilder.putString$default(data, "orderno", null, 2, null);
        FieldBuilder.putInt$default(data, "partnerid", null, 2, null);
        FieldBuilder.putInt$default(data, "settleid", null, 2, null);
        FieldBuilder.putInt$default(data, "staffid", null, 2, null);
        FieldBuilder.putString$default(data, "notes", null, 2, null);
        data.put("departid", order.getDepartId());
        FieldBuilder.putString$default(data, "additional", null, 2, null);
        // ordersource passes through OrderSourceResolver, so only 2 is kept and anything else is
        // sent as 1.
        data.put("ordersource", OrderSourceResolver.INSTANCE);
        // addValue entries have no key, so their position among the fields is what places them.
        FieldBuilder.addValue$default(data, BaseApplication.getUserID(), null, 2, null);
        // Only the calculator is supplied here; mask 2 leaves the second argument at its default.
        FieldBuilder.putDecimal$default(data, "preferential", 0, new PreferentialCalculator(order), 2, null);
        FieldBuilder.putDecimal$default(data, "alreadypay", 0, null, 6, null);
        FieldBuilder.putDecimal$default(data, "alreadyprepay", 0, null, 6, null);
        FieldBuilder.putDecimal$default(data, "preferential", 0, null, 6, null);
        FieldBuilder.putString$default(data, "UUID", null, 2, null);
        FieldBuilder.putFlag$default(data, "s_checkEdit", null, 2, null);
        FieldBuilder.addValue$default(data, "Android", null, 2, null);
    }

    @Override
    public Object invoke(final Object o) {
        this.fill((FieldBuilder) o);
        return Unit.INSTANCE;
    }
}
