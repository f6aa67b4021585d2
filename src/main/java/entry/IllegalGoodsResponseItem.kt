/*
 * Eleven string fields, each defaulting to an empty string, so an item can be built with none
 * supplied; data class equality compares all eleven.
 */
package entry

data class IllegalGoodsResponseItem(
    val BillType: String = "",
    val Bill_ID: String = "",
    val DW_Name: String = "",
    val List_ID: String = "",
    val Prod_ID: String = "",
    val Prod_Name: String = "",
    val RecNo: String = "",
    val Remark: String = "",
    val pDW_ID: String = "",
    val s_ID: String = "",
    val InorOut: String = ""
)
