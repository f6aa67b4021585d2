/*
 * Describes one column of a bill detail row: the data key it reads and writes, its header title,
 * the key holding its displayed text, a bit flag that picks its view, display and click kinds, an
 * optional display formula and two permission expressions. clickType, showType and viewType each
 * return the first enum constant whose bit is set in that flag. Items are copied through a Parcel
 * or a JSONArray using the same five fields in the same order. When a picker screen returns,
 * onActivityResult writes the chosen id into key and its name into showKey through FormBinder. The
 * companion object holds the built-in detail-column catalogue and a routine that picks which
 * column titles to show for a given bill type.
 */
package entry

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.bill.BillData
import app.bill.FormBinder
import app.bill.FormulaCalDelegate
import app.bill.SettingsProvider
import com.fensatra.lite.R
import entry.ClickType.DATE
import entry.ClickType.PRICE
import entry.ClickType.SERIAL
import entry.ClickType.STOCK
import entry.ClickType.TRAY
import entry.ClickType.UNIT
import entry.ShowType.COST_PRICE
import entry.ShowType.DATA
import entry.ShowType.DISCOUNT
import entry.ShowType.MONEY
import entry.ShowType.NORMAL_TEXT
import entry.ShowType.NUMBER
import entry.ShowType.TAX
import entry.ViewType.CheckedBox
import entry.ViewType.InputText
import entry.ViewType.Text
import app.order.JsonUtils
import app.order.hasLongFlag
import org.json.JSONArray
import app.util.AppUtils
import app.util.BillLoader
import app.util.ListParcelable
import app.util.ModeFlags

/**
 * key receives the raw value or id and showKey receives the text shown to the user. authKey and
 * clickAuth hold bracketed condition expressions combined with &&, || and !, kept here as plain
 * strings.
 */
