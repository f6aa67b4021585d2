/*
 * Encodes rows as one ESC/POS byte array: encode initialises the printer, picks the character mode
 * from the charset, then writes each row. writeRow sends single elements to writeElement and
 * multi-element rows to writeTable, which lays text cells out in character columns using widthOf
 * and wrap; barcodes, QR codes and pictures each have their own command writer. execute sends the
 * bytes in one write, and BluetoothGenerator calls confirmStatus afterwards to read the printer's
 * state back.
 */
package t1;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import core.BluetoothPrintTask.PaperType;
import html.RowsHtmlGenerator;
import kotlin.Pair;
import kotlin.TuplesKt;
import printer.Alignment;
import printer.BarcodeFormat;
import printer.BytesItem;
import printer.ContentItem;
import printer.Element;
import printer.HtmlGenerator;
import printer.Row;
import printer.Style;
import printer.SupplyType;
import printer.TextElement;
import printer.TextType;
import printer.TypeElement;

/**
 * Turns rows into ESC/POS commands for a receipt printer of the given paper width.
 * <p>
 * A row with one element prints it across the whole line. A row with several elements is a table
 * line: it is laid out like the row its spacing names (a column-title row), or like itself when
 * spacing is -1. A wrapping layout puts every cell on one line, split by span; otherwise the cells
 * go columns to a line. Text longer than its cell continues on the next line of the same cell.
 */
public class CommandParams implements HtmlGenerator {
    private final PaperType type;
    private final Charset charset;
    private final List<Row> rows;

    public CommandParams(PaperType type, Charset charset, List<Row> rows) {
        this.type = type;
        this.charset = charset;
        this.rows = rows;
    }

    public final PaperType getType() {
        return type;
    }

    public final Charset getCharset() {
        return charset;
    }

    public final List<Row> getRows() {
        return rows;
    }

    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException {
        // The whole job goes in one write and nothing is read here, so the result is always
        // success.
        stream.write(encode());
        stream.flush();
        return TuplesKt.to(Boolean.TRUE, "打印成功");
    }

    @Override
    public CharSequence preview(List<String> styles) {
        return new RowsHtmlGenerator(rows).preview(styles);
    }

