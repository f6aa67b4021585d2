/*
 * Shared constants: a Style with every flag off and two ValueSuppliers. The text supply returns a
 * TextElement's content, and the empty supply returns a new zero-length byte array for a
 * ContentItem. Each casts its Element argument, so any other element type throws
 * ClassCastException.
 */
package printer;

import kotlin.jvm.internal.Intrinsics;

public abstract class StyleDefaults {
    private static final Style DEFAULT_STYLE = new Style(false, false, false, 7, null);
    private static final ValueSupplier TEXT_SUPPLY = new ValueSupplier() {
        public String text(TextElement t) {
            Intrinsics.checkNotNullParameter(t, "t");
            return t.getContent();
        }

        @Override
        public Object supply(Element element) {
            return text((TextElement) element);
        }
    };
    private static final ValueSupplier EMPTY_SUPPLY = new ValueSupplier() {
        @Override
        public Object supply(Element element) {
            return bytes((ContentItem) element);
        }

        public byte[] bytes(ContentItem t) {
            Intrinsics.checkNotNullParameter(t, "t");
            // A fresh array is made on each call, so callers never share it.
            return new byte[0];
        }
    };

    public static final Style getDefaultStyle() {
        return DEFAULT_STYLE;
    }

    public static final ValueSupplier getEmptySupply() {
        return EMPTY_SUPPLY;
    }

    public static final ValueSupplier getTextSupply() {
        return TEXT_SUPPLY;
    }
}
