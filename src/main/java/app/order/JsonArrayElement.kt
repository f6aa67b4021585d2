package app.order

import android.os.Bundle

import app.util.BillUtils
import app.util.parse

import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST")
class JsonArrayElement(name: String, dataBundle: Bundle) : DataElement(name, dataBundle) {
    private val values = JSONArray()
    val elements= ArrayList<CellFormatter>()
    /**
     * The array itself is stored, so entries added later by fillArray also appear in the output.
     */
    override fun writeTo(jsonObject: JSONObject) {
        jsonObject.put(name(), values)
    }
    /**
     * Stores a fixed value instead of a bundle key, and the converter still receives the data
     * supply.
     */
    fun addValue(value:Any?, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?) {
        elements.add(DeferredDataSupply( value).let {
            it.converter=trans
            it
        })
    }
    fun addKeyed(key:String, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?){
        elements.add(KeyElement(key).let {
            it.converter=trans
            it
        })
    }
    /**
     * values is never cleared, so each call appends another entry per element, in the order they
     * were added.
     */
    fun fillArray(){
        val arrayDataSupply = ArrayDataSupply(dataBundle())
        elements.forEach{
            var value = it.convert(arrayDataSupply)
            // Numbers are stored as strings from parse(...).toPlainString(), not as JSON numbers.
            if (value is Number) {
                value = parse(value).toPlainString()
            }
            values.put(value)
        }
    }
    fun addDouble(key:String, scale: Int = BillUtils.rateScale, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?){
        elements.add(ScaledDoubleField(key,scale).let {
            it.converter=trans
            it
        })
    }
    fun addInt(key:String, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?){
        elements.add(FormulaIntCalc(key).let {
            it.converter=trans
            it
        })
    }
    fun addLong(key:String, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?){
        elements.add(LongField(key).let {
            it.converter=trans
            it
        })
    }
    fun addString(key:String, trans: (Any?, Continuation) -> Any? = ObjectConvert.IDENTITY as (Any?, Continuation) -> Any?){
        elements.add(StringElement(key).let {
            it.converter=trans
            it
        })
    }
    fun addAny(key:String, trans: (Any?, Continuation) -> Any?){
        elements.add(ObjectConvert(key).let {
            it.converter=trans
            it
        })
    }
}
