/*
 * Holds a reply with error text, a success flag and a session string.
 */
package com.fensatra.breath

import androidx.annotation.Keep

@Keep
data class BreathInfo(val ErrMessage: String = "",
                      val success: Boolean = false,
                      val szSession: String = "")
