/*
 * Keeps per-key tables of validators, after-hooks, interceptors, listeners and bound views, and
 * moves values between Android views and a data set that is reached only through the abstract
 * readValue and writeValue. Each bind call reads the stored value, renders it through a
 * ValueCallback, and stores that callback in the view's tag. notifyView later uses the tag to push
 * changed values back to the view. For EditText fields, a loss of focus parses the text to match
 * the stored value's type and writes it only when it differs. bindCheckBox, bindTextView,
 * notifyValueChanged and clearAll all lock on the BillData class object.
 */
package app.bill

import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.order.focusInputAndSelectAll
import app.order.hasFlag
import app.order.removeMapKeys
import app.util.AppUtils
import app.util.BillUtils
import java.math.BigDecimal

/**
 * 表单数据绑定基类
 *
 * 提供验证、前置/后置回调、拦截器、监听器等功能
 */
abstract class FormBinder : Binder2 {

    /**
     * These are the default ValueCallbacks that the bind methods fall back to and store in view
     * tags.
     */
    companion object {
        /** 默认的TextView文本设置：空值显示"请选择"（仅可点击且非EditText的控件） */
        @JvmField
        val defaultTextSetter = ValueCallback { view, _, value ->
            view as TextView
            // The placeholder appears only for empty values in clickable views that are not
            // EditText, so an EditText always shows value.toString().
            val text = if (BillUtils.isEmptyValue(value) && view.isClickable && view !is EditText) {
                "请选择"
            } else {
                value.toString()
            }
            view.text = text
        }

        /** 默认的CheckBox选中状态设置 */
        @JvmField
        val defaultCheckSetter = ValueCallback { checkBox, _, value ->
            (checkBox as CheckBox).isChecked = AppUtils.toBoolean(value)
        }

        /** 新旧值不相等时返回true */
        @JvmField
        val notEqual: (Any?, Any) -> Boolean = { old, n ->
            n != old
        }
    }

    /** 验证器：由testValues调用 */
    @Transient
    private val validators: MutableMap<String, (Any?, Any) -> Boolean> = LinkedHashMap()
    /** 后置回调：在值变化后执行 */
    @Transient
    protected val afterHooks: MutableMap<String, MutableList<(Any?, Any) -> Unit>> = LinkedHashMap()
    /** 拦截器：可覆盖/修改即将写入的值 */
    @Transient
    private val interceptors: MutableMap<String, (Any?, Any) -> Any?> = LinkedHashMap()
    /** key到View的映射，用于notifyValueChanged时刷新UI */
    @Transient
    private val views: MutableMap<String, View> = LinkedHashMap()
    /** key到监听器的映射 */
    @Transient
    private val listeners: MutableMap<String, ValueCallback> = LinkedHashMap()

    /**
     * 确保字段的后置回调列表存在（不存在则初始化）
     */
    protected open fun ensureAfterHooks(name: String) {
        if (!afterHooks.containsKey(name)) {
            afterHooks[name] = ArrayList()
        }
    }

    /**
     * 通知字段值已变化：执行后置回调 + 刷新关联View
     */
    open fun notifyValueChanged(name: String, oldValue: Any?, newValue: Any?) {
        // Locks on the BillData class object, so every binder shares this one lock with the
        // bind and clear methods. Hooks run in registration order before the view refresh.
        synchronized(BillData::class.java) {
            // A key with no hook list goes straight to the view refresh.
            afterHooks[name]?.forEach { it(oldValue, newValue as Any) }
            notifyView(name, newValue)
        }
    }

    /**
     * 是否存在后置回调
     */
    fun hasAfterHooks(key: String): Boolean {
        // This stays true after clearAfterHooks, which empties the list but keeps the key's entry.
        return afterHooks.containsKey(key)
    }

    /**
     * 绑定CheckBox：双向数据绑定
     * - 开关状态变化时同步到数据
     * - 初始化时从数据读取值
     */
    fun bindCheckBox(name: String, box: CheckBox, setChecked: ValueCallback = defaultCheckSetter): FormBinder {
        synchronized(BillData::class.java) {
            // The value is read before rebinding so that a value already in the data set takes
            // priority over the box's current checked state.
            val initialValue = readValue(Any::class.java, box, name)
            // 解绑旧key（该CheckBox可能之前绑定过其他字段）
            views.filterValues { it === box }.keys.toTypedArray().let { views.removeMapKeys(it) }
            // Dropping every key that already points at this same box keeps one key per view, so a
            // previously bound field no longer drives this box.
            views[name] = box
            // notifyView reads the setter back from the tag, so anything else stored in this tag
            // later stops refreshes for the key.
            box.tag = setChecked

            // 监听开关变化，同步到数据集
            box.setOnCheckedChangeListener { v, isChecked ->
                writeValue(v, name, isChecked)
            }

            // 初始化UI
            val initialChecked = if (initialValue != null) AppUtils.toBoolean(initialValue) else box.isChecked
            // The change listener is already installed, so if this assignment flips the box, it
            // writes once through the listener, and the next call writes again regardless.
            // Example: no stored value and an unchecked box gives false, which is then written to
            // the data set.
            box.isChecked = initialChecked
            writeValue(box, name, initialChecked)
        }
        return this
    }

