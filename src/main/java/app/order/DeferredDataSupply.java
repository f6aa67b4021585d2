/*
 * Binds a fixed target at construction, then converts by passing that target and the given
 * DataSupply to the inherited converter function.
 */
package app.order;

import kotlin.jvm.internal.Intrinsics;

public final class DeferredDataSupply extends ObjectConvert {
    private final Object target;

    public DeferredDataSupply(Object target) {
        super("");
        this.target = target;
    }

    @Override
    public Object convert(DataSupply dataSupply) {
        Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
        return (this.getConverter()).invoke(this.target, dataSupply);
    }
}
