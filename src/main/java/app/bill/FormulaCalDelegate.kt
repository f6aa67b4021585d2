/*
 * Binds one field, key, to a formula over other fields and forwards reads and writes to a wrapped
 * FormBinder. Writes pass testValues before reaching the delegate, and the before-hook set in init
 * lets a value through only when it differs from the old one. After setListening, a change to any
 * formula variable recomputes the formula and writes it to key, while calculateWith solves it
 * backwards for one variable. Failed evaluations fall back to the default value.
 */
package app.bill

import android.util.Log
import android.view.View

class FormulaCalDelegate (//公式字符串
    private val computeFormula: String,
    private val key: String, private val delegate: FormBinder,
    private val convert: SettingsProvider, defaultValue: Any) : FormBinder(){
    private val parser = FormulaParser(computeFormula, convert)
    private val defaultValue: Any
    /**
     * Equal when key and formula match; the delegate, settings and default are ignored, as in
     * hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        val that = other as FormulaCalDelegate
        return if (key != that.key) false else computeFormula == that.computeFormula
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + computeFormula.hashCode()
        return result
    }

    override fun <T> readValue(type: Class<T>, view: View?, key: String): T? {
        return delegate.readValue(type, view, key)
    }

    override fun writeValue(view: View?, key: String, v: Any?) {
        //校验通过才写入
        val pre = delegate.readValue(Any::class.java, null, key)
        val save = testValues(key, pre, v)
        if (save) {
            delegate.writeValue(view, key, v)
        }
    }

    fun getIndex(key: String) = parser.countVariable(key)

    /**
     * A null result or any throwable yields defaultValue, and the error is logged with formula and
     * key.
     */
    fun calculate() = try {
        parser.evaluate() ?: defaultValue
    } catch (e: Throwable) {
        Log.e("formula", "calculate $computeFormula to $key error ${e.message}")
        defaultValue
    }

    fun setListening(isSet: Boolean=true): FormulaCalDelegate {
        if (isSet) {
            for (num in parser.getVariables()) {
                // One lambda goes on this binder and on the delegate, so a change on either
                // recomputes.
                val each:(Any?,Any)->Unit={_,_->writeValue(null,getKey2(), calculate())}
                after<Any>(num,each)
                delegate.after<Any>(num,each)
            }
        } else {
            // With false, every after hook held here is added to the delegate under its key.
            for (p in afterHooks)
                for(each in p.value)
                 delegate.after<Any>(p.key,each)
        }
        return this
    }

    fun calculateWith(input: Any, key: String)= try {
        parser.reverse(input, key)
    } catch (e: Throwable) {
        Log.e("formula", "reverse $computeFormula for $key error ${e.message}")
        defaultValue
    }

    override fun toString(): String {
        return parser.toString()
    }

    init {
        // Returns true only when old and new values differ.
        before<Any>(key) { o, n -> o != n }
        this.defaultValue = defaultValue
    }

    fun getKey2(): String {
        return key
    }
}
