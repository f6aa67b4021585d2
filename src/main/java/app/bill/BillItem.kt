/*
 * Models one bill line whose fields all live in a backing map, and wires the arithmetic that keeps
 * those fields consistent while a user edits them. Each property reads and writes the map entry of
 * the same name. bindCalculations registers interceptors that round typed text to fixed scales,
 * after-hooks that react to writes, and FormulaCalDelegate instances that recompute totals forward
 * from price, discount, tax rate and quantity. Editing a derived price or total instead goes
 * through bindReverse, which solves the formula chain backwards for either the discount or the
 * unit price. Cost rules depend on the bill type, and applyPriceMap loads a fetched price record
 * into the same map.
 */
package app.bill

import android.content.Context
import androidx.lifecycle.Lifecycle
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import java.math.BigDecimal
import java.util.HashMap

class BillItem : MapBackedItem {

    constructor(map: MutableMap<String, Any>) : super(map)
    /**
     * HashMap(item) makes a shallow copy of the other item's map, so top-level writes to either
     * item don't reach the other, while nested values such as Units are shared.
     */
    constructor(item: BillItem) : this(HashMap(item))

    // Each property reads and writes the map entry named after the property.
    override var 可用数量: Double by this
    var 库存数量: Double by this
    override val 商品ID: Int by this
    override val 名称: String by this
    override val 商品编码: String by this
    val 规格: String by this
    val 型号: String by this
    var 条码: String by this
    override val 成本算法: String by this
    val 保质期: String by this
    val 产地: String by this
    var 税率: Double by this
    override var 成本价: Double by this
    /**
     * When this is non-empty, the discount range checks in the 折扣 interceptor, bindReverse and
     * RangeValidator don't warn.
     */
    override var 特价: String by this
    override val 批次: String by this
    var 备注1: String by this
    override var 赠品: Boolean by this
    override var 仓库ID: Int by this
    override var 仓库名称: String by this
    override var ListID: Int by this
    override var 单位ID: Int by this
    var 单位名称: String by this
    override var 换算率: Double by this
    override var 批号: String by this
    override var 出厂日期: String by this
    var 保质期截止日期: String by this
    var 单价: Double by this
    override var 数量: Double by this
    override var 金额: Double by this
    var 折扣: Double by this
    var 折后单价: Double by this
    var 折后金额: Double by this
    override var 成本金额: Double by this
    var 第二计量单位ID: Int by this
    var 第二计量单位: String by this
    var 第二换算率: Double by this
    var 第二计量数量: Double by this
    override var Units: List<*> by this
    var notes: String by this
    /**
     * bindLifecycle passes this value, as a string, as the key when it creates the flow.
     */
    var pos: Int by this
    override var 序列号: String by this
    var List_ID: Int by this
    var Bill_ID: Int by this
    var 货位名称: String by this
    override var 货位ID: Int by this
    var 货位名称1: String by this
    var 货位ID1: Int by this
    var 保质期单位: String by this
    var 批次单据编号_ID: Int by this
    var 批次单据编号_Code: String by this
    var 源单据编号: String by this
    var 含税单价: Double by this
    var 含税金额: Double by this
    var 备注2: String by this
    var 备注3: String by this
    override var 序列号管理ID: Int by this
    var 验货数量: Double by this
    override var inTray: Boolean by this
    override var outTray: Boolean by this
    override val 批号及保质期管理: Boolean by this
    override var 应计成本费用: Double by this
    override var 运费税金: Double by this
    val 商品属性: Int by this
    /**
     * When true, applyPriceMap sets 成本价 to 0.0 instead of reading it from the price record.
     */
    var 批次赠送标识: Boolean by this

    /**
     * Because of the safe calls, nothing is created or subscribed when delegate is null.
     */
    fun bindLifecycle(lifecycle: Lifecycle) {
        val flow = delegate?.createFlow(this, pos.toString())
        flow?.subscribe(lifecycle)
    }

