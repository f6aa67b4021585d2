package app.bill

import android.content.Context
import androidx.lifecycle.Lifecycle
import app.util.BillLoader
import app.util.BillUtils
import app.util.Decimals
import app.util.DialogUtils
import app.util.Numbers
import java.math.BigDecimal
import java.util.HashMap

class BillItem : MapBackedItem {

    constructor(map: MutableMap<String, Any>) : super(map)
    /**
     * HashMap(map) copies only the entries, so the copy shares the value objects.
     */
    constructor(item: BillItem) : this(HashMap(item.getMap()))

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
    var 批次赠送标识: Boolean by this

    fun bindLifecycle(lifecycle: Lifecycle) {
        // The flow is keyed by the item's position as text.
        val flow = delegate?.createFlow(this, pos.toString())
        flow?.subscribe(lifecycle)
    }

    fun bindCalculations(context: Context, maxDiscount: Double, billData: BillData, permission: Map<String, Any?>) {
        clearWatchers()
        val billType = billData.getBillType()
        // The minimum discount comes from the scale cache only with this permission; otherwise it
        // is 0.0.
        val minDiscount = if (permission["允许最低折扣"] == true) {
            (BillLoader.getScaleCache()["允许修改折扣$billType"] as Double?) ?: 0.0
        } else {
            0.0
        }
        if (isSerialTracked(billType)) {
            // More serials than the quantity raise 数量. Serial-limited types always set 数量 to the
            // serial count.
            addOnChange("序列号") { _: String?, n: String ->
                val count = BillUtils.serialCount(n)
                if (count > 数量 || isSerialLimited(billType)) {
                    数量 = count
                }
            }
        }
        // The returned value becomes 数量. Input below the serial count is refused, except in bill
        // type 1002, and falls back to the serial count. Serial-limited types are capped at the
        // serial count.
        addTransform("数量") { _, n ->
            var count = BillUtils.serialCount(序列号)
            if (count > Numbers.parse(n, BillUtils.QUANTITY_SCALE).toDouble() && billType != 1002) {
                DialogUtils.showToast(context, "输入数量低于序列号数量")
            } else {
                billData.addFlag(2048)
                val quantity = Numbers.parse(n, BillUtils.QUANTITY_SCALE).toDouble()
                count = if (isSerialLimited(billData.getBillType())) {
                    Math.min(quantity, count)
                } else {
                    quantity
                }
            }
            count
        }
        addTransform("单价") { _, n ->
            billData.addFlag(2048)
            Numbers.parse(n, BillUtils.PRICE_SCALE).toDouble()
        }
        addTransform("税率") { _, n ->
            billData.addFlag(2048)
            Numbers.parse(n, BillUtils.TAX_SCALE).toDouble()
        }
        addTransform("折扣") { old, n ->
            val discount = Numbers.parse(n, BillUtils.DISCOUNT_SCALE).toDouble()
            // Discount limits apply only when there is no special price. A refused value keeps the
            // previous discount.
            if (特价.isEmpty() && (discount > maxDiscount || discount < minDiscount)) {
                showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                old ?: 0.0
            } else {
                billData.addFlag(2048)
                discount
            }
        }
        addTransform("金额") { _, n ->
            billData.addFlag(2048)
            Numbers.parse(n, BillUtils.AMOUNT_SCALE).toDouble()
        }
        // Any nonzero discounted amount clears the gift flag.
        val onAmountChanged: (Any?, Any?) -> Unit = { _, _ ->
            if (赠品 && 折后金额 != 0.0) {
                赠品 = false
            }
        }
        addOnChange("金额", onAmountChanged)
        addOnChange("折后金额", onAmountChanged)
        val resolver = object : ValueResolver {
            override fun resolve(key: String, index: Int): Any? {
                return readValue(BigDecimal::class.java, null, key)
            }
        }
        // A manually typed price is recorded as the price source in the configured note field
        addOnInput("单价") { _, _, _ ->
            val index = Numbers.toNumber(
                BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到$billType"]
            ).toInt()
            if (index > 0 && (billType == 1 || billType == 0)) {
                updateField(null, "备注$index", "手工录入")
            }
        }
        // This permission decides whether edits to the discounted or taxed fields back-solve 折扣
        // (true) or 单价 (false).
        val reverseDiscount = permission["录入单据时，折后金额改变后自动反算折扣（不勾选此项，则自动反算单价）"] == true
        val zero = BigDecimal.ZERO
        // 金额 always back-solves 单价: 金额 300 with 数量 12 gives 单价 25.
        bindReverse(
            context, maxDiscount, minDiscount, "金额", BillUtils.AMOUNT_SCALE, false,
            Formula("[单价]*[数量]", "金额", this, resolver, zero).bind()
        )
        // The 折后单价 formula is reused by every later chain, so the solver can reach 折扣 or 单价
        // through it. 单价 100 and 折扣 90 give 90.
        val discountedPrice = Formula("[单价]*[折扣]/100", "折后单价", this, resolver, zero).bind()
        bindReverse(context, maxDiscount, minDiscount, "折后单价", BillUtils.PRICE_SCALE, reverseDiscount, discountedPrice)
        bindReverse(
            context, maxDiscount, minDiscount, "折后金额", BillUtils.AMOUNT_SCALE, reverseDiscount, discountedPrice,
            Formula("[折后单价]*[数量]", "折后金额", this, resolver, zero).bind()
        )
        // 折后单价 90 with 税率 13 gives 含税单价 101.7.
        val taxedPrice = Formula("[折后单价]*(100+[税率])/100", "含税单价", this, resolver, zero).bind()
        bindReverse(
            context, maxDiscount, minDiscount, "含税单价", BillUtils.PRICE_SCALE, reverseDiscount,
            discountedPrice, taxedPrice
        )
        bindReverse(
            context, maxDiscount, minDiscount, "含税金额", BillUtils.AMOUNT_SCALE, reverseDiscount,
            discountedPrice, taxedPrice,
            Formula("[含税单价]*[数量]", "含税金额", this, resolver, zero).bind()
        )
        addTransform("成本金额") { _, n -> Numbers.parse(n, BillUtils.AMOUNT_SCALE).toDouble() }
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
        vararg formulas: Formula
    ) {
        if (reverseDiscount) {
            addValidator(key) { _, n ->
                val discount = solve(Numbers.parse(n, scale), "折扣", *formulas).toDouble()
                if (特价.isEmpty() && Numbers.toNumber(n).toDouble() > 0.0 &&
                    (discount > maxDiscount || discount < minDiscount)
                ) {
                    showDiscountLimit(context, minDiscount to maxDiscount, discount > maxDiscount)
                }
                // Rejects non-numeric text, and any finite back-solved discount outside
                // [minDiscount, maxDiscount]. The message above is shown only for a positive
                // amount with no special price.
                !((n.toString().isNotEmpty() && !Numbers.isNumber(n)) ||
                    (!discount.isInfinite() && !discount.isNaN() && !(minDiscount <= discount && discount <= maxDiscount)))
            }
        }
        addTransform(key) { _, n -> Numbers.parse(n, scale).toDouble() }
        addOnInput(key) { _, _, n ->
            if (reverseDiscount) {
                val discount = Decimals.format(
                    solve(Numbers.parse(n, scale), "折扣", *formulas), BillUtils.DISCOUNT_SCALE
                ).toDouble()
                // A back-solved discount of zero or less is dropped and the current 折扣 stays.
                if (discount > 0.0) {
                    折扣 = discount
                }
            } else {
                val oldPrice = 单价
                val price = Decimals.format(
                    solve(Numbers.parse(n, scale), "单价", *formulas), BillUtils.PRICE_SCALE
                ).toDouble()
                // 单价 is written only when the rounded back-solved price differs from the current
                // one.
                if (oldPrice != price) {
                    单价 = price
                }
            }
        }
    }

