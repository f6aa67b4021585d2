package entry

import androidx.annotation.Keep
import z3.c_2

/**
 * 一些IP信息
 */
@Keep
data class AddressInfo(
    @c_2("address")
    val address: String = "",

    @c_2("outernet")
    val outernet: String? = null,

    @c_2("port")
    val port: String = "",

    @c_2("success")
    val success: Boolean = true,

    @c_2("ErrMessage")
    val msg: String = "",
) {

    /**
     * Fails only when neither address nor outernet is set; the success flag is never checked.
     */
    fun requireSuccess() {
        if (address.isEmpty() && outernet.isNullOrEmpty()) {
            throw IllegalStateException(msg)
        }
    }
}
