/*
 * Evaluates an ExpressionParser for its key over the given DataSupply, takes the result as a long,
 * and passes it with the supply through the inherited converter.
 */
package app.order;

import kotlin.jvm.internal.Intrinsics;

public final class LongField extends ObjectConvert {
    public LongField(String str) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "key");
    }

    @Override
    public Long convert(DataSupply continuation) {
        Intrinsics.checkNotNullParameter(continuation, "dataSupply");
        return (Long) getConverter().invoke(new ExpressionParser(getKey(), continuation).evaluate().longValue(), continuation);
    }
}
