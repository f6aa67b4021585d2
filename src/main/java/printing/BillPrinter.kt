/*
 * Turns a bill passed in a Bundle into a print task, either an ESC/POS Bluetooth job or an HTML
 * one, using a saved layout and the user's view permissions. open() runs the whole pipeline in a
 * fixed order. First loadContentMaps fills the permission and key maps. Then resetSettings and
 * loadSettings build the head, body, tail, company and title item lists. Then prepareBillData
 * formats every value into the pages list. Then the builder draws those pages in page order. The
 * shared mutable fields mean one instance should not run two open() calls at the same time.
 */
package printing

import android.content.Context
import android.os.Bundle
import app.network.ApiQueryParams
import app.network.PriceSourceFactory
import app.bill.BillData
import app.bill.BillItem
import printer.Alignment
import printer.PrintBuilder
import printer.BytesItem
import printer.ContentItem
import printer.HtmlTaskBuilder
import printer.TaskBuilder
import printer.ValueSupplier
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BlueToothPrinterSet
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.NumberFormatKt
import app.util.PrefsHelper
import app.order.BundleContext
import app.order.CellContext
import app.order.DataSupply
import app.order.JsonUtils
import core.BluetoothPrintTask.PaperType
import flowext.await
import flowext.awaitFirstOrNull
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * 单据打印实现。
 * 加载权限与模板，填充单据内容并生成打印任务。
 */
