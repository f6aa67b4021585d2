package app.order;

import m6.m_2;

/**
 * Keeps target and applies the converter to it only when convert is called.
 */
public final class DeferredDataSupply extends ObjectConvert {
    private final Object target;

    public DeferredDataSupply(Object target) {
        super("");
        this.target = target;
    }

    @Override
    public Object convert(DataSupply dataSupply) {
        m_2.ˈ(dataSupply, "dataSupply");
        return (this.getConverter()).invoke(this.target, dataSupply);
    }
}
