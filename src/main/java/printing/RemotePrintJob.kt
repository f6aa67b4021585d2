/*
 * Prints bills either through the inherited BillPrinter path or, when the printer info JSON held
 * in address has remoteData set, by downloading a zip of rendered report images and sending each
 * image to a cloud printer. open chooses the path. For remote data it returns a
 * ReportImagePrinter, whose renderView fetches the zip, walks its entries through
 * ZipBitmapIterable and hands each bitmap to printPage. printPage scales the image to the paper
 * width and uploads it as base64 PNG. On a nonzero return code it asks the user on the main thread
 * whether to retry. createBuilder serves the other path with an HTML cloud print config.
 */
package printing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import app.bill.BillData
import app.network.PrinterApi
import app.network.PrinterApi.PrinterApiProvider
import com.google.gson.Gson
import config.ConnectType
import config.PrinterModel
import core.BluetoothPrintTask.PaperType
import flowext.await
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.PrintTaskResponse
import entry.PrinterInfo
import flow.FlowWarp
import flow.Supplier
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import printer.HtmlGenerator
import printer.PrintTask
import printer.PrintBuilder
import printer.PrinterConfig
import printer.TaskBuilder

class RemotePrintJob(
  context: BaseActivity,
  address: String
) : BillPrinter(context, address) {

  /**
   * address is parsed as PrinterInfo JSON on every call. The style id comes from prefs under
   * "remotePrint" plus the order type id, so type 5 reads key remotePrint5. A missing key gives
   * the default 0, and any id of 0 or below throws instead of printing.
   */
  override suspend fun open(bundle: Bundle): Any {
    val info = Gson().fromJson(address, PrinterInfo::class.java)
    return if (info.remoteData) {
      val data = BillData(bundle)
      val styleId = PrefsHelper.get(context, "remotePrint" + data.ordertypeid, 0) as Int
      if (styleId > 0) {
        ReportImagePrinter(data, styleId, info, this)
      } else {
        throw IllegalStateException("尚未设置打印样式ID，请先进行设置!")
      }
    } else {
      super.open(bundle)
    }
  }

  override fun createBuilder(data: BillData, flag: Boolean): TaskBuilder {
    val info = Gson().fromJson(address, PrinterInfo::class.java)
    val config = PrinterConfig(BaseApplication.getCloudPrintUrl() + "PrintRichHtmlCode")
      .setConnectType(ConnectType.WLAN)
    // The order id is appended in parentheses only when positive: orderno "A1" with orderid 12
    // gives "A1(12)", while orderid 0 leaves "A1".
    val orderNo = data.orderno + if (data.orderid > 0) "(" + data.orderid + ")" else ""
    val token = PrinterApiProvider.INSTANCE.getAccessToken()
    val times = getPrintCount()
    // The paper type only matters below, where 110 mm paper passes 93 and every other paper passes
    // null.
    val size = paperOf(info)
    // Mask 8|64: the app id and the custom parameters take their defaults.
    val args = CloudPrinterArgs(
      info.deviceId,
      orderNo,
      token,
      "",
      times,
      if (size == PaperType.Type110) 93 else null,
      null, 72, null
    )
    return PrintBuilder.create(config, args)
  }

  /**
   * The iterable is lazy: entries are pulled from the stream only as iteration advances, so the
   * stream must stay open for the whole loop.
   */
  fun readZipBitmaps(input: ZipInputStream): Iterable<Pair<String, Bitmap>> {
    return ZipBitmapIterable(input)
  }

  class ReportImagePrinter(
    private val data: BillData,
    private val styleId: Int,
    private val info: PrinterInfo,
    private val job: RemotePrintJob
  ) : PrintTask {

    override suspend fun renderView(context: Context): Pair<Boolean, String> {
      // Ids go into the query raw, while the book name, employee name and the Ztcode preference
      // are URL-encoded as UTF-8.
      val url = String.format(
        "%s/GetReportImageBSZIP.api?BillType=%s&Bill_ID=%s&StyleID=%s&UserID=%s&db_name=%s&u_Code=%s&zt_name=%s",
        BaseApplication.getBaseHttp(),
        data.ordertypeid, data.orderid,
        styleId, BaseApplication.getUserID(),
        URLEncoder.encode(BaseApplication.getBookName(), "utf-8"),
        URLEncoder.encode(BaseApplication.getEmpName(), "utf-8"),
        URLEncoder.encode(
          PrefsHelper.getString(context, "Ztcode", "") as String,
          "utf-8"
        )
      )
      val printerType = job.paperOf(info)
      // Converts mm to pixels as widthMm / 25.4 × 203 × 1.4. For 80 mm this is 80 / 25.4 × 203 ×
      // 1.4 ≈ 895, and any result is then capped at 2000.
      var paperWidth = (printerType.widthMm / 25.4f * DPI * 1.4).toInt()
      paperWidth = paperWidth.coerceAtMost(2000)
      Log.e("print type", printerType.toString())
      Log.e("paperWidth", paperWidth.toString())
      Log.e("print url", url)
      val conn = URL(url).openConnection()
      conn.connectTimeout = 6000
      conn.readTimeout = 120000
      conn.connect()
      // Pages print one by one, and each upload is awaited before the next zip entry is read. The
      // entry name becomes the page suffix of the order number.
      conn.getInputStream().use { stream ->
        val input = ZipInputStream(stream)
        for (pair in job.readZipBitmaps(input)) {
          val bitmap = pair.second
          val orderNo = pair.first
          printPage(bitmap, paperWidth, printerType, orderNo)
        }
      }
      // The result of each printPage call is not inspected, so this success pair is returned once
      // the loop ends.
      return true to "打印成功"
    }

    @OptIn(ExperimentalEncodingApi::class)
    suspend fun printPage(bitmap: Bitmap, paperWidth: Int, printerType: PaperType, orderNo: String): Any {
      val out = ByteArrayOutputStream()
      val matrix = Matrix()
      // The same factor is used for both axes, keeping the aspect ratio: a 1790 px wide image with
      // paperWidth 895 gets 0.5.
      val scale = paperWidth.toFloat() / bitmap.width
      Log.e("scale", scale.toString())
      matrix.postScale(scale, scale)
      val resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
      Log.e("resize", resized.width.toString() + " x " + resized.height + "}")
      resized.compress(Bitmap.CompressFormat.PNG, 100, out)
      val bytes = Base64.Default.encode(out.toByteArray())
      val api = PrinterApiProvider.INSTANCE.createApi()
      // Combines the bill number with the zip entry name, e.g. "A1(12)" and entry "p1" give
      // "A1(12)-p1".
      val finalOrderNo = data.orderno + (if (data.orderid > 0) "(" + data.orderid + ")" else "") + "-" + orderNo
      // Mask 1|2|0x20|0x80: the app id, the access token, the file type and the time-out take
      // their defaults.
      val data = PrinterApi.DefaultImpls.`printFile$default`(
        api, null, null,
        info.deviceId,
        job.getPrintCount(),
        finalOrderNo,
        0,
        if (printerType != PaperType.Type110) 1 else 3,
        0,
        printerType.widthMm + 20,
        bytes, 163, null
      ) as FlowWarp<PrintTaskResponse>
      // The request flow is retried up to 3 times before the awaited response is used.
      val response = data.retry(3).await()
      // When printerState is present, each statusMsg is joined with a trailing comma. Otherwise
      // returnData is used, falling back to returnMsg when returnData is null or empty.
      val returnMsg = response.printerState
        ?.fold(StringBuilder()) { acc, status -> acc.append(status.statusMsg).append(',') }
        ?.toString()
        ?: if (response.returnData.isNullOrEmpty()) response.returnMsg else response.returnData
      resized.recycle()
      // The source bitmap is reused when the user retries, so it is only recycled once no retry follows
      return if (response.returnCode == 0) {
        bitmap.recycle()
        true to returnMsg
      } else if (withContext(Dispatchers.Main) {
          FlowWarp.create { supplier: Supplier<Boolean> -> RetryPromptFlow.showRetryDialog(job, returnMsg, supplier) }.await()
        }) {
        // A retry recurses with the original bitmap, so the page is rescaled, re-encoded and
        // re-uploaded from scratch.
        printPage(bitmap, paperWidth, printerType, orderNo)
      } else {
        bitmap.recycle()
        true to returnMsg
      }
    }

    override fun getGenerator(): HtmlGenerator = TODO("Not yet implemented")
    override fun close() = Unit
  }

  class ZipBitmapIterable(
    private val zip: ZipInputStream
  ) : Iterable<Pair<String, Bitmap>> {

    override fun iterator(): Iterator<Pair<String, Bitmap>> {
      return ZipBitmapIterator(zip)
    }

    class ZipBitmapIterator(
      private val zip: ZipInputStream
    ) : Iterator<Pair<String, Bitmap>> {

      private var currentEntry: ZipEntry? = null
      /**
       * Records that nextEntry has already been fetched for the current position. Repeated hasNext
       * calls therefore reuse that entry instead of skipping ahead, and next clears the flag so
       * the following hasNext advances.
       */
      private var checked = false

      override fun hasNext(): Boolean {
        if (!checked) {
          currentEntry = zip.nextEntry
          checked = true
        }
        return currentEntry != null
      }

      /**
       * Expects hasNext to have returned true first. It reads up to the declared entry size, or,
       * when the size is unknown (negative), until read returns -1 at the end of the entry.
       */
      override fun next(): Pair<String, Bitmap> {
        checked = false
        val n = currentEntry!!.name
        val size = currentEntry!!.size
        val byteStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var total = 0
        while (size < 0 || total < size) {
          var len = zip.read(buffer)
          if (len < 0) break
          total += len
          byteStream.write(buffer, 0, len)
        }
        val d = byteStream.toByteArray()
        return n to BitmapFactory.decodeByteArray(d, 0, d.size)
      }
    }
  }

  /**
   * The paper of the cloud printer model named in info, e.g. "MCP-58" gives the 58 mm paper.
   */
  private fun paperOf(info: PrinterInfo): PaperType =
    PrinterConfig(address).setPrinterModel(PrinterModel.valueOf(info.deviceTypeName.uppercase().replace("-", ""))).encodingType

  private companion object {
    /**
     * Print heads of the cloud printers have 8 dots per mm.
     */
    const val DPI = 203
  }

  private object RetryPromptFlow {
    /**
     * Retry supplies true and completes the supplier. Cancel reports an error to it instead of
     * supplying a value.
     */
    fun showRetryDialog(job: RemotePrintJob, msg: String, resolve: Supplier<Boolean>) {
      DialogUtils.showConfirmDialogOptional(job.context, "打印失败," + msg + ",是否重试?", { _, _ ->
        onRetryClicked(resolve)
      }, { _, _ ->
        onCancelClicked(resolve)
      }, false)
    }

    private fun onRetryClicked(resolve: Supplier<Boolean>) {
      resolve.supply(true)
      resolve.complete()
    }

    private fun onCancelClicked(resolve: Supplier<Boolean>) {
      resolve.error(IllegalStateException("打印取消"))
    }
  }
}
