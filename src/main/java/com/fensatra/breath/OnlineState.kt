/*
 * Payload returned by isLogin when a session's online state is checked.
 */
package com.fensatra.breath

import androidx.annotation.Keep

@Keep
data class OnlineState(
    val ErrMessage: String = "",
    val IsOnLine: Boolean = false,
    val success: Boolean = false
)
