/*
 * Appends text elements to one Row given at construction; each add method puts a new TextElement
 * at the end of that row's items and returns this for chaining. The builder field links back to
 * the task builder that made the row, and index records how many items the row held when this
 * LineBuilder was created.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class LineBuilder {
    private final TaskBuilder builder;
    private final int index;
    private final Row row;

    public LineBuilder(Row row, TaskBuilder taskBuilder, DefaultConstructorMarker marker) {
        this(row, taskBuilder);
    }

    // Bits of "defaults" select the default value for the matching parameter.
    public static LineBuilder addStyledText$default(LineBuilder lineBuilder, String value, boolean bold, boolean doubleSize, boolean underline, Alignment alignment, int span, int defaults, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: string");
        }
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
        if ((defaults & 32) != 0) {
            span = 1;
        }
        // For example, mask 48 (bits 16 and 32) sets alignment to LEFT and span to 1 and keeps the
        // three flags; bit 1, for value, is not checked.
        return lineBuilder.addStyledText(value, bold, doubleSize, underline, alignment, span);
    }

    public final TaskBuilder getBuilder() {
        return this.builder;
    }

    public final LineBuilder addText(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Mask 30 (bits 2, 4, 8 and 16) leaves the four parameters after value at TextElement's
        // own defaults.
        this.row.getItems().add(new TextElement(value, null, null, null, 0, 30, null));
        return this;
    }

    public final LineBuilder addStyledText(String value, boolean bold, boolean doubleSize, boolean underline, Alignment align, int span) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(align, "align");
        Row row = this.row;
        // Mask 8 defaults only the fourth argument; style, alignment and span are passed as given.
        row.getItems().add(new TextElement(value, new Style(bold, doubleSize, underline), align, null, span, 8, null));
        return this;
    }

    private LineBuilder(Row row, TaskBuilder taskBuilder) {
        this.row = row;
        this.builder = taskBuilder;
        this.index = row.getItems().size();
    }
}
