/*
 * getToken payload holding a signed token, a staff id and an expiry time.
 */
package com.fensatra.breath

import androidx.annotation.Keep
import java.util.Date

@Keep
data class TokenData(
    val ExpireTime: Date,
    val SignToken: String,
    val StaffId: Int
)
