/*
 * Print task status parsed by Gson from snake_case keys, with every field defaulting to empty;
 * resultCode drives both the success flag and the status text.
 */
package entry

import com.google.gson.annotations.SerializedName

data class TaskStatus(
    @SerializedName("cus_orderid") val cusOrderid: String = "",
    @SerializedName("device_id") val deviceId: String = "",
    @SerializedName("order_id") val orderId: String = "",
    @SerializedName("print_time") val printTime: String = "",
    @SerializedName("result_code") val resultCode: String = "",
    @SerializedName("result_msg") val resultMsg: String = ""
) {
    /**
     * Only the exact string 10001 counts, so a padded or reformatted code reads as failure.
     */
    val isSuccess: Boolean
        get() = resultCode == "10001"

    val taskMsg: String
        get() = when (resultCode.toIntOrNull()) {
            10000 -> "打印失败，打印机下载数据失败"
            10001 -> "打印成功"
            10002 -> "打印失败,打印过程开盖"
            10003 -> "打印失败,打印过程缺纸"
            10004 -> "通讯超时"
            10005 -> "打印失败，推送时打印机掉线"
            10006, 10007 -> "未定义失败"
            10008 -> "超时未打印"
            10009 -> "打印失败,解绑清理"
            10010 -> "打印失败，推送时打印机开盖"
            10011 -> "打印失败，推送时打印机缺纸"
            10012 -> "打印失败，推送时打印机未注册"
            10013 -> "打印失败，推送时未找到打印机可用状态"
            else -> "未知失败"
        }
}
