package com.fensatra.breath

import androidx.annotation.Keep
import z3.c_2

/**
 * Every field has a default; absent keys keep them, success being true.
 */
@Keep
data class AddressInfo (@c_2("address") val address: String = "",
                        @c_2("outernet") val outernet: String? = null,
                        @c_2("port") val port: String = "",
                        @c_2("success") val success: Boolean = true,
                        @c_2("ErrMessage") val msg: String = "")
