/*
 * SerializedName maps the snake_case JSON keys onto camelCase properties, and each field defaults
 * to empty or zero.
 */
package entry

import com.google.gson.annotations.SerializedName

data class CloudToken(
    @SerializedName("access_token")
    val accessToken: String = "",
    @SerializedName("create_time")
    val createTime: String = "",
    @SerializedName("expires_in")
    val expiresIn: Int = 0
)