    /**
     * Asks the printer for its offline cause (DLE EOT 2) after a print and turns an open cover,
     * a paper end or an error into a failure. A printer that does not answer within three
     * seconds is taken to have printed.
     */
    protected final Pair<Boolean, String> confirmStatus(OutputStream stream, InputStream input) throws IOException {
        // Pending bytes are discarded first so an older reply is not read as this status.
        while (input.available() > 0) {
            input.skip(input.available());
        }
        stream.write(new byte[]{0x10, 0x04, 0x02});
        stream.flush();
        long deadline = System.currentTimeMillis() + 3000;
        // Polls every 50 ms until the three-second deadline; an interrupt restores the flag and
        // stops waiting, which then counts as no answer.
        while (input.available() <= 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (input.available() <= 0) {
            return TuplesKt.to(Boolean.TRUE, "打印成功");
        }
        // Only the first byte is read; the cover bit is checked before paper end and error, so
        // 0x24, which has both the cover and paper bits, reports the cover.
        int status = input.read();
        if ((status & 0x04) != 0) {
            return TuplesKt.to(Boolean.FALSE, "打印机盖未关闭");
        }
        if ((status & 0x20) != 0) {
            return TuplesKt.to(Boolean.FALSE, "打印机缺纸");
        }
        if ((status & 0x40) != 0) {
            return TuplesKt.to(Boolean.FALSE, "打印机故障");
        }
        return TuplesKt.to(Boolean.TRUE, "打印成功");
    }

    /**
     * The whole print job: initialise, then every row.
     */
    public final byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, 0x1B, 0x40);
        // Upper-casing lets names such as GBK, GB2312 and GB18030 all select Chinese mode; any
        // other charset sends the other FS command instead, taking the printer out of that mode.
        String name = charset.name().toUpperCase();
        if (name.startsWith("GB")) {
            // Chinese character mode, so double-byte text prints as hanzi
            write(out, 0x1C, 0x26);
        } else {
            write(out, 0x1C, 0x2E);
        }
        for (Row row : rows) {
            writeRow(out, row);
        }
        return out.toByteArray();
    }

    private void writeRow(ByteArrayOutputStream out, Row row) {
        List<Element> items = row.getItems();
        // A row of exactly one element prints alone; an empty row reaches writeTable with no cells
        // and prints nothing, not even a blank line.
        if (items.size() == 1) {
            writeElement(out, items.get(0));
            return;
        }
        List<TextElement> cells = new ArrayList<>();
        for (Element e : items) {
            if (e instanceof TextElement) {
                cells.add((TextElement) e);
            }
        }
        writeTable(out, row, cells);
        // codes and pictures have no place in a text table: they follow the row
        for (Element e : items) {
            if (!(e instanceof TextElement)) {
                writeElement(out, e);
            }
        }
    }

    private void writeTable(ByteArrayOutputStream out, Row row, List<TextElement> cells) {
        if (cells.isEmpty()) {
            return;
        }
        int ref = row.getSpacing();
        // spacing names the row whose layout is borrowed; -1 or an index past the list falls back
        // to this row.
        Row layout = ref >= 0 && ref < rows.size() ? rows.get(ref) : row;
        int perLine;
        // A wrapping layout counts the layout row's spans, raised to this row's own span when that
        // is larger, so every cell lands on one printed line; otherwise columns, at least 1, caps
        // the span units per line.
        if (layout.isWrap()) {
            perLine = 0;
            for (Element e : layout.getItems()) {
                perLine += Math.max(1, e.getCount());
            }
            perLine = Math.max(perLine, spanOf(cells));
        } else {
            perLine = Math.max(1, layout.getColumns());
        }
        int chars = type.getChars();
        int start = 0;
        while (start < cells.size()) {
            // cells of one printed line, by span units
            int units = 0;
            int end = start;
            // The first cell of a line is always taken, even when its span alone is more than
            // perLine, so the outer loop always moves on.
            while (end < cells.size() && (end == start || units + Math.max(1, cells.get(end).getCount()) <= perLine)) {
                units += Math.max(1, cells.get(end).getCount());
                end++;
            }
            List<List<String>> parts = new ArrayList<>();
            int[] widths = new int[end - start];
            int used = 0;
            int lines = 1;
            for (int i = start; i < end; i++) {
                TextElement cell = cells.get(i);
                // Widths are shares of the line: with 32 chars, perLine 3 and three cells of span
                // 1, the first two get 32*1/3 = 10 and the last, on a full line, takes 32 - 20 =
                // 12 so the line fills exactly. On a line short of perLine the last cell keeps its
                // plain share.
                int w = i == end - 1 && units >= perLine
                        ? chars - used : chars * Math.max(1, cell.getCount()) / perLine;
                widths[i - start] = w;
                used += w;
                // one space keeps neighbouring cells apart
                List<String> split = wrap(textOf(cell), Math.max(1, i == end - 1 ? w : w - 1));
                parts.add(split);
                lines = Math.max(lines, split.size());
            }
            // The printer's alignment is set to left for the whole line, since each cell is
            // aligned with spaces instead.
            write(out, 0x1B, 0x61, 0);
            for (int line = 0; line < lines; line++) {
                for (int i = start; i < end; i++) {
                    TextElement cell = cells.get(i);
                    List<String> split = parts.get(i - start);
                    String text = line < split.size() ? split.get(line) : "";
                    boolean last = i == end - 1;
                    int w = widths[i - start];
                    int inner = last ? w : w - 1;
                    // Padding example: w 10, inner 9 and right-aligned text of width 2 give room
                    // 7, seven spaces before, and after it room - before + w - inner = 1 space, so
                    // the cell takes exactly 10 characters.
                    int room = Math.max(0, inner - widthOf(text));
                    int before = cell.getAlign() == Alignment.RIGHT ? room
                            : cell.getAlign() == Alignment.CENTER ? room / 2 : 0;
                    writeText(out, repeat(' ', before));
                    // Style is set around the text only and reset right after, so padding is never
                    // bold or underlined.
                    setStyle(out, cell.getStyle());
                    writeText(out, text);
                    setStyle(out, null);
                    // the last cell needs no padding after it
                    writeText(out, repeat(' ', last ? 0 : room - before + w - inner));
                }
                out.write('\n');
            }
            start = end;
        }
    }

    private void writeElement(ByteArrayOutputStream out, Element element) {
        if (element instanceof TextElement) {
            TextElement text = (TextElement) element;
            String value = textOf(text);
            if (text.getAlign() == Alignment.FILL) {
                write(out, 0x1B, 0x61, 0);
                setStyle(out, text.getStyle());
                StringBuilder line = new StringBuilder();
                // Whole copies are added while they fit the line: with 32 chars, "-" gives 32
                // copies and "abc" gives 10 copies, 30 characters; an empty value prints an empty
                // line.
                while (!value.isEmpty() && widthOf(line) + widthOf(value) <= type.getChars()) {
                    line.append(value);
                }
                writeText(out, line.toString());
            } else {
                write(out, 0x1B, 0x61, alignCode(text.getAlign()));
                setStyle(out, text.getStyle());
                writeText(out, value);
            }
            setStyle(out, null);
            out.write('\n');
        } else if (element instanceof BytesItem) {
            BytesItem bytes = (BytesItem) element;
            Object supplied = bytes.evaluate();
            if (supplied instanceof byte[]) {
                out.write((byte[]) supplied, 0, ((byte[]) supplied).length);
            }
            out.write(bytes.getOutData(), 0, bytes.getOutData().length);
        } else if (element instanceof ContentItem) {
            ContentItem item = (ContentItem) element;
            // Codes and pictures are centred, and alignment goes back to left afterwards so later
            // rows are not centred; a type that is none of the three writes only the two alignment
            // commands.
            write(out, 0x1B, 0x61, 1);
            if (item.getType() instanceof TypeElement) {
                writeBarcode(out, item.getContent(), ((TypeElement) item.getType()).getType(), item.getWidth(), item.getHeight());
            } else if (item.getType() == TextType.INSTANCE) {
                writeQrCode(out, item.getContent(), item.getWidth());
            } else if (item.getType() == SupplyType.INSTANCE) {
                Object supplied = item.evaluate();
                if (supplied instanceof byte[]) {
                    writeImage(out, (byte[]) supplied, item.getWidth());
                }
            }
            write(out, 0x1B, 0x61, 0);
        }
    }

    private void writeBarcode(ByteArrayOutputStream out, String value, BarcodeFormat format, int width, int height) {
        // Characters outside ASCII become '?' in this encoding.
        byte[] data = value.getBytes(StandardCharsets.US_ASCII);
        int m = 72;
        if (format == BarcodeFormat.Code128) {
            // code set B
            byte[] b = new byte[data.length + 2];
            b[0] = '{';
            b[1] = 'B';
            System.arraycopy(data, 0, b, 2, data.length);
            data = b;
            // 73 is the symbology number used for Code128 and 72 for Code93; both forms take the
            // data length in one byte before the data.
            m = 73;
        }
        // The height is sent as one byte, so it is capped at 255, with 80 when none is given.
        int h = height > 0 ? Math.min(height, 255) : 80;
        // about eleven modules a character, so a wide code gets thin bars
        int module = width > 0 ? width / (11 * data.length + 35) : 2;
        // Example: width 400 with "12345" as Code128, which becomes 7 bytes, gives 400 / (11*7 +
        // 35) = 3 dots a module; the result is clamped to 1 through 6 and defaults to 2.
        module = Math.max(1, Math.min(module, 6));
        write(out, 0x1D, 0x68, h);
        write(out, 0x1D, 0x77, module);
        write(out, 0x1D, 0x48, 2);
        // Data longer than 255 bytes is cut to 255, so the count byte and the bytes sent agree.
        write(out, 0x1D, 0x6B, m, Math.min(data.length, 255));
        out.write(data, 0, Math.min(data.length, 255));
        out.write('\n');
    }

    private void writeQrCode(ByteArrayOutputStream out, String value, int width) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        // a small code has about 30 modules a side
        int size = width > 0 ? Math.max(1, Math.min(width / 30, 16)) : 6;
        // Module size example: width 200 gives 6, which is also the default; results clamp to 1
        // through 16. Each command's two count bytes, low then high, cover the bytes after them,
        // so the store command counts its three function bytes plus the data.
        int len = data.length + 3;
        write(out, 0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0);
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, size);
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31);
        write(out, 0x1D, 0x28, 0x6B, len & 0xFF, (len >> 8) & 0xFF, 0x31, 0x50, 0x30);
        out.write(data, 0, data.length);
        // The stored data is printed only by this last command, so it has to follow the store
        // command.
        write(out, 0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
        out.write('\n');
    }

    /**
     * A picture as a raster bit image (GS v 0), scaled down to the paper or to the width asked.
     */
    private void writeImage(ByteArrayOutputStream out, byte[] picture, int width) {
        Bitmap source = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        if (source == null) {
            return;
        }
        // Example: an 800 by 400 picture with no width asked, on 384-dot paper, becomes 384 wide
        // and round(400 * 0.48) = 192 high; a picture narrower than the paper keeps its size and
        // is not scaled.
        int w = Math.min(width > 0 ? width : source.getWidth(), type.getDots());
        int h = Math.max(1, Math.round(source.getHeight() * (w / (float) source.getWidth())));
        Bitmap bitmap = w == source.getWidth() ? source : Bitmap.createScaledBitmap(source, w, h, true);
        // Rows are padded to whole bytes: a 100-dot width needs 13 bytes, and the 4 bits past the
        // picture stay 0, so they print white.
        int bytesPerLine = (w + 7) / 8;
        write(out, 0x1D, 0x76, 0x30, 0, bytesPerLine & 0xFF, (bytesPerLine >> 8) & 0xFF, h & 0xFF, (h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < bytesPerLine * 8; x += 8) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x + bit;
                    if (px < w) {
                        int c = bitmap.getPixel(px, y);
                        // A pixel prints black when it is mostly opaque and its weighted grey, 30%
                        // red, 59% green and 11% blue, is below 128; transparent pixels print
                        // white.
                        int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                        if (Color.alpha(c) > 127 && grey < 128) {
                            // The leftmost pixel of each group of eight goes in the highest bit.
                            b |= 0x80 >> bit;
                        }
                    }
                }
                out.write(b);
            }
        }
        out.write('\n');
        // Only the scaled copy made here is recycled; the decoded source is left to the garbage
        // collector.
        if (bitmap != source) {
            bitmap.recycle();
        }
    }

    private void setStyle(ByteArrayOutputStream out, Style style) {
        boolean bold = style != null && style.isBold();
        boolean underline = style != null && style.isUnderline();
        boolean doubled = style != null && style.isDoubleSize();
        // Each call sends all three settings, on or off, so setStyle(null) resets bold, underline
        // and size together.
        write(out, 0x1B, 0x45, bold ? 1 : 0);
        write(out, 0x1B, 0x2D, underline ? 1 : 0);
        // double height only, so the line keeps its number of characters
        write(out, 0x1D, 0x21, doubled ? 0x01 : 0x00);
    }

    private static int alignCode(Alignment align) {
        if (align == Alignment.CENTER) {
            return 1;
        }
        // LEFT and FILL both give 0.
        return align == Alignment.RIGHT ? 2 : 0;
    }

    private static String textOf(Element element) {
        Object value = element.evaluate();
        return value == null ? "" : value.toString();
    }

    private static int spanOf(List<TextElement> cells) {
        int units = 0;
        for (TextElement cell : cells) {
            // Each cell counts at least one unit, even with a count of 0 or less.
            units += Math.max(1, cell.getCount());
        }
        return units;
    }

    /**
     * Printed width in characters of the normal font: two for a double-byte character.
     */
    static int widthOf(CharSequence text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Example: "a中" is 1 + 2 = 3 characters wide.
            width += text.charAt(i) < 0x80 ? 1 : 2;
        }
        return width;
    }

    static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "a\n" gives the lines "a" and "", and an
        // empty text gives one empty line.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            int used = 0;
            for (int i = 0; i < paragraph.length(); i++) {
                char c = paragraph.charAt(i);
                int w = c < 0x80 ? 1 : 2;
                // A break comes before a character that would pass the width, but never on an
                // empty line, so a double-byte character still goes alone into width 1. Example:
                // "中文中文" at width 5 gives "中文" and "中文".
                if (used + w > width && used > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                    used = 0;
                }
                line.append(c);
                used += w;
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    private void writeText(ByteArrayOutputStream out, String text) {
        // Characters the charset cannot encode are written as its replacement bytes.
        byte[] bytes = text.getBytes(charset);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Each int goes out as its low 8 bits, so command bytes and one-byte parameters can be passed
     * as ints.
     */
    private static void write(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }
}
