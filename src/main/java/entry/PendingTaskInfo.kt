/*
 * Wraps a count and the order list, which is read from the key "result".
 */
package entry

import com.google.gson.annotations.SerializedName

data class PendingTaskInfo(
        @SerializedName("count") val count: Int = 0,
        @SerializedName("result") val pendingTask: List<PendingTask> = emptyList()
)
