/*
 * Prints a page through the system print service on the main thread: renderView builds a WebView,
 * waits in a cancellable suspension until its page has finished loading, then starts a
 * PrintManager job and resumes with success and a message.
 */
package html

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import printer.HtmlGenerator
import printer.PrintTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Prints the generator's page through the system print service: the page is loaded into a
 * WebView and handed to PrintManager once it has finished loading. The context must be an
 * activity.
 */
class HtmlPrintTask(private val printerWriter: HtmlGenerator) : PrintTask {

    override fun getGenerator(): HtmlGenerator = printerWriter

    /**
     * Runs on Dispatchers.Main because a WebView must be used on the thread that made it; success
     * here means only that the job was handed to PrintManager.
     */
    override suspend fun renderView(context: Context): Pair<Boolean, String> = withContext(Dispatchers.Main) {
        val webView = createWebView(context)
        suspendCancellableCoroutine { cont ->
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // The callback does nothing once the continuation is no longer active, so a
                    // late or repeated page-finished call never resumes twice; a RuntimeException
                    // from the print call reaches the caller as an exception, not as a false
                    // result.
                    if (!cont.isActive) return
                    try {
                        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                        val name = JOB_NAME + System.currentTimeMillis()
                        manager.print(name, view.createPrintDocumentAdapter(name), PrintAttributes.Builder().build())
                        cont.resume(true to "已发送到系统打印")
                    } catch (e: RuntimeException) {
                        cont.resumeWithException(e)
                    }
                }
            }
        }
    }

    override fun close() = Unit

    private companion object {
        const val JOB_NAME = "单据打印"
    }
}
