/*
 * Shows a dialog for entering serial numbers, either one at a time (typed or scanned) or as a
 * prefix plus a start..end range plus a suffix, and hands the resulting list to resultListener.
 * buildDialog wires the inputs and the confirm button to confirmInput. confirmInput uppercases
 * every field, runs validateSingle and validateRange, which report problems through errorHandler,
 * and expands a valid range with generateSerials. The mode given to create selects which length
 * limit is read from the scale cache.
 */
package app.report

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.fensatra.lite.R
import handler.ErrorHandler
import app.history.HistoryItem
import app.util.BillLoader
import java.util.Locale

class SerialNumberFragment : DialogFragment(), View.OnFocusChangeListener,
        View.OnClickListener {
    /**
     * Shared by buildDialog, onScanResult and confirmInput; it is replaced each time buildDialog
     * inflates a new layout.
     */
    private var singleSerialView: TextView? = null
    /**
     * Set when the scanner is shown and cleared only by the scanner's dismiss listener, so
     * repeated taps on the scan icon cannot show it twice.
     */
    private var scanning = false
    var resultListener: Companion.ResultListener? =
        null
    var errorHandler: ErrorHandler? =
        null
    private var mode = 1
    private val scanner =
        ScanDialog()
    /**
     * Read on first use, so mode must already be set, which create does. A missing cache entry
     * throws, and a value of 0 or less turns off the exact-length checks.
     */
    private val maxSerialLength: Int by lazy { BillLoader.getScaleCache().get("序列号长度（0表示不限定长度）$mode")!!.toInt() }

    companion object {
        @JvmStatic
        fun create(mode: Int): SerialNumberFragment {
            val snf = SerialNumberFragment()
            snf.mode = mode
            return snf
        }

        // 返回生成的序列号列表,无法重新显示对话框时返回null
        interface ResultListener {
            fun onResult(result: MutableList<String>?)
        }
    }

    // 校验数据并生成序列号
    private fun confirmInput(
            view: View,
            ed1: EditText,
            ed2: EditText,
            stt: EditText,
            end: EditText,
            di: DialogInterface,
            i: Int) {
        var serialNumberList: MutableList<String> = ArrayList()
        // 清除焦点,使onFocusChange中的大写转换生效
        (view.findFocus())?.clearFocus()
        //快速单个输入的序列号
        val serialNumberInput = singleSerialView?.text.toString().uppercase(Locale.CHINA)
        val singleNumberValid = validateSingle(serialNumberInput, false)// 为空时不提示错误信息
        if (singleNumberValid)
            serialNumberList.add(serialNumberInput)

        //前缀
        val prefix = ed1.text.toString().uppercase(Locale.CHINA)
        //后缀
        val suffix = ed2.text.toString().uppercase(Locale.CHINA)
        // 起始序列号
        val start = stt.text.toString().uppercase(Locale.CHINA)
        // 结束序列号
        val endRange = end.text.toString().uppercase(Locale.CHINA)

        // The range validator reports an empty start or end only when the single field was also
        // empty, that is, when nothing usable was entered at all.
        val singleCheckEmpty = !singleNumberValid && serialNumberInput.isEmpty()
        if (validateRange(prefix, suffix, start, endRange, singleCheckEmpty))
                serialNumberList = serialNumberList.addAllTo(generateSerials(prefix, suffix, start, endRange))
        else if (!singleNumberValid) {
            di.dismiss()
            if (activity == null)
                resultListener?.onResult(null)
            else
                buildDialog().show()
            return
        }
        resultListener?.onResult(serialNumberList)
    }

    private fun onDialogDismissed(di: DialogInterface) {
        scanning = false
    }

    // 计算起始和结束序列号之间的差值
    private fun calcRangeSize(start: String, end: String): Long {
        val range = arrayListOf<Long>()
        // Treats both strings as base-10 or base-26 numbers, depending on the first character, and
        // sums the weighted differences at the positions that differ. For example,
        // calcRangeSize("0012", "0005") gives 10*(1-0) + 1*(2-5) = 7.
        val steep = if (start[0].isDigit()) 10 else 26
        val maxIndex = start.lastIndex
        val applyIndexes = (0..start.lastIndex).filter { i ->
            start[i] != end[i]
        }
        applyIndexes.forEach { i -> range += Math.pow(steep.toDouble(), (maxIndex - i).toDouble()).toLong() * (start[i] - end[i]) }
        return range.sum()
    }

    // 校验输入的一个范围内的序列号
    private fun validateRange(prefix: String, suffix: String, start: String, end: String, allowEmpty: Boolean): Boolean {
        // 判断是否为空
        if (start.isEmpty() || end.isEmpty()) {
            if (allowEmpty)
                errorHandler?.onError("请录入起始和结束序列号信息", null)
            return false
        }
        // 判断是否包含','
        if (start.contains(',') || end.contains(','))
            errorHandler?.onError("序列号不得包含逗号", null)
        else if (prefix.contains(','))
            errorHandler?.onError("前缀不得包含逗号", null)
        else if (suffix.contains(','))
            errorHandler?.onError("后缀不得包含逗号", null)

            // 起始和结束序列号长度必须相同
        else if (start.length != end.length)
            errorHandler?.onError("起始长度和结束长度不一致", null)

            // 起始和结束序列号必须为 数字或字母
        else if (start.hasMixedCharTypes() || end.hasMixedCharTypes())
            errorHandler?.onError("起始和结束必须全为数字或字母", null)

        else if (start.isNotEmpty() && start[0].isDigit() xor end[0].isDigit())
            errorHandler?.onError("起始和结束格式不一致", null)
        else if (calcRangeSize(end, start) + 1 > 500)
            errorHandler?.onError("生成序列号数量大于500", null)
        else if (prefix.length + start.length + suffix.length > 120)
            errorHandler?.onError("生成序列号长度过长", null)

        else if (maxSerialLength > 0 && start.length + prefix.length + suffix.length != maxSerialLength)
            errorHandler?.onError("系统设置限定序列号必须为" + maxSerialLength + "位", null)

            // 起始必须小于等于结束
        else {
            // Reached only when every format check has passed. The first differing position
            // decides the order, and identical strings are accepted as a one-serial range.
            for (i in 0..start.lastIndex) {
                if (start[i] > end[i]) {
                    errorHandler?.onError("起始数值必须小于等于结束数值", null)
                    return false
                } else if (start[i] < end[i])
                    break
                // 全部字符都相同
                else if (i == start.lastIndex)
                    break
            }
            return true
        }
        return false
    }

    // 验证单个序列号
    private fun validateSingle(sta: String, allowEmpty: Boolean): Boolean {
        if (sta.isEmpty()) {
            if (allowEmpty)
                errorHandler?.onError("请输入单个序列号或起始结束序列号内容", null)
            return false
        }
        if (sta.contains(','))
            errorHandler?.onError("序列号不得包含逗号", null)
        else if (maxSerialLength > 0 && sta.length != maxSerialLength)
            errorHandler?.onError("系统设置限定序列号必须为" + maxSerialLength + "位", null)
        else if (sta.length > 120)
            errorHandler?.onError("序列号长度过长", null)
        else
            return true
        return false
    }

    // 是否同时包含数字和非数字字符
    private fun String.hasMixedCharTypes(): Boolean {
        if (isNotEmpty()) {
            val start = this[0].isDigit()
            // For example, A1B gives true because 1 differs in digit-ness from A; an empty string
            // counts as not mixed.
            return this.toCharArray().filter { it.isDigit() xor start }.any()
        }
        return false
    }

    // 生成序列号
    private fun generateSerials(
            prefix: String,
            postfix: String,
            start: String,
            end: String): MutableList<String> {
        val serials: MutableList<String> = ArrayList()
        if (start.isNotEmpty()) {
            // Works on a copy of start's characters, which appendSerials advances in place like a
            // counter.
            val sam = start.toCharArray()
            appendSerials(prefix, postfix, serials, sam, 0, end, sam[0].isDigit())
        }
        return serials
    }

    // 逐位递归生成序列号,最后一位循环输出
    // 若前面某位已小于结束序列号对应位,则本位上限取最大值(9或Z)
    private fun appendSerials(
            prefix: String,
            postfix: String,
            serials: MutableList<String>,
            sam: CharArray,
            index: Int,
            i2: String,
            isNumber: Boolean) {

        // This position may run up to end's character only while all earlier positions equal
        // end's; once an earlier one is smaller, it may run to 9 or Z. For example, 08 to 11
        // yields 08 and 09 under the 9 bound, then 10 and 11.
        var end = i2[index]
        for (i in 0 until index)
            if (sam[i] < i2[i]) {
                end = if (isNumber) '9' else 'Z'
                break
            }
        if (index < sam.lastIndex) {
            // 48 and 65 are the codes of '0' and 'A'. After each step the next position restarts
            // from there, so the recursive call counts through its full range again.
            val indexStart = if (isNumber) 48 else 65
            do {
                appendSerials(prefix, postfix, serials, sam, index + 1, i2, isNumber)
                sam[index]++// 更新index位字符
                sam[index + 1] = indexStart.toChar()// 重置index+1位为0或A
            } while (sam[index] <= end)
        } else {
            val sb = StringBuilder()
            while (sam[index] <= end) {
                sb.delete(0, sb.length)
                sb.append(prefix) // 前缀
                sb.append(String(sam)) // 序列号
                sb.append(postfix) // 后缀
                val serial = sb.toString()
                // An over-long serial is reported but still added to the list.
                if (serial.length > 120)
                    errorHandler?.onError("生成序列号长度大于120", null)
                serials.add(serial)
                sam[index]++
            }
        }
    }

    // 扫码器返回结果
    private fun onScanResult(it: HistoryItem): Boolean {
        // Fills the single field in uppercase and closes the scanner; the scanner's dismiss
        // listener then clears scanning.
        singleSerialView?.text = it.text.trim().toString().uppercase(Locale.CHINA)
        scanner.dismiss()
        return false
    }

    // 将原数据及新增数据合并(目前是可变列表,如需不可变则先复制原有对象)
    private fun MutableList<String>.addAllTo(l2: MutableList<String>): MutableList<String> {
        addAll(l2)
        return this
    }

    // 自定义对话框
    private fun buildDialog(): Dialog {
        val bu = AlertDialog.Builder(requireContext())
        val inflate = LayoutInflater.from(context).inflate(R.layout.add_new_serial, null, false)

        val ed2 = inflate.findViewById<EditText>(R.id.start)
        val ed3 = inflate.findViewById<EditText>(R.id.end)
        singleSerialView = inflate.findViewById(R.id.singleSer_Num)
        val ed1 = inflate.findViewById<EditText>(R.id.prefix)
        val ed4 = inflate.findViewById<EditText>(R.id.postfix)
        inflate.findViewById<ImageView>(R.id.barCodeScan)
                .setOnClickListener(this)
        ed2.setOnFocusChangeListener(this)
        ed3.setOnFocusChangeListener(this)
        singleSerialView!!.setOnFocusChangeListener(this)
        ed1.setOnFocusChangeListener(this)
        ed4.setOnFocusChangeListener(this)

        // The confirm button passes prefix, suffix, start and end in that order, matching
        // confirmInput's ed1, ed2, stt and end parameters.
        bu.setView(inflate)
         .setPositiveButton(R.string.confirm) { di, i ->
             confirmInput(
                     inflate,
                     ed1, ed4, ed2, ed3,
                     di, i)
         }
        // Registered on each build so that closing the scanner re-enables the scan icon.
        scanner.setOnDismissListener { di -> onDialogDismissed(di) }
        return bu.setNegativeButton(R.string.cancel, null).create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return buildDialog()
    }

    override fun onClick(p0: View) {
        if (p0.id == R.id.barCodeScan) {
            // Ignores taps once the fragment is no longer attached, since the scanner is shown
            // through childFragmentManager.
            if (!isAdded || isDetached)
                return

            scanner.setResultListener { onScanResult(it) }
            if (!scanner.isAdded && !scanning) {
                scanning = true
                scanner.show(childFragmentManager, "scanner")
            }
        }
    }

    override fun onFocusChange(p0: View?, p1: Boolean) {
        // Assumes every view registered here is a TextView. Its text is uppercased on both focus
        // gain and focus loss.
        val tv = p0 as TextView
        tv.text = tv.text.toString().uppercase(Locale.CHINA)
    }
}
