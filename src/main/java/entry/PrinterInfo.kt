/*
 * Holds one printer's record, filled by Gson from snake_case keys, along with the local fields
 * statusCode, sId, remoteData, notes and checkCode, which have no SerializedName. Identity rests
 * on deviceId alone, because equals and hashCode ignore every other field, so a set or map keeps
 * one entry per device id.
 */
package entry

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
data class PrinterInfo(
        @SerializedName("device_id") val deviceId: String = "",
        @SerializedName("devicetype_id") val deviceTypeId: Int = 0,
        @SerializedName("devicetype_name") val deviceTypeName: String = "",
        @SerializedName("firmware_version") val firmwareVersion: String = "",
        @SerializedName("last_FirmwareVersion") val lastFirmwareVersion: String = "",
        @SerializedName("last_varversion") val lastVarVersion: String = "",
        @SerializedName("var_version") val varVersion: String = "",
        @Expose(deserialize = false, serialize = false) var statusCode: Int = -1,
        @Expose(deserialize = false, serialize = false) var sId: Int = -1,
        var remoteData: Boolean = true,
        var notes: String = "",
        val checkCode: String
) {

    // Must agree with equals, which compares only deviceId
    override fun hashCode(): Int {
        return deviceId.hashCode()
    }

    /**
     * Overrides the data-class equality, so two records with the same deviceId but a different
     * statusCode or notes still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is PrinterInfo && deviceId == other.deviceId
    }
}