    /**
     * Registers every conversion and recalculation hook for this item. maxDiscount and the minimum
     * read below bound the accepted discount. permission decides that minimum, and whether editing
     * a derived value solves for the discount or for 单价.
     */
    fun bindCalculations(context: Context, maxDiscount: Double, billData: BillData, permission: Map<String, Any?>) {
        clearAll()
        val billType = billData.ordertypeid
        // The minimum comes from the scale cache only when the 允许最低折扣 entry is exactly true. A
        // missing cache entry or any other permission value gives 0.0, so the lower bound then
        // only rejects negative discounts.
        val minDiscount = if (permission["允许最低折扣"] == true) {
            (BillLoader.getScaleCache()["允许修改折扣$billType"] as Double?) ?: 0.0
        } else {
            0.0
        }
        if (BillUtils.hasSerialManagement(this, billType)) {
            // Writing 序列号 raises 数量 to the serial count when that count is larger, or sets it
            // whenever serial entry is required. For example, a quantity of 2 with three serials
            // becomes 3.
            after("序列号") { _: String?, n: String ->
                val count = BillUtils.serialCount(n)
                if (count > 数量 || BillUtils.requiresSerialEntry(this, billType)) {
                    数量 = count.toDouble()
                }
            }
        }
        // Typed quantity is rounded to amountScale. Outside bill type 1002, a value below the
        // serial count shows a toast and the serial count is kept. Otherwise flag 2048 is set and
        // the typed value is used, capped at the serial count when serial entry is required. For
        // example, typing 5 with 3 serials gives 3.
        intercept<Any>("数量") { _, n ->
            var count = BillUtils.serialCount(序列号).toDouble()
            if (count > AppUtils.parse(n, BillUtils.amountScale).toDouble() && billType != 1002) {
                DialogUtils.showToast(context, "输入数量低于序列号数量")
            } else {
                billData.addFlags(2048)
                val quantity = AppUtils.parse(n, BillUtils.amountScale).toDouble()
                count = if (BillUtils.requiresSerialEntry(this, billData.ordertypeid)) {
                    Math.min(quantity, count)
                } else {
                    quantity
                }
            }
            count
        }
        // Price, tax rate and amount edits below each set flag 2048 and are rounded to their own
        // scale.
        intercept<Any>("单价") { _, n ->
            billData.addFlags(2048)
            AppUtils.parse(n, BillUtils.priceScale).toDouble()
        }
        intercept<Any>("税率") { _, n ->
            billData.addFlags(2048)
            AppUtils.parse(n, BillUtils.rateScale).toDouble()
        }
        // A discount outside minDiscount..maxDiscount shows a message and keeps the old value (0.0
        // when there is none), unless 特价 is non-empty. For example, with bounds 80..100, typing 75
        // shows the lower-limit message and leaves 折扣 unchanged.
        intercept<Any>("折扣") { old, n ->
            val discount = AppUtils.parse(n, BillUtils.discountScale).toDouble()
            if (特价.isEmpty() && (discount > maxDiscount || discount < minDiscount)) {
                showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                old ?: 0.0
            } else {
                billData.addFlags(2048)
                discount
            }
        }
        intercept<Any>("金额") { _, n ->
            billData.addFlags(2048)
            AppUtils.parse(n, BillUtils.moneyScale).toDouble()
        }
        // Any nonzero amount or discounted amount written clears the gift flag (the value written:
        // the other one may not be worked out again yet).
        val onAmountChanged: (Any?, Any?) -> Unit = { _, n ->
            if (赠品 && AppUtils.toBigDecimal(n).toDouble() != 0.0) {
                赠品 = false
            }
        }
        after("金额", onAmountChanged)
        after("折后金额", onAmountChanged)
        // Supplies each formula variable by reading the entry of that name from this item's map as
        // a BigDecimal; the index argument is not used.
        val resolver = object : SettingsProvider {
            override fun getValue(key: String, index: Int): Any? {
                return readValue(BigDecimal::class.java, null, key)
            }

            override fun getSetting(key: String, defaultValue: Int) = key to defaultValue
        }
        // A manually typed price is recorded as the price source in the configured note field
        setListener("单价") { _, _, _ ->
            val index = AppUtils.toBigDecimal(
                BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到$billType"]
            ).toInt()
            // Only bill types 0 and 1 record the source, and only when the cached column index is
            // positive. The index picks the note field, so 2 writes 备注2.
            if (index > 0 && (billType == 1 || billType == 0)) {
                writeValue(null, "备注$index", "手工录入")
            }
        }
        // When true, editing 折后单价, 折后金额, 含税单价 or 含税金额 solves for 折扣; otherwise it solves for 单价.
        val reverseDiscount = permission["录入单据时，折后金额改变后自动反算折扣（不勾选此项，则自动反算单价）"] == true
        val zero = BigDecimal.ZERO
        // 金额 is 单价*数量. reverseDiscount is always false here, so editing 金额 solves for 单价: 金额 100
        // with 数量 4 gives 单价 25.
        bindReverse(
            context, maxDiscount, minDiscount, "金额", BillUtils.moneyScale, false,
            FormulaCalDelegate("[单价]*[数量]", "金额", this, resolver, zero).setListening()
        )
        // One 折后单价 formula is shared by the three chains below, so each of them ends by solving
        // this formula for 折扣 or 单价.
        val discountedPrice = FormulaCalDelegate("[单价]*[折扣]/100", "折后单价", this, resolver, zero).setListening()
        bindReverse(context, maxDiscount, minDiscount, "折后单价", BillUtils.priceScale, reverseDiscount, discountedPrice)
        bindReverse(
            context, maxDiscount, minDiscount, "折后金额", BillUtils.moneyScale, reverseDiscount, discountedPrice,
            FormulaCalDelegate("[折后单价]*[数量]", "折后金额", this, resolver, zero).setListening()
        )
        // The 含税 chains run through 折后单价, so a tax-inclusive edit is solved back to the discounted
        // price before reaching 折扣 or 单价. With 税率 13, a 含税单价 of 113 becomes a 折后单价 of 100.
        val taxedPrice = FormulaCalDelegate("[折后单价]*(100+[税率])/100", "含税单价", this, resolver, zero).setListening()
        bindReverse(
            context, maxDiscount, minDiscount, "含税单价", BillUtils.priceScale, reverseDiscount,
            discountedPrice, taxedPrice
        )
        bindReverse(
            context, maxDiscount, minDiscount, "含税金额", BillUtils.moneyScale, reverseDiscount,
            discountedPrice, taxedPrice,
            FormulaCalDelegate("[含税单价]*[数量]", "含税金额", this, resolver, zero).setListening()
        )
        intercept<Any>("成本金额") { _, n -> AppUtils.parse(n, BillUtils.moneyScale).toDouble() }
        bindCost(context, billData, resolver)
    }

