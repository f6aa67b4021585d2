package app.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.JsonAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The positional parameters of one server Call, in the order the Call's query takes them.
 * As a request body it is written as a plain JSON array of the values, dates as "yyyy-MM-dd".
 */
@JsonAdapter(ApiQueryParams.AdapterFactory::class)
class ApiQueryParams(params: List<Any?>) {
    /**
     * A copy of the values given; values added here later are sent too.
     */
    val params: MutableList<Any?> = ArrayList(params)

    constructor(vararg params: Any?) : this(params.asList())

    /**
     * The values as a comma separated list of SQL literals: strings quoted (inner quotes doubled),
     * dates as 'yyyy-MM-dd', null as '', numbers bare. With [urlEncoded] the quotes are written
     * %27 and the strings are URL encoded, ready to stand in a URL as they are.
     */
    fun serialize(urlEncoded: Boolean): String {
        val quote = if (urlEncoded) "%27" else "'"
        return params.joinToString(",") { value ->
            when (value) {
                is String -> {
                    val text = value.replace("'", "''")
                    quote + (if (urlEncoded) URLEncoder.encode(text, "utf-8").replace("+", "%20") else text) + quote
                }
                is Date -> quote + formatDate(value) + quote
                null -> quote + quote
                is Number -> value.toString()
                else -> quote + value + quote
            }
        }
    }

    override fun toString(): String = serialize(false)

    class AdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
            @Suppress("UNCHECKED_CAST")
            return ParamsAdapter(gson) as TypeAdapter<T>
        }
    }

    private class ParamsAdapter(private val gson: Gson) : TypeAdapter<ApiQueryParams>() {
        override fun write(out: JsonWriter, value: ApiQueryParams?) {
            if (value == null) {
                out.nullValue()
                return
            }
            out.beginArray()
            for (item in value.params) {
                when (item) {
                    null -> out.nullValue()
                    is Date -> out.value(formatDate(item))
                    else -> gson.toJson(item, item.javaClass, out)
                }
            }
            out.endArray()
        }

        override fun read(input: JsonReader): ApiQueryParams = ApiQueryParams(gson.fromJson<List<Any?>>(input, List::class.java))
    }

    private companion object {
        fun formatDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
    }
}
