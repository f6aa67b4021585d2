/*
 * Builds a cloud print job for one bill and reports the outcome as a success flag and a message.
 * `open` stores the bill from the bundle, and `renderView` must be called after it. `renderView`
 * first runs `createPrintFlow` on the main thread to get a print style id, which may show a
 * confirm dialog and may hand off to Bluetooth printing. A positive id is posted to the server
 * with request 9996, and the reply is turned into an HTTP call to the printer by `postPrintJob`.
 * Each dialog path feeds a `Supplier` exactly one value or error, then completes it, and
 * `renderView` waits on that result.
 */
package printing

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import app.bill.BillData
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import data.DataLoader
import listener.OnDeviceSelectedListener
import entry.SqlDataResponse
import flow.FlowWarp
import flow.Supplier
import flowext.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import app.network.ApiQueryParams
import app.network.NetApiHolder
import app.network.PriceSourceFactory
import okhttp3.Request
import printer.HtmlGenerator
import printer.PrintTask
import app.report.BluetoothDeviceFragment
import app.report.ChildFragmentSheet
import app.util.BillLoader
import app.util.BillUtils
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import java.util.Locale

/**
 * 云打印机
 */
class RemotePrinter(val context: BaseActivity) : Printer, PrintTask {
    /**
     * Only `close` uses this loader, to detach its callback; each request below builds its own
     * loader with the same mode.
     */
    private val loader: DataLoader = PriceSourceFactory.create(
        context,
        FORCE_NET
    )
    private var job: Job? = null
    private lateinit var billData: BillData
    /**
     * Detaches the loader callback and cancels `job` if one was set; `job` is never assigned in
     * this class, so the cancel only acts if it is set elsewhere.
     */
    override fun close() {
        loader.setCallback(null)
        job?.cancel("cancel")
    }

    /**
     * Returns true only when the printer reply contains "isSuccess:1". Every other outcome,
     * including a cancel, returns false with a message for the user.
     */
    override suspend fun renderView(context: Context): Pair<Boolean, String> {
        // The flow may show dialogs and fragments, so it runs on `Dispatchers.Main`. `await`
        // suspends until a `Supplier` completes it.
        val i = withContext(Dispatchers.Main) {
            createPrintFlow(
                context,
                billData
            ).await()
        }
        // Both -1 (cancelled) and 0 (the Bluetooth path already printed) end here. A Bluetooth
        // print therefore also returns the remote-cancel message.
        if (i <= 0) {
            return false to "远程打印已取消!"
        }
        // Sends bill type, bill id, the chosen style id and user id to request 9996. The response
        // is mapped into the HTTP call to the printer, and the chain is retried up to 3 times on
        // failure.
        val future = PriceSourceFactory.create(
            this.context,
            FORCE_NET
        ).postData(
            9996, ApiQueryParams(
                billData.ordertypeid,
                billData.orderid,
                i,
                BaseApplication.getUserID()
            )
        ).map {
            postPrintJob(
                context, it
            )
        }
            .observeOn(Dispatchers.IO)
            .retry(3)
        val s = future.await()
        return if (s.contains("isSuccess:1")) {
            // Stores the new print count on the bill. For example, 2 becomes 3, which
            // `createPrintFlow` later compares against the limit.
            billData.writeValue(
                null,
                "打印次数",
                billData.getInt(
                    "打印次数",
                    0
                ) + 1
            )
            true to "打印任务已提交成功"
        } else {
            // "isSuccess:-1" is read as the print component being busy. Any other reply is shown
            // to the user as is.
            if (s.contains(
                    "isSuccess:-1"
                )
            ) false to "打印组件正在使用中，请稍后再试!"
            else false to "打印失败,信息$s"
        }
    }

    override fun getGenerator(): HtmlGenerator {
        throw UnsupportedOperationException("UnsupportedOperation")
    }

