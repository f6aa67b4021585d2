/*
 * One output line: a mutable list of Elements plus a column count, a wrap flag and a spacing
 * value, the last three fixed at construction.
 */
package printer;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Row {
    private final int columns;
    private final List<Element> items;
    private final int spacing;
    private final boolean wrap;

    // Bits of "defaults" select the default value for the matching parameter.
    public Row(int columns, boolean wrap, int spacing, int defaults, DefaultConstructorMarker marker) {
        // Mask 7, as TaskBuilder uses, gives columns 2, wrap false and spacing -1; mask 1, as
        // newLine uses, defaults only columns.
        this((defaults & 1) != 0 ? 2 : columns, (defaults & 2) != 0 ? false : wrap, (defaults & 4) != 0 ? -1 : spacing);
    }

    public final int getColumns() {
        return this.columns;
    }

    public final List<Element> getItems() {
        return this.items;
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public final boolean isWrap() {
        return this.wrap;
    }

    public Row(int columns, boolean wrap, int spacing) {
        this.columns = columns;
        this.wrap = wrap;
        this.spacing = spacing;
        // The list starts empty and getItems returns this same list, so builders add to it in
        // place.
        this.items = new ArrayList<>();
    }
}
