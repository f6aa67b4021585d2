/*
 * Extension helpers for order screens, grouped as date and decimal conversions, map and Bundle key
 * utilities, view helpers, a merge of checked records into bill items, and an image pipeline. In
 * the image pipeline, compressImageRx decodes a subsampled bitmap and hands it to
 * saveScaledBitmap, which scales, rotates and writes a JPEG. mergeCheckedRecords writes matched
 * records into existing BillItem objects. It returns only the unmatched records, rebuilt through
 * remapKeys under display keys. The switch binding reads its preference once and then writes every
 * later toggle back.
 */
package app.order

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Selection
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import app.bill.BillItem
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import data.DataCallback
import flow.FlowWarp
import androidx.appcompat.content.res.AppCompatResources as ColorResources
import kotlinx.coroutines.Dispatchers
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The calendar uses the default time zone and is set to this date's instant.
 */
fun Date.toChinaCalendar(): Calendar {
    return Calendar.getInstance(Locale.CHINA).apply {
        time = this@toChinaCalendar
    }
}

/**
 * Each item is followed by a comma and the last character is then removed, so [1, 2] gives "1,2".
 * Text already in a passed builder stays as a prefix.
 */
fun <T> List<T>.joinWithComma(builder: StringBuilder = StringBuilder()): String {
    for (item in this) builder.append(item).append(',')
    if (builder.isNotEmpty()) {
        builder.deleteCharAt(builder.length - 1)
    }
    return builder.toString()
}

fun SwitchCompat.bindSwitchPreference(
    preferences: SharedPreferences,
    key: String,
    defaultValue: Boolean
) {
    // The initial state is set before the listener is attached, so loading it does not write back
    // to preferences.
    isChecked = preferences.getBoolean(key, defaultValue)
    setOnCheckedChangeListener { buttonView, isChecked ->
        saveSwitchState(preferences, key, buttonView, isChecked)
    }
}

/**
 * apply() stores the new value without blocking the caller.
 */
private fun saveSwitchState(
    preferences: SharedPreferences,
    key: String,
    buttonView: CompoundButton?,
    isChecked: Boolean
) {
    val editor = preferences.edit()
    editor.putBoolean(key, isChecked)
    editor.apply()
}

/**
 * The default warning shows the message as a toast on this context and ignores the exception.
 */
fun Context.createResultCallback(
    resp: (List<Any>, Array<String>) -> Unit,
    warning: (String, Exception?) -> Unit = { message, exception ->
        DialogUtils.showToast(this, message)
    }
) = object : DataCallback {
    // When isNull is true, warning gets a fixed message and a null exception, and resp is not
    // called.
    override fun onDataLoaded(resultList: List<Map<String, String>>, keyword: Array<String>, isNull: Boolean) {
        if (isNull) warning("没有找到合适的内容", null)
        else resp.invoke(resultList, keyword)
    }

    override fun onError(message: String, exception: Exception?) {
        warning(message, exception)
    }
}

/**
 * BigDecimal.compareTo ignores scale, so 2.00 compared with 2 gives 0.
 */
fun BigDecimal.compareToInt(value: Int) = compareTo(BigDecimal(value))

// Copies each value from the old key to the new key given by keyMap
fun MutableMap<String, Any?>.remapKeys(keyMap: Map<String, String>): MutableMap<String, Any?> {
    // For example, {a=1} with keyMap {a->b} becomes {a=1, b=1}.
    for (entry in keyMap.entries) {
        val newKey = entry.value
        // Old keys stay in the map. A missing or null old value is copied as null.
        this[newKey] = this[entry.key]
    }
    return this
}

fun EditText.focusInputAndSelectAll() {
    // Disabled fields are skipped, and the work is posted so it runs later on the view's UI
    // thread.
    if (isEnabled) {
        post { showSoftInputAndSelect(this) }
    }
}

private fun showSoftInputAndSelect(et: EditText) {
    val imm = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    val editable = et.text
    if (!imm.isActive(et)) imm.showSoftInput(et, 0)
    // If the selection does not yet span 0..length, this selects all and posts the check again,
    // repeating until the whole text is selected.
    if (Selection.getSelectionEnd(editable) != editable.length || Selection.getSelectionStart(editable) != 0) {
        et.selectAll()
        et.focusInputAndSelectAll()
    }
}

fun Context.getThemeColor(res: Int): Int {
    // This returns the color state list's default color, not a state-specific one.
    return ColorResources.getColorStateList(this, res).defaultColor
}