    // Editing [key] recomputes either the discount or the unit price backwards through [formulas]
    private fun bindReverse(
        context: Context,
        maxDiscount: Double,
        minDiscount: Double,
        key: String,
        scale: Int,
        reverseDiscount: Boolean,
        vararg formulas: FormulaCalDelegate
    ) {
        // The before-hook returns false when the text is non-empty but not numeric, or when the
        // solved discount is finite and outside the bounds. The message appears only when 特价 is
        // empty and the value is positive. An infinite or NaN discount passes the hook.
        if (reverseDiscount) {
            before<Any>(key) { _, n ->
                val discount = solve(AppUtils.parse(n, scale), "折扣", *formulas).toDouble()
                if (特价.isEmpty() && AppUtils.toBigDecimal(n).toDouble() > 0.0 &&
                    (discount > maxDiscount || discount < minDiscount)
                ) {
                    showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                }
                !((n.toString().isNotEmpty() && !AppUtils.isNumeric(n)) ||
                    (!discount.isInfinite() && !discount.isNaN() && !(minDiscount <= discount && discount <= maxDiscount)))
            }
        }
        intercept<Any>(key) { _, n -> AppUtils.parse(n, scale).toDouble() }
        // Once the edit is stored, one of two writes follows. A solved discount rounded to
        // discountScale is written only when it is positive, so zero or negative results leave 折扣
        // as it was. A solved price rounded to priceScale is written only when it differs from the
        // current 单价.
        setListener(key) { _, _, n ->
            if (reverseDiscount) {
                val discount = AppUtils.format(
                    solve(AppUtils.parse(n, scale), "折扣", *formulas), BillUtils.discountScale
                ).toDouble()
                if (discount > 0.0) {
                    折扣 = discount
                }
            } else {
                val oldPrice = 单价
                val price = AppUtils.format(
                    solve(AppUtils.parse(n, scale), "单价", *formulas), BillUtils.priceScale
                ).toDouble()
                if (oldPrice != price) {
                    单价 = price
                }
            }
        }
    }

