/*
 * Holds one pending order mapped from snake_case JSON keys, and any key that is absent stays an
 * empty string.
 */
package entry

import com.google.gson.annotations.SerializedName

data class PendingTask(
        @SerializedName("cus_orderid") val cusOrderId: String = "",
        @SerializedName("order_content") val orderContent: String = "",
        @SerializedName("order_date") val orderDate: String = "",
        @SerializedName("order_id") val orderId: String = ""
)
