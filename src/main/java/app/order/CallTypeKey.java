/*
 * A one-argument Kotlin lambda that maps any call item to the fixed code "QL". PaymentOrderSubmit
 * passes its shared INSTANCE to addCall when it builds the request.
 */
package app.order;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CallTypeKey extends Lambda implements Function1 {
    public static final CallTypeKey INSTANCE = new CallTypeKey();

    CallTypeKey() {
        super(1);
    }

    @Override
    public Object invoke(final Object o) {
        return getCode((TextJsonItem) o);
    }

    public final String getCode(final TextJsonItem call) {
        Intrinsics.checkNotNullParameter(call, "$this$call");
        return "QL";
    }
}
