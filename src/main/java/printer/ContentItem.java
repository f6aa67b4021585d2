/*
 * An Element for a barcode, QR code or supplied image, holding the content string, its ContentType
 * and a requested width and height, all fixed at construction; -1 stands for a size left at its
 * default.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ContentItem extends Element {
    private final String content;
    private final int height;
    private final ContentType type;
    private final int width;

    // Bits of "defaults" select the default value for supply, span, width and height.
    public ContentItem(String content, ContentType type, ValueSupplier supply, int span, int width, int height, int defaults, DefaultConstructorMarker marker) {
        // With the mask 12 that TaskBuilder passes (bits 4 and 8), supply becomes the empty supply
        // and span becomes 1, while width and height stay as given; bits 1 and 2, for content and
        // type, are never checked.
        this(content, type, (defaults & 4) != 0 ? StyleDefaults.getEmptySupply() : supply, (defaults & 8) != 0 ? 1 : span, (defaults & 16) != 0 ? -1 : width, (defaults & 32) != 0 ? -1 : height);
    }

    public ContentItem(String content, ContentType type, ValueSupplier supply, int span, int width, int height) {
        super(supply, span, null);
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(supply, "supply");
        this.content = content;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public final String getContent() {
        return this.content;
    }

    public final int getHeight() {
        return this.height;
    }

    public final ContentType getType() {
        return this.type;
    }

    public final int getWidth() {
        return this.width;
    }
}
