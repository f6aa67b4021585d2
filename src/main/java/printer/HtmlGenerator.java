package printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONException;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/**
 * Produces a task's output: execute writes to a stream, and preview returns HTML for the rows,
 * with extra CSS rules (styles) put in the page's style block.
 */
public interface HtmlGenerator {

    abstract class HtmlGeneratorHelper {
        // Bit 1 of "defaults" replaces the styles by an empty list.
        public static CharSequence previewDefault(HtmlGenerator htmlGenerator, List styles, int defaults, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: preview");
            }
            if ((defaults & 1) != 0) {
                styles = CollectionsKt.emptyList();
            }
            return htmlGenerator.preview(styles);
        }
    }

    Pair<Boolean, String> execute(OutputStream stream, InputStream input) throws IOException, JSONException;

    CharSequence preview(List<String> styles);
}
