/*
 * Supplies the call code for the order JSON, returning the constant "DD" for any TextJsonItem
 * after a null check of the item.
 */
package app.order;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Singleton lambda for call
final class OrderTypeCode extends Lambda implements Function1 {
    public static final OrderTypeCode INSTANCE = new OrderTypeCode();
    OrderTypeCode() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        return getCode((TextJsonItem) p1);
    }

    public final String getCode(TextJsonItem $this$call) {
        Intrinsics.checkNotNullParameter($this$call, "$this$call");
        // The item's contents are never read, so every order gets the same code.
        return "DD";
    }
}
