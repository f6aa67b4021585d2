/*
 * Supplies the call field of the request JSON. Whatever TextJsonItem it receives, it returns the
 * fixed string "WL"; the argument is only null-checked.
 */
package app.order;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ChannelCodeMapper extends Lambda implements Function1 {
    public static final ChannelCodeMapper INSTANCE = new ChannelCodeMapper();

    ChannelCodeMapper() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        return invoke((TextJsonItem) o);
    }

    public final String invoke(TextJsonItem call) {
        Intrinsics.checkNotNullParameter(call, "$this$call");
        return "WL";
    }
}