    override suspend fun open(bundle: Bundle): Any {
        // Must run before `renderView`, which reads `billData`; reading `billData` before it is
        // set throws.
        this.billData = BillData(bundle)
        return this
    }

    /**
     * Picks the first matching case in this order: bill id 0 or below, type 1002, print limit
     * reached, no saved style. Every case except the last returns a confirm flow with a message.
     * When no case matches, the flow emits the saved style id without asking.
     */
    private fun createPrintFlow(
        context: Context, billData: BillData
    ): FlowWarp<Int> {
        // The limit is read per bill type, and 0.0 (also used when no entry exists) means no
        // limit. For example, a limit of 3.0 with a stored count of 3 selects the Bluetooth
        // prompt.
        val scale =
            (BillLoader.getScaleCache()["单据打印次数限制（为0表示不限制）" + billData.ordertypeid] as Double?) ?: 0.0
        val idx = PrefsHelper.getPref(
            context,
            "remotePrint" + billData.ordertypeid,
            0
        ) as Int
        val msg: String
        val needBlue: Boolean
        if (billData.orderid <= 0) { //新建单据或本地单据，不支持远程打印
            needBlue = true
            msg = "新建单据或本地单据单据仅支持蓝牙打印,请使用蓝牙打印"
        } else if (billData.ordertypeid == 1002) { //盘点单，不支持远程打印
            needBlue = true
            msg = "盘点采集单尚不支持远程打印,将使用蓝牙打印"
        } else if (scale > 0 && billData.getInt(
                "打印次数",
                0
            ) >= scale
        ) {
            needBlue = true
            msg = "打印次数达到上限,是否使用蓝牙打印"
        } else if (idx <= 0) {
            needBlue = false
            msg = "尚未设置打印样式,是否使用默认样式打印?"
        } else {
            needBlue = true
            msg = ""
        }
        return if (msg.isNotEmpty()) createConfirmFlow(
            msg,
            context,
            billData,
            needBlue
        ) else FlowWarp.just(idx)
    }

    /**
     * Blocks the calling thread on a synchronous OkHttp call. It reads the print job id from the
     * first row under the response's first keyword, so the response must have at least one row. It
     * fills the `print_format` string resource with the saved printer and server addresses, that
     * id, the current time, book name, user, saved code and server date.
     */
    private fun postPrintJob(context: Context, response: SqlDataResponse): String {
        val address = PrefsHelper.getPref(
            context,
            "printerAddress",
            ""
        ) as String
        val url = PrefsHelper.getString(
            context,
            "serverAddress",
            ""
        )
        val id =
            response.toMapList()[0][response.keywords[0]] as String?
        val url0 = String.format(
            Locale.CHINA,
            context.getString(R.string.print_format),
            address,
            url,
            "1",
            id,
            System.currentTimeMillis().toString(),
            BaseApplication.getBookName(),
            PrefsHelper.getString(
                context,
                "username",
                ""
            ),
            PrefsHelper.getString(
                context,
                "Ztcode",
                ""
            ),
            BillUtils.dateFormat.format(BaseApplication.getServerDate()),
            "3"
        )
        val request = Request.Builder().url(url0).build()
        val body = NetApiHolder.CLIENT.newCall(request).execute().body
        // A missing body gives an empty string, which `renderView` reports as a plain failure.
        return body?.string() ?: ""
    }

    private fun createConfirmFlow(
        msg: String,
        context: Context,
        billData: BillData,
        needBlue: Boolean
    ): FlowWarp<Int> {
        // The flow's value comes only from the dialog callbacks below, so it stays pending until
        // the user acts.
        return FlowWarp.create { d: Supplier<Int> ->
            showPrintConfirm(
                context, msg, needBlue, this@RemotePrinter, billData, d
            )
        }
    }