fun Context.getDrawableOrThrow(resId: Int): Drawable {
    val drawable = ColorResources.getDrawable(this, resId)
    // This throws instead of handing a null drawable to callers.
    if (drawable == null) throw IllegalArgumentException("未找到$resId 的图片资源")
    return drawable
}

fun <K> Map<K, Any?>.getOrDefaultValue(key: K, defaultValue: Any?): Any? {
    val value = this[key]
    // A missing key and a key stored with null both yield defaultValue.
    return value ?: defaultValue
}

fun BigDecimal.hasMoreThan14Digits(): Boolean {
    // precision counts every digit of the unscaled value, so 123.45 has precision 5.
    return precision() > 14
}

fun String.parseDecimal(): BigDecimal {
    return AppUtils.toBigDecimal(this)
}

/**
 * Each iterator reads childCount on every step, so adding or removing children during a loop
 * changes which views are visited.
 */
val ViewGroup.children: Iterable<View>
    get() = object : Iterable<View> {
        override fun iterator(): Iterator<View> {
            return ChildViewIterator(this@children)
        }
    }

private class ChildViewIterator(private val viewGroup: ViewGroup) : Iterator<View> {
    private var position: Int = 0

    override fun hasNext(): Boolean {
        return position < viewGroup.childCount
    }

    override fun next(): View {
        return viewGroup.getChildAt(position++)
    }
}

fun String.parseDateToCalendar(): Calendar {
    // If the parse returns null, the current time is used instead.
    return BillUtils.dateFormat.parse(this)?.toChinaCalendar() ?: Calendar.getInstance()
}

fun List<BillItem>.mergeCheckedRecords(
    other: List<MutableMap<String, Any?>>,
    predicate: (BillItem, Map<String, Any?>) -> Boolean,
    isFilling: Boolean
): List<BillItem> {
    // This maps record field keys to the keys BillItem uses, and remapKeys applies it to unmatched
    // records.
    val nameMap = LinkedHashMap<String, String>()
    nameMap["Prod_Name"] = "名称"
    nameMap["Prod_Code"] = "商品编码"
    nameMap["Prod_ID"] = "商品ID"
    nameMap["_Prod_ProdDw"] = "单位"
    nameMap["Prod_ProdDw"] = "单位ID"
    nameMap["ProdSpec"] = "规格"
    nameMap["ProdType"] = "型号"
    nameMap["BarCode"] = "条码"
    nameMap["Prod_Number"] = "数量"
    nameMap["CheckNumber"] = "验货数量"
    nameMap["_Stor_ID"] = "仓库名称"
    nameMap["Stor_ID"] = "仓库ID"
    nameMap["_Ss_ID"] = "货位名称"
    nameMap["Ss_ID"] = "货位ID"
    nameMap["SerialNOList"] = "序列号"
    nameMap["YHSerialNOList"] = "已选序列号"
    val result = ArrayList<MutableMap<String, Any?>>()
    // Only the first item accepted by predicate receives each record. Records with no match are
    // collected into result.
    for (record in other.toList()) {
        val matchDA = firstOrNull { predicate.invoke(it, record) }
        if (matchDA != null) {
            if (isFilling) {
                // Empty parts are dropped, so "A,,B," becomes "A,B". The value is null when the
                // field is absent.
                val selectedSerialNoList: String? =
                    (record["YHSerialNOList"] as String?)?.split(',')?.filter { it.isNotEmpty() }
                        ?.joinWithComma()
                var checkBig = AppUtils.toBigDecimal(record["CheckNumber"])
                // Serials from the record are set when the item has none and otherwise appended
                // after a comma. The block yields the item's current checked quantity.
                val originCheckBig: BigDecimal = BillUtils.nullToEmpty(matchDA.get("已选序列号")).let {
                    if (it.isEmpty() && selectedSerialNoList != null && selectedSerialNoList.isNotEmpty())
                        matchDA.putValue("已选序列号", selectedSerialNoList)
                    else if (selectedSerialNoList != null && selectedSerialNoList.isNotEmpty()) {
                        val allSele =
                            matchDA.getOrDefaultValue("已选序列号", "").toString() + "," + selectedSerialNoList
                        matchDA.putValue("已选序列号", allSele)
                    }
                    AppUtils.toBigDecimal(matchDA.get("验货数量"))
                }
                // If the item had 2 checked and the record brings 3, the stored quantity becomes
                // 5, formatted to amountScale.
                checkBig = originCheckBig.add(checkBig)
                val checkedNum = AppUtils.formatAmountScale(checkBig, BillUtils.amountScale)
                matchDA.putValue("验货数量", checkedNum)
            } else {
                // In replace mode, all record fields are copied onto the item. Selected serials
                // and checked quantity are then overwritten from the record, or with "" when
                // absent.
                matchDA.putAll(record as Map<String, Any>)
                matchDA.putValue("已选序列号", record["YHSerialNOList"] as String? ?: "")
                matchDA.putValue("验货数量", record["CheckNumber"] as String? ?: "")
            }
            // The check time is written in both modes.
            matchDA.writeValue(null, "验货时间", record["CheckTime"] as String? ?: "")
        } else {
            // remapKeys changes the record map itself and keeps its original keys alongside the
            // new ones.
            result.add(record.remapKeys(nameMap))
        }
    }
    return result.map { BillItem(it as MutableMap<String, Any>) }
}