    private fun bindCost(context: Context, billData: BillData, resolver: ValueResolver) {
        val zero = BigDecimal.ZERO
        val costAmount = Formula("[成本价]*[数量]*[换算率]", "成本金额", this, resolver, zero)
        val billType = billData.getBillType()
        // Bill types 5 and 151 derive 成本价 from the sale price; other types except 0 and 3 only
        // derive 成本金额.
        if (billType == 5) {
            Formula("[单价]*[折扣]/100/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).bind()
            costAmount.bind()
        } else if (billType == 151) {
            Formula("[折后单价]*(1-[商品属性])", "成本价", this, resolver, zero).bind()
            costAmount.bind()
        } else if (billType in intArrayOf(0, 3)) {
            addTransform("成本价") { _, n -> Numbers.parse(n, 8).toDouble() }
            val invoiceResolver = object : ValueResolver {
                override fun resolve(key: String, index: Int): Any? {
                    return if (key == "invoice") {
                        BigDecimal(billData.getInvoice())
                    } else {
                        readValue(BigDecimal::class.java, null, key)
                    }
                }
            }
            // With invoice 1 the pre-tax amount is used, otherwise the taxed amount. For 折后金额
            // 1000, 应计成本费用 50, 运费税金 10 and 商品属性 0, this gives 1040.
            Formula(
                "((if([invoice]==1) {[折后金额]} else {[含税金额]}) + [应计成本费用]-[运费税金])*(1-[商品属性])",
                "成本金额", this, invoiceResolver, zero
            ).bind()
            // 成本金额 1040 with 数量 10 and 换算率 2 gives 成本价 52.
            Formula("[成本金额]/[数量]/[换算率]*(1-[商品属性])", "成本价", this, resolver, zero).bind()
            // 应计成本费用 may not drop below 运费税金; a refused value keeps the old one.
            addTransform("应计成本费用") { old, n ->
                if (Numbers.toNumber(n).toDouble() >= 运费税金) {
                    Numbers.toNumber(n).toDouble()
                } else {
                    DialogUtils.showToast(context, "应计成本费用不能低于运费税金")
                    old ?: 0.0
                }
            }
            // 运费税金 may not exceed 应计成本费用; a refused value keeps the old one.
            addTransform("运费税金") { old, n ->
                if (Numbers.toNumber(n).toDouble() <= 应计成本费用) {
                    Numbers.toNumber(n).toDouble()
                } else {
                    DialogUtils.showToast(context, "运费税金不能大于应计成本费用")
                    old ?: 0.0
                }
            }
        } else {
            costAmount.bind()
        }
    }

    // Walks the formula chain backwards to find the value of [key] that yields [value]
    private fun solve(value: BigDecimal, key: String, vararg formulas: Formula): BigDecimal {
        var current = value
        for ((index, formula) in formulas.withIndex().reversed()) {
            if (formula.countOf(key) == 1) {
                return formula.solveFor(current, key) as BigDecimal
            }
            current = BigDecimal(
                Decimals.format(
                    formula.solveFor(current, formulas[index - 1].target) as BigDecimal,
                    BillUtils.PRICE_SCALE
                )
            )
        }
        throw IllegalArgumentException("$key not founded")
    }

    private fun showDiscountLimit(context: Context, range: Pair<Double, Double>, tooHigh: Boolean) {
        DialogUtils.showMessage(
            context,
            if (tooHigh) BillUtils.concat("折扣不得大于", range.second)
            else BillUtils.concat("折扣不得低于", range.first),
            null
        )
    }

    fun applyPriceMap(context: Context?, price: Map<String, Any?>, billType: Int) {
        //特价
        val specialPrice = BillUtils.nullToEmpty(price["特价"])
        特价 = specialPrice
        //单价
        单价 = Numbers.parse(price["单价"], BillUtils.PRICE_SCALE).toDouble()
        //税率
        税率 = Numbers.parse(price["税率"], BillUtils.TAX_SCALE).toDouble()
        //折扣
        折扣 = Numbers.parse(price["折扣"], BillUtils.DISCOUNT_SCALE).toDouble()
        //成本价
        if (billType !in intArrayOf(0, 3)) {
            // Items flagged as batch gifts carry zero cost.
            成本价 = if (批次赠送标识) {
                0.0
            } else Numbers.parse(price["成本价"], 8).toDouble()
        }
        val column = BillLoader.getScaleCache()["将进货单、销售单的价格提取来源存入到$billType"]
        val index: Int = Numbers.toNumber(column).toInt()
        // The price source goes to a note field only for bill types 0 and 1, and only when a
        // positive note index is configured.
        if (index > 0 && (billType == 1 || billType == 0)) {
            getFields()["备注$index"] = (price["取价类型"] as String?) ?: ""
        }
    }

    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }

    override fun equals(other: Any?): Boolean {
        val other1 = if (other is BillItem) {
            other
        } else if (other is Map<*, *>) {
            BillItem(other as MutableMap<String, Any>)
        } else null
        // Items match on product, ListID, warehouse and unit; other fields are ignored.
        return other1 != null && 商品ID == other1.商品ID && ListID == other1.ListID &&
            仓库ID == other1.仓库ID && 单位ID == other1.单位ID
    }

    override fun describeContents() = 0

}
