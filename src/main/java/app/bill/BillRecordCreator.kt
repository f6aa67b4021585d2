package app.bill

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import app.util.AppUtils
import java.io.Serializable

/**
 * The values of a filter form, kept in the Bundle it is given (the form's arguments): a copy of
 * the arguments carries every value chosen so far to the result page. A filter row keeps its
 * value under its key and the text it shows under its showKey. Writes pass the binder's checks
 * and interceptors and then run its change hooks.
 */
class BillRecordCreator(private val bundle: Bundle) : FormBinder() {

    /**
     * The value of key converted to type, or null when the key holds nothing.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> readValue(type: Class<T>, view: View?, key: String): T? {
        val value = bundle.get(key) ?: return null
        return when (type) {
            Int::class.java, Int::class.javaObjectType -> value as? Int ?: AppUtils.toInt(value)
            Long::class.java, Long::class.javaObjectType -> value as? Long ?: AppUtils.toBigDecimal(value).toLong()
            Double::class.java, Double::class.javaObjectType -> value as? Double ?: AppUtils.toBigDecimal(value).toDouble()
            Boolean::class.java, Boolean::class.javaObjectType -> value as? Boolean ?: AppUtils.toBoolean(value)
            String::class.java -> value.toString()
            else -> value
        } as T?
    }

    override fun writeValue(view: View?, key: String, value: Any?) {
        val previous = bundle.get(key)
        if (!testValues(key, previous, value)) return
        val written = intercept(key, previous, value)
        when (written) {
            null -> bundle.remove(key)
            is Int -> bundle.putInt(key, written)
            is Long -> bundle.putLong(key, written)
            is Double -> bundle.putDouble(key, written)
            is Boolean -> bundle.putBoolean(key, written)
            is String -> bundle.putString(key, written)
            is Parcelable -> bundle.putParcelable(key, written)
            is Serializable -> bundle.putSerializable(key, written)
            else -> bundle.putString(key, written.toString())
        }
        if (written != null) notifyValueChanged(key, previous, written)
    }

    /** The bill type the form was opened for (argument "ordertypeid"), -1 when none was given. */
    fun getOrderTypeId(): Int = bundle.getInt("ordertypeid", -1)

    // Other names the forms use for readValue and writeValue.
    fun <T> getValue(type: Class<T>, view: View?, key: String): T? = readValue(type, view, key)

    fun <T> findValue(type: Class<T>, view: View?, key: String): T? = readValue(type, view, key)

    operator fun <T> get(type: Class<T>, view: View?, key: String): T? = readValue(type, view, key)

    fun putValue(view: View?, key: String, value: Any?) = writeValue(view, key, value)

    operator fun set(view: View?, key: String, value: Any?) = writeValue(view, key, value)
}
