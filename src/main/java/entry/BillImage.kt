/*
 * Describes a bill image entry whose toString serializes all fields to JSON with Gson, with
 * TerminalType defaulting to Android.
 */
package entry

import com.google.gson.Gson

data class BillImage(
    val UserID: String,
    val mAutoID: String,
    val mBillType: String,
    val mDisplayOrder: String,
    val mFileSize: String,
    val mFileSizeStr: String,
    val TerminalType: String = "Android"
) {
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
