/*
 * Groups a bill's money totals as BigDecimal values plus an item count, with every field
 * defaulting to zero.
 */
package entry

import java.math.BigDecimal

data class BillAmounts(
    val number: BigDecimal = BigDecimal.ZERO,
    val totalDisMoney: BigDecimal = BigDecimal.ZERO,
    val totalMoney: BigDecimal = BigDecimal.ZERO,
    val taxMoney: BigDecimal = BigDecimal.ZERO,
    val gitsMoney: BigDecimal = BigDecimal.ZERO,
    val costMoney: BigDecimal = BigDecimal.ZERO,
    val costAmounts: BigDecimal = BigDecimal.ZERO,
    val taxAmounts: BigDecimal = BigDecimal.ZERO,
    val count: Int = 0
) {
    companion object {
        /**
         * JvmField lets Java code read EMPTY as a static field; it is one shared all-zero
         * instance.
         */
        @JvmField
        val EMPTY = BillAmounts()
    }
}
