package printer;

/**
 * One-dimensional barcode symbologies the builders accept. toString gives the symbology's name in
 * printer commands ("128", "93"), as label printers expect it in a BARCODE command.
 */
public enum BarcodeFormat {
   Code128("128"),
   Code93("93");

   private final String commandName;

   BarcodeFormat(String commandName) {
      this.commandName = commandName;
   }

   @Override
   public String toString() {
      return this.commandName;
   }
}
