/*
 * Runs a print job over a connection that a subclass opens. renderView opens it and passes its
 * output and input streams to the HtmlGenerator. On failure it closes, reopens and tries again,
 * and it repeats this for retryCount rounds. Assigning a different address closes the current
 * connection.
 */
package printer

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Takes a built [HtmlGenerator] and manages the state of the connection
 * while pushing the content through it.
 */
abstract class PrinterConnection(var printerWriter: HtmlGenerator): PrintTask {

    /**
     * Each round makes up to two attempts, so 1 allows at most two, and 0 makes none and returns
     * (false, "").
     */
    var retryCount = 1
    var address: String by AddressObserver("")

    abstract fun open()

    @Throws(IOException::class)
    abstract fun openOutputStream(): OutputStream

    @Throws(IOException::class)
    abstract fun openInputStream(): InputStream

    override fun getGenerator(): HtmlGenerator = printerWriter

    /**
     * Any exception closes the connection and becomes a failed result carrying its message, or ""
     * when there is none.
     */
    private fun attemptPrint(): Pair<Boolean, String> {
        return runCatching { printerWriter.execute(openOutputStream(), openInputStream()) }.getOrElse {
            this.close()
            Pair(false, it.message ?: "")
        }
    }

    override suspend fun renderView(context: Context): Pair<Boolean, String> {

        this.open()
        var result = Pair(false, "")

        // Every round runs once more after reopening the connection if the first attempt failed
        repeat(retryCount) {
            // Rounds are not cut short on success, so only the last round's result is returned.
            result = attemptPrint()
            if (!result.first) {
                this.open()
                result = attemptPrint()
            }
        }

        return result
    }


    private inner class AddressObserver(initialValue: String) : ObservableProperty<String>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
            if (oldValue != newValue) {
                // Close errors are swallowed, and assigning the same address closes nothing.
                runCatching { this@PrinterConnection.close() }
            }
        }

    }
}
