/*
 * A two-argument lambda that writes the detail-row fields of a PaymentOrderSubmit into a
 * JsonArrayElement. createView registers it through addDataArray with a count of 1. invoke unboxes
 * the second argument to an int and returns Unit.
 */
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

    public final void fill(final JsonArrayElement data, final int index) {
        data.addInt("ListID", order.getSignedAmountMapper());
        // The account id is passed with the same signed-amount mapper that ListID uses.
        data.addValue(order.getAccountId(), order.getSignedAmountMapper());
        data.addInt("商品ID");
        // 单价 takes the default scale and no converter.
        data.addDouble("单价");
        data.addString("notes");
        // Three empty-string positional values are written here, followed by the current user id
        // from BaseApplication.
        data.addValue("");
        data.addValue("");
        data.addValue("");
        data.addValue(BaseApplication.getUserID());
    }

    @Override
    public Object invoke(final Object o, final Object o2) {
        this.fill((JsonArrayElement) o, ((Number) o2).intValue());
        return Unit.INSTANCE;
    }
}