/**
 * Existing keys are overwritten.
 */
fun Bundle.putStrings(keys: Map<String, String>): Bundle {
    for (entry in keys.entries) {
        putString(entry.key, entry.value)
    }
    return this
}

fun Bundle.removeKeys(keys: Array<String>): Bundle {
    for (key in keys) remove(key)
    return this
}

fun <K, V> MutableMap<K, V>.removeMapKeys(keys: Array<out K>): MutableMap<K, V> {
    for (k in keys) {
        remove(k)
    }
    return this
}

/**
 * scale is the smaller of the two target ratios, so the aspect ratio is kept. A 4000x3000 image
 * with a 1000x1000 target gets 0.25 and becomes 1000x750. Images that already fit are not
 * enlarged.
 */
fun Bitmap.saveScaledBitmap(outPut: File, target: Point, degree: Int): Bitmap {
    var targetBitmap = this
    val height = target.y.toDouble() / this.height
    val width = target.x.toDouble() / this.width
    val scale: Float = min(width, height).toFloat()
    if (scale < 1) {
        val matrix = Matrix()
        matrix.setScale(scale, scale)// 等比例缩放
        targetBitmap = Bitmap.createBitmap(
            targetBitmap, 0, 0,
            targetBitmap.width,
            targetBitmap.height, matrix, true
        )
    }
    if (degree != 0) {
        val matrix = Matrix() // 旋转
        matrix.postRotate(degree.toFloat())
        targetBitmap = Bitmap.createBitmap(
            targetBitmap, 0, 0,
            targetBitmap.width,
            targetBitmap.height, matrix, true
        )
    }
    // When the file exists and the bitmap is unchanged, the existing file is left as it is.
    if (!outPut.exists() || targetBitmap !== this) {
        val out = FileOutputStream(outPut)
        try {
            // The output is written as JPEG at quality 80.
            targetBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
        } finally {
            out.close()
        }
    }
    return targetBitmap
}

/**
 * The result is passed on with observeOn(Dispatchers.IO).
 */
fun File.compressImageRx(outPut: File, target: Point): FlowWarp<Bitmap> {
    return FlowWarp.Companion.just(this)
        .map { file ->
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options) //仅读取图片尺寸
            // The sample size is the larger rounded-up ratio. A 3000-high, 4000-wide image with a
            // 1000x1000 target gives max(3, 4) = 4.
            if (options.outHeight > target.y || options.outWidth > target.x) {
                options.inSampleSize = max(
                    ceil(options.outHeight.toFloat() / target.y).toInt(), ceil(
                        options.outWidth.toFloat() / target.x
                    ).toInt()
                )
            }
            Log.i(
                "image",
                options.outHeight.toString() + "," + options.outWidth + " " + target + " " + options.inSampleSize
            )
            options.inJustDecodeBounds = false
            // The rotation is read from the source file and passed to saveScaledBitmap.
            val degree = BillUtils.getImageRotation(file.absolutePath)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, options)
            bitmap.saveScaledBitmap(outPut, target, degree)
            // This emits the subsampled bitmap, not the scaled and rotated one that
            // saveScaledBitmap wrote.
            bitmap
        }.observeOn(Dispatchers.IO)
}

/**
 * The result is true only when every bit of flag is set, so 0b110 has 0b010 but not 0b011. A flag
 * of 0 always gives true.
 */
fun Int.hasFlag(flag: Int) = this.and(flag) == flag
fun Long.hasLongFlag(flag: Long) = this.and(flag) == flag
/**
 * Every bit set in flag is cleared, and the other bits are kept.
 */
fun Long.clearLongFlag(flag: Long) = this.and(flag.inv())
