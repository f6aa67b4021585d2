/*
 * Eight patch fields, each defaulting to an empty string, zero or 0L, so any may be omitted.
 */
package entry

data class Patch(
    val apkMd5: String = "",
    val md5: String = "",
    val modify: Long = 0L,
    val msg: String = "",
    val name: String = "",
    val path: String = "",
    val versionCode: Int = 0,
    val versionName: String = ""
)
