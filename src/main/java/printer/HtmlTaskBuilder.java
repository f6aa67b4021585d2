/*
 * A TaskBuilder for HTML output. Each add method lets the base append its row, then returns this
 * typed as HtmlTaskBuilder so chained calls keep the subtype. newLine appends an empty row and
 * hands back an HtmlLineBuilder that fills it, and build wraps a generator in an HtmlPrintTask.
 */
package printer;

import html.HtmlPrintTask;
import html.RowsHtmlGenerator;
import kotlin.jvm.internal.Intrinsics;

public final class HtmlTaskBuilder extends TaskBuilder {
    @Override
    public HtmlTaskBuilder addBarcode(String value, BarcodeFormat type, int width, int height) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(type, "type");
        super.addBarcode(value, type, width, height);
        return this;
    }

    @Override
    public HtmlTaskBuilder addImage(ValueSupplier supply, int width, int height) {
        Intrinsics.checkNotNullParameter(supply, "supply");
        super.addImage(supply, width, height);
        return this;
    }

    @Override
    public HtmlTaskBuilder addText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        super.addText(value);
        return this;
    }

    @Override
    public HtmlTaskBuilder addStyledLine(String value, boolean bold, boolean doubleSize, boolean underline, Alignment align) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(align, "align");
        super.addStyledLine(value, bold, doubleSize, underline, align);
        return this;
    }

    @Override
    public HtmlLineBuilder newLine(boolean wrap, int spacing) {
        // Mask 1 defaults only columns, to 2; wrap and spacing come from the caller.
        Row row = new Row(0, wrap, spacing, 1, null);
        // The row is added before any item, so it keeps its place in call order even if the line
        // stays empty.
        getRows().add(row);
        return new HtmlLineBuilder(row, this);
    }

    @Override
    public HtmlTaskBuilder addQrCode(String value, int width, int height) {
        Intrinsics.checkNotNullParameter(value, "value");
        super.addQrCode(value, width, height);
        return this;
    }

    public HtmlTaskBuilder() {
        super(null);
    }

    @Override
    public PrintTask build(HtmlGenerator generator) {
        // Without a caller's generator, a RowsHtmlGenerator is built from this builder's rows.
        if (generator == null) {
            generator = new RowsHtmlGenerator(getRows());
        }
        return new HtmlPrintTask(generator);
    }
}
