package app.order;

import app.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * A yes/no field of the payload: the value under the key is read as a boolean and sent as 1 or 0
 * before the converter sees it.
 */
public final class KeyElement extends ObjectConvert {
    public KeyElement(String key) {
        super(key);
        Intrinsics.checkNotNullParameter(key, "key");
    }

    @Override
    public Object convert(DataSupply dataSupply) {
        Intrinsics.checkNotNullParameter(dataSupply, "dataSupply");
        // A missing value counts as false, so the field is sent as 0.
        int flag = AppUtils.toBoolean(dataSupply.get(this.getKey())) ? 1 : 0;
        return this.getConverter().invoke(flag, dataSupply);
    }
}
