package app.bill

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import app.order.AmountStore
import app.util.AppUtils
import app.view.ViewFactory
import java.math.BigDecimal
import kotlin.reflect.KProperty

open class BillRow(
    private val backingMap: MutableMap<String, Any>
) : MutableMap<String, Any> by backingMap, FormBinder(), Parcelable, ViewFactory {

    /**
     * Restores the map written by writeToParcel. BillRow's class loader is used to unmarshal
     * nested values.
     */
    constructor(source: Parcel):this(mutableMapOf<String, Any>()){
        source.readMap(backingMap, BillRow::class.java.classLoader)
    }

    var delegate: AmountStore? =null

    private fun updateValue(key:String,value:Any): Any? {
        // The previous value is read as the type of the incoming value. So a missing List, Set or
        // Map key gets an empty one stored here, even if validation then rejects the write.
        val previousValue = getTypedValue(
            value::class.java, backingMap, key
        )
        if (testValues(key, previousValue, value)) {
            // The intercepted value, not the one passed in, is the one stored and reported as
            // changed.
            val finalValue = intercept(key, previousValue, value)
            backingMap.put(key, finalValue as Any)
            notifyValueChanged(key, previousValue, finalValue)
        }
        // Returned whether or not the write was accepted.
        return previousValue
    }

    override fun writeToParcel(
        dest: Parcel,
        flags: Int
    ){
        dest.writeMap(backingMap)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun <T> readValue(type:Class<T>,view:View?,key:String):T?{
        return getTypedValue(type, backingMap, key) as T?
    }

    /**
     * The view is ignored. Values live only in this row's map and go through validation and
     * interception.
     */
    override fun writeValue(view:View?,key:String,value:Any?) {
        // A map entry cannot hold null, so null is written as an empty value.
        updateValue(key,value ?: "")
    }

    /**
     * Delegated properties (`by this`) read the entry named after the property, converted to the
     * property's type as getTypedValue does.
     */
    inline operator fun <reified T : Any> getValue(thisRef: Any?, property: KProperty<*>): T =
        getTypedValue(T::class.javaObjectType, this, property.name) as T

    /**
     * Delegated properties write through writeValue, so validators, interceptors and change hooks
     * of the key run as for any other write.
     */
    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        writeValue(null, property.name, value)
    }

    fun getValue(key: String): Any? = backingMap[key]

    /**
     * Stores value under key directly, without the checks and hooks of writeValue; null removes
     * the key.
     */
    fun putValue(key: String, value: Any?) {
        if (value == null) backingMap.remove(key) else backingMap[key] = value
    }

    companion object{
        @JvmField val CREATOR = object : Parcelable.Creator<BillRow> {
            override fun createFromParcel(source: Parcel): BillRow {
                return BillRow(source)
            }
            override fun newArray(size: Int): Array<BillRow?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Extracts a value from a Map and returns it in the specified type.
     *
     * The following Class types are converted:
     *  - Int
     *  - String
     *  - Boolean
     *  - Double
     *  - Long
     *  - Float
     *  - BigDecimal
     *  - List
     *  - Set
     *  - Map
     *
     *  Missing List, Set and Map values are created empty and stored under the key.
     *  Any other type returns the raw value.
     *
     *  @param klass A Class object describing the return type
     *  @param map The Map containing the target value
     *  @param key The key for the value
     *
     *  @return The value in the specified Class format
     */
    fun getTypedValue(klass: Class<*>, map:Map<String,Any>, key: String): Any?=when(klass){

        Int::class.javaObjectType ,Int::class.javaPrimitiveType-> AppUtils.toInt(map[key])
        // A missing String value reads as an empty string, never null.
        String::class.java -> map[key]?.toString()?:""
        Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType-> AppUtils.toBoolean(map[key])
        Double::class.javaObjectType, Double::class.javaPrimitiveType -> AppUtils.toBigDecimal(map[key]).toDouble()
        Long::class.javaObjectType, Long::class.javaPrimitiveType -> AppUtils.toBigDecimal(map[key]).toLong()
        Float::class.javaObjectType, Float::class.javaPrimitiveType -> AppUtils.toBigDecimal(map[key]).toFloat()
        BigDecimal::class.java -> AppUtils.toBigDecimal(map[key])
        else -> if(List::class.java.isAssignableFrom(klass)) map[key] as? List<*> ?: ArrayList<Any>().also{put(key, it)}
        else if(Set::class.java.isAssignableFrom(klass)) map[key] as? Set<*> ?: LinkedHashSet<Any>().also{put(key, it)}
        else if(Map::class.java.isAssignableFrom(klass)) map[key] as? Map<*, *> ?: HashMap<Any, Any>().also{put(key, it)}
        else map[key]
    }

    override fun containsKey(key:String): Boolean{
        return  backingMap.containsKey(key)
    }

    override fun containsValue(value: Any): Boolean {
       return backingMap.containsValue(value)
    }

    override fun get(key: String): Any? {
        return  backingMap[key]
    }

    override fun put(key: String, value: Any): Any? {
        return backingMap.put(key,value)
    }

    override fun remove(key:String): Any? {
        return backingMap.remove(key)
    }

    protected val mapInternal: MutableMap<String, Any>
        get() = backingMap

}
