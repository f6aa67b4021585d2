/*
 * JsonArrayElement builds a JSON array under name from entries registered through the add methods.
 * Each entry is a CellFormatter with its own converter, which defaults to identity. fillArray
 * resolves every entry against a BundleContext over dataBundle and appends the results in
 * registration order. writeToJson then puts the array into the target object. Entries must be
 * added before fillArray runs. Each extra fillArray call appends the whole list again.
 */
package app.order

import android.os.Bundle

import app.util.AppUtils
import app.util.BillUtils

import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class JsonArrayElement(name: String, dataBundle: Bundle) : DataElement(name, dataBundle) {
    /**
     * Starts empty and grows only through fillArray.
     */
    private val values = JSONArray()
    val elements= ArrayList<CellFormatter>()
    override fun writeToJson(jsonObject: JSONObject) {
        jsonObject.put(name, values)
    }
    @JvmOverloads
    fun addValue(value:Any?, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?) {
        elements.add(DeferredDataSupply( value).let {
            it.converter=trans
            it
        })
    }
    @JvmOverloads
    fun addKeyed(key:String, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(KeyElement(key).let {
            it.converter=trans
            it
        })
    }
    fun fillArray(){
        val arrayDataSupply = BundleContext(dataBundle)
        elements.forEach{
            var value = it.convert(arrayDataSupply)
            // Any Number is written as a string in plain notation through
            // BigDecimal.toPlainString, not in exponent form. Other values go in as returned.
            if (value is Number) {
                value = AppUtils.toBigDecimal(value).toPlainString()
            }
            values.put(value)
        }
    }
    @JvmOverloads
    fun addDouble(key:String, scale: Int = BillUtils.rateScale, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(ScaledDoubleField(key,scale).let {
            it.converter=trans
            it
        })
    }
    @JvmOverloads
    fun addInt(key:String, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(FormulaIntCalc(key).let {
            it.converter=trans
            it
        })
    }
    @JvmOverloads
    fun addLong(key:String, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(LongField(key).let {
            it.converter=trans
            it
        })
    }
    @JvmOverloads
    fun addString(key:String, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(StringElement(key).let {
            it.converter=trans
            it
        })
    }
    @JvmOverloads
    fun addAny(key:String, trans: (Any?, DataSupply) -> Any? = ObjectConvert.IDENTITY as (Any?, DataSupply) -> Any?){
        elements.add(ObjectConvert(key).let {
            it.converter=trans
            it
        })
    }
}
