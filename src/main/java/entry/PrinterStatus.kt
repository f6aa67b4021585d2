/*
 * Maps a device status reply (device_id, status_code, status_msg), and any absent key keeps its
 * default.
 */
package entry

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PrinterStatus(
        @SerializedName("device_id") val deviceId: String = "",
        @SerializedName("status_code") val statusCode: Int = 0,
        @SerializedName("status_msg") val statusMsg: String = ""
)
