package app.order;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

final class CheckEditValue extends Lambda implements Function2 {
    final OrderBuilder orderBuilder;

    CheckEditValue(final OrderBuilder $receiver) {
        super(2);
        this.orderBuilder = $receiver;
    }

    public final Long invoke(long value, DataSupply supply) {
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");

        // When the builder's account ID is 0, the value is forced to 0. Otherwise it passes
        // through unchanged.
        return this.orderBuilder.getAccountId() == 0 ? 0L : value;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(((Number)value).longValue(), (DataSupply) supply);
    }
}
