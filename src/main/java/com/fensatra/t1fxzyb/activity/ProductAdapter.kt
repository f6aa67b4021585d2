/*
 * Binds each batch row of the import screen and keeps the user's selection inside the row's own
 * mutable map. A tick is stored under "clk" and a chosen quantity under "num", so
 * ImportHistoryPcResult can read them from the adapter items. Tapping the row or its checkbox
 * toggles the selection and fills in a default quantity. When the quantity field loses focus, it
 * sets or clears the tick from what was typed. The IME action on that field scrolls the activity's
 * list, which is reached through ImportHistoryPcResult.listViewOf.
 */
package com.fensatra.t1fxzyb.activity

import adapter.BaseListAdapter
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.fensatra.lite.R
import app.util.AppUtils
import app.util.BillUtils
import java.math.BigDecimal

class ProductAdapter(private val activity: ImportHistoryPcResult) : BaseListAdapter(activity) {

    override fun bindViewHolder(holder: BaseListAdapter.ViewHolder, position: Int) {
        // A null item leaves the recycled row untouched. The cast to a mutable map is needed
        // because the listeners below write "clk" and "num" back into it.
        val item: MutableMap<String, Any?> = getItem(position) as MutableMap<String, Any?>? ?: return

        val productName = holder.findView(R.id.product_name) as TextView
        val no = holder.findView(R.id.no) as TextView
        val unit = holder.findView(R.id.unit) as TextView
        val spec = holder.findView(R.id.spec) as TextView
        val stockPos = holder.findView(R.id.number) as TextView
        val price = holder.findView(R.id.price) as TextView
        val disprice = holder.findView(R.id.disprice) as TextView
        val totalMoney = holder.findView(R.id.total_money) as TextView
        val text1 = holder.findView(R.id.notes) as TextView
        val costAmount = holder.findView(R.id.storenumb) as TextView
        val billKey = holder.findView(R.id.goodstype) as TextView
        val quantity = holder.findView(R.id.inputNum) as EditText
        val check = holder.findView(R.id.choice) as CheckBox
        val tax = holder.findView(R.id.tax) as TextView
        val taxPrice = holder.findView(R.id.taxPrice) as TextView
        val taxMoney = holder.findView(R.id.taxMoney) as TextView

        (holder.findView(R.id.stock_hw) as TextView).visibility = View.GONE
        (holder.findView(R.id.stock_name) as TextView).visibility = View.GONE
        (holder.findView(R.id.inspectionnum) as TextView).visibility = View.GONE

        // These views are shown explicitly on every bind, while the stock and inspection fields
        // are hidden. The same layout is shared with other screens that show different parts.
        holder.findView<View>(R.id.inputlayout).visibility = View.VISIBLE
        billKey.visibility = View.VISIBLE
        check.visibility = View.VISIBLE

        val value1 = SpannableStringBuilder(
            BillUtils.concatObjects("单据编号", ':', item["单据编号"])
        )
        // The underline runs from offset 5 to the end of the built text, so the first five
        // characters are left plain.
        value1.setSpan(UnderlineSpan(), 5, value1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        billKey.text = value1

        productName.text = BillUtils.concatObjects("名称", ':', item["商品名称"])
        productName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        no.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        billKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        productName.setTextColor(Color.BLACK)
        no.setTextColor(Color.BLACK)
        billKey.setTextColor(Color.BLACK)

        no.text = BillUtils.concatObjects("编码", ':', item["商品编码"])
        spec.text = BillUtils.concatObjects("单据日期", ':', item["单据日期"])
        text1.text = BillUtils.concatObjects(
            "数量",
            ':',
            AppUtils.formatAmountScale(item["数量"], BillUtils.amountScale)
        )

        // This one listener serves both the checkbox and the row container, so either tap toggles
        // the selection. It reads and writes the item map captured at bind time, not the view
        // state.
        val click = View.OnClickListener {
            val oldCheckState = AppUtils.toBoolean(item["clk"])
            val newCheckState = !oldCheckState
            item["clk"] = newCheckState.toString()

            if (newCheckState) {
                // A typed nonzero quantity is kept. Otherwise the default is 出库数量 minus 已退入库数量,
                // e.g. 10 − 3 gives "7". A negative difference such as 3 − 5 is clamped to 0.
                var inputNumber = AppUtils.toBigDecimal(quantity.text.toString())
                if (inputNumber.compareTo(BigDecimal.ZERO) == 0) {
                    val thisCount = AppUtils.toBigDecimal(item["出库数量"])
                    val returned = AppUtils.toBigDecimal(item["已退入库数量"])

                    inputNumber = thisCount.subtract(returned)
                }

                if (inputNumber.compareTo(BigDecimal.ZERO) < 0) {
                    inputNumber = BigDecimal.ZERO
                }

                item["num"] = inputNumber.toPlainString()
            } else {
                // Unticking drops "num", so the field below is cleared and the activity never sees
                // a stale quantity for this row.
                item.remove("num")
            }

            check.isChecked = newCheckState
            val value3 = AppUtils.toBigDecimal(item["num"])
            // A zero quantity is shown as an empty field rather than "0", so a later tap falls
            // back to the computed default again.
            quantity.setText(
                if (value3.toDouble() != 0.0)
                    AppUtils.formatAmountScale(item["num"], BillUtils.amountScale)
                else ""
            )
        }

        check.setOnClickListener(click)
        // On focus loss, a nonzero entry is saved and ticks the row, while zero or an empty entry
        // unticks it. In that case any earlier "num" is left in the map, but the activity only
        // reads ticked rows.
        quantity.onFocusChangeListener = View.OnFocusChangeListener { focusView, hasFocus ->
            if (!hasFocus) {
                val inputAmount = AppUtils.toBigDecimal((focusView as TextView).text.toString())
                val isZero = inputAmount.compareTo(BigDecimal.ZERO) == 0
                if (!isZero) {
                    item["num"] = inputAmount.toPlainString()
                }
                item["clk"] = (!isZero).toString()
                check.isChecked = !isZero
            } else {
                (focusView as EditText).setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                            val listView = ImportHistoryPcResult.listViewOf(activity).containList
                            // Go, Next and Done scroll the current last visible row to the top,
                            // bringing the following rows into view. Returning false leaves the
                            // action unconsumed, so the default IME handling still runs.
                            listView.smoothScrollToPositionFromTop(listView.lastVisiblePosition, 0)
                        }
                    }

                    false
                }
            }
        }
        holder.findView<View>(R.id.container).setOnClickListener(click)

        billKey.isEnabled = false

        unit.text = BillUtils.concatObjects("单位", ':', item["单位"])
        stockPos.text = BillUtils.concatObjects("仓库", ':', item["仓库"])
        spec.text = BillUtils.concatObjects("货位", ':', item["货位"])
        disprice.text = BillUtils.concatObjects("批次", ':', item["批次"])
        price.text = BillUtils.concatObjects("批号", ':', item["批号"])
        tax.text = BillUtils.concatObjects("出厂日期", ':', item["出厂日期"])
        taxPrice.text = BillUtils.concatObjects("保质期截止日期", ':', item["保质期截止日期"])
        // 库存赠品 is read as a boolean and displayed as 是 when true and 否 otherwise, including when
        // the value is missing.
        val isGift = AppUtils.toBoolean(item["库存赠品"])
        totalMoney.text = BillUtils.concatObjects("库存赠品", ':', when (isGift) {
            true -> "是"
            else -> "否"
        })
        costAmount.text = BillUtils.concatObjects("成本单价", ':', item["成本单价"])
        text1.text = BillUtils.concatObjects("出库数量", ':', item["出库数量"])
        taxMoney.text = BillUtils.concatObjects("已退入库数量", ':', item["已退入库数量"])
    }

    override fun getItemLayoutId(): Int {
        return R.layout.order_product_detail
    }
}
