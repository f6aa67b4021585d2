package app.order;

import app.util.BillUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * A text field of the payload: the value under the key as a string, "" when there is none,
 * before the converter sees it.
 */
public final class StringElement extends ObjectConvert {
    public StringElement(String key) {
        super(key);
        Intrinsics.checkNotNullParameter(key, "key");
    }

    @Override
    public Object convert(DataSupply dataSupply) {
        Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
        return this.getConverter().invoke(BillUtils.nullToEmpty(dataSupply.get(this.getKey())), dataSupply);
    }
}
