/*
 * Text element adding content, style and alignment to Element's supplier and count.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class TextElement extends Element {
   private final String content;
   private final Style style;
   private final Alignment align;

   // Fills in defaults for the parameters whose bits are set in mask.
   public TextElement(String content, Style style, Alignment align, ValueSupplier supply, int count, int mask, DefaultConstructorMarker marker) {
      // Bit 2 selects the default style, bit 4 LEFT alignment, bit 8 the default text supplier and
      // bit 16 a count of 1; content is always taken as given, so mask 26 keeps the alignment
      // argument.
      this(content, (mask & 2) != 0 ? StyleDefaults.getDefaultStyle() : style, (mask & 4) != 0 ? Alignment.LEFT : align,
            (mask & 8) != 0 ? StyleDefaults.getTextSupply() : supply, (mask & 16) != 0 ? 1 : count);
   }

   public TextElement(String content, Style style, Alignment align, ValueSupplier supply, int count) {
      super(supply, count, null);
      this.content = content;
      this.style = style;
      this.align = align;
   }

   public final Alignment getAlign() {
      return this.align;
   }

   public final String getContent() {
      return this.content;
   }

   public final Style getStyle() {
      return this.style;
   }
}
