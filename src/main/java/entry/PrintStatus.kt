/*
 * Maps print_code, state_code and status_msg, and any absent key keeps its empty or zero default.
 */
package entry

import com.google.gson.annotations.SerializedName

data class PrintStatus(
        @SerializedName("print_code") val printCode: String = "",
        @SerializedName("state_code") val stateCode: Int = 0,
        @SerializedName("status_msg") val statusMsg: String = ""
)
