/*
 * Shows a paged list of source-document lines that the user can tick, give quantities to, and
 * return to the calling screen as rows for a new bill. readArguments sets up the screen and the
 * document type. onViewCreated installs the search callback and reads the amount-viewing
 * permission. loadData pages rows into the adapter and drops lines whose detail IDs were passed in
 * as already chosen. Each row's tick state and quantity live in the row map itself under "clk" and
 * "num", written by the adapter's click and focus handlers; onPrimaryAction reads those keys,
 * checks them, renames fields and returns the rows through BillUtils.cachedBundle with result code
 * 133.
 */
package app.report

import adapter.BaseListAdapter
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.order.createResultCallback
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.properties.Delegates

/**
 * Type 159 changes the row layout, the organisation field, the default quantity, and turns off the
 * exclusion of already chosen lines; every other type shares one path.
 */
class OrderListFragment2 : OrderListFragment4() {
    private var orderType = 0
    /**
     * Detail IDs passed in as "listIDs"; loadData removes matching rows for every type except 159.
     */
    private var selectedIds = IntArray(0)
    /**
     * Set from the "查看金额权限" entry of the "ordergoods" loader; when false, amount lines show "***"
     * instead of a value, and until the loader answers, amounts are shown.
     */
    private var showAmount = true

    /**
     * Each change hides the toggle view and the total count again and swaps the toggle's label;
     * onSearch flips this when the search came from R.id.change.
     */
    private var showNe: Boolean by Delegates.observable(true) { _, oldValue, newValue ->
        val textView = windowsHelper.contentView.findViewById<TextView>(R.id.change)
        textView.visibility = View.GONE
        binding.totalCount.visibility = View.GONE
        textView.text = if (newValue) "显示所有订单" else "显示未执行完订单商品"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no arguments the method returns at once, so super.onViewCreated, the search
        // callback and the permission lookup are all skipped.
        val arguments = this.arguments ?: return
        selectedIds = arguments.getIntArray("listIDs") ?: selectedIds
        selectedIds.sort()

        // Every search restarts at page 1 with an empty adapter; a click on R.id.change only flips
        // showNe and keeps the previous dates.
        onSearch = { start, end, id ->
            page = 1
            adapter.clearItems()
            if (id == R.id.change) showNe = !showNe else {
                startDate = start
                endDate = end
            }
            loadData()
        }
        super.onViewCreated(view, savedInstanceState)
        BillLoader(this, "order_type_conf").setOrderType(orderTypeId)
        // The entry is cast with as Boolean, so a missing or non-Boolean value throws instead of
        // falling back to a default.
        BillLoader(this, "ordergoods").load { map -> showAmount = map["查看金额权限"] as Boolean }
    }

    /**
     * Checks the "查看" permission for orderTypeId before opening the detail screen; without it only
     * a toast is shown.
     */
    override fun openItem(position: Int) {
        val bill = BillLoader(this, "order_type_conf")
        bill.setOrderType(orderTypeId)
        bill.load { map ->
            if (map["查看"] as Boolean) {
                // A null row ends the callback without opening anything.
                val item = adapter.getItem(position) as MutableMap<*, *>? ?: return@load
                val intent = Intent(context, OrdersDetail::class.java)
                val bundle = Bundle()

                bundle.putInt("auditStatus", 2)
                bundle.putInt("billState", 2)
                bundle.putString("单据ID", item["单据ID"] as String?)
                bundle.putString("审核状态", item["审核状态"] as String?)
                bundle.putString("单据状态", item["单据状态"] as String?)
                bundle.putString("单据类型", item["单据类型"] as String?)
                bundle.putBoolean("inspector", false)

                // Example: orderType 152 gives "机构收货单" and stores the row's organisation as the
                // requesting organisation, while 153 gives "机构收货退货单" and stores it as the sending
                // organisation. Types outside 150–153 and 159 get an empty prefix, so the title is
                // just "单据详情".
                val title = when {
                    orderType == 159 -> "机构要货确认单"
                    orderType in intArrayOf(150, 152) -> {
                        when (orderType) {
                            150 -> "机构发货单"
                            else -> "机构收货单"
                        }.also {
                            bundle.putString("要货机构名称", item["机构名称"] as String?)
                            bundle.putString("要货机构ID", item["机构ID"] as String?)
                        }
                    }
                    orderType in intArrayOf(151, 153) -> {
                        when (orderType) {
                            151 -> "机构收货单"
                            else -> "机构收货退货单"
                        }.also {
                            bundle.putString("发货机构名称", item["机构名称"] as String?)
                            bundle.putString("发货机构ID", item["机构ID"] as String?)
                        }
                    }
                    else -> ""
                }

                // The plain organisation keys are written for every type, in addition to the
                // role-specific keys above.
                bundle.putString("机构名称", item["机构名称"] as String?)
                bundle.putString("机构ID", item["机构ID"] as String?)
                bundle.putString("title", BillUtils.concat(title + "单据详情"))
                bundle.putInt("ordertypeid", orderType)
                bundle.putBoolean("offline", false)
                bundle.putBoolean("importDD", true)

                intent.putExtras(bundle)
                startActivityForCode(intent, 0)
            } else DialogUtils.showToastRes(context, R.string.author_forbidden)
        }
    }

