/*
 * A one-argument lambda that writes the header fields of a PaymentOrderSubmit into a
 * JsonArrayElement, in the order the calls appear; createView hands it to addMetaData. orderid and
 * departid use mappers taken from the order. orderdatetime is formatted by TimeFormatter, and
 * ordersource goes through OrderSourceResolver. The first preferential entry is computed by
 * PreferentialCalculator from the order's total money when the data is built.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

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

    public final void fill(final JsonArrayElement data) {
        // Fields without a converter or scale take the declared defaults.
        data.addKeyed("submit");
        data.addInt("ordertypeid");
        data.addInt("orderid", order.getSignedAmountMapper());
        data.addString("orderdate");
        data.addAny("orderdatetime", TimeFormatter.INSTANCE);
        data.addString("orderno");
        data.addInt("partnerid");
        data.addInt("settleid");
        data.addInt("staffid");
        data.addString("notes");
        data.addInt("departid", order.getCountMapper());
        data.addString("additional");
        data.addInt("ordersource", OrderSourceResolver.INSTANCE);
        // The user id is written as a plain positional value between ordersource and the computed
        // preferential field.
        data.addValue(BaseApplication.getUserID());
        // Only the calculator is supplied here; the scale stays at its default.
        data.addDouble("preferential", BillUtils.rateScale, new PreferentialCalculator(order));
        data.addDouble("alreadypay");
        data.addDouble("alreadyprepay");
        data.addDouble("preferential");
        data.addString("UUID");
        data.addLong("s_checkEdit");
        data.addValue("Android");
    }

    @Override
    public Object invoke(final Object o) {
        this.fill((JsonArrayElement) o);
        return Unit.INSTANCE;
    }
}
