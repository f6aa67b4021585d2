/*
 * Holds a Gson-parsed table, with column entries in fields and string rows in data; keywords
 * caches the column names, and toMapList turns the rows into cached name-to-value maps.
 */
package entry

import com.google.gson.annotations.SerializedName

data class SqlDataResponse(
    @SerializedName("D_Fields") val fields: List<List<String>>,
    @SerializedName("D_Data") val data: List<List<String>>,
) : BaseResponse() {
    /**
     * Rebuilt on each access from each entry's first two items; if a name repeats, the last entry
     * wins.
     */
    val fieldMap: Map<String, String>
        get() {
            val result = mutableMapOf<String, String>()
            for (field in fields) {
                result[field[0]] = field[1]
            }
            return result
        }

    private var _keywords: Array<String>? = null
    val keywords: Array<String>
        get() {
            if (_keywords == null) {
                requireSuccess()
				_keywords = fields.map { it.first() }.toTypedArray()
            }
            return _keywords!!
        }

    val isEmpty: Boolean
        get() {
            requireSuccess()
            return data.isEmpty()
        }

    private var _mapList: List<Map<String, String>>? = null

    fun toMapList(): List<Map<String, String>> {
        if (_mapList == null) {
            requireSuccess()
            _mapList = data.map {
                // Cells are paired with keywords by position, so keywords [id, name] and row [7,
                // a] give {id=7, name=a}.
                it.mapIndexed { index, value ->
                    keywords[index] to value
                }.toMap()
            }
        }
        return _mapList!!
    }

    /**
     * Unlike the other accessors, this does not call requireSuccess.
     */
    val size: Int
        get() = data.size
}