    fun setListener(key: String, listener: ValueCallback) {
        // Each key holds one listener, and a second call replaces the first.
        listeners[key] = listener
    }

    /**
     * 绑定TextView/EditText：双向数据绑定
     * - 失去焦点时，输入有变则写入数据并刷新View
     * - 初始化时从数据读取值
     *
     * @param key 数据字段key
     * @param view 被绑定的TextView/EditText
     * @param setText 自定义文本设置回调
     * @param afterSetter 数据同步到View后的额外处理
     * @param checker 自定义读取字段当前值，返回null时从数据集读取
     * @param onInput 输入有变时代替默认写入的自定义处理
     */
    fun bindTextView(
        key: String,
        view: TextView,
        setText: ValueCallback = defaultTextSetter,
        afterSetter: ValueCallback? = null,
        checker: ((String) -> Any?)? = null,
        onInput: ((String, Any) -> Unit)? = null
    ): FormBinder {
        synchronized(BillData::class.java) {
            // A null stored value is rendered as an empty string.
            val initialValue = readValue(Any::class.java, view, key)

            // 初始化UI
            setText.apply(view, key, initialValue ?: "")

            // 解绑旧key，绑定新key
            views.filterValues { it === view }.keys.toTypedArray().let { views.removeMapKeys(it) }
            views[key] = view
            view.tag = setText


            // 只有EditText才能绑定焦点变化监听
            if (view is EditText && view.isFocusable) {
                // The handler runs on both focus gain and focus loss, and it computes the old and
                // new values each time, but only a loss of focus can write. A non-null checker
                // result decides the old value; otherwise the decimal flag requests a Double and
                // the signed flag requests an Int.
                view.setOnFocusChangeListener { v, hasFocus ->
                    val editText = v as EditText

                    // 读取旧值和输入值，统一为Double/Int/BigDecimal/String比较
                    val oldValue = checker?.invoke(key) ?: when {
                        // Double::class.java 是浮点类型
                        editText.inputType.hasFlag(InputType.TYPE_NUMBER_FLAG_DECIMAL) -> readValue(Double::class.java, v, key)
                        // Int::class.java 是整形
                        editText.inputType.hasFlag(InputType.TYPE_NUMBER_FLAG_SIGNED) -> readValue(Int::class.java, v, key)
                        else -> readValue(Any::class.java, v, key)
                    }
                    val inputStr = editText.text.toString()
                    // 输入值按旧值类型处理成 Double / Int / BigDecimal / String
                    val newValue = when (oldValue) {
                        // 浮点类型处理
                        is Double -> if (AppUtils.hasMaxNumber(inputStr, editText.context, true)) {
                            // When AppUtils.hasMaxNumber returns true, zero of the old value's
                            // type replaces the parsed input, and the same rule holds for the Int
                            // and BigDecimal branches.
                            0.0
                        } else {
                            AppUtils.toBigDecimal(inputStr).toDouble()
                        }
                        // 整形类型处理
                        is Int -> if (AppUtils.hasMaxNumber(inputStr, editText.context, true)) {
                            0
                        } else {
                            AppUtils.toInt(inputStr)
                        }
                        // BigDecimal 类型处理
                        is BigDecimal -> if (AppUtils.hasMaxNumber(inputStr, editText.context, true)) {
                            BigDecimal.ZERO
                        } else {
                            AppUtils.toBigDecimal(inputStr)
                        }
                        else -> editText.text.toString()
                    }

                    when {
                        // On focus gain, only number-class inputs are refocused with all text
                        // selected.
                        hasFocus -> {

                            if (view.inputType.hasFlag(InputType.TYPE_CLASS_NUMBER)) {
                                hideKeyboard(view)
                            }
                        }

                        // newValue takes oldValue's type, so equals compares like with like. If
                        // oldValue is null, newValue is the text and always differs, so leaving an
                        // empty field with nothing stored writes "". Unchanged input is just
                        // redrawn from newValue.
                        oldValue != newValue -> {

                            // onInput replaces the write completely, but the re-read below still
                            // runs, so the view shows what the data set or checker reports
                            // afterwards.
                            if (onInput != null) {
                                onInput.invoke(key, newValue)
                            } else {
                                // 写入数据集
                                writeValue(editText, key, newValue)
                            }

                            // 再读回实际写入的值刷新View
                            val writtenValue = checker?.invoke(key) ?: readValue(Any::class.java, view, key) ?: ""
                            // The view shows the re-read value rather than newValue, because
                            // writeValue or onInput may have stored something different.
                            setText.apply(editText, key, writtenValue)
                            notifyListener(editText, key, writtenValue)
                            afterSetter?.apply(editText, key, writtenValue)
                        }

                        else -> setText.apply(editText, key, newValue)
                    }
                }
            }
        }
        return this
    }

