package app.order;

import m6.m_2;

public final class LongField extends ObjectConvert {
    public LongField(String str) {
        super(str);
        m_2.ˈ(str, "key");
    }

    @Override
    public Long convert(Continuation continuation) {
        m_2.ˈ(continuation, "dataSupply");
        // The evaluated key is converted to long before conversion. A converter result that is not
        // a Long fails the cast.
        return (Long) getConverter().invoke(new ExpressionParser(getKey(), continuation).evaluate().longValue(), continuation);
    }
}
