package generators;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.BluetoothPrintTask.PaperType;
import html.RowsHtmlGenerator;
import kotlin.Pair;
import kotlin.TuplesKt;
import printer.BytesItem;
import printer.Element;
import printer.HtmlGenerator;
import printer.Row;

/**
 * Form body for a cloud printer service. Rows of raw bytes (the request parameters, which end
 * with "bill_content=") go first as they are; the other rows follow as one URL-encoded HTML
 * page as wide as the paper. The reply is the service's JSON: return_code 0 is success. In
 * secure mode the message is made of the states each printer reported (printer_state), when
 * the reply has them.
 */
public class WlanGenerator implements HtmlGenerator {
    private final List<Row> rows;
    private final boolean secure;
    private final PaperType type;

    public WlanGenerator(List<Row> rows, boolean secure, PaperType type) {
        this.rows = rows;
        this.secure = secure;
        this.type = type;
    }

    public final PaperType getType() {
        return type;
    }

    @Override
    public Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException, JSONException {
        List<Row> content = new ArrayList<>();
        for (Row row : rows) {
            boolean raw = !row.getItems().isEmpty();
            for (Element e : row.getItems()) {
                raw &= e instanceof BytesItem;
            }
            if (!raw) {
                content.add(row);
                continue;
            }
            for (Element e : row.getItems()) {
                BytesItem item = (BytesItem) e;
                Object supplied = item.evaluate();
                if (supplied instanceof byte[]) {
                    stream.write((byte[]) supplied);
                }
                stream.write(item.getOutData());
            }
        }
        String page = new RowsHtmlGenerator(content).preview(pageStyles(new ArrayList<String>())).toString();
        stream.write(URLEncoder.encode(page, "UTF-8").getBytes(StandardCharsets.US_ASCII));
        stream.flush();

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = input.read(buffer)) > 0) {
            reply.write(buffer, 0, n);
        }
        JSONObject json = new JSONObject(new String(reply.toByteArray(), StandardCharsets.UTF_8));
        String message = json.optString("return_msg", "");
        JSONArray states = json.optJSONArray("printer_state");
        if (secure && states != null && states.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.optJSONObject(i);
                if (state != null) {
                    sb.append(state.optString("status_msg", "")).append(',');
                }
            }
            message = sb.toString();
        }
        return TuplesKt.to(json.optInt("return_code", -1) == 0, message);
    }

    @Override
    public CharSequence preview(List<String> styles) {
        return new RowsHtmlGenerator(rows).preview(pageStyles(new ArrayList<>(styles)));
    }

    /**
     * The page is as wide as the paper.
     */
    private List<String> pageStyles(List<String> styles) {
        styles.add(0, "body{width:" + type.getWidthMm() + "mm;}");
        return styles;
    }
}