    /**
     * 弹出确认框
     */
    private fun showPrintConfirm(
        context: Context,
        msg: String,
        needBlue: Boolean,
        printer: RemotePrinter,
        billData: BillData,
        d: Supplier<Int>
    ) {
        DialogUtils.showConfirmDialogOptional(
            context,
            msg,
            { di, i ->
                onConfirmPrint(
                    needBlue,
                    printer,
                    billData,
                    d,
                    context,
                    di,
                    i
                )
            },
            { di, i ->
                onCancelPrint(
                    d,
                    di,
                    i
                )
            }, false
        )
    }

    /**
     * `needBlue` chooses between Bluetooth printing and fetching a default style id. `dialog` and
     * `which` are not used.
     */
    private fun onConfirmPrint(
        needBlue: Boolean,
        printer: RemotePrinter,
        billData: BillData,
        d: Supplier<Int>,
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        if (needBlue) {
            val sheet = BluetoothDeviceFragment()
            // Closing the sheet without a result completes the flow with -1 through
            // `supplyCancel`.
            val sheetDialog: DialogFragment = ChildFragmentSheet(sheet) {
                supplyCancel(
                    d
                )
            }
            sheet.setListener(object : OnDeviceSelectedListener {
                override fun onDeviceSelected(device: String) {
                    val id =
                        BillPrinter(
                            printer.context,
                            device
                        )
                    // Prints the same bill bundle over Bluetooth to the chosen device. The
                    // result's second item is shown as a toast.
                    id.observe(
                        printer.context,
                        billData.bundle
                    ).subscribe(
                        printer.context.lifecycle,
                        { it ->
                            onRegisterResult(
                                context, d, it as Pair<*, *>
                            )
                        },
                        { e -> onRegisterError(d, e) })
                }

                private fun onRegisterResult(
                    context: Context,
                    d: Supplier<Int>,
                    it: Pair<*, *>
                ) {
                    DialogUtils.showToast(
                        context,
                        it.second as String
                    )
                    // Supplies 0 so that `renderView` stops without sending a remote job.
                    d.supply(0)
                    d.complete()
                }

                private fun onRegisterError(d: Supplier<Int>, e: Throwable) {
                    d.error(e)
                    d.complete()
                }
            })
            sheetDialog.show(
                printer.context.supportFragmentManager,
                "printSetting"
            )
        } else {
            // Request 127 with bill type and user id returns the default style row, handled by
            // `onPrintIdResponse`.
            val id =
                PriceSourceFactory.create(
                    printer.context,
                    FORCE_NET
                ).postData(
                    127,
                    ApiQueryParams(
                        billData.ordertypeid,
                        BaseApplication.getUserID()
                    )
                )
            id.subscribe(
                printer.context.lifecycle,
                { response -> onPrintIdResponse(d, response) }
            ) { e ->
                onPrintError(
                    d,
                    e
                )
            }
        }
    }

    private fun supplyCancel(supplier: Supplier<Int>) {
        supplier.supply(-1)
        supplier.complete()
    }

    /**
     * Supplies the first row's "List_ID" as the style id. An empty response fails the flow with an
     * `IllegalAccessError` instead.
     */
    private fun onPrintIdResponse(d: Supplier<Int>, response: SqlDataResponse) {
        if (!response.isEmpty) {
            d.supply(
                AppUtils.toInt(
                    response.toMapList()[0]["List_ID"]
                )
            )
            d.complete()
        } else {
            d.error(IllegalAccessError("打印样式为空!"))
            d.complete()
        }
    }

    private fun onPrintError(d: Supplier<Int>, e: Throwable) {
        d.error(e)
        d.complete()
    }

    private companion object {
        /**
         * Loader mode that always asks the server, never the offline copy.
         */
        const val FORCE_NET = 3
    }

    /**
     * The dialog's negative choice completes the flow with -1, which `renderView` reports as
     * cancelled.
     */
    private fun onCancelPrint(
        d: Supplier<Int>,
        dialog: DialogInterface,
        which: Int
    ) {
        d.supply(-1)
        d.complete()
    }
}
