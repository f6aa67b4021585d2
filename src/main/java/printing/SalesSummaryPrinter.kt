/*
 * Builds a printable sales and payment summary from a bundle, either for a cloud printer
 * (`remote`) or for a local printer at `address`. In remote mode, `address` holds JSON describing
 * the printer, which gives the printer model and the cloud arguments. Both modes print the same
 * title, date header, one row per list item and totals footer. Separator lines and the print date
 * are added only in local mode, and the built result is returned.
 */
package printing

import android.os.Bundle
import com.google.gson.Gson
import config.ConnectType
import config.PrinterModel
import core.BluetoothPrintTask.PaperType
import entry.PrinterInfo
import app.network.PrinterApi
import printer.PrintBuilder
import printer.PrinterConfig
import app.util.AppUtils
import app.util.BillUtils
import app.util.ListParcelable
import java.util.Date
import java.util.Locale

/**
 * 销售收款汇总单
 */
class SalesSummaryPrinter(
    private val address: String,
    private val remote: Boolean
) : Printer {

    override suspend fun open(bundle: Bundle): Any {
        // These labels serve two purposes: they are the printed captions and also the keys used to
        // read values from the bundle or from each row map.
        val head = arrayOf<String>("开始日期", "结束日期")
        val body = arrayOf<String>("客户名称", "销售金额", "实收金额", "欠款金额", "整单优惠")
        val footer = arrayOf<String>("销售金额合计", "实收金额合计", "欠款金额合计", "整单优惠合计")
        val parcelable: ListParcelable? =
            bundle.getParcelable("list")
        val list = parcelable?.list
        val builder: PrintBuilder
        if (remote) {
            val info = Gson().fromJson(
                address,
                PrinterInfo::class.java
            )
            // The device type name is upper-cased and its hyphens are removed to get an enum name;
            // for example, "ab-12" becomes "AB12". `valueOf` throws if no constant matches.
            val pm = PrinterModel.valueOf(
                info.deviceTypeName.uppercase(Locale.ROOT).replace(
                    "-",
                    ""
                )
            )
            val config =
                PrinterConfig(com.fensatra.t1fxzyb.activity.BaseApplication.getCloudPrintUrl() + "PrintRichHtmlCode")
                    .setConnectType(ConnectType.WLAN)
                    .setPrinterModel(pm)
            // paperWidth is set only for the 110 mm models. Other models leave it null. Mask 8|64:
            // the app id and the custom parameters take their defaults.
            val mapper = CloudPrinterArgs(
                info.deviceId,
                System.currentTimeMillis().toString(),
                PrinterApi.PrinterApiProvider.INSTANCE.getAccessToken(),
                "", 1, if (config.encodingType == PaperType.Type110) 93 else null,
                null, 72, null
            )
            builder = PrintBuilder.create(config, mapper)
        } else {
            builder = PrintBuilder(address)
        }
        builder.addStyledLine(
            "销售收款汇总",
            true, true,
            false, printer.Alignment.CENTER
        )
        val notRemote = !remote
        // "printType" is an ordinal into `PaperType` and defaults to 0. A value outside the enum's
        // range throws.
        builder.withType(
            PaperType.values()[
                bundle.getInt("printType", 0)
            ]
        )
        for (i in head.indices) {
            val k = head[i]
            builder.addText(
                k + ":" +
                        bundle.getString(
                            k,
                            ""
                        )
            )
        }
        if (notRemote) builder.addFillChar('=')
        builder.newLine(false, -1) {
            for (k in body) it.addText(k)
        }
        if (notRemote) {
            builder.addFillChar('-')
        }
        // A missing list prints no rows. Each item must be a map keyed by the `body` labels. The
        // first column is shown as text with null as empty, and the other columns go through
        // `formatString`.
        list?.forEach { item ->
            val bodyData = item as Map<String, Any?>
            builder.newLine(false, -1) {
                var pos = 0
                for (k in body) {
                    if (pos == 0) it.addText(
                        BillUtils.nullToEmpty(
                            bodyData[k]
                        )
                    ) else it.addText(
                        AppUtils.formatString(bodyData[k])
                    )
                    pos++
                }
            }
        }
        if (notRemote) {
            builder.addFillChar('=')
        }
        // Footer totals are read from the bundle by label. A missing total becomes an empty string
        // before formatting.
        for (k in footer) {
            builder.addText(
                k + ":" +
                        AppUtils.formatString(
                            bundle.getString(
                                k,
                                ""
                            )
                        )
            )
        }
        if (notRemote) {
            builder.addFillChar('=')
            builder.addText(
                "打印日期:" + BillUtils.dateTimeFormat.format(
                    Date()
                )
            )
            builder.appendSpaces(2)
        }
        return builder.build(null)
    }
}
