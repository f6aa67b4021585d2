/*
 * Maps the second memcardno header field using the OrderSubmitTask it is built with. An empty
 * string is returned as is, while any non-empty card number is replaced by the text of
 * getOutput().
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MemCardNoMapper extends Lambda implements Function2 {
    final OrderSubmitTask orderSubmitTask;

    MemCardNoMapper(OrderSubmitTask orderSubmitTask) {
        super(2);
        this.orderSubmitTask = orderSubmitTask;
    }

    /**
     * A null s fails the parameter check and throws before any mapping happens.
     */
    public final String invoke2(String s, DataSupply context) {
        Intrinsics.checkNotNullParameter(s, "s");
        Intrinsics.checkNotNullParameter(context, "<anonymous parameter 1>");
        // A filled-in card number is sent as the point info instead
        if (!(s.length() == 0)) {
            // getOutput() is read each time invoke2 runs, not when the mapper is built.
            s = orderSubmitTask.getOutput().toString();
            Intrinsics.checkNotNullExpressionValue(s, "pointInfo.toString()");
        }
        return s;
    }

    @Override
    public Object invoke(Object o, Object context) {
        return invoke2((String) o, (DataSupply) context);
    }
}
