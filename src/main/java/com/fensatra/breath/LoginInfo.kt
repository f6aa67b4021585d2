/*
 * Holds a login reply with error text, a success flag, an onlineUserRepeart flag and a session.
 */
package com.fensatra.breath

import androidx.annotation.Keep

@Keep
data class LoginInfo(val ErrMessage: String,
                     val success: Boolean,
                     val onlineUserRepeart: Boolean = false,
                     val szSession: String)