    /**
     * Runs the parent's argument handling first, then replaces the screen's chrome: no search
     * form, a check icon as the action button, pull-to-refresh off and load-more on.
     */
    override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        // The type of the source documents, as the query form names it (150 机构发货单 ... 159).
        orderType = arguments.getInt("targetTypeId", 0)
        fragmentTitle = "单据列表"
        binding.root.removeView(searchBinding.root)
        showActionView = true
        actionResId = R.drawable.ic_baseline_check_32_white
        // Only load-more paging is active; a fresh first page comes from onSearch, which resets
        // page and clears the adapter.
        pullRefreshEnable = false
        pullLoadEnable = true

        // The show-all toggle starts hidden, with its first label already set.
        windowsHelper.contentView.findViewById<TextView>(R.id.change).apply {
            visibility = View.GONE
            text = "显示所有订单"
        }
        binding.totalCount.visibility = View.GONE


        binding.containList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

            // A touch scroll asks the activity to clear focus and hide the keyboard. Losing focus
            // makes the quantity field's handler in bindViewHolder write the typed value into its
            // row.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    (activity as? BaseActivity)?.clearFocusAndHideKeyboard()
                }
            }
        })
    }

    override fun loadData() {
        // The request parameters are positional, so their order in this list must be kept.
        dataCapture.request(requireContext().createResultCallback({ list, _ ->
            if (orderType != 159) {
                // Each row is compared with every passed-in ID and removed on a match, so lines
                // already picked are not offered again; with listIDs [12, 30], rows with 明细ID 12
                // or 30 are dropped.
                val iterator = (list as MutableList<Any>).listIterator()
                while (iterator.hasNext()) {
                    val obj = iterator.next() as MutableMap<*, *>
                    for (id in selectedIds) {
                        if (AppUtils.toInt(obj["明细ID"]) == id) iterator.remove()
                    }
                }
            }
            // page advances after each response, so the next load-more call asks for the following
            // page.
            adapter.addAll(list)
            page++
        }), listOf(
            157,
            pageSize,
            page,
            orderType,
            orderTypeId,
            startDate,
            endDate,
            orderNo,
            "",
            branchId,
            notes,
            additional,
            BaseApplication.getUserID()
        ))
    }

    /**
     * Clearing focus first lets a focused quantity field commit its text into "num" before the
     * rows are read.
     */
    override fun onPrimaryAction() {
        activity?.window?.currentFocus?.clearFocus()
        val selected = mutableListOf<MutableMap<*, *>>()
        // Zero means no organisation chosen yet; a checked row's ID is taken while this is still
        // zero or below, and a later checked row with a different ID aborts with a dialog. With
        // IDs 5, 5, 7 the loop stops at the third row and nothing is returned.
        var currentOrgId = 0
        for (map in adapter.items) {
            map as MutableMap<Any, Any?>
            val checked = AppUtils.toBoolean(map["clk"])
            if (!checked) continue
            // Type 159 rows carry the organisation in 机构ID, other types in 往来机构ID.
            val orgId = if (orderType == 159) {
                AppUtils.toInt(map["机构ID"])
            } else {
                AppUtils.toInt(map["往来机构ID"])
            }
            if (currentOrgId <= 0) currentOrgId = orgId
            else if (currentOrgId != orgId) {
                DialogUtils.showMessageDialog(context, "所选订单不能包含多个往来机构", null)
                return
            }
            if (arguments != null) {
                // "overLimit" defaults to 1 when absent, so the check runs unless the caller
                // passes another value. The entered quantity may not exceed 数量 minus 到货数量: with 数量
                // 10 and 到货数量 4, a num of 7 is rejected and 6 is accepted.
                if (arguments!!.getInt("overLimit", 1) == 1) {
                    val orderNum = AppUtils.parse(map["num"])
                    val orderQuantity = AppUtils.parse(map["数量"])
                    val arriveNum = AppUtils.parse(map["到货数量"])
                    val canUpdatedNum = orderQuantity.subtract(arriveNum)
                    if (orderNum > canUpdatedNum) {
                        // The message says inbound for orderTypeId 151, 152 and 159 and outbound
                        // for all others.
                        DialogUtils.showMessageDialog(context,
                            "系统设置不允许超订单" + (if (orderTypeId in intArrayOf(151, 152, 159)) "入库" else "出库") + "，" + '"' + map["商品名称"] + '"' + "录入数量大于可用数量",
                            null)
                        return
                    }
                }
            }
            // Each selected row is copied into a new HashMap, so the key renaming below leaves the
            // adapter's maps untouched.
            val hashMap = HashMap<Any, Any?>(map)
            val batch = hashMap["保质期"] as String? ?: ""
            // The first match of AppUtils.INTEGER_PATTERN becomes 保质期, and the text after that
            // many leading characters becomes 保质期单位; with no match the period is empty and the
            // whole text becomes the unit.
            val matcher = AppUtils.INTEGER_PATTERN.matcher(batch)
            val period = if (matcher.find()) matcher.group() else ""
            hashMap["保质期"] = period
            hashMap["保质期单位"] = batch.substring(period.length, batch.length)
            hashMap["条码"] = hashMap["条码"] as String? ?: ""
            hashMap["名称"] = hashMap["商品名称"] as String? ?: ""
            hashMap["规格"] = hashMap["商品规格"] as String? ?: ""
            hashMap["型号"] = hashMap["商品型号"] as String? ?: ""
            hashMap.remove("商品名称")
            // The document quantity is kept as 限制数量, and 数量 is replaced with the entered quantity
            // from "num".
            hashMap["限制数量"] = hashMap["数量"] as String? ?: ""
            hashMap["数量"] = hashMap["num"] as String? ?: ""
            hashMap.remove("num")
            hashMap["notes"] = hashMap["商品备注"] as String? ?: ""
            hashMap.remove("商品备注")
            hashMap["源单据编号"] = hashMap["单据编号"] as String? ?: ""
            hashMap["仓库ID"] = hashMap["明细仓库ID"] as String? ?: ""
            hashMap["仓库名称"] = hashMap["明细仓库名称"] as String? ?: ""
            // When 折扣 is non-zero, 单价 is rebuilt as 折后单价 × BillUtils.HUNDRED ÷ 折扣, rounded
            // half-even at the scale of the product. When it is zero, the existing 单价 is kept and
            // no division takes place.
            if (AppUtils.toInt(hashMap["折扣"]) != 0) {
                hashMap["单价"] =
                    AppUtils.parse(hashMap["折后单价"]).multiply(BillUtils.HUNDRED)
                        .divide(AppUtils.parse(hashMap["折扣"]), RoundingMode.HALF_EVEN)
                        .toPlainString()
            }
            hashMap["单位名称"] = hashMap["单位"] as String? ?: ""
            hashMap["List_ID"] = hashMap["明细ID"] as String? ?: ""
            hashMap["Bill_ID"] = hashMap["单据ID"] as String? ?: ""
            // The tray-handling value goes to outTray for orderTypeId 150 and 153 and to inTray
            // for every other type.
            hashMap[if (orderTypeId in intArrayOf(
                        150,
                        153
                    )
            ) "outTray" else "inTray"] = hashMap["货位管理方式"]
            hashMap["SN_Syb"] = hashMap["序列号管理方式"]

            // 单位 is removed only after its value has been copied into 单位名称.
            hashMap.remove("单位")

            selected.add(hashMap)
        }
        val intent = Intent()
        // The list travels through BillUtils.cachedBundle, not the intent. "ok" is set only when
        // at least one row was ticked, but result code 133 is sent and the activity finished in
        // either case.
        if (selected.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putParcelable("selected", ListParcelable(selected))
            BillUtils.cachedBundle = bundle
            intent.putExtra("ok", true)
        }
        activity?.setResult(133, intent)
        activity?.finish()
    }

    /**
     * Type 159 rows use their own layout; every other type shares the second one.
     */
    override fun createAdapter() =
        object : BaseListAdapter(context) {
            override fun getItemLayoutId(): Int =
                if (orderType == 159) {
                    R.layout.order_jgproduct_detail
                } else {
                    R.layout.order_jgother_product_detail
                }

            // Row views are recycled, so every visibility and text is set on each bind, in both
            // type branches.
            override fun bindViewHolder(holder: ViewHolder, position: Int) {
                val item = getItem(position) as MutableMap<Any, Any?>? ?: return
                val goodsName = holder.findView<TextView>(R.id.product_name)
                val billno = holder.findView<TextView>(R.id.no)
                val orgNo = holder.findView<TextView>(R.id.unit)
                val time = holder.findView<TextView>(R.id.spec)
                val orgname = holder.findView<TextView>(R.id.model)
                val number = holder.findView<TextView>(R.id.number)
                val price = holder.findView<TextView>(R.id.price)
                val discountPrice = holder.findView<TextView>(R.id.disprice)
                val amount = holder.findView<TextView>(R.id.total_money)
                val num = holder.findView<TextView>(R.id.textView)
                val additional = holder.findView<TextView>(R.id.available)
                val orderamount = holder.findView<TextView>(R.id.storenumb)
                val itemno = holder.findView<TextView>(R.id.goodstype)
                val editNumber = holder.findView<EditText>(R.id.inputNum)
                val checkbox = holder.findView<CheckBox>(R.id.choice)
                val agreenum = holder.findView<TextView>(R.id.stock_hw)
                val summary = holder.findView<TextView>(R.id.stock_name)
                holder.findView<View>(R.id.inputlayout).visibility = View.VISIBLE
                itemno.visibility = View.VISIBLE
                checkbox.visibility = View.VISIBLE
                agreenum.visibility = View.GONE
                summary.visibility = View.GONE

                val bno = BillUtils.concat("单据编号", ':', item["单据编号"])
                // Index 5 is the length of "单据编号" plus the colon, so only the number is
                // underlined; tapping it opens the detail screen.
                val bi = 5
                val span: Spannable = SpannableStringBuilder(bno)
                span.setSpan(
                    UnderlineSpan(),
                    bi,
                    bno.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                itemno.text = span
                goodsName.text = BillUtils.concat("名称", ':', item["商品名称"])
                goodsName.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    17f
                )
                goodsName.setTextColor(Color.BLACK)
                time.text = BillUtils.concat("单据日期", ':', item["单据日期"])
                // For orderTypeId 152 the organisation number and name come from the 往来机构 fields;
                // otherwise they come from the 机构 fields.
                if (orderTypeId == 152) {
                    billno.text = BillUtils.concat("机构编号", ':', item["往来机构编码"])
                    orgname.text = BillUtils.concat("机构名称", ':', item["往来机构名称"])
                } else {
                    billno.text = BillUtils.concat("机构编号", ':', item["机构编码"])
                    orgname.text = BillUtils.concat("机构名称", ':', item["机构名称"])
                }

                // Layout views are reused under other meanings: R.id.unit shows the handler here,
                // R.id.spec the date and R.id.model the organisation name.
                orgNo.text = BillUtils.concat("经手人", ':', item["经手人名称"])
                number.text = BillUtils.concat("仓库", ':', item["明细仓库名称"])
                price.visibility = View.VISIBLE
                discountPrice.visibility = View.GONE
                holder.findView<View>(R.id.batchinfo).visibility = View.GONE
                num.visibility = View.GONE
                amount.visibility = View.GONE

                // Type 159 shows the requested, confirmed and executed quantities, and the name
                // line loses its label.
                if (orderType == 159) {
                    goodsName.text = BillUtils.concat(item["商品名称"] as String?)
                    num.visibility = View.VISIBLE
                    amount.visibility = View.VISIBLE
                    number.visibility = View.GONE
                    agreenum.visibility = View.VISIBLE
                    summary.visibility = View.VISIBLE
                    price.text = BillUtils.concat("要货数量", ':', AppUtils.formatAmountScale(item["数量"], BillUtils.amountScale))
                    amount.text =
                        if (showAmount) BillUtils.concat("要货金额", ':', AppUtils.formatAmountScale(item["折后金额"], BillUtils.amountScale)) else "要货金额:***"
                    num.text = BillUtils.concat("确认数量", ':', AppUtils.formatAmountScale(item["确认数量"], BillUtils.amountScale))
                    orderamount.text =
                        if (showAmount) BillUtils.concat("确认金额", ':', AppUtils.formatAmountScale(item["确认金额"], BillUtils.amountScale)) else "确认金额:***"
                    agreenum.text = BillUtils.concat("已执行数量", ':', AppUtils.formatAmountScale(item["到货数量"], BillUtils.amountScale))
                    summary.text = BillUtils.concat("单据摘要", ':', item["摘要"])
                    additional.text = BillUtils.concat("附加说明", ':', item["附加说明"])
                } else {
                    // Other types show unit, goods code, document quantity and the tax-inclusive
                    // amount instead.
                    orgNo.text = BillUtils.concat("单位", ':', item["单位"])
                    number.text = BillUtils.concat("商品编码", ':', item["商品编码"])
                    val summary2 = holder.findView<TextView>(R.id.remark_name)
                    agreenum.visibility = View.VISIBLE
                    summary2.visibility = View.VISIBLE
                    agreenum.text = BillUtils.concat("已执行数量", ':', AppUtils.formatAmountScale(item["到货数量"], BillUtils.amountScale))
                    price.text = BillUtils.concat("单据数量", ':', AppUtils.formatAmountScale(item["数量"], BillUtils.amountScale))
                    orderamount.text =
                        if (showAmount) BillUtils.concat("单据金额", ':', AppUtils.formatAmountScale(item["含税金额"], BillUtils.amountScale)) else "单据金额:***"
                    summary2.text = BillUtils.concat("摘要", ':', item["摘要"])
                    additional.text = BillUtils.concat("附加说明", ':', item["附加说明"])
                }

                itemno.setOnClickListener { openItem(position) }

                // Toggles the selection and fills in a default quantity when selected
                val clickHandler: (View) -> Unit = {
                    val flag = !AppUtils.toBoolean(item["clk"])
                    item["clk"] = flag.toString()
                    if (flag) {
                        // A non-zero typed quantity is kept when ticking. Otherwise type 159
                        // defaults to 确认数量 minus 到货数量 (10 − 4 gives 6), and other types default to
                        // the full 数量. A negative result becomes 0.
                        var d1 = AppUtils.parse(editNumber.text.toString())
                        if (d1.signum() == 0) {
                            d1 = if (orderType == 159) {
                                AppUtils.parse(item["确认数量"])
                                    .subtract(AppUtils.parse(item["到货数量"]))
                            } else {
                                AppUtils.parse(item["数量"])
                            }
                        }
                        if (d1 < BigDecimal.ZERO) d1 = BigDecimal("0")
                        // Both keys hold strings, "true"/"false" and a plain decimal, which
                        // AppUtils.toBoolean and AppUtils.parse read back here and in
                        // onPrimaryAction.
                        item["num"] = d1.toPlainString()
                    } else {
                        item.remove("num")
                    }
                    checkbox.isChecked = flag
                    val num = AppUtils.parse(item["num"])
                    editNumber.setText(
                        if (num.toDouble() == 0.0) "" else AppUtils.formatAmountScale(item["num"], BillUtils.amountScale)
                    )
                }
                checkbox.setOnClickListener(clickHandler)

                // On focus loss the typed value decides the tick: a non-zero value is stored in
                // "num" and ticks the row. Zero unticks the row but leaves any earlier "num",
                // which onPrimaryAction ignores because it skips unticked rows.
                editNumber.onFocusChangeListener =
                    OnFocusChangeListener { v, hasFocus ->
                        if (!hasFocus) {
                            val s = (v as TextView).text.toString()
                            val num = AppUtils.parse(s)
                            val isZero = num.signum() == 0
                            if (!isZero) {
                                item["num"] = num.toPlainString()
                            }
                            item["clk"] = (!isZero).toString()
                            checkbox.isChecked = !isZero
                        } else {
                            val et = v as EditText
                            // On focus gain, a go, next or done key from the keyboard scrolls the
                            // last visible row to the top. The listener returns false in every
                            // case, so the keyboard's own handling of the action still runs.
                            et.setOnEditorActionListener { view, actionId, _ ->
                                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                                    binding.containList.smoothScrollToPositionFromTop(
                                        binding.containList.lastVisiblePosition,
                                        0
                                    )
                                    return@setOnEditorActionListener false
                                }
                                false
                            }
                        }
                    }

                // Restores the tick and the quantity from the row map on each bind, because a
                // recycled view still shows the previous row's state; a zero quantity shows as an
                // empty field.
                val numValue = AppUtils.parse(item["num"])
                checkbox.isChecked = AppUtils.toBoolean(item["clk"])
                editNumber.setText(
                    if (numValue.toDouble() == 0.0) "" else AppUtils.formatAmountScale(item["num"], BillUtils.amountScale)
                )

                // Tapping anywhere on the row toggles it the same way as tapping the checkbox.
                holder.findView<View>(R.id.container).setOnClickListener(clickHandler)
            }
        }
}