open class BillPrinter(
    val context: BaseActivity,
    val address: String,
) : Printer {

    /**
     * The value 3 or above, or hideDate, makes createBuilder choose HtmlTaskBuilder; values 0 to 2
     * index PaperType.
     */
    private var printType = 0 //打印尺寸 0 58mm; 1 80mm; 2 110mm; 3及以上 html
    private var printCount = 1 //打印份数
    private var blankLines = 3 //打印底部空行
    private var headerBlankLines = 2 //打印头部空行
    /**
     * When true, it is passed to every AppUtils.formatNumber call in formatValue.
     */
    private var erasure: Boolean = false
    private var canViewAmount = false // 是否可以查看金额
    private var canViewCost = false // 是否可以查看成本
    /**
     * When true, createBuilder returns the HTML builder, so open() also never reaches the date and
     * cut section.
     */
    private var hideDate = false //隐藏打印日期，并使用非蓝牙输出

    //打印编码
    private var charset: Charset = Charset.forName("GBK")
    /**
     * It is filled once per instance by loadContentMaps, since it is only loaded while empty.
     */
    private val permission = BillLoader.PermissionMap()
    private val headLines = mutableListOf<PrintItem>()// 头
    private val bodyLines = mutableListOf<PrintItem>()// 明细column
    private val tailLines = mutableListOf<PrintItem>()// 尾
    private val companyLines = mutableListOf<PrintItem>()// 单位
    /**
     * These items are drawn by drawLines, split by their head flag into the part above the header
     * and the part below the company block.
     */
    private val itemLines = mutableListOf<PrintItem>()// 标题、图片等

    // [0] 表头； [1] 出库明细； [2] 入库明细； [3] 表尾； [4] 单据公司； [5] 标题或图片等
    private val pages = mutableListOf<List<Map<String, String>>>()

    /**
     * Set this before open(), because open() reads it both when choosing the builder and when
     * deciding whether to print the date.
     */
    fun setHideDate(hideDate: Boolean) {
        this.hideDate = hideDate
    }

    /**
     * 构建打印任务。
     */
    override suspend fun open(bundle: Bundle): Any {
        // This must come first, because prepareBillData reads permission, allowMap and the default
        // key maps that it fills.
        loadContentMaps()
        val billData = BillData(bundle)
        // Clearing before loadSettings is required because loadSettings appends to the line lists;
        // without it, a second open() would print each item twice.
        resetSettings()

        // 应用对应的打印参数与内容
        val models = BlueToothPrinterSet.modelList
        val billPrintModel = billData.bundle.getString("modelKey", "")
        // first() throws NoSuchElementException when no model matches the order type or the given
        // modelKey.
        val model = if (billPrintModel.isEmpty()) {
            models.first { it.id == billData.ordertypeid }
        } else {
            models.first { it.modelKey == billPrintModel }
        }
        loadSettings(model.modelKey)
        prepareBillData(billData)

        // 创建打印builder
        val builder = createBuilder(billData, hideDate)
        // This is an exact class comparison, so a subclass of PrintBuilder would be treated like
        // HTML here and get 3 header columns.
        val blueTooth = PrintBuilder::class.java == builder.javaClass
        // 只有蓝牙打印时才能确定纸张宽度
        val columnsOfPrintHead =
            if (blueTooth) printType / 2 + 1 else DEFAULT_HEADER_TAIL_COLUMNS
        drawLines(builder, true)

        // 打印单据头部
        val headContent = pages.first().first()
        // chunked groups the items into rows, e.g. 5 head items with 3 columns give rows of 3 and
        // 2.
        headLines.chunked(columnsOfPrintHead).forEach { items ->
            val row = builder.newLine(false, -1)
            for (item in items) {
                row.addStyledText(
                    "${item.title}:${headContent[item.title]}",
                    item.isBold,
                    item.isHeighten,
                    false,
                    if (item.isCenter) Alignment.CENTER else Alignment.LEFT,
                    1
                )
            }
        }

        // 打印列头
        if (blueTooth) {
            (builder as PrintBuilder).addFillChar('=')
        }
        // printType is clamped to 2, so PaperType.values() cannot go out of range even for the
        // HTML types 3 and above.
        val columnsOfOneItem = when (PaperType.values()[printType.coerceAtMost(2)]) {
            PaperType.Type58 -> 5
            PaperType.Type80 -> 7
            PaperType.Type110 -> 10
        }
        // The first argument is true only when the body columns fit the paper limit, e.g. 6
        // columns on 58mm (limit 5) gives false.
        val itemsRow = builder.newLine(bodyLines.size <= columnsOfOneItem, -1)
        for (item in bodyLines) {
            itemsRow.addText(item.title)
        }
        // Each detail row below is given the index of this column-header row.
        val indent = builder.rowCount - 1
        if (blueTooth) {
            (builder as PrintBuilder).addFillChar('-')
        }

        // 调拨 打印出库仓库
        if (billData.ordertypeid == 14) {
            builder.addStyledLine("出库仓库", false, false, false, Alignment.CENTER)
        }
        //打印产品
        for ((index, _) in billData.list1.withIndex()) {
            val row = builder.newLine(false, indent)
            // Pages 1 and 2 have one map per list item in the same order, so index lines up with
            // list1 and list2 as filtered in prepareBillData.
            val rowData = pages[1][index]
            for (line in bodyLines) {
                row.addText(rowData[line.title] ?: "")
            }
        }
        // 调拨 打印入库仓库
        if (billData.ordertypeid == 14) {
            builder.addStyledLine("入库仓库", false, false, false, Alignment.CENTER)
        }
        for ((index, _) in billData.list2.withIndex()) {
            val row = builder.newLine(false, indent)
            val rowData = pages[2][index]
            for (line in bodyLines) {
                row.addText(rowData[line.title] ?: "")
            }
        }

        // 打印单据尾
        if (blueTooth) {
            (builder as PrintBuilder).addFillChar('=')
        }
        // Pages 3 and 4 are the single-row tail and company pages, laid out with the same column
        // count as the head.
        val tailContent = pages[3].first()
        tailLines.chunked(columnsOfPrintHead).forEach { items ->
            val row = builder.newLine(false, -1)
            for (item in items) {
                row.addStyledText(
                    "${item.title}:${tailContent[item.title]}",
                    item.isBold,
                    item.isHeighten,
                    false,
                    if (item.isCenter) Alignment.CENTER else Alignment.LEFT,
                    1
                )
            }
        }

        // 打印公司 并分栏
        val companyContent = pages[4].first()
        companyLines.chunked(columnsOfPrintHead).forEach { items ->
            val row = builder.newLine(false, -1)
            for (item in items) {
                row.addStyledText(
                    "${item.title}:${companyContent[item.title]}",
                    item.isBold,
                    item.isHeighten,
                    false,
                    if (item.isCenter) Alignment.CENTER else Alignment.LEFT,
                    1
                )
            }
        }

        // 打印标题等看情况画图或字符
        drawLines(builder, false)

        // 打印时间
        if (blueTooth && !hideDate) {
            // BillUtils.dateTimeFormat formats the current time when open() runs.
            val dateTime = "打印日期:${BillUtils.dateTimeFormat.format(Date())}"
            builder.addText(dateTime)
            val blueToothBuilder = builder as PrintBuilder
            // These blank lines come after the date, before the cut command.
            blueToothBuilder.appendSpaces(blankLines)
            // ESC/POS 切纸指令 GS V 66 100
            blueToothBuilder.addSupply(
                object : ValueSupplier<BytesItem, ByteArray> {
                    override fun supply(t: BytesItem): ByteArray {
                        return byteArrayOf(29, 86, 66, 100)
                    }
                },
                ByteArray(0)
            )
            // It receives the copy count loaded by loadSettings, which defaults to 1.
            blueToothBuilder.setIndent(printCount)
        }

        // The return type is Any, so callers get whatever the chosen TaskBuilder builds.
        return builder.build(null)
    }

    /**
     * 按小数位标志格式化数值，无权限时返回 ***。
     */
    private fun formatValue(forCost: Boolean, decimals: Int, value: String?): String {
        // Flags are tested in the order 8, 4, 1, 2. Each reformats the previous result, and the
        // last matching permission flag decides visibility. Flag 2 only formats and never hides.
        // With decimals 0 the value is only trimmed and always shown.
        var canView = true
        var stringValue = value ?: ""
        if (decimals.hasFlag(8)) {
            stringValue = AppUtils.formatNumber(stringValue, 8, erasure)
            // Flag 8 needs both permissions, whatever forCost is.
            canView = canViewAmount && canViewCost
        }
        if (decimals.hasFlag(4)) {
            stringValue = AppUtils.formatNumber(stringValue, BillUtils.moneyScale, erasure)
            // Callers pass forCost as true when their canView argument is true or the title starts
            // with 成本. So, e.g., decimals 5 (4|1) with canViewAmount true and canViewCost false
            // prints *** for those columns.
            canView = canViewAmount && (!forCost || canViewCost)
        }
        if (decimals.hasFlag(1)) {
            stringValue = AppUtils.formatNumber(stringValue, BillUtils.priceScale, erasure)
            canView = canViewAmount && (!forCost || canViewCost)
        }
        if (decimals.hasFlag(2)) {
            stringValue = AppUtils.formatNumber(stringValue, BillUtils.amountScale, erasure)
        }
        return if (canView) stringValue.trim() else "***"
    }

    /**
     * 从资源中加载默认打印项。
     */
    private fun loadDefaultLines(context: Context, key: String) {
        // getIdentifier returns 0 when no such array exists, so each section below is skipped
        // unless the bill-specific array is present.
        var identifier = context.resources.getIdentifier(
            "${key}_head_default", "array",
            context.packageName
        )
        if (identifier > 0) {
            context.resources.getStringArray(identifier).forEach {
                // The second argument is 0 for head, 1 for body and 2 for tail and company items,
                // and all style flags are off.
                headLines.add(PrintItem(it, 0, false, false, false, false, false, false))
            }
        }
        identifier = context.resources.getIdentifier(
            "${key}_body_default", "array",
            context.packageName
        )
        if (identifier > 0) {
            context.resources.getStringArray(identifier).forEach {
                bodyLines.add(PrintItem(it, 1, false, false, false, false, false, false))
            }
        } else {
            // Only the body has a generic fallback, so an unknown key still prints details but no
            // head, tail or company lines.
            context.resources.getStringArray(R.array.body_default).forEach {
                bodyLines.add(PrintItem(it, 1, false, false, false, false, false, false))
            }
        }
        identifier = context.resources.getIdentifier(
            "${key}_tail_default", "array",
            context.packageName
        )
        if (identifier > 0) {
            context.resources.getStringArray(identifier).forEach {
                tailLines.add(PrintItem(it, 2, false, false, false, false, false, false))
            }
            // Company defaults are added only when a tail array exists for this key.
            context.resources.getStringArray(R.array.company_default).forEach {
                companyLines.add(PrintItem(it, 2, false, false, false, false, false, false))
            }
        }
    }

    /**
     * 构建打印输出对象。
     */
    protected open fun createBuilder(data: BillData, hide: Boolean): TaskBuilder {
        // Bluetooth output needs a paper size of 0 to 2 and hide false. The builder then gets that
        // paper type, the charset and headerBlankLines leading blank lines.
        val printer = if (printType < 3 && !hide) {
            val builder = PrintBuilder(address)
            builder.setType(PaperType.values()[printType])
            builder.setCharset(charset)
            builder.appendSpaces(headerBlankLines)
            builder
        } else {
            HtmlTaskBuilder()
        }
        return printer
    }

    /**
     * 填充明细内容。
     */
    protected fun fillGoodsContent(
        canView: Boolean, list: List<BillItem>,
        contentKeys: Map<String, List<String>> = defaultItemMap
    ) {
        // Each call appends exactly one page, so the order of calls in prepareBillData fixes the
        // page indexes that open() reads.
        val pageItems = mutableListOf<MutableMap<String, String>>()
        list.forEachIndexed { index, item ->
            val rowData = mutableMapOf<String, String>()
            for (column in bodyLines) {
                val keys = contentKeys[column.title] ?: emptyList()
                // The first element of the key list is read as the decimal flag. It is also tried
                // as a lookup key by firstKey below.
                val scale = AppUtils.toInt(keys.firstOrNull())
                val firstKey =
                    keys.firstOrNull { !BillUtils.isEmptyValue(item[it]) }
                val srcValue = firstKey?.let { item[it] }
                rowData[column.title] = when (column.title) {
                    "序号" -> formatValue(canView, 0, (index + 1).toString())
                    "客户名称" -> "${index + 1}:${item[column.title]}"
                    "保质期" -> {
                        val unit = BillUtils.nullToEmpty(item["保质期单位"])
                        // The shelf-life value is followed directly by its unit, which is empty
                        // when the unit is absent.
                        BillUtils.concatObjects(srcValue, unit)
                    }

                    "名称" -> {
                        var x = BillUtils.concatObjects(srcValue?.toString())
                        if (AppUtils.isTrue(item["赠品"])) {
                            // Gift items get "(赠品)", and items with a special-price value get that
                            // value in brackets, after the name.
                            x = BillUtils.concatObjects(x, '(', "赠品", ')')
                        }
                        if (!BillUtils.isEmptyValue(item["特价"])) {
                            x = BillUtils.concatObjects(x, '(', BillUtils.nullToEmpty(item["特价"]), ')')
                        }
                        x
                    }

                    else -> {
                        val prefix =
                            canView || column.title.startsWith("成本")
                        formatValue(prefix, scale, srcValue?.toString())
                    }
                }
            }
            pageItems.add(rowData)
        }

        pages.add(pageItems)
    }

    /**
     * 填充表头/表尾内容。
     */
    protected fun fillHeadTailContent(
        canView: Boolean, list: List<PrintItem>,
        supply: DataSupply,
        contentKeys: Map<String, List<String>> = defaultContentMap,
    ) {
        // The same flag-and-fallback key lookup as fillGoodsContent applies, but values come from
        // the DataSupply instead of a bill item.
        val rowData = mutableMapOf<String, String>()
        for (item in list) {
            val keys = contentKeys[item.title] ?: emptyList()
            val scale = AppUtils.toInt(keys.firstOrNull())//小数位标志
            val firstKey =
                keys.firstOrNull { supply.get(it) != null } //获取源表头Key
            val srcValue = firstKey?.let { supply.get(it).toString() } // 金额等
            rowData[item.title] = when (item.title) {
                "会员卡卡号" -> {
                    // Whether the card number is shown depends on the loaded permission entry;
                    // otherwise it is replaced by ***.
                    if (permission.get("会员卡--单据显示编号") as Boolean) {
                        srcValue.toString()
                    } else {
                        "***"
                    }
                }

                "审核人" -> srcValue?.replace("其它职员", "多级审核") ?: ""

                else -> {
                    val showCost = canView || item.title.startsWith("成本")
                    formatValue(showCost, scale, srcValue)
                }
            }
        }
        // The page is wrapped in a one-element list, which is why open() reads it with first().
        pages.add(listOf(rowData))
    }

    /**
     * 重置打印参数。
     */
    protected fun resetSettings() {
        // headerBlankLines and charset are not reset here; loadSettings sets both in each of its
        // branches.
        headLines.clear()
        bodyLines.clear()
        tailLines.clear()
        companyLines.clear()
        itemLines.clear()
        printCount = 1
        blankLines = 3
        printType = 0
        erasure = false
    }

    /**
     * 准备打印数据。
     */
    protected fun prepareBillData(billData: BillData) {
        // Without this clear, pages from an earlier open() would stay in front and shift every
        // index that open() reads.
        pages.clear()

        // 只保留显示类型为空或为账户明细的明细
        if (billData.ordertypeid in intArrayOf(101, 100)) {
            // For order types 100 and 101, only items with no display type or the 账户明细 type are
            // kept. The filtered list replaces list1, so the sums and rows below use it.
            val filtered = (billData.list1 as List<BillItem>).filter {
                BillUtils.isEmptyValue(it["显示类型"]) || "账户明细" == it["显示类型"]
            }
            billData.list1 = filtered
        }

        val sumValues = AppUtils.sumOrderTotals(billData.list1) as Map<String, BigDecimal>
        var totalQuantity = sumValues["number"]?.toDouble() ?: 0.0
        // A sale that is not a return starts from the pre-discount total; every other case uses
        // the discounted total.
        var idagemoney = if (billData.isSale && !billData.isReturn) {
            sumValues["totalmoney"] ?: BigDecimal.ZERO
        } else {
            sumValues["totaldismoney"] ?: BigDecimal.ZERO
        }
        val costmoney = sumValues["cosmoney"] ?: BigDecimal.ZERO
        val yidagemoney = sumValues["totalmoney"] ?: BigDecimal.ZERO
        val cyidagenum = sumValues["yanhuonum"] ?: BigDecimal.ZERO
        val gmoney = sumValues["gifsmoney"] ?: BigDecimal.ZERO
        val incTaxmoney = sumValues["incTaxmoney"] ?: BigDecimal.ZERO

        val sumInItems = AppUtils.sumOrderTotals(billData.list2) as Map<String, BigDecimal>
        totalQuantity += sumInItems["number"]?.toDouble() ?: 0.0
        // Inbound discounted totals are subtracted. For a non-sale with outbound 100 and inbound
        // 30, 总金额 becomes 70.
        idagemoney = idagemoney.subtract(
            sumInItems["totaldismoney"] ?: BigDecimal.ZERO
        )
        // These bundle entries are what the head and tail lookups read through BundleContext, so
        // they must be written before fillHeadTailContent runs.
        billData.bundle.putString(
            "总条目",
            (billData.list1.size + billData.list2.size).toString()
        )
        billData.bundle.putString("总金额", NumberFormatKt.formatDecimal(idagemoney, BillUtils.rateScale))
        billData.bundle.putString(
            "总数量",
            NumberFormatKt.formatDouble(totalQuantity, BillUtils.amountScale)
        )
        // A value already present in the bundle is kept, and only a missing one is set to the
        // total quantity.
        if (!billData.bundle.containsKey("未执行数量")) {
            billData.bundle.putString(
                "未执行数量",
                NumberFormatKt.formatDouble(totalQuantity, BillUtils.amountScale)
            )
        }
        billData.bundle.putString("成本金额", NumberFormatKt.formatDecimal(costmoney, BillUtils.rateScale))
        var money = incTaxmoney
        // 运费：销售且非退货时加上，否则减去
        if (billData.isSale && !billData.isReturn) {
            // agentMoney is added for sales that are not returns and subtracted otherwise. E.g.
            // 200 with 10 gives 210 or 190 as 成交金额.
            money = money.add(BigDecimal.valueOf(billData.agentMoney))
        } else {
            money = money.subtract(BigDecimal.valueOf(billData.agentMoney))
        }
        billData.bundle.putString("成交金额", NumberFormatKt.formatDecimal(money, BillUtils.rateScale))
        billData.bundle.putString("合计金额", NumberFormatKt.formatDecimal(idagemoney, BillUtils.rateScale))
        billData.bundle.putString("验货总数", AppUtils.formatAmountScale(cyidagenum, BillUtils.amountScale))
        billData.bundle.putString("赠品金额", NumberFormatKt.formatDecimal(gmoney, BillUtils.rateScale))
        billData.bundle.putString("折前金额", NumberFormatKt.formatDecimal(yidagemoney, BillUtils.rateScale))
        billData.bundle.putString("含税金额", NumberFormatKt.formatDecimal(incTaxmoney, BillUtils.rateScale))
        billData.bundle.putString("account", billData.cashBankName)
        //付款金额
        billData.bundle.putString("paymoney", NumberFormatKt.formatDecimal(billData.cashAccountTotal, BillUtils.rateScale))
        billData.bundle.putString("costaccount", billData.costBankName)
        billData.bundle.putString(
            "costpaymoney",
            NumberFormatKt.formatDecimal(billData.costAccountTotal, BillUtils.rateScale)
        )

        // 头部
        val hasPrice = billData.isReturn || billData.hasPrice()
        fillHeadTailContent(hasPrice, headLines, BundleContext(billData.bundle))

        //填充仓库名称
        val outStockName = if (billData.isOutbound(0)) billData.outstock else billData.stock
        // Outbound bills (isOutbound(0)) use the outbound warehouse for list1, and others use the
        // main stock.
        val outStockId = if (billData.isOutbound(0)) billData.outstockid else billData.storeid
        // 仓库名称替换
        (billData.list1 as List<BillItem>).filter { AppUtils.toInt(it["仓库ID"]) <= 0 }.forEach { item ->
                item["仓库名称"] = outStockName
                // Only items whose 仓库ID parses to 0 or less are changed, and list2 items always
                // get the main stock.
                item["仓库ID"] = outStockId.toString()
            }
        (billData.list2 as List<BillItem>).filter { AppUtils.toInt(it["仓库ID"]) <= 0 }.forEach { item ->
                item["仓库名称"] = billData.stock
                item["仓库ID"] = billData.storeid.toString()
            }

        // 明细
        fillGoodsContent(hasPrice, billData.list1 as List<BillItem>)
        // The second call adds page 2 right after page 1, and it must stay after the head call and
        // before the tail call to keep the page indexes.
        fillGoodsContent(hasPrice, billData.list2 as List<BillItem>)

        // 尾部数据
        fillHeadTailContent(hasPrice, tailLines, BundleContext(billData.bundle))
        // 公司属性数据
        fillHeadTailContent(billData.isReturn, companyLines, CellContext(allowMap))

        // 标题/分割线等
        val titleRow = mutableMapOf<String, String>()
        for (item in itemLines) {
            // Title items map to themselves, forming page 5; open() draws these through drawLines
            // rather than reading this page.
            titleRow[item.title] = item.title
        }
        pages.add(listOf(titleRow))
    }

    /**
     * 载入权限与内容映射数据。
     */
    protected suspend fun loadContentMaps() {
        // The two permission flags are true only when the result holds exactly true; any other
        // value leaves them false.
        if (permission.isEmpty()) {
            val result = BillLoader(context, "ordergoods").fetchFlow().await()
            permission.putAll(result)
            canViewAmount = result["查看金额权限"] == true
            canViewCost = result["查看成本权限"] == true
        }
        // allowMap is in the companion object, so it is filled once per process. A null response
        // leaves it empty, and the query runs again on the next open().
        if (allowMap.isEmpty()) {
            // 1：多网络数据源
            val response = PriceSourceFactory.create(context, 1)
                .querySqlData(104, ApiQueryParams("", BaseApplication.getUserID()))
                .toFlow()
                .awaitFirstOrNull()
            response?.toMapList()?.forEach { item ->
                val content = BillUtils.nullToEmpty(item.get("content"))
                    .replace("：", "").trim()
                val value = BillUtils.nullToEmpty(item.get("ifallow"))
                allowMap[content] = value
            }
        }

        // Each resource entry is split on "|": the first token is the title and the rest is the
        // key list, whose first element is the decimal flag.
        if (defaultContentMap.isEmpty()) {
            context.resources.getStringArray(R.array.print_content_main).forEach {
                val token = it.split("|")
                defaultContentMap.put(token[0], token.subList(1, token.size))
            }
            // The item map is filled only together with the content map, both guarded by the
            // content map being empty.
            context.resources.getStringArray(R.array.print_content_item).forEach {
                val token = it.split("|")
                defaultItemMap.put(token[0], token.subList(1, token.size))
            }
        }
    }

    /**
     * 从持久化配置恢复打印设置。
     */
    protected fun loadSettings(key: String) {
        // A missing preference gives an empty string, which JSONObject rejects with JSONException,
        // so the defaults branch runs.
        val json = PrefsHelper.getString(context, key, "")
        try {
            val unit = JSONObject(json)
            // All five arrays are parsed before anything is added, so a missing array aborts
            // before any list changes.
            val lines = (0 until 5).map { i ->
                val array = unit.getJSONArray(BlueToothPrinterSet.SAVED_KEYS[i])
                JsonUtils.toObjects(array).map { PrintItem.fromJson(it) }
            }
            headLines.addAll(lines[0])
            bodyLines.addAll(lines[1])
            tailLines.addAll(lines[2])
            companyLines.addAll(lines[3])
            itemLines.addAll(lines[4])
            printCount = JsonUtils.getInt(unit, "printNum", 1);
            blankLines = JsonUtils.getInt(unit, "blankNum", 3);
            // The header blank count falls back to 1 here and in the catch branch, not the field's
            // initial 2.
            headerBlankLines = JsonUtils.getInt(unit, "headerBlankNum", 1)
            printType = JsonUtils.getInt(unit, "printType")
            erasure = JsonUtils.getBoolean(unit, "erasure")
            charset = Charset.forName(JsonUtils.optString(unit, "charset", "GBK"))
        } catch (e: JSONException) {
            // Default lines come from resources keyed by the same model key, and the settings
            // return to 58mm, one copy, and GBK.
            loadDefaultLines(context, key)
            printCount = 1
            blankLines = 3
            headerBlankLines = 1
            printType = 0
            erasure = false
            charset = Charset.forName("GBK")
        }
    }

    /**
     * 打印标题区的附加项（图片、文字等）。
     */
    protected fun drawLines(builder: TaskBuilder, isHead: Boolean) {
        // It is called with true before the header and with false after the company block, so each
        // title item is drawn once.
        itemLines.filter { it.head == isHead }.forEach {
            if (it.isQrCode()) {
                builder.addQrCode(it.title, -1, -1)
            } else if (it.isImage()) {
                // Images are looked up by title in the app's external printImages folder.
                val pngFile = File(context.getExternalFilesDir("printImages"), it.title)
                if (pngFile.exists()) {
                    //加载png文件并打印
                    builder.addImage(
                        object : ValueSupplier<ContentItem, ByteArray> {
                            // The file is read only when the builder asks for the bytes, and use
                            // closes the stream afterwards.
                            override fun supply(t: ContentItem): ByteArray {
                                return FileInputStream(pngFile).use { stream ->
                                    stream.readBytes()
                                }
                            }
                        },
                        -1,
                        -1
                    )
                } else {
                    // A missing image prints a notice with its title instead of failing the task.
                    builder.addText("${it.title}图片已丢失")
                }
            } else {
                builder.addStyledLine(
                    it.title,
                    it.isBold,
                    it.isHeighten,
                    false,
                    if (it.isCenter) Alignment.CENTER else Alignment.LEFT
                )
            }
        }
    }

    /**
     * This lets subclasses read the copy count loaded by loadSettings.
     */
    protected fun getPrintCount(): Int {
        return this.printCount
    }

    /**
     * It is true only when every bit of value is set, e.g. 5.hasFlag(4) is true and 5.hasFlag(2)
     * is false.
     */
    private fun Int.hasFlag(value: Int) = this.and(value) == value

    companion object {
        private const val DEFAULT_HEADER_TAIL_COLUMNS = 3
        @JvmField
        val allowMap = mutableMapOf<String, String>()
        private val defaultContentMap: MutableMap<String, List<String>> = mutableMapOf()
        private val defaultItemMap: MutableMap<String, List<String>> = mutableMapOf()
    }
}
