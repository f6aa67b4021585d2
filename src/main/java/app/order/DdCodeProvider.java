/*
 * Stateless singleton used as the call code provider for the order JSON; it ignores the item it
 * receives and always returns the fixed code "DD".
 */
package app.order;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class DdCodeProvider extends Lambda implements Function1 {

    public static final DdCodeProvider INSTANCE = new DdCodeProvider();

    DdCodeProvider() {
        super(1);
    }

    public final String getDdCode(final TextJsonItem call) {
        Intrinsics.checkNotNullParameter(call, "$this$call");
        return "DD";
    }

    @Override
    public Object invoke(Object p1) {
        return getDdCode((TextJsonItem) p1);
    }
}
