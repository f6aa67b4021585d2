package t1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import core.BluetoothPrintTask.PaperType;
import html.RowsHtmlGenerator;
import kotlin.Pair;
import printer.Alignment;
import printer.BarcodeFormat;
import printer.BytesItem;
import printer.ContentItem;
import printer.Element;
import printer.HtmlGenerator;
import printer.Row;
import printer.Style;
import printer.TextElement;
import printer.TextType;
import printer.TypeElement;

/**
 * Base of label writers in TSPL, the command language of label printers. Commands collect in a
 * buffer; y positions are in dots (8 a millimetre), heights of rows in millimetres.
 * Subclasses write the buffer out in generate and say how a barcode is drawn.
 */
public abstract class ReceiptBase implements HtmlGenerator {
    /** Height in dots of a barcode that asks for none. */
    protected static final int BARCODE_HEIGHT = 96;
    private static final int LEFT = 16;

    private final PaperType type;
    private final Charset charset;
    private final List<Row> rows;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final RowWriter rowWriter = new RowWriter();
    private int position;

    public ReceiptBase(PaperType type, Charset charset, List<Row> rows) {
        this.type = type;
        this.charset = charset;
        this.rows = rows;
    }

    public abstract Pair<Boolean, String> generate(OutputStream stream, InputStream inputStream) throws IOException;

    public abstract void printBarcode(String data, BarcodeFormat type, int widthInPixels, int heightInPixels) throws IOException;

    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException {
        return generate(stream, input);
    }

    @Override
    public CharSequence preview(List<String> styles) {
        return new RowsHtmlGenerator(rows).preview(styles);
    }

    // Bit 2 of "defaults" gives labels separated by gaps (continuous false).
    public static void setup(ReceiptBase base, int height, boolean continuous, int defaults, Object marker) {
        base.setup(height, (defaults & 2) == 0 && continuous);
    }

    /**
     * Starts a label as wide as the paper and height millimetres high; continuous paper has no
     * gap between labels. The first row goes one millimetre below the top.
     */
    public void setup(int height, boolean continuous) {
        writeLine("SIZE " + type.getWidthMm() + " mm," + height + " mm\r\n");
        writeLine(continuous ? "GAP 0 mm,0 mm\r\n" : "GAP 2 mm,0 mm\r\n");
        writeLine("DIRECTION 1\r\n");
        writeLine("CLS\r\n");
        position = 8;
    }

    public final ByteArrayOutputStream buffer() {
        return buffer;
    }

    public final List<Row> getRows() {
        return rows;
    }

    public final Charset getCharset() {
        return charset;
    }

    public final PaperType getType() {
        return type;
    }

    public final int position() {
        return position;
    }

    public final void advance(int y) {
        position = y;
    }

    public final RowWriter rowWriter() {
        return rowWriter;
    }

    public final void writeLine(String command) {
        byte[] bytes = command.getBytes(charset);
        buffer.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the row's text at the current position, the elements side by side; a fill element
     * draws a line across the label.
     */
    public void writeRow(Row row) {
        List<Element> items = row.getItems();
        int dots = type.getWidthMm() * 8 - 2 * LEFT;
        int column = Math.max(1, items.size());
        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof TextElement)) {
                continue;
            }
            TextElement text = (TextElement) items.get(i);
            int x = LEFT + i * dots / column;
            if (text.getAlign() == Alignment.FILL) {
                writeLine("BAR " + x + "," + (position + 10) + "," + dots / column + ",2\r\n");
                continue;
            }
            Object value = text.evaluate();
            Style style = text.getStyle();
            int high = style != null && style.isDoubleSize() ? 2 : 1;
            String content = value == null ? "" : value.toString().replace("\"", "\\[\"]");
            writeLine("TEXT " + x + "," + position + ",\"TSS24.BF2\",0,1," + high + ",\"" + content + "\"\r\n");
        }
    }

    /**
     * Height of the row in millimetres: the tallest of its elements and one millimetre of space.
     */
    public int rowHeight(Row row) {
        int dots = 0;
        for (Element e : row.getItems()) {
            int h = 0;
            if (e instanceof TextElement) {
                Style style = ((TextElement) e).getStyle();
                h = ((TextElement) e).getAlign() == Alignment.FILL ? 24
                        : style != null && style.isDoubleSize() ? 48 : 24;
            } else if (e instanceof ContentItem) {
                ContentItem item = (ContentItem) e;
                if (item.getType() instanceof TypeElement) {
                    // bars and the text under them
                    h = (item.getHeight() >= 0 ? item.getHeight() : BARCODE_HEIGHT) + 24;
                } else if (item.getType() == TextType.INSTANCE) {
                    h = qrCellWidth(item.getWidth()) * 33;
                }
            }
            dots = Math.max(dots, h);
        }
        return (dots + 7) / 8 + 1;
    }

    /**
     * Prints the labels drawn so far.
     */
    public void finish() {
        writeLine("PRINT 1,1\r\n");
    }

    public void printQrCode(String data, int widthInPixels) {
        writeLine("QRCODE " + LEFT + "," + position + ",M," + qrCellWidth(widthInPixels) + ",A,0,\"" + String.valueOf(data).replace("\"", "\\[\"]") + "\"\r\n");
    }

    private static int qrCellWidth(int widthInPixels) {
        return widthInPixels > 0 ? Math.max(1, Math.min(widthInPixels / 33, 10)) : 4;
    }

    /**
     * Draws a row's codes at the current position and copies its raw bytes; its text is left to
     * writeRow.
     */
    public final class RowWriter {
        public void write(Row row) throws IOException {
            for (Element e : row.getItems()) {
                if (e instanceof BytesItem) {
                    BytesItem bytes = (BytesItem) e;
                    Object supplied = bytes.evaluate();
                    if (supplied instanceof byte[]) {
                        buffer.write((byte[]) supplied);
                    }
                    buffer.write(bytes.getOutData());
                } else if (e instanceof ContentItem) {
                    ContentItem item = (ContentItem) e;
                    if (item.getType() instanceof TypeElement) {
                        printBarcode(item.getContent(), ((TypeElement) item.getType()).getType(), item.getWidth(), item.getHeight());
                    } else if (item.getType() == TextType.INSTANCE) {
                        printQrCode(item.getContent(), item.getWidth());
                    }
                }
            }
        }
    }
}
