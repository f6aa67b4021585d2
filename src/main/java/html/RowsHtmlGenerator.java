/*
 * Builds a whole HTML document in a StringBuilder from a list of rows, for previews and for
 * printers that take a page. preview writes a fixed style sheet and the caller's styles, then
 * walks the rows once, opening and closing tables as the shared key of consecutive table rows
 * changes. isHeader picks th cells by looking ahead for rows that point at a row's index.
 * writeElement turns each element into escaped text, an inline image or nothing, and execute
 * writes the same page as UTF-8 bytes.
 */
package html;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import printer.Alignment;
import printer.BarcodeBitmapKt;
import printer.BarcodeFormat;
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
 * Renders rows as one HTML page. A row with one element is a line of its own; a row with several
 * elements is a table row. Rows that name a column-title row in their spacing share its table,
 * and that title row is written with th cells. Codes and pictures become PNG images inline.
 */
public class RowsHtmlGenerator implements HtmlGenerator {
    private final List<Row> rows;

    public RowsHtmlGenerator(List<Row> rows) {
        this.rows = rows;
    }

    public final List<Row> getRows() {
        return rows;
    }

    /**
     * Writes the page as UTF-8.
     */
    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException {
        // No extra styles are used and input is never read, so the result is always success.
        stream.write(preview(java.util.Collections.<String>emptyList()).toString().getBytes(StandardCharsets.UTF_8));
        stream.flush();
        return TuplesKt.to(Boolean.TRUE, "打印成功");
    }

