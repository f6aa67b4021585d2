/*
 * Base for printable elements, holding a repeat count and a supplier; evaluate passes the element
 * itself to the supplier to produce its value.
 */
package printer;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Element {
   private final ValueSupplier supplier;
   private final int count;

   private Element(ValueSupplier supplier, int count) {
      this.supplier = supplier;
      this.count = count;
   }

   public Element(ValueSupplier supplier, int count, DefaultConstructorMarker marker) {
      this(supplier, count);
   }

   public final Object evaluate() {
      return this.supplier.supply(this);
   }

   public final int getCount() {
      return this.count;
   }
}
