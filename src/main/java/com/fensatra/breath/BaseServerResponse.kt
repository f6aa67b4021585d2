package com.fensatra.breath

import androidx.annotation.Keep

/**
 * Envelope of every platform reply: {"StatusCode":200,"info":"ok","Data":<payload>}.
 * Kept from shrinking and renaming, so capitalised names match response fields.
 */
@Keep
data class BaseServerResponse<T>(
    val Data: T? = null,
    val info: String? = null,
    val StatusCode: Int = 0
) {
    /**
     * Only StatusCode 200 counts as success; any other code throws with the server's info.
     */
    fun requestSuccess(): Boolean {
        if (StatusCode != 200) throw IllegalStateException(info ?: "StatusCode:$StatusCode")
        return true
    }
}
