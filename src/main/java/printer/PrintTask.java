package printer;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.Closeable;

import kotlin.Pair;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public interface PrintTask extends Closeable {

    abstract class WebViewFactory {
        // Builds a WebView showing the HTML preview of the task's rows.
        public static Object createWebView(PrintTask printTask, Context context, Continuation<? super WebView> continuation) {
            WebView webView = new WebView(context);
            WebSettings settings = webView.getSettings();
            Intrinsics.checkNotNullExpressionValue(settings, "view.settings");
            // Overview mode, wide viewport and zoom let a wide preview be fitted to the view and
            // zoomed.
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setAllowContentAccess(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            HtmlGenerator generator = printTask.getGenerator();
            // Mask 1 makes preview receive an empty row list. The page is loaded as UTF-8 HTML
            // with no base URL.
            webView.loadDataWithBaseURL(null, HtmlGenerator.HtmlGeneratorHelper.previewDefault(generator, null, 1, null).toString(), "text/HTML", "UTF-8", null);
            return webView;
        }
    }

    // Call on the main thread: the WebView is made and loaded at once.
    default Object createWebView(Context context, Continuation<? super WebView> continuation) {
        return WebViewFactory.createWebView(this, context, continuation);
    }

    /**
     * Sends the task to its printer; a suspend function for Kotlin. The pair tells whether the
     * print succeeded, and the printer's or the error's message.
     */
    Object renderView(Context context, Continuation<? super Pair<Boolean, String>> continuation);

    HtmlGenerator getGenerator();
}
