/*
 * Holds a server address reply that Gson parses through the SerializedName keys; the JSON key
 * ErrMessage fills msg, and every field has a default.
 */
package com.fensatra.breath

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AddressInfo (@SerializedName("address") val address: String = "",
                        @SerializedName("outernet") val outernet: String? = null,
                        @SerializedName("port") val port: String = "",
                        @SerializedName("success") val success: Boolean = true,
                        @SerializedName("ErrMessage") val msg: String = "")
