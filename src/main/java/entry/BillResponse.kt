/*
 * Bill reply with an ID, a mutable result, a success flag and an alert list that defaults to
 * empty.
 */
package entry

data class BillResponse(
    val BillID: Int,
    var Result: Result,
    val success: Int,
    val D1_Data: List<AlertData> = emptyList()
)
