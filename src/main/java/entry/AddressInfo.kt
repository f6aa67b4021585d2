/*
 * Gson-mapped address reply; requireSuccess throws unless an address or an outernet value is
 * present.
 */
package entry

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 一些IP信息
 */
@Keep
data class AddressInfo(
    @SerializedName("address")
    val address: String = "",

    @SerializedName("outernet")
    val outernet: String? = null,

    @SerializedName("port")
    val port: String = "",

    @SerializedName("success")
    val success: Boolean = true,

    @SerializedName("ErrMessage")
    val msg: String = "",
) {

    fun requireSuccess() {
        // Passes if either value is non-empty, for example an empty address with a non-empty
        // outernet; the thrown message may itself be empty.
        if (address.isEmpty() && outernet.isNullOrEmpty()) {
            throw IllegalStateException(msg)
        }
    }
}
