package app.bill

import app.util.BillUtils

/**
 * The fields of a goods row that decide which of the serial, batch and tray rules apply to it in a
 * bill of a given type.
 */
interface RangeChecker {
    var 可用数量: Double
    val 商品ID: Int
    val 名称: String
    val 商品编码: String
    val 成本算法: String
    var 成本价: Double
    var 特价: String
    val 批次: String
    var 赠品: Boolean
    var 仓库ID: Int
    var 仓库名称: String
    var ListID: Int
    var 单位ID: Int
    var 换算率: Double
    var 批号: String
    var 出厂日期: String
    var 数量: Double
    var 金额: Double
    var 成本金额: Double
    var Units: List<*>
    var 序列号: String
    var 货位ID: Int
    var 序列号管理ID: Int
    var inTray: Boolean
    var outTray: Boolean
    val 批号及保质期管理: Boolean
    var 应计成本费用: Double
    var 运费税金: Double

    fun isEnabled(i: Int): Boolean

    object Helpers {
        private fun isOutbound(billType: Int, side: Int) = BillData.isOutbound(billType, side)

        // Orders and warehouse requisitions (119) move no stock, so no serial, batch or tray rule
        // applies to their rows.
        private fun movesStock(billType: Int) = !BillUtils.isOrderBill(billType) && billType != 119

        /**
         * The row's goods are kept by serial number in this bill type.
         */
        @JvmStatic
        fun isEnabled(checker: RangeChecker, billType: Int): Boolean =
            checker.序列号管理ID > 0 && movesStock(billType)

        /**
         * The row on the given side (0 main list, 1 in list) is placed in a tray.
         */
        @JvmStatic
        fun checkRangeOne(checker: RangeChecker, billType: Int, side: Int): Boolean =
            movesStock(billType) && if (isOutbound(billType, side)) checker.outTray else checker.inTray

        /**
         * The row's goods are kept by batch and expiry in this bill type.
         */
        @JvmStatic
        fun checkRangeTwo(checker: RangeChecker, billType: Int): Boolean =
            checker.批号及保质期管理 && movesStock(billType)

        /**
         * A batch has to be picked for the row on the given side: batch goods leaving a warehouse.
         */
        @JvmStatic
        fun checkRangeThree(checker: RangeChecker, billType: Int, side: Int): Boolean =
            checkRangeTwo(checker, billType) && isOutbound(billType, side)

        /**
         * Every unit of the row needs its serial number (serial management 2), so the quantity
         * follows the serials.
         */
        @JvmStatic
        fun checkRangeFour(checker: RangeChecker, billType: Int): Boolean =
            checker.序列号管理ID == 2 && movesStock(billType)

        /**
         * The row's cost comes from the batch it leaves with: a batch row going out, where a sale
         * settled by invoice (settleByInvoice with business type 1) posts no stock.
         */
        @JvmStatic
        fun checkRangeFive(checker: RangeChecker, billType: Int, side: Int, settleByInvoice: Boolean, bussType: Int): Boolean =
            checkRangeThree(checker, billType, side) && !(settleByInvoice && bussType == 1)

        /**
         * The bill keeps trays in the warehouse its main list works on, for a bill type that moves
         * stock.
         */
        @JvmStatic
        fun checkFlag(checker: RangeChecker, bill: BillData, billType: Int): Boolean =
            movesStock(billType) && if (isOutbound(billType, 0)) bill.outTray else bill.inTray
    }
}
