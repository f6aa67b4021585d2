/*
 * Bill ID, Result and success with no defaults, so all three must be passed.
 */
package entry

data class NormalBillResp(
        val BillID: Int,
        val Result: String,
        val success: String
)
