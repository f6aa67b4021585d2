/*
 * An Element with span 1 that carries a byte array, stored as given and returned by getOutData.
 */
package printer;

import kotlin.jvm.internal.Intrinsics;

public final class BytesItem extends Element {
    private final byte[] outData;

    public BytesItem(ValueSupplier supply, byte[] outData) {
        super(supply, 1, null);
        Intrinsics.checkNotNullParameter(supply, "supply");
        Intrinsics.checkNotNullParameter(outData, "outData");
        this.outData = outData;
    }

    public final byte[] getOutData() {
        return this.outData;
    }
}
