package app.bill

import android.content.Context
import app.util.AppUtils
import app.util.CommonData
import java.math.BigDecimal

class BillItem {
    internal class ScaledDecimalParser(private val scale: Int) :
        Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, scale)
        }
    }

    internal class DecimalParser(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            // This parser, DoubleParser, DoubleParserAlt and RangeValidator set flag 2048 on base
            // before parsing. The parsers without a base never do.
            base.setFlags(2048)
            return AppUtils.parse(p2)
        }
    }
    internal class DoubleParser(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            base.setFlags(2048)
            return AppUtils.parse(p2,
                CommonData.priceScale
            ).toDouble()
        }
    }
    internal class DoubleParserAlt(private val base: BillBase) : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            base.setFlags(2048)
            return AppUtils.parse(p2,
                CommonData.discountScale
            ).toDouble()
        }
    }

    class InvoiceAmountLookup(private val base: BillBase, private val item: BillItem): SettingsProvider {
        override fun getValue(key: String, index: Int): Any? {
            // The "invoice" key is read from base as Any. Every other key is read from item as
            // BigDecimal. index is ignored.
            return if("invoice" == key)
                base.readValue(Any::class.java, null, key)
            else item.readValue(BigDecimal::class.java, null, key)
        }
    }

    internal class InputResetter(private val context: Context, val item: BillItem) :
        Function2<Any?, Any, Unit> {
        override fun invoke(p1: Any?, p2: Any) {
            invokeImpl(p1, p2)
        }

        private fun invokeImpl(p1: Any?, p2: Any) {
            // Quantity and serial number are cleared only when checkMaxNumber returns true for the
            // formatted amount.
            if(AppUtils.checkMaxNumber(AppUtils.formatAmount(p2), context, false)) {
                item.quantity = 0.0
                item.serialNumber = ""
            }
        }

    }
    object MoneyParser : (Any?, Any) -> Any? {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, CommonData.MONEYDECIMAL)
        }
    }
    object PlainDoubleParser : Function2<Any?, Any, Any?> {
        override fun invoke(p1: Any?, p2: Any): Any? {
            return AppUtils.parse(p2, CommonData.priceScale).toDouble()
        }
    }

    class RangeValidator(
        private val base: BillBase,
        private val item: BillItem,
        private val max: Double,
        private val min: Double,
        private val context: Context,
    ): (Any?, Any) -> Any? {
        override fun invoke(old: Any?, new: Any): Any? {
            base.setFlags(2048)
            val value = AppUtils.parse(new,
                CommonData.countScale).toDouble()
            // The range check is skipped when specialPrice is set or the unscaled value is not
            // above zero. The bounds are compared with the value rounded to countScale, so with
            // min 0 and max 100, an input of 120 warns and returns old.
            if (item.specialPrice.isEmpty() && AppUtils.parse(new).toDouble() > 0
                && (value > max || value < min)
            ) {
                // Out of range: warn and keep the previous value (100 when there is none)
                item.showDiscountWarning(context, min to max, value > max)
                return old ?: 100.0
            }
            return value
        }

    }
}
