/*
 * Stateless abstract base of the content kinds, among them TextType and SupplyType.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ContentType {
    public ContentType(DefaultConstructorMarker marker) {
        this();
    }

    private ContentType() {
    }
}
