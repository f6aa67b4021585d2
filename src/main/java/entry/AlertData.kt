/*
 * Row data whose COLUMN3 holds a JSON array of AlertItem objects; parseItems decodes that array
 * into items.
 */
package entry

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class AlertData(
    val COLUMN1: String = "",
    val COLUMN2: Int = 0,
    val COLUMN3: String = "",
    val COLUMN4: Int = 0,

    val items: MutableList<AlertItem> = mutableListOf()
) {
    fun parseItems() {
        if (COLUMN3.isNotEmpty()) {
            // Any parse failure is swallowed, which leaves items unchanged; calling this again
            // appends the same entries a second time.
            runCatching {
                val parseResult: List<AlertItem> = Gson().fromJson(COLUMN3, object : TypeToken<List<AlertItem>>() {}.type)
                items.addAll(parseResult)
            }
        }
    }
}