data class BillShownItem @JvmOverloads constructor(
    val key: String,
    val title: String,
    val showKey: String,
    val typeFlag: Flag,
    val showFormula: String = "",
    val authKey: String = "",
    val clickAuth: String = ""
)
    : Parcelable {
    /**
     * Computed once at construction: true when any ClickType bit is present in the flag, for
     * example Text + NORMAL_TEXT + STOCK.
     */
    val isClickAble = ClickType.values().any { typeFlag.flag.hasLongFlag(it.flag) }

    /**
     * Reads three strings, a long and a string, the same order writeToParcel writes them. authKey
     * and clickAuth are not in the parcel, so a rebuilt item has them as empty strings. A null
     * string throws at the !! operator.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!,
        Flag(source.readLong()),
        source.readString()!!
    )

    /**
     * Positions 0 to 4 mirror toJsonArray. authKey and clickAuth again fall back to their empty
     * defaults.
     */
    constructor(array: JSONArray) : this(
        JsonUtils.getString(array,0),
        JsonUtils.getString(array, 1),
        JsonUtils.getString(array, 2),
        Flag(JsonUtils.getLong(array, 3)),
        JsonUtils.getString(array, 4)
    )

    /**
     * Call only when isClickAble is true, because first throws NoSuchElementException when no
     * ClickType bit is set. If several bits are set, enum declaration order decides which one
     * wins.
     */
    fun clickType() = ClickType.values().first { typeFlag.flag.hasLongFlag(it.flag) }

    // Writes the picked result back into the bill; returns false for result codes this item does not handle.
    fun onActivityResult(
        billData: BillData,
        delegate: FormBinder,
        requestCode: Int,
        resultCode: Int,
        data: Bundle
    ): Boolean = when (resultCode) {
        // Missing bundle entries are read as an empty string before conversion. Codes 12, 1, 62,
        // 63, 64, 98 and 113 all store a numeric id under key and a name under showKey, each
        // reading its own bundle field names.
        12 -> {
            delegate.writeValue(null, showKey, data.getString("goodsname", ""))
            delegate.writeValue(null, key, AppUtils.toInt(data.getString("goodsno", "")))
            true
        }
        1 -> {
            delegate.writeValue(null, key, AppUtils.toInt(data.getString("往来单位ID", "")))
            delegate.writeValue(null, showKey, data.getString("名称", ""))
            true
        }
        // Writes to the fixed field 序列号 rather than to this item's key or showKey.
        110 -> {
            delegate.writeValue(null, "序列号", data.getString("result", ""))
            true
        }
        // Besides the id and name, this code also blanks 货位管理名称.
        62 -> {
            val id = data.getString("仓库ID", "")
            delegate.writeValue(null, key, AppUtils.toInt(id))
            delegate.writeValue(null, showKey, data.getString("名称", ""))
            delegate.writeValue(null, "货位管理名称", "")
            true
        }
        63 -> {
            val id = data.getString("职员ID", "")
            delegate.writeValue(null, key, AppUtils.toInt(id))
            delegate.writeValue(null, showKey, data.getString("职员信息", ""))
            true
        }
        64 -> {
            val id = data.getString("s_ID", "")
            delegate.writeValue(null, key, AppUtils.toInt(id))
            delegate.writeValue(null, showKey, data.getString("部门名称", ""))
            true
        }
        113 -> {
            delegate.writeValue(null, showKey, data.getString("货位名称", ""))
            val id = data.getString("货位ID", "")
            delegate.writeValue(null, key, AppUtils.toInt(id))
            delegate.writeValue(null, showKey, data.getString("货位名称", ""))
            true
        }
        66 -> {
            // The picked price goes through BigDecimal and is stored as a Double under key.
            delegate.writeValue(null, key, AppUtils.toBigDecimal(data.getString("price", "")).toDouble())
            // The cache key is a fixed prefix plus the bill's ordertypeid, and the cached value is
            // read as a remark column number. Example: with ordertypeid 1 and a cached value of 2,
            // field 备注2 receives 手工选择 followed by the bundle's priceName.
            val index = AppUtils.toBigDecimal(
                BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到" + billData.ordertypeid]
            ).toInt()
            // The remark is written only for ordertypeid 0 or 1 and only when the column number is
            // positive.
            if (index > 0 && (billData.ordertypeid == 0 || billData.ordertypeid == 1)) {
                delegate.writeValue(null, "备注$index", "手工选择" + data.getString("priceName"))
            }
            true
        }
        142 -> {
            // Returns false, writing nothing, when the bundle has no select parcelable or its list
            // is null. The cast to a list of maps is unchecked.
            val selectList = (data.getParcelable<ListParcelable>("select"))?.list as List<Map<*, *>>? ?: return false
            // Builds a comma-separated list with no trailing comma: entries named A and B give
            // "A,B". If the first entry appends nothing, the builder stays empty, so the next
            // entry gets no leading comma.
            val names = selectList.fold(StringBuilder()) { sb, m ->
                if (sb.isEmpty()) {
                    sb.append(m["名称"])
                } else sb.append(',').append(m["名称"])
            }
            delegate.writeValue(null, showKey, names.toString())
            val ids = selectList.fold(StringBuilder()) { sb, m ->
                if (sb.isEmpty()) {
                    sb.append(m["机构ID"])
                } else sb.append(',').append(m["机构ID"])
            }
            delegate.writeValue(null, showKey, names.toString())
            // Unlike the other codes, key here receives the comma-joined id string, not an Int.
            delegate.writeValue(null, key, ids.toString())
            true
        }
        98 -> {
            val id = data.getString("职员ID", "")
            delegate.writeValue(null, key, AppUtils.toInt(id))
            delegate.writeValue(null, showKey, data.getString("职员名称", ""))
            true
        }
        else -> false
    }

    /**
     * Writes the same five fields, in the same order, that constructor(JSONArray) reads back.
     * authKey and clickAuth are not written.
     */
    fun toJsonArray(): JSONArray = JSONArray().also {
        it.put(key)
        it.put(title)
        it.put(showKey)
        it.put(typeFlag.flag)
        it.put(showFormula)
    }

    /**
     * Throws NoSuchElementException if no ShowType bit is set in the flag.
     */
    fun showType() = ShowType.values().first { typeFlag.flag.hasLongFlag(it.flag) }

    /**
     * Created lazily by parser and then kept for the life of this item.
     */
    private var _parse: FormulaCalDelegate? = null
    /**
     * Only the first call's delegate, convert and default build the FormulaCalDelegate. Later
     * calls return that same instance and ignore their arguments.
     */
    fun <R : Any> parser(delegate: FormBinder, convert: SettingsProvider, default: R): FormulaCalDelegate {
        if (_parse == null) {
            _parse = FormulaCalDelegate(
                showFormula,
                showKey,
                delegate,
                convert,
                default
            )
        }
        return _parse as FormulaCalDelegate
    }

    /**
     * Throws NoSuchElementException if no ViewType bit is set in the flag. toString relies on this
     * too.
     */
    fun viewType() = ViewType.values().first { (typeFlag.flag.hasLongFlag(it.flag)) }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must stay aligned with constructor(Parcel), since parcel fields are read
     * back by position.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(title)
        dest.writeString(showKey)
        dest.writeLong(typeFlag.flag)
        dest.writeString(showFormula)
    }

    // authKey and clickAuth take no part in equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so an instance of any subclass is never equal to a
        // BillShownItem.
        if (BillShownItem::class.java != other?.javaClass) return false

        other as BillShownItem

        if (key != other.key) return false
        if (title != other.title) return false
        if (showKey != other.showKey) return false
        if (typeFlag != other.typeFlag) return false
        if (showFormula != other.showFormula) return false

        return true
    }

    /**
     * Hashes the same five fields equals compares, so equal items always produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + showKey.hashCode()
        result = 31 * result + typeFlag.hashCode()
        result = 31 * result + showFormula.hashCode()
        return result
    }

    /**
     * Prints viewType() instead of the raw flag, so it throws for an item that has no ViewType
     * bit.
     */
    override fun toString(): String {
        return "BillShownItem(key='$key', title='$title', showKey='$showKey', typeFlag=${viewType()}, showFormula='$showFormula')"
    }

    companion object {
        /**
         * Used by Android to recreate items from a Parcel through constructor(Parcel).
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BillShownItem> = object : Parcelable.Creator<BillShownItem> {
            override fun createFromParcel(source: Parcel): BillShownItem {
                return BillShownItem(source)
            }

            override fun newArray(size: Int): Array<BillShownItem?> {
                return arrayOfNulls(size)
            }
        }
        @JvmStatic
        fun getBillShowDetails(context: Context, billDate: BillData) : List<String> {
            val items = context.resources.getStringArray(R.array.xsd_detail_items)
                .toMutableList()
            if (billDate.isSpecial()) {
                items.removeAll(listOf("序列号", "备注1", "备注2", "备注3", "源单号"))
            } else if (billDate.ordertypeid == 1) {
                items.add(items.indexOf("赠品") + 1, "库存赠品")
            } else if (billDate.ordertypeid == 14) {
                items.add(items.indexOf("赠品") + 1, "库存赠品")
            } else if (billDate.ordertypeid == 0) {
                // Types 0 and 3 append the four cost columns at the end of the list.
                items.addAll(listOf("成本价", "成本金额", "应计成本费用", "运费税金"))
            } else if (billDate.ordertypeid == 3) {
                items.addAll(listOf("成本价", "成本金额", "应计成本费用", "运费税金"))
            } else if (billDate.ordertypeid == 119) {
                // Type 119 drops the price, tax, warehouse, remark and batch columns, then places
                // 零售金额 right after 零售价.
                items.removeAll(
                    listOf(
                        "单价", "金额",
                        "折扣", "折后单价", "折后金额",
                        "税率", "含税单价", "含税金额",
                        "赠品", "仓库",
                        "库存数量", "备注1", "备注2", "备注3",
                        "批号", "出厂日期", "截止日期", "批次单号", "原单据编号", "保质期", "源单号"
                    )
                )
                items.add(items.indexOf("零售价") + 1, "零售金额")
            } else if (billDate.ordertypeid == 4) {
                items.add(items.indexOf("赠品") + 1, "库存赠品")
                items.removeAll(listOf("源单号"))
            } else if (billDate.ordertypeid == 7) {
                // Type 7 first appends columns and then removes some of them. Outside mode two,
                // the tray-in and tray-out columns it just added are removed again. In mode two
                // they stay.
                items.addAll(listOf("金额", "成本价", "成本金额", "货位(入)", "货位(出)", "库存赠品"))
                if (!ModeFlags.isModeTwo()) {
                    items.removeAll(
                        listOf(
                            "折后单价", "折后金额",
                            "折扣", "税率",
                            "含税单价", "含税金额",
                            "批次单号", "赠品",
                            "货位", "货位(入)", "货位(出)",
                            "仓库"
                        )
                    )
                } else {
                    items.removeAll(
                        listOf(
                            "折后单价", "折后金额",
                            "折扣", "税率",
                            "含税单价", "含税金额",
                            "批次单号", "赠品",
                            "货位", "仓库"
                        )
                    )
                }
            } else if (billDate.ordertypeid == 1002) {
                // Type 1002 discards the resource list and replaces it with a fixed list.
                items.clear()
                items.addAll(
                    listOf(
                        "名称", "编码",
                        "规格", "型号",
                        "数量", "货位",
                        "序列号", "条码", "备注",
                        "批号", "出厂日期", "截止日期", "批次单号",
                        "库存赠品"
                    )
                )
            } else {
                items.removeAll(listOf("源单号"))
            }
            // Runs after every branch. Outside mode two it removes 序列号 and every title starting
            // with 货位, which includes 货位(入) and 货位(出).
            if (!ModeFlags.isModeTwo()) {
                items.removeAll { it == "序列号" || it.startsWith("货位") }
            }
            return items
        }

        /**
         * The catalogue of built-in detail columns. Its titles are the strings getBillShowDetails
         * adds and removes. Some keys appear more than once with a different title: the second 单价
         * and 金额 entries show the value only when [商品零售价] holds, and show *** otherwise. The cost
         * entries divide or show 成本金额 only when both view permissions hold.
         */
        @JvmField
        val SYSTEM_DETAIL_ITEMS = arrayOf(
            BillShownItem(
                "名称", "名称", "名称",
                Text + NORMAL_TEXT
            ),
            BillShownItem(
                "商品编码", "编码", "商品编码",
                Text + NORMAL_TEXT
            ),
            BillShownItem(
                "数量", "数量", "数量",
                InputText + NUMBER,
                authKey = "[允许修改数量]"
            ),
            BillShownItem(
                "单位ID", "单位", "单位名称",
                Text + NORMAL_TEXT + UNIT,
                authKey = "[允许修改单位]"
            ),
            BillShownItem(
                "单价", "单价", "单价",
                InputText + ShowType.PRICE + PRICE,
                authKey = "[允许修改单据单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')",
                clickAuth = "[允许修改单据单价]&&[允许选择价格类型]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "单价", "零售价", "零售单价",
                Text + ShowType.PRICE,
                showFormula = "if([商品零售价]) { [单价] } else {'***'}"
            ),
            BillShownItem(
                "金额", "金额", "金额",
                Text + MONEY
            ),
            BillShownItem(
                "金额", "零售金额", "零售金额",
                Text + MONEY,
                showFormula = "if([商品零售价]) { [金额] } else {'***'}"
            ),
            BillShownItem("规格", "规格", "规格", Text + NORMAL_TEXT),
            BillShownItem("型号", "型号", "型号", Text + NORMAL_TEXT),
            BillShownItem(
                "仓库ID", "仓库", "仓库名称",
                Text + NORMAL_TEXT + STOCK,
                showFormula = "if([仓库ID]>0) {[仓库名称]} else if([outstockid]>0)  {[outstock] }else {[stock]}"
            ),
            BillShownItem(
                "货位ID", "货位", "货位名称", Text + NORMAL_TEXT + TRAY
            ),
            BillShownItem(
                "货位ID1", "货位(入)", "货位名称1", Text + NORMAL_TEXT + TRAY,
                clickAuth = "[inTray]"
            ),
            BillShownItem(
                "货位ID", "货位(出)", "货位名称", Text + NORMAL_TEXT + TRAY,
                clickAuth = "[outTray]"
            ),
            BillShownItem(
                "折扣", "折扣", "折扣",
                InputText + DISCOUNT,
                authKey = "[允许修改折扣]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "折后单价", "折后单价", "折后单价",
                InputText + ShowType.PRICE,
                authKey = "[允许修改折后单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "折后金额", "折后金额", "折后金额",
                InputText + MONEY,
                authKey = "[允许修改折后金额]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "税率", "税率", "税率",
                InputText + TAX,
                authKey = "[允许修改税率]"
            ),
            BillShownItem(
                "含税单价", "含税单价", "含税单价",
                InputText + ShowType.PRICE,
                authKey = "[允许修改含税单价]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "含税金额", "含税金额", "含税金额",
                InputText + MONEY,
                authKey = "[允许修改含税金额]&&(![选赠品时将单价和金额清零]||![赠品])&&([特价]=='')"
            ),
            BillShownItem(
                "应计成本费用", "应计成本费用", "应计成本费用",
                InputText + MONEY,
                authKey = "(![选赠品时将单价和金额清零]||![赠品])&&![商品属性]&&[允许修改应计成本费用]&&[查看成本权限]&&[查看金额权限]"
            ),
            BillShownItem(
                "运费税金", "运费税金", "运费税金",
                InputText + MONEY,
                authKey = "(![选赠品时将单价和金额清零]||![赠品])&&![商品属性]&&[允许修改运费税金]&&[查看成本权限]&&[查看金额权限]"
            ),
            BillShownItem(
                "库存数量", "库存数量", "可用数量",
                Text + NUMBER
            ),
            BillShownItem(
                "可用数量", "可用数量", "可用数量",
                Text + NUMBER
            ),
            BillShownItem("条码", "条码", "条码", Text + NORMAL_TEXT),
            BillShownItem(
                "notes", "备注", "notes",
                InputText + NORMAL_TEXT
            ),
            BillShownItem("批号", "批号", "批号", InputText + NORMAL_TEXT),
            BillShownItem("出厂日期", "出厂日期", "出厂日期", Text + DATA + DATE),
            BillShownItem("保质期截止日期", "截止日期", "保质期截止日期", Text + DATA + DATE),
            BillShownItem("批次单据编号_ID", "批次单号", "批次单据编号_Code", Text + NORMAL_TEXT),
            BillShownItem("保质期", "保质期", "显示保质期", Text + NORMAL_TEXT, "[保质期]+[保质期单位]"),
            BillShownItem("成本价", "成本价", "显示成本", Text + COST_PRICE, "if([查看成本权限]&&[查看金额权限]) {[成本金额]/[数量]} else { '***' }"),
            BillShownItem("成本金额", "成本金额", "显示成本金额", Text + MONEY, "if([查看成本权限]&&[查看金额权限]) { [成本金额] } else {'***'}"),
            BillShownItem("赠品", "赠品", "赠品", CheckedBox.toFlag(), clickAuth = "[允许修改赠品]"),
            BillShownItem("批次赠送标识", "库存赠品", "批次赠送标识", CheckedBox.toFlag()),
            BillShownItem("备注1", "备注1", "备注1", InputText + NORMAL_TEXT),
            BillShownItem("备注2", "备注2", "备注2", InputText + NORMAL_TEXT),
            BillShownItem("备注3", "备注3", "备注3", InputText + NORMAL_TEXT),
            BillShownItem("序列号", "序列号", "序列号", Text + NORMAL_TEXT + SERIAL),
            BillShownItem("源单据编号", "源单号", "源单据编号", Text + NORMAL_TEXT)
        )
        /**
         * An empty array: no built-in main-section items are defined.
         */
        @JvmField
        val SYSTEM_MAIN_ITEMS = arrayOf<BillShownItem>()
    }
}
