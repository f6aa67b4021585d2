/*
 * Collects the Rows of a print task in call order. Each add method appends one new row holding a
 * single item, while a subclass's newLine appends a row that a LineBuilder can fill with several
 * items. build turns the rows into a PrintTask, and a null generator lets the subclass pick its
 * own. The static $default methods replace the parameters whose bits are set in the mask, then
 * call the virtual method so subclass overrides still run.
 */
package printer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class TaskBuilder {
    private final List<Row> rows;

    /**
     * HtmlTaskBuilder's version appends the new row to getRows and returns a builder bound to it.
     */
    public abstract LineBuilder newLine(boolean wrap, int spacing);

    public TaskBuilder(DefaultConstructorMarker marker) {
        this();
    }

    // Bits of "defaults" select the default value for the matching parameter.
    public static TaskBuilder addBarcode$default(TaskBuilder taskBuilder, String value, BarcodeFormat type, int width, int height, int defaults, Object handler) {
        // Any non-null handler is rejected; the same check opens each $default method here.
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: barCode");
        }
        // Bit 1 belongs to value and is never checked. For example, mask 12 sets width and height
        // to -1 and keeps the type, while mask 2 makes the type Code93.
        if ((defaults & 2) != 0) {
            type = BarcodeFormat.Code93;
        }
        if ((defaults & 4) != 0) {
            width = -1;
        }
        if ((defaults & 8) != 0) {
            height = -1;
        }
        return taskBuilder.addBarcode(value, type, width, height);
    }

    public static TaskBuilder addStyledLine$default(TaskBuilder taskBuilder, String value, boolean bold, boolean doubleSize, boolean underline, Alignment alignment, int defaults, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: line");
        }
        // Bits 2, 4 and 8 clear the three flags, and bit 16 sets LEFT alignment.
        if ((defaults & 2) != 0) {
            bold = false;
        }
        if ((defaults & 4) != 0) {
            doubleSize = false;
        }
        if ((defaults & 8) != 0) {
            underline = false;
        }
        if ((defaults & 16) != 0) {
            alignment = Alignment.LEFT;
        }
        return taskBuilder.addStyledLine(value, bold, doubleSize, underline, alignment);
    }

    public static PrintTask build$default(TaskBuilder taskBuilder, HtmlGenerator htmlGenerator, int defaults, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: build");
        }
        // Mask 1 passes a null generator, so the subclass picks its default.
        if ((defaults & 1) != 0) {
            htmlGenerator = null;
        }
        return taskBuilder.build(htmlGenerator);
    }

    public static LineBuilder newLine$default(TaskBuilder taskBuilder, boolean wrap, int spacing, int defaults, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newLine");
        }
        // The defaults are no wrapping and spacing -1.
        if ((defaults & 1) != 0) {
            wrap = false;
        }
        if ((defaults & 2) != 0) {
            spacing = -1;
        }
        return taskBuilder.newLine(wrap, spacing);
    }

    public static TaskBuilder addQrCode$default(TaskBuilder taskBuilder, String value, int width, int height, int defaults, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: qrCode");
        }
        // The defaults are -1 for both sizes, as in addBarcode.
        if ((defaults & 2) != 0) {
            width = -1;
        }
        if ((defaults & 4) != 0) {
            height = -1;
        }
        return taskBuilder.addQrCode(value, width, height);
    }

    public abstract PrintTask build(HtmlGenerator htmlGenerator);

    /**
     * Counts every row, including single-item rows and rows from newLine that hold no items.
     */
    public final int getRowCount() {
        return this.rows.size();
    }

    public final List<Row> getRows() {
        return this.rows;
    }

    private TaskBuilder() {
        this.rows = new ArrayList<>();
    }

    public TaskBuilder addBarcode(String value, BarcodeFormat type, int width, int height) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(type, "type");
        // Mask 7 gives Row(2, false, -1), so even this single-item row reports two columns.
        Row row = new Row(0, false, 0, 7, null);
        // Mask 12 gives the empty supply and span 1; the format travels inside a TypeElement,
        // while addQrCode uses TextType.
        row.getItems().add(new ContentItem(value, new TypeElement(type), null, 0, width, height, 12, null));
        this.rows.add(row);
        return this;
    }

    public TaskBuilder addImage(ValueSupplier supply, int width, int height) {
        Intrinsics.checkNotNullParameter(supply, "supply");
        Row row = new Row(0, false, 0, 7, null);
        // Mask 8 defaults only span, to 1; the caller's supply is kept, and the content string is
        // left empty.
        row.getItems().add(new ContentItem("", SupplyType.INSTANCE, supply, 0, width, height, 8, null));
        this.rows.add(row);
        return this;
    }

    public TaskBuilder addText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        Row row = new Row(0, false, 0, 7, null);
        // Mask 30 leaves every TextElement parameter after value at its default, as
        // LineBuilder.addText does.
        row.getItems().add(new TextElement(value, null, null, null, 0, 30, null));
        this.rows.add(row);
        return this;
    }

    public TaskBuilder addStyledLine(String value, boolean bold, boolean doubleSize, boolean underline, Alignment align) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(align, "align");
        Row row = new Row(0, false, 0, 7, null);
        // Mask 24 defaults the null after align and the span; the style and alignment come from
        // the caller.
        row.getItems().add(new TextElement(value, new Style(bold, doubleSize, underline), align, null, 0, 24, null));
        this.rows.add(row);
        return this;
    }

    public TaskBuilder addQrCode(String value, int width, int height) {
        Intrinsics.checkNotNullParameter(value, "value");
        Row row = new Row(0, false, 0, 7, null);
        row.getItems().add(new ContentItem(value, TextType.INSTANCE, null, 0, width, height, 12, null));
        this.rows.add(row);
        return this;
    }
}
