package entry

import com.google.gson.Gson

data class AlertData(
    val COLUMN1: String = "",
    val COLUMN2: Int = 0,
    val COLUMN3: String = "",
    val COLUMN4: Int = 0,

    val items: MutableList<AlertItem> = mutableListOf()
) {
    fun parseItems() {
        if (COLUMN3.isNotEmpty()) {
            // Parse failures are swallowed, leaving items unchanged; each successful call appends
            // again, duplicating entries.
            runCatching {
                val parseResult = Gson().fromJson(COLUMN3, List::class.java)
                @Suppress("UNCHECKED_CAST")
                items.addAll(parseResult as Collection<AlertItem>)
            }
        }
    }
}
