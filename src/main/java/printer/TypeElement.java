/*
 * Content type that carries a BarcodeFormat, read back through getType.
 */
package printer;

public final class TypeElement extends ContentType {
   private final BarcodeFormat type;

   public TypeElement(BarcodeFormat type) {
      super(null);
      this.type = type;
   }

   public final BarcodeFormat getType() {
      return this.type;
   }
}