    /**
     * This only calls focusInputAndSelectAll on the given field.
     */
    fun hideKeyboard(text: EditText) {
        // 获取焦点并全选
        text.focusInputAndSelectAll()
    }

    fun testValues(name: String, oldValue: Any?, newValue: Any?): Boolean {
        // A key with no validator accepts every change.
        return validators[name]?.invoke(oldValue, newValue as Any) ?: true
    }

    /**
     * 清空所有非数据类回调
     */
    fun clearAll() {
        synchronized(BillData::class.java) {
            // Only the tables are cleared. View tags, view listeners and the data set stay as they
            // were, but notifyView no longer finds any view.
            afterHooks.clear()
            validators.clear()
            interceptors.clear()
            views.clear()
            listeners.clear()
        }
    }

    /**
     * No view is passed to readValue, and AppUtils.toIntOr supplies default as the fallback.
     */
    fun getInt(key: String, default: Int = 0): Int = AppUtils.toIntOr(readValue(Any::class.java, null, key), default)

    fun getString(key: String, default: String = ""): String = readValue(String::class.java, null, key) ?: default

    /**
     * 注册前置校验回调
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T> before(name: String, before: (T?, T) -> Boolean): FormBinder {
        // Each key holds one validator, and registering again replaces it. Because of type
        // erasure, a value of the wrong type only fails inside the lambda itself.
        validators[name] = before as (Any?, Any) -> Boolean
        return this
    }

    /**
     * 注册后置回调
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> after(name: String, after: (T?, T) -> Unit): FormBinder {
        ensureAfterHooks(name)
        // Hooks accumulate, so adding the same lambda twice makes it run twice.
        afterHooks[name]!!.add(after as (Any?, Any) -> Unit)
        return this
    }

    /**
     * 注册拦截器：可覆盖即将写入的值
     */
    @Suppress("UNCHECKED_CAST")
    open fun <T> intercept(name: String, intercept: (T?, T) -> Any?): FormBinder {
        // Each key holds one interceptor, and registering again replaces it.
        interceptors[name] = intercept as (Any?, Any) -> Any?
        return this
    }

    fun intercept(name: String, oldValue: Any?, newValue: Any?): Any? {
        // A null result from the interceptor passes newValue through unchanged, just like having
        // no interceptor, so an interceptor cannot force a null.
        return interceptors[name]?.invoke(oldValue, newValue as Any) ?: newValue
    }

    fun notifyListener(view: TextView?, key: String, any: Any) {
        listeners[key]?.apply(view, key, any)
    }

    fun notifyView(name: String, newValue: Any?) {
        val view = views[name]
        // A view is refreshed only when its tag is a ValueCallback, so unbound keys are silently
        // skipped. A bound view that is not a TextView throws.
        val textSetter = view?.tag
        if (textSetter is ValueCallback) {
            if (view !is TextView) throw UnsupportedOperationException("Unsupported bind")
            @Suppress("UNCHECKED_CAST")
            textSetter.apply(view, name, newValue)
        }
    }

    /**
     * This unbinds the key from notifyView, but the view keeps its tag and listeners.
     */
    fun removeView(key: String): View? = views.remove(key)

    /**
     * 清除指定字段的所有后置回调
     */
    fun clearAfterHooks(key: String) {
        // The key stays in the map, so hasAfterHooks still returns true.
        afterHooks[key]?.clear()
    }

    /** 从数据集读取字段值 */
    abstract fun <T> readValue(type: Class<T>, view: View?, key: String): T?

    /** 把字段值写入数据集 */
    abstract fun writeValue(view: View?, key: String, value: Any?)
}
