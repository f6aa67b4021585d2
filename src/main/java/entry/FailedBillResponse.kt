/*
 * Bill result carrying two AlertData lists; every field defaults to zero, an empty string or an
 * empty list.
 */
package entry

data class FailedBillResponse(
    val BillID: Int = 0,
    val D1_Data: List<AlertData> = listOf(),
    val D2_Data: List<AlertData> = listOf(),
    val Result: String = "",
    val success: String = ""
)
