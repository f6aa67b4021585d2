/*
 * Immutable record holding a GUID, a message string, several integer codes and a bill serial.
 */
package entry

data class Result(
    val GUID: String,
    val Mess: String,
    val Re: Int,
    val o_BillID: Int,
    val 审核完成: Int,
    val o_BillSN: String,
    val Result: Int
)
