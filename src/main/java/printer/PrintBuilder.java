/*
 * Collects rows of printable content for one printer address and turns them into a Bluetooth print
 * task. Each adder appends a Row to the row list kept by TaskBuilder, and the overridden adders
 * return this so calls can chain. build creates the task, sets its address and retry count, and
 * gives it either the supplied writer or a CommandParams made from the paper type, charset and
 * rows. Defaults are GBK text, PaperType.Type58 and an indent of 1.
 */
package printer;

import java.nio.charset.Charset;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import core.BluetoothPrintTask;
import core.BluetoothPrintTask.PaperType;
import t1.CommandParams;

public class PrintBuilder extends TaskBuilder {
   private String address;
   private Charset charset;
   private PaperType encodingType;
   private int indent;
   private PrintTask builtTask;

   public PrintBuilder(String address) {
      super(null);
      this.address = address;
      Charset gbk = Charset.forName("GBK");
      this.charset = gbk;
      this.encodingType = PaperType.Type58;
      this.indent = 1;
   }

   // Applies the default for outData when bit 2 of mask is set.
   public static PrintBuilder addSupplyDefault(PrintBuilder builder, ValueSupplier supply, byte[] outData, int mask, Object superCall) {
      // A non-null superCall is rejected; otherwise bit 2 of mask replaces outData with an empty
      // array.
      if (superCall == null) {
         if ((mask & 2) != 0) {
            outData = new byte[0];
         }

         return builder.addSupply(supply, outData);
      } else {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: command");
      }
   }

   /**
    * Starts the task with the supplier's bytes, e.g. the request parameters of a cloud printer.
    */
   public static PrintBuilder create(PrintBuilder builder, ValueSupplier supply) {
      // Mask 2 always replaces outData, so the row carries an empty byte array beside the
      // supplier.
      return addSupplyDefault(builder, supply, null, 2, null);
   }

   public final Charset getCharset() {
      return this.charset;
   }

   public final void setCharset(Charset charset) {
      this.charset = charset;
   }

   public final int getIndent() {
      return this.indent;
   }

   public final void setIndent(int indent) {
      this.indent = indent;
   }

   public final PrintTask getBuiltTask() {
      return this.builtTask;
   }

   public final PaperType getEncodingType() {
      return this.encodingType;
   }

   public final void setType(PaperType type) {
      this.encodingType = type;
   }

   public final PrintBuilder withType(PaperType type) {
      this.encodingType = type;
      return this;
   }

   @Override
   public PrintTask build(HtmlGenerator htmlGenerator) {
      // Nothing in this class assigns builtTask, so while it is null each call creates a new
      // Bluetooth task.
      PrintTask task = this.builtTask;
      if (task == null) {
         BluetoothPrintTask commandBuilder = BluetoothPrintTask.FACTORY.create();
         task = commandBuilder;
         // The indent property supplies the task's retry count.
         commandBuilder.setRetryCount(this.getIndent());
         commandBuilder.setAddress(this.address);
         HtmlGenerator params = htmlGenerator;
         // Without a writer, one is built from the current paper type, charset and row list.
         if (htmlGenerator == null) {
            params = new CommandParams(this.getEncodingType(), this.getCharset(), this.getRows());
         }

         commandBuilder.setPrinterWriter(params);
      }

      return task;
   }

   public final PrintBuilder addSupply(ValueSupplier supply, byte[] outData) {
      Row row = new Row(0, false, 0, 7, null);
      row.getItems().add(new BytesItem(supply, outData));
      this.getRows().add(row);
      return this;
   }

   @Override
   public PrintBuilder addImage(ValueSupplier supply, int width, int height) {
      super.addImage(supply, width, height);
      return this;
   }

   @Override
   public PrintBuilder addStyledLine(String text, boolean bold, boolean isDoubled, boolean underlined, Alignment align) {
      super.addStyledLine(text, bold, isDoubled, underlined, align);
      return this;
   }

   @Override
   public PrintBuilder addText(String text) {
      super.addText(text);
      return this;
   }

   @Override
   public PrintBuilder addQrCode(String text, int width, int height) {
      super.addQrCode(text, width, height);
      return this;
   }

   @Override
   public PrintBuilder addBarcode(String text, BarcodeFormat type, int width, int height) {
      super.addBarcode(text, type, width, height);
      return this;
   }

   // Applies the defaults for pageBreak and align when their bits are set in mask.
   public static PrintBuilder newLineDefault(PrintBuilder builder, boolean pageBreak, int align, Function1<? super LineBuilder, Unit> func, int mask, Object superCall) {
      if (superCall == null) {
         // Bit 1 resets pageBreak to false and bit 2 resets align to -1; mask 3 resets both.
         if ((mask & 1) != 0) {
            pageBreak = false;
         }

         if ((mask & 2) != 0) {
            align = -1;
         }

         return builder.newLine(pageBreak, align, func);
      } else {
         throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newLine");
      }
   }

   @Override
   public RowBuilder newLine(boolean pageBreak, int align) {
      Row row = new Row(0, pageBreak, align, 1, null);
      this.getRows().add(row);
      return new RowBuilder(row, this);
   }

   public final PrintBuilder newLine(boolean pageBreak, int align, Function1<? super LineBuilder, Unit> func) {
      // The row is appended before func runs, so whatever func adds through the RowBuilder lands
      // in this row.
      Row row = new Row(0, pageBreak, align, 1, null);
      this.getRows().add(row);
      LineBuilder r = new RowBuilder(row, this);
      func.invoke(r);
      r.getBuilder();
      return this;
   }

   public final PrintBuilder addFillChar(char c) {
      Row line = new Row(0, false, 0, 7, null);
      // TextElement mask 26 is 2 + 8 + 16, taking the default style, default text supplier and
      // count 1, while bit 4 is clear so FILL stays the alignment.
      line.getItems().add(new TextElement(String.valueOf(c), null, Alignment.FILL, null, 0, 26, null));
      this.getRows().add(line);
      return this;
   }

   public final PrintBuilder appendSpaces(int spaces) {
      // Adds one filler row per space; zero or a negative count adds none.
      for(int count = 0; count < spaces; ++count) {
         this.addFillChar(' ');
      }

      return this;
   }
}
