/*
 * Converts a long header field: the value passes through unchanged unless the captured order
 * builder has account id 0, in which case it becomes 0.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CheckEditValue extends Lambda implements Function2 {
    final OrderBuilder orderBuilder;

    CheckEditValue(final OrderBuilder $receiver) {
        super(2);
        this.orderBuilder = $receiver;
    }

    public final Long invoke(long value, DataSupply supply) {
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");

        // For example, account id 0 with value 7 gives 0, and account id 12 with value 7 gives 7.
        return this.orderBuilder.getAccountId() == 0 ? 0L : value;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(((Number)value).longValue(), (DataSupply) supply);
    }
}
