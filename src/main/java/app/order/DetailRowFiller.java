package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/** Fills the fields of one detail row of the submitted order. */
final class DetailRowFiller extends Lambda implements Function2 {
    final PaymentOrderSubmit order;

    DetailRowFiller(final PaymentOrderSubmit order) {
        super(2);
        this.order = order;
    }

    /**
     * index is unused, so every row gets the same order id, both under ListID and under the
     * order's detail key.
     */
    public final void fill(final FieldBuilder data, final int index) {
        data.put("ListID", order.getOrderId());
        data.putKey(order.getDetailKey(), order.getOrderId());
        FieldBuilder.putInt$default(data, "商品ID", null, 2, null);
        // Mask 6 leaves both the second and third putDecimal arguments at their defaults.
        FieldBuilder.putDecimal$default(data, "单价", 0, null, 6, null);
        FieldBuilder.putString$default(data, "notes", null, 2, null);
        // Three empty keyless values followed by the user id are appended by position, so their
        // order matters.
        FieldBuilder.addValue$default(data, "", null, 2, null);
        FieldBuilder.addValue$default(data, "", null, 2, null);
        FieldBuilder.addValue$default(data, "", null, 2, null);
        FieldBuilder.addValue$default(data, BaseApplication.getUserID(), null, 2, null);
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        this.fill((FieldBuilder) o, ((Number) o2).intValue());
        return Unit.INSTANCE;
    }
}