    @Override
    public CharSequence preview(List<String> styles) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width\"><style>\n")
                .append("body{font-family:sans-serif;margin:0;padding:4px;}\n")
                .append("table{width:100%;border-collapse:collapse;}\n")
                .append("td,th{padding:2px;vertical-align:top;}\n")
                .append(".fill{white-space:nowrap;overflow:hidden;}\n")
                .append("img{max-width:100%;}\n");
        // Caller styles come after the built-in rules, so a rule with the same selector wins, as
        // with the body width WlanGenerator adds.
        for (String style : styles) {
            sb.append(style).append('\n');
        }
        sb.append("</style></head><body>");
        // Holds the key of the open table, or -2 when none is open; -2 can never be a key because
        // keys are spacings of 0 or more or row indices.
        int table = -2;
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            List<Element> items = row.getItems();
            boolean header = isHeader(i);
            // Multi-element rows, title rows and rows that point at a title row go into a table; a
            // lone element with spacing -1 is a line of its own.
            if (items.size() > 1 || header || row.getSpacing() >= 0) {
                // Rows share a table while their keys match: a title row at index 0 keys on 0, and
                // so do later rows with spacing 0. They must be consecutive: with a plain line at
                // index 1, row 2 with spacing 0 finds no open table and starts a new one.
                int key = row.getSpacing() >= 0 ? row.getSpacing() : i;
                if (key != table) {
                    if (table != -2) {
                        sb.append("</table>");
                    }
                    sb.append("<table>");
                    table = key;
                }
                String cell = header ? "th" : "td";
                sb.append("<tr>");
                for (Element e : items) {
                    sb.append('<').append(cell);
                    if (e.getCount() > 1) {
                        sb.append(" colspan=\"").append(e.getCount()).append('"');
                    }
                    sb.append(" style=\"text-align:").append(alignOf(e)).append(";\">");
                    writeElement(sb, e);
                    sb.append("</").append(cell).append('>');
                }
                sb.append("</tr>");
            } else {
                if (table != -2) {
                    sb.append("</table>");
                    table = -2;
                }
                if (items.isEmpty()) {
                    sb.append("<br>");
                } else {
                    Element e = items.get(0);
                    // FILL text gets the fill class, whose nowrap and hidden overflow cut the
                    // repeated text at the page edge.
                    boolean fill = e instanceof TextElement && ((TextElement) e).getAlign() == Alignment.FILL;
                    sb.append("<div").append(fill ? " class=\"fill\"" : "")
                            .append(" style=\"text-align:").append(alignOf(e)).append(";\">");
                    writeElement(sb, e);
                    sb.append("</div>");
                }
            }
        }
        if (table != -2) {
            sb.append("</table>");
        }
        sb.append("</body></html>");
        return sb;
    }

    /**
     * A row is a title row when any later row names its index in spacing; only later rows count,
     * and each call scans to the end of the list.
     */
    private boolean isHeader(int index) {
        for (int j = index + 1; j < rows.size(); j++) {
            if (rows.get(j).getSpacing() == index) {
                return true;
            }
        }
        return false;
    }

    private static String alignOf(Element e) {
        if (e instanceof TextElement) {
            Alignment align = ((TextElement) e).getAlign();
            if (align == Alignment.CENTER) {
                return "center";
            }
            if (align == Alignment.RIGHT) {
                return "right";
            }
            return "left";
        }
        return "center";
    }

    private static void writeElement(StringBuilder sb, Element e) {
        if (e instanceof TextElement) {
            TextElement text = (TextElement) e;
            Object value = text.evaluate();
            String content = value == null ? "" : value.toString();
            if (text.getAlign() == Alignment.FILL) {
                StringBuilder line = new StringBuilder();
                // Up to 160 copies are written and the fill class clips them; an empty value gives
                // an empty cell.
                for (int i = 0; i < 160 && !content.isEmpty(); i++) {
                    line.append(content);
                }
                content = line.toString();
            }
            Style style = text.getStyle();
            boolean bold = style != null && style.isBold();
            boolean underline = style != null && style.isUnderline();
            boolean doubled = style != null && style.isDoubleSize();
            // Tags open in the order span, b, u and close in reverse, so the markup nests
            // properly; the text is escaped inside them.
            if (doubled) {
                sb.append("<span style=\"font-size:200%;\">");
            }
            if (bold) {
                sb.append("<b>");
            }
            if (underline) {
                sb.append("<u>");
            }
            escape(sb, content);
            if (underline) {
                sb.append("</u>");
            }
            if (bold) {
                sb.append("</b>");
            }
            if (doubled) {
                sb.append("</span>");
            }
        } else if (e instanceof ContentItem) {
            ContentItem item = (ContentItem) e;
            if (item.getType() == TextType.INSTANCE) {
                // QR codes default to 200 by 200 and barcodes to 400 by 120 when the item gives no
                // positive size; the boolean passed for a barcode says whether it is Code128.
                int size = item.getWidth() > 0 ? item.getWidth() : 200;
                image(sb, BarcodeBitmapKt.buildQrBitmap(item.getContent(), size, size));
            } else if (item.getType() instanceof TypeElement) {
                BarcodeFormat format = ((TypeElement) item.getType()).getType();
                int w = item.getWidth() > 0 ? item.getWidth() : 400;
                int h = item.getHeight() > 0 ? item.getHeight() : 120;
                image(sb, BarcodeBitmapKt.buildBitmap(item.getContent(), format == BarcodeFormat.Code128, w, h));
            } else if (item.getType() == SupplyType.INSTANCE) {
                Object value = item.evaluate();
                if (value instanceof byte[]) {
                    byte[] bytes = (byte[]) value;
                    // Bytes FF D8 start a JPEG file, so only that signature is labelled jpeg;
                    // every other byte array is labelled png.
                    boolean jpeg = bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
                    sb.append("<img src=\"data:image/").append(jpeg ? "jpeg" : "png").append(";base64,")
                            .append(Base64.encodeToString(bytes, Base64.NO_WRAP)).append('"');
                    // The width attribute is written only for a positive width; otherwise the img
                    // max-width rule keeps the picture inside the page.
                    if (item.getWidth() > 0) {
                        sb.append(" width=\"").append(item.getWidth()).append('"');
                    }
                    sb.append('>');
                }
            }
        }
        // raw printer bytes have no place on a page
    }

    private static void image(StringBuilder sb, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; NO_WRAP keeps the Base64 on one
        // line inside the data URI.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        sb.append("<img src=\"data:image/png;base64,")
                .append(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).append("\">");
    }

    /**
     * Escapes the characters that would start markup or end a double-quoted attribute, and turns
     * each newline into a line break.
     */
    private static void escape(StringBuilder sb, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\n':
                    sb.append("<br>");
                    break;
                default:
                    sb.append(c);
            }
        }
    }
}
