/*
 * An immutable set of three text flags with value equality: two Styles are equal exactly when
 * bold, doubleSize and underline all match, and equal Styles give equal hashes.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Style {
    private final boolean bold;
    private final boolean doubleSize;
    private final boolean underline;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Style)) {
            return false;
        }
        Style style = (Style) other;
        if (this.bold != style.bold || this.doubleSize != style.doubleSize || this.underline != style.underline) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is bold * 961 + doubleSize * 31 + underline, so for (true, false, true) it is
        // 31 * 31 + 1 = 962.
        int result = this.bold ? 1 : 0;
        result = (result * 31) + (this.doubleSize ? 1 : 0);
        return (result * 31) + (this.underline ? 1 : 0);
    }

    @Override
    public String toString() {
        // The labels double and underLine differ from the field names.
        return "Style(bold=" + this.bold + ", double=" + this.doubleSize + ", underLine=" + this.underline + ")";
    }

    // Bits of "defaults" select the default value for the matching parameter.
    public Style(boolean bold, boolean doubleSize, boolean underline, int defaults, DefaultConstructorMarker marker) {
        // Mask 7 sets all three flags to false, which is how StyleDefaults builds its default
        // style.
        this((defaults & 1) != 0 ? false : bold, (defaults & 2) != 0 ? false : doubleSize, (defaults & 4) != 0 ? false : underline);
    }

    public final boolean isBold() {
        return this.bold;
    }

    public final boolean isDoubleSize() {
        return this.doubleSize;
    }

    public final boolean isUnderline() {
        return this.underline;
    }

    public Style(boolean bold, boolean doubleSize, boolean underline) {
        this.bold = bold;
        this.doubleSize = doubleSize;
        this.underline = underline;
    }
}
