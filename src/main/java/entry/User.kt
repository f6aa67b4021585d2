/*
 * Holds a user's identity, organization and department, built from a map with Chinese keys and
 * stored as JSON in preferences.
 */
package entry

import android.content.Context
import app.util.AppUtils
import app.util.PrefsHelper
import com.google.gson.Gson

data class User(
        val id: Int,
        val empName: String,
        val empId: Int,
        val groupId: Int,
        val stop: Boolean,
        val groupName: String,
        val multiCoin: Boolean,
        val departId: Int,
        val departName: String,
        val branchSupport: Boolean
) {
    /**
     * Missing text entries become empty strings, while numeric and flag entries are passed,
     * possibly null, to AppUtils.parseInt and parseBoolean.
     */
    constructor(loginMap: Map<String, String>) : this(
            id = AppUtils.parseInt(loginMap["UserID"]),
            empName = loginMap["职员名称"] ?: "",
            empId = AppUtils.parseInt(loginMap["职员ID"]),
            groupId = AppUtils.parseInt(loginMap["机构ID"]),
            stop = AppUtils.parseBoolean(loginMap["机构停用标识"]),
            groupName = loginMap["机构名称"] ?: "",
            multiCoin = AppUtils.parseBoolean(loginMap["多币种管理"]),
            departId = AppUtils.parseInt(loginMap["部门ID"]),
            departName = loginMap["部门名称"] ?: "",
            branchSupport = AppUtils.parseBoolean(loginMap["启用分支机构"])
    )
    /**
     * Serializes every field with a new Gson instance and stores the JSON string under the key
     * user.
     */
    fun saveToPreference(context: Context) {
        PrefsHelper.save(context, "user", Gson().toJson(this))
    }
}