    /**
     * Picks how cost follows from the other fields by bill type. Types 5 and 151 derive 成本价 from
     * the discounted price, and types 0 and 3 derive 成本金额 from the totals and then 成本价 from it.
     * Every other type only computes 成本金额 from 成本价. In the (1-[商品属性]) factors, a 商品属性 of 1 makes
     * the derived cost 0.
     */
    private fun bindCost(context: Context, billData: BillData, resolver: SettingsProvider) {
        val zero = BigDecimal.ZERO
        // Created here, but it only takes effect in the branches that call setListening; types 0
        // and 3 never do.
        val costAmount = FormulaCalDelegate("[成本价]*[数量]*[换算率]", "成本金额", this, resolver, zero)
        val billType = billData.ordertypeid
        if (billType == 5) {
            FormulaCalDelegate("[单价]*[折扣]/100/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).setListening()
            costAmount.setListening()
        } else if (billType == 151) {
            FormulaCalDelegate("[折后单价]*(1-[商品属性])", "成本价", this, resolver, zero).setListening()
            costAmount.setListening()
        } else if (billType in intArrayOf(0, 3)) {
            // Cost price edits are kept to 8 decimal places rather than one of the BillUtils
            // scales.
            intercept<Any>("成本价") { _, n -> AppUtils.parse(n, 8).toDouble() }
            // Works like resolver, except that the invoice variable comes from
            // billData.getInvoice(). The formula below therefore uses 折后金额 when invoice is 1 and
            // 含税金额 otherwise.
            val invoiceResolver = object : SettingsProvider {
                override fun getValue(key: String, index: Int): Any? {
                    return if (key == "invoice") {
                        BigDecimal(billData.getInvoice())
                    } else {
                        readValue(BigDecimal::class.java, null, key)
                    }
                }

                override fun getSetting(key: String, defaultValue: Int) = key to defaultValue
            }
            // For example, invoice 1, 折后金额 100, 应计成本费用 10, 运费税金 3 and 商品属性 0 give a 成本金额 of 107.
            FormulaCalDelegate(
                "((if([invoice]==1) {[折后金额]} else {[含税金额]}) + [应计成本费用]-[运费税金])*(1-[商品属性])",
                "成本金额", this, invoiceResolver, zero
            ).setListening()
            // Continuing that example, with 数量 2 and 换算率 1, 成本价 is 107/2/1 = 53.5.
            FormulaCalDelegate("[成本金额]/[数量]/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).setListening()
            // The two interceptors keep 应计成本费用 >= 运费税金, and equal values are accepted. A value
            // that breaks the rule shows a toast and keeps the old value, or 0.0 when there is
            // none.
            intercept<Any>("应计成本费用") { old, n ->
                if (AppUtils.toBigDecimal(n).toDouble() >= 运费税金) {
                    AppUtils.toBigDecimal(n).toDouble()
                } else {
                    DialogUtils.showToast(context, "应计成本费用不能低于运费税金")
                    old ?: 0.0
                }
            }
            intercept<Any>("运费税金") { old, n ->
                if (AppUtils.toBigDecimal(n).toDouble() <= 应计成本费用) {
                    AppUtils.toBigDecimal(n).toDouble()
                } else {
                    DialogUtils.showToast(context, "运费税金不能大于应计成本费用")
                    old ?: 0.0
                }
            }
        } else {
            costAmount.setListening()
        }
    }

    // Walks the formula chain backwards to find the value of [key] that yields [value]
    private fun solve(value: BigDecimal, key: String, vararg formulas: FormulaCalDelegate): BigDecimal {
        // The loop starts at the last formula. When that formula reports index 1 for key, it
        // returns calculateWith for key. Otherwise it replaces current with calculateWith for the
        // previous formula's getKey2, rounded to priceScale, and steps back. Solved values are
        // therefore based on rounded intermediate results. If no formula matches,
        // IllegalArgumentException is thrown.
        var current = value
        for ((index, formula) in formulas.withIndex().reversed()) {
            if (formula.getIndex(key) == 1) {
                return formula.calculateWith(current, key) as BigDecimal
            }
            current = BigDecimal(
                AppUtils.format(
                    formula.calculateWith(current, formulas[index - 1].getKey2()) as BigDecimal,
                    BillUtils.priceScale
                )
            )
        }
        throw IllegalArgumentException("$key not founded")
    }

    /**
     * Shows range.second as the limit when tooHigh, and range.first otherwise.
     */
    private fun showDiscountLimit(context: Context, range: Pair<Double, Double>, tooHigh: Boolean) {
        DialogUtils.showMessage(
            context,
            if (tooHigh) BillUtils.concat("折扣不得大于", range.second)
            else BillUtils.concat("折扣不得低于", range.first),
            null
        )
    }

    /**
     * Copies a price record into this item and rounds each value to its scale. 特价 is written
     * before 折扣, so a discount interceptor registered by bindCalculations already sees the new 特价.
     */
    fun applyPriceMap(context: Context?, price: Map<String, Any?>, billType: Int) {
        //特价
        val specialPrice = BillUtils.nullToEmpty(price["特价"])
        特价 = specialPrice
        //单价
        单价 = AppUtils.parse(price["单价"], BillUtils.priceScale).toDouble()
        //税率
        税率 = AppUtils.parse(price["税率"], BillUtils.rateScale).toDouble()
        //折扣
        折扣 = AppUtils.parse(price["折扣"], BillUtils.discountScale).toDouble()
        //成本价
        if (billType !in intArrayOf(0, 3)) {
            成本价 = if (批次赠送标识) {
                0.0
            } else AppUtils.parse(price["成本价"], 8).toDouble()
        }
        val column = BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到$billType"]
        val index: Int = AppUtils.toBigDecimal(column).toInt()
        if (index > 0 && (billType == 1 || billType == 0)) {
            // The record's 取价类型 is stored directly in the map; a missing value becomes an empty
            // string. This runs after 单价 is assigned, so this text is what stays in the note
            // field.
            mapInternal["备注$index"] = (price["取价类型"] as String?) ?: ""
        }
    }

    /**
     * Based on object identity, so later writes to the map never change an item's hash.
     */
    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }

    /**
     * A Map is first wrapped in a BillItem. Two items are equal when 商品ID, ListID, 仓库ID and 单位ID
     * all match; any other type of argument is unequal.
     */
    override fun equals(other: Any?): Boolean {
        val other1 = if (other is BillItem) {
            other
        } else if (other is Map<*, *>) {
            BillItem(other as MutableMap<String, Any>)
        } else null
        return other1 != null && 商品ID == other1.商品ID && ListID == other1.ListID &&
            仓库ID == other1.仓库ID && 单位ID == other1.单位ID
    }

    override fun describeContents() = 0

    /**
     * Ignores the old value and returns the new one rounded to scale, without converting it to
     * Double.
     */
    internal class ScaledDecimalParser(private val scale: Int) :
        Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, scale)
        }
    }

    /**
     * Sets flag 2048 on base and parses without an explicit scale.
     */
    internal class DecimalParser(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            base.addFlags(2048)
            return AppUtils.parse(p2)
        }
    }
    /**
     * Like DecimalParser, but rounded to priceScale and returned as a Double; DoubleParserAlt does
     * the same with discountScale.
     */
    internal class DoubleParser(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            base.addFlags(2048)
            return AppUtils.parse(p2,
                BillUtils.priceScale
            ).toDouble()
        }
    }
    internal class DoubleParserAlt(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            base.addFlags(2048)
            return AppUtils.parse(p2,
                BillUtils.discountScale
            ).toDouble()
        }
    }

    /**
     * The invoice variable is read from the bill as whatever type it holds; every other variable
     * is read from the item as a BigDecimal.
     */
    class InvoiceAmountLookup(private val base: BillBase, private val item: BillItem): SettingsProvider {
        override fun getValue(key: String, index: Int): Any? {
            return if("invoice" == key)
                base.readValue(Any::class.java, null, key)
            else item.readValue(BigDecimal::class.java, null, key)
        }

        override fun getSetting(key: String, defaultValue: Int) = key to defaultValue
    }

    internal class InputResetter(private val context: Context, val item: BillItem) :
        Function2<Any?, Any, Unit> {
        override fun invoke(p1: Any?, p2: Any) {
            invokeImpl(p1, p2)
        }

        private fun invokeImpl(p1: Any?, p2: Any) {
            // When AppUtils.checkMaxNumber returns true for the formatted value, 数量 is reset to
            // 0.0 and 序列号 is cleared.
            if(AppUtils.checkMaxNumber(AppUtils.formatAmount(p2), context, false)) {
                item.数量 = 0.0
                item.序列号 = ""
            }
        }

    }
    object MoneyParser : (Any?, Any) -> Any? {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, BillUtils.moneyScale)
        }
    }
    object PlainDoubleParser : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, BillUtils.priceScale).toDouble()
        }
    }

    /**
     * Discount check similar to the 折扣 interceptor in bindCalculations. It rounds to countScale,
     * checks only values above 0, and falls back to 100.0 instead of 0.0.
     */
    class RangeValidator(
        private val base: BillBase,
        private val item: BillItem,
        private val max: Double,
        private val min: Double,
        private val context: Context,
    ): (Any?, Any) -> Any? {
        override fun invoke(old: Any?, new: Any): Any? {
            base.addFlags(2048)
            val value = AppUtils.parse(new,
                BillUtils.countScale).toDouble()
            if (item.特价.isEmpty() && AppUtils.parse(new).toDouble() > 0
                && (value > max || value < min)
            ) {
                // Out of range: warn and keep the previous value (100 when there is none)
                item.showDiscountLimit(context, min to max, value > max)
                return old ?: 100.0
            }
            return value
        }

    }
}
