/*
 * Stateless singleton that maps an order source code: 2 is kept and any other value becomes 1.
 */
package app.order;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class SourceCodeMapper extends Lambda implements Function2 {
    public static final SourceCodeMapper INSTANCE = new SourceCodeMapper();

    SourceCodeMapper() {
        super(2);
    }

    public final Integer invoke(int value, DataSupply supply) {
        Intrinsics.checkNotNullParameter(supply, "<anonymous parameter 1>");
        // For example, 2 gives 2, while 5, 0 or -3 each give 1.
        return value == 2 ? value : 1;
    }

    @Override
    public Object invoke(Object value, Object supply) {
        return this.invoke(((Number)value).intValue(), (DataSupply) supply);
    }
}
