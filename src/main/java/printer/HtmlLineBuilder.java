/*
 * A LineBuilder that writes into a row of an HtmlTaskBuilder; beyond the base class it only
 * rejects null arguments.
 */
package printer;

import kotlin.jvm.internal.Intrinsics;

public final class HtmlLineBuilder extends LineBuilder {
    public HtmlLineBuilder(Row row, HtmlTaskBuilder htmlTaskBuilder) {
        super(row, htmlTaskBuilder, null);
        Intrinsics.checkNotNullParameter(row, "row");
        Intrinsics.checkNotNullParameter(htmlTaskBuilder, "htmlTaskBuilder");
    }
}
