/*
 * Shows a paged list of order detail rows, lets the user tick rows and set a quantity on each, and
 * hands the ticked rows, reshaped, back to the calling activity. readArguments stores the bill
 * type and a sorted array of detail IDs to hide, and loadData uses that array to drop rows from
 * each fetched page. The adapter keeps each row's selection in its own map under "clk" and "num".
 * handleActivityResult records batch picks per "调单明细ID" in selectedByDetailId, and
 * buildSelectedRows reads them back. onPrimaryAction checks that all ticked rows share one
 * "往来单位ID", then returns the built rows through BillUtils.cachedBundle with result code 133.
 */
package app.report

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.UnderlineSpan
import android.util.SparseArray
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import adapter.BaseListAdapter
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.NumberFormatKt
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.ImportHistoryPcResult
import com.fensatra.t1fxzyb.activity.OrdersDetail
import flow.FlowConsume
import java.math.BigDecimal
import java.util.Locale

class ProductSelectFragment : OrderListFragment4() {
    /**
     * Bill type, read from the "importBillId" argument, which defaults to 0 when absent. It picks
     * the titles, the query and the quantity cap, and stays -1 until readArguments runs.
     */
    private var orderTypeId2: Int = -1
    /**
     * Detail IDs to hide from the list. It must be sorted ascending because loadData
     * binary-searches it, and an empty array hides nothing.
     */
    private var selectedIds: IntArray = intArrayOf()
    /**
     * Batch lists keyed by "调单明细ID" as an int. A later result for the same ID replaces the earlier
     * list, because SparseArray.put overwrites.
     */
    private val selectedByDetailId: SparseArray<Any> = SparseArray<Any>()

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // concatMap starts the "systemconfig" fetch only after "order_type_conf" emits. The first
        // result's entries are then put into the second map, so on a duplicate key the
        // "order_type_conf" value wins.
        val fetchBills = BillLoader(this, "order_type_conf").apply { setOrderType(this@ProductSelectFragment.orderTypeId2) }.fetchFlow()
            .concatMap { billPermission: BillLoader.PermissionMap ->
                BillLoader(this, "systemconfig", this.orderTypeId2).fetchFlow().map {
                    it.putAll(billPermission)
                    it
                }
            }
        // The merged map feeds permission, which openItem reads for "查看" and the adapter reads for
        // "销售立账方式". Any error from either fetch is shown in a dialog.
        fetchBills.subscribe(this.lifecycle, FlowConsume { result -> permission.putAll(result) }, FlowConsume { error -> DialogUtils.showError(this.context, error) })
    }

    protected override fun openItem(tag: Int) {
        // Opens the detail screen only when the "查看" entry is true; otherwise a toast is shown.
        if (this.permission["查看"] as Boolean) {
            // tag is the adapter position, as passed from the header click in bindViewHolder. A
            // null item returns without doing anything.
            val item = adapter.getItem(tag) as MutableMap<String?, Any?>? ?: return
            val intent = Intent(context, OrdersDetail::class.java)
            intent.putExtras(
                Bundle().apply {
                    this.putInt("auditStatus", 2)
                    this.putInt("billState", 2)
                    this.putString("单据ID", item["订单单据ID"] as String?)
                    this.putString("审核状态", item["审核状态"] as String?)
                    this.putString("单据状态", item["单据状态"] as String?)
                    this.putString("单据类型", item["单据类型"] as String?)
                    this.putBoolean("inspector", false)
                    // The label is chosen from orderTypeId2 and gets "单据详情" appended. For example,
                    // 6 gives "销售订单单据详情", and any type not listed gives "订单单据详情".
                    this.putString("title", BillUtils.concatObjects(
                        when (this@ProductSelectFragment.orderTypeId2) {
                            0 -> "进货单"
                            5 -> "进货订单"
                            1 -> "销售单"
                            6 -> "销售订单"
                            135 -> "仓库入库单"
                            136 -> "仓库出库单"
                            else -> "订单"
                        } + "单据详情"
                    ))
                    this.putInt("ordertypeid", this@ProductSelectFragment.orderTypeId2)
                    this.putBoolean("importDD", true)
                }
            )
            startActivityForCode(intent, 0)
        } else {
            DialogUtils.showToastRes(context, R.string.author_forbidden)
        }
    }

    /**
     * requestCode is the adapter position passed when the history batch screen was started. Only
     * resultCode 183 is handled.
     */
    public override fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.handleActivityResult(requestCode, resultCode, intent)
        if (resultCode == 183) {
            // BillUtils.cachedBundle takes precedence over the intent's extras as the source of
            // the "selected" list.
            val bundle = (BillUtils.cachedBundle ?: intent?.getExtras())
            val listParcelable = bundle?.getParcelable<ListParcelable>("selected")
            val selectedItems = listParcelable?.list ?: return
            val item = this.adapter.getItem(requestCode) as? MutableMap<String?, Any?> ?: return
            // Stores the picked batches so that buildSelectedRows can expand this row into one row
            // per batch.
            this.selectedByDetailId.put(AppUtils.toInt(item["调单明细ID"]), selectedItems)
            item["clk"] = "true"
            // The row's quantity becomes the sum of each batch's "数量". For example, batches of 2
            // and 3.5 give "num" 5.5, and the row is marked as ticked.
            val sum = selectedItems.fold(
                BigDecimal.ZERO,
                { acc, it -> acc + AppUtils.toBigDecimal((it as Map<*, *>)["数量"]) }
            )
            item["num"] = NumberFormatKt.formatDecimalWithDefault(sum, 0, 1, null)
            // Rebinds the visible rows so that the checkbox and input field show the new "clk" and
            // "num".
            this.adapter.notifyDataSetChanged()
        }
    }

    public override fun readArguments(arguments: Bundle) {
        super.readArguments(arguments)
        this.orderTypeId2 = arguments.getInt("importBillId", 0)
        // Keeps the current array when "listIDs" is missing.
        val listIDs = arguments.getIntArray("listIDs") ?: this.selectedIds
        this.selectedIds = listIDs
        // Sorted so that loadData can binary-search it
        listIDs.sort()
    }

    protected override fun setupHeader() {
        super.setupHeader()
        // Removes the search bar inherited from the base layout.
        this.binding.root.removeView(this.searchBinding.root)
        this.showActionView = true
        this.actionResId = R.drawable.ic_baseline_check_32_white
        // Note that this mapping differs from the one in openItem. Here 3 and 4 have their own
        // titles, while 0 and 5 fall to the default.
        this.fragmentTitle = when (this.orderTypeId2) {
            1 -> "销售单商品选择"
            6 -> "销售订单商品选择"
            3 -> "进货退货单商品选择"
            4 -> "商品选择"
            135 -> "入库商品选择"
            136 -> "出库商品选择"
            else -> "订单商品选择"
        }
        // Only load-more paging is enabled, so page only advances through loadData.
        this.pullRefreshEnable = false
        this.pullLoadEnable = true
        this.binding.totalCount.visibility = View.GONE
        this.binding.containList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // State 1 is SCROLL_STATE_TOUCH_SCROLL, so the keyboard is dismissed as soon as
                // the user starts dragging the list.
                if (scrollState == 1) {
                    (this@ProductSelectFragment.activity as? BaseActivity)?.clearFocusAndHideKeyboard()
                }
            }
        })
    }

    public override fun loadData() {
        // The query number depends on orderTypeId from the superclass together with orderTypeId2.
        // Query 170 passes one more empty string before orderTypeId2 than queries 171 and 172, so
        // its later arguments sit one position further along.
        val flow = if (this.orderTypeId == 136 && this.orderTypeId2 == 1) {
            this.dataCapture.querySql(170, ApiQueryParams(
                    this.pageSize,
                    this.page,
                    this.startDate,
                    this.endDate,
                    this.orderNo,
                    this.partnerId,
                    this.stockId,
                    "",
                    "",
                    this.staffId,
                    "",
                    "",
                    this.orderTypeId2,
                    this.orderTypeId,
                    "",
                    this.notes,
                    "",
                    "",
                    BaseApplication.getUserID(),
                )
            )
        } else if (this.orderTypeId == 136 && this.orderTypeId2 == 3) {
            // Queries 171 and 172 receive identical parameter lists; only the query number
            // differs.
            this.dataCapture.querySql(171, ApiQueryParams(
                    this.pageSize,
                    this.page,
                    this.startDate,
                    this.endDate,
                    this.orderNo,
                    this.partnerId,
                    this.stockId,
                    "",
                    "",
                    this.staffId,
                    "",
                    this.orderTypeId2,
                    this.orderTypeId,
                    "",
                    this.notes,
                    "",
                    "",
                    BaseApplication.getUserID(),
                )
            )
        } else
            this.dataCapture.querySql(172, ApiQueryParams(
                    this.pageSize,
                    this.page,
                    this.startDate,
                    this.endDate,
                    this.orderNo,
                    this.partnerId,
                    this.stockId,
                    "",
                    "",
                    this.staffId,
                    "",
                    this.orderTypeId2,
                    this.orderTypeId,
                    "",
                    this.notes,
                    "",
                    "",
                    BaseApplication.getUserID(),
                )
            )
        // Drops rows whose "订单明细ID" is found in selectedIds. For example, with [3, 8], a row with
        // ID 8 gives index 1 and is removed, while ID 5 gives a negative result and is kept. A
        // page can therefore add fewer rows than pageSize.
        flow.map { response ->
            response.toMapList().filter {
                val item = it as Map<String?, Any?>
                this@ProductSelectFragment.selectedIds.binarySearch(
                    AppUtils.toInt(item["订单明细ID"])
                ) < 0
            }
        }.subscribe(
            this.lifecycle,
            FlowConsume { data ->
                this.adapter.addAll(data)
                // page advances after every successful response, even when the filter removed all
                // its rows. On error, page stays put and the spinners are not stopped here.
                ++this.page
                this.binding.containList.stopRefresh()
                this.binding.containList.stopLoadMore()
            },
            FlowConsume { e -> DialogUtils.showError(this.context, e) }
        )
    }

    public override fun onPrimaryAction() {
        // Clearing focus fires the quantity field's focus-loss listener, so a value still being
        // typed is written to "num" and "clk" before the rows are read.
        this.activity?.window?.currentFocus?.clearFocus()
        // A value of 0 means no partner has been seen yet. While prevDwid is ≤ 0, the next ticked
        // row's ID is taken. For example, IDs 0 then 7 are accepted, but 7 then 9 stops with the
        // dialog.
        var prevDwid = 0
        val selected = ArrayList<Any>()
        for (value in this.adapter.items as MutableList<MutableMap<String?, Any?>>) {
            if (AppUtils.toBoolean(value["clk"])) {
                if (prevDwid <= 0)
                    prevDwid = AppUtils.toInt(value["往来单位ID"])
                else if (prevDwid != AppUtils.toInt(value["往来单位ID"])) {
                    DialogUtils.showMessageDialog(
                        this.context,
                        "被调单据不能包含多个往来单位",
                        null
                    )
                    // Returns without setting a result or finishing, so the user can untick rows
                    // and try again.
                    return
                }
                // A row with picked batches contributes one entry per batch.
                selected.addAll(buildSelectedRows(value))
            }
        }
        val intent = Intent()
        // When nothing is ticked, the intent carries no "ok" flag and cachedBundle is not
        // assigned.
        if (selected.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putParcelable("selected", ListParcelable(selected))
            // The list itself travels through BillUtils.cachedBundle; the intent only carries the
            // "ok" flag.
            BillUtils.cachedBundle = bundle
            intent.putExtra("ok", true)
        }
        // Result code 133 is sent and the activity closes, even when nothing was ticked.
        this.activity?.setResult(133, intent)
        this.activity?.finish()
    }

    /**
     * Renames the order row's fields to the ones used by the receiving bill and,
     * when batches were picked for this detail, yields one row per batch.
     */
    private fun buildSelectedRows(item: Map<String?, Any?>): List<Any> {
        // Works on a shallow copy, so the adapter's row map keeps its original keys for later
        // binds.
        val row = HashMap(item)
        val orderAmount = AppUtils.toBigDecimal(item["数量"])
        val arrivedAmount = AppUtils.toBigDecimal(item["到货数量"])
        val remaining = orderAmount.subtract(arrivedAmount)
        // This is 数量 minus 到货数量, floored at zero. For example, 10 and 4 give "6", while 10 and 12
        // give "0".
        row["最大可用数量"] = (if (remaining < BigDecimal.ZERO) BigDecimal.ZERO else remaining).toPlainString()
        // Fields are copied under new key names, with "" when missing. Only some source keys are
        // removed, so for example "商品规格" stays alongside "规格".
        row["条码"] = row["商品条码"] as String? ?: ""
        row.remove("商品条码")
        row["名称"] = row["商品名称"] as String? ?: ""
        row["规格"] = row["商品规格"] as String? ?: ""
        row["型号"] = row["商品型号"] as String? ?: ""
        row["产地"] = row["商品产地"] as String? ?: ""
        row.remove("商品名称")
        // This must come before the next-but-one line. "限制数量" takes the original "数量" before "数量"
        // is overwritten with the chosen "num", so swapping the two would make the limit equal the
        // picked quantity.
        row["限制数量"] = row["数量"] as String? ?: ""
        row["成本价"] = row["成本价格"] as String? ?: ""
        row["数量"] = row["num"] as String? ?: ""
        row.remove("num")
        row["notes"] = row["商品备注"] as String? ?: ""
        row.remove("商品备注")
        row["源单据编号"] = row["单据编号"] as String? ?: ""
        row["单位名称"] = row["单位"] as String? ?: ""
        row["List_ID"] = row["订单明细ID"] as String? ?: ""
        row["Bill_ID"] = row["订单单据ID"] as String? ?: ""
        // Lowercased with Locale.CHINA; a missing value becomes "".
        row["赠品"] = (row["赠品"] as String?)?.lowercase(Locale.CHINA).orEmpty()
        row["不允许赠送"] = (row["不允许赠送"] as String?)?.lowercase(Locale.CHINA).orEmpty()
        row["仓库ID"] = row["明细仓库ID"] as String? ?: ""
        row["仓库名称"] = row["明细仓库名称"] as String? ?: ""
        // Copied as is, with no cast and no "" default, unlike the fields above.
        row["SN_Syb"] = row["序列号管理方式"]
        row.remove("单位")

        val detailId = AppUtils.toInt(row["调单明细ID"])
        val selectedPc = this.selectedByDetailId.get(detailId) as List<Map<String?, Any?>>?
        return if (selectedPc != null) {
            // Each batch map overlays all of the row's keys. "源单据编号" is then reset from the
            // batch's "单据编号", and the row's "调单类型" is restored unless the batch's "批次" is -1.
            selectedPc.map { pc ->
                HashMap(row).apply {
                    putAll(pc)
                    put("源单据编号", pc["单据编号"])
                    if (AppUtils.toInt(pc["批次"]) != -1) {
                        put("调单类型", row["调单类型"])
                    }
                }
            }
        } else {
            listOf(row)
        }
    }

    protected override fun createAdapter(): BaseListAdapter {
        return object : BaseListAdapter(this.context) {
            public override fun getItemLayoutId(): Int {
                return R.layout.order_product_detail
            }

            public override fun bindViewHolder(holder: BaseListAdapter.ViewHolder, position: Int) {
                // Views are recycled, so every field is reset from the row map on each bind. A
                // null item leaves the view as it was.
                val item = this.getItem(position) as MutableMap<String?, Any?>? ?: return
                val mProductName = holder.findView(R.id.product_name) as TextView
                val mNo = holder.findView(R.id.no) as TextView
                val mUnit = holder.findView(R.id.unit) as TextView
                val mSpec = holder.findView(R.id.spec) as TextView
                val mNumber = holder.findView(R.id.number) as TextView
                val mPrice = holder.findView(R.id.price) as TextView
                val mDisPrice = holder.findView(R.id.disprice) as TextView
                val mTotalMoney = holder.findView(R.id.total_money) as TextView
                val mNotes = holder.findView(R.id.notes) as TextView
                val mStoreNum = holder.findView(R.id.storenumb) as TextView
                val mType = holder.findView(R.id.goodstype) as TextView
                val mInputNum = holder.findView(R.id.inputNum) as EditText
                val mChecked = holder.findView(R.id.choice) as CheckBox
                val mTax = holder.findView(R.id.tax) as TextView
                val mTaxPrice = holder.findView(R.id.taxPrice) as TextView
                val mTaxMoney = holder.findView(R.id.taxMoney) as TextView
                (holder.findView<TextView>(R.id.stock_hw)).visibility = View.GONE
                (holder.findView<TextView>(R.id.stock_name)).visibility = View.GONE
                (holder.findView<TextView>(R.id.inspectionnum)).visibility = View.GONE
                holder.findView<View>(R.id.inputlayout).visibility = View.VISIBLE
                mType.visibility = View.VISIBLE
                mChecked.visibility = View.VISIBLE
                val total: CharSequence =
                    BillUtils.concatObjects("单据编号", ':', item["单据编号"])
                val stotal = SpannableStringBuilder(total)
                // Offset 5 is the length of the label "单据编号" plus ':', so only the rest of the
                // text is underlined. Tapping this view opens the detail screen.
                stotal.setSpan(UnderlineSpan(), 5, stotal.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mType.text = stotal
                // These views are reused for other data than their IDs suggest. For example, spec
                // shows "单据日期" and disprice shows "往来单位名称".
                mProductName.text = BillUtils.concatObjects("名称", ':', item["商品名称"])
                mProductName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                mNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                mProductName.setTextColor(Color.BLACK)
                mNo.setTextColor(Color.BLACK)
                mNo.text = BillUtils.concatObjects("编码", ':', item["商品编码"])
                mSpec.text = BillUtils.concatObjects("单据日期", ':', item["单据日期"])
                mDisPrice.text = BillUtils.concatObjects("往来单位", ':', item["往来单位名称"])
                mUnit.text = BillUtils.concatObjects("经手人", ':', item["经手人名称"])
                mNumber.text = BillUtils.concatObjects("仓库", ':', item["明细仓库名称"])
                mTax.text = BillUtils.concatObjects("税率", ':', item["税率"])
                // The price and amount are shown as "***" unless both viewAmountPermission and
                // costPermission are true.
                mTaxPrice.text = BillUtils.concatObjects(
                    "含税单价",
                    ':',
                    if (this@ProductSelectFragment.viewAmountPermission && this@ProductSelectFragment.costPermission) AppUtils.formatAmountScale(
                        item["含税单价"],
                        BillUtils.priceScale
                    ) else "***"
                )
                mTaxMoney.text = BillUtils.concatObjects(
                    "含税金额",
                    ':',
                    if (this@ProductSelectFragment.viewAmountPermission && this@ProductSelectFragment.costPermission) AppUtils.formatAmount(
                        item["含税金额"]
                    ) else "***"
                )
                // The history batch button appears only for bill type 4 when "调单类型" is 1 or 2 and
                // "成本算法" equals "手工指定".
                if (this@ProductSelectFragment.orderTypeId2 == 4 && (AppUtils.toInt(
                        item["调单类型"]
                    ) == 1 || AppUtils.toInt(item["调单类型"]) == 2) && item["成本算法"] == "手工指定") {
                    holder.findView<View>(R.id.history_pc).visibility = View.VISIBLE
                    holder.findView<View>(R.id.history_pc).setOnClickListener {
                        val handleBundle = Bundle().apply {
                            this.putInt("调单明细ID", AppUtils.toInt(item["调单明细ID"]))
                            this.putInt("maxNum", AppUtils.toInt(item["数量"]))
                            this.putInt("historyPc", 1)
                            this.putString("title", "销售-历史出库批次记录")
                        }
                        // The row position is passed as the request code, which is how
                        // handleActivityResult finds the row again.
                        this@ProductSelectFragment.startActivityForCode(
                            Intent(this.context, ImportHistoryPcResult::class.java).apply {
                                this.putExtras(handleBundle)
                            },
                            position
                        )
                    }
                }


                mPrice.visibility = View.GONE
                mTotalMoney.visibility = View.GONE
                mNotes.text = BillUtils.concatObjects(
                    "数量",
                    ':',
                    AppUtils.formatAmountScale(item["数量"], BillUtils.amountScale),
                )
                // The "销售立账方式" flag only switches the label; both branches show "到货数量". Unlike the
                // other fields, these two calls pass no ':' separator.
                if (AppUtils.toBoolean((this@ProductSelectFragment.permission)["销售立账方式"])) {
                    mStoreNum.text = BillUtils.concatObjects(
                        "已执行数量",
                        AppUtils.formatAmountScale(item["到货数量"], BillUtils.amountScale)
                    )
                } else {
                    mStoreNum.text = BillUtils.concatObjects(
                        "到货数量",
                        AppUtils.formatAmountScale(item["到货数量"], BillUtils.amountScale)
                    )
                }
                mType.setOnClickListener {
                    this@ProductSelectFragment.openItem(position)
                }
                // On focus loss, the typed value is committed. For bill types 136 and 1 it is
                // capped at 数量 minus 到货数量: with 10 and 4, a typed 9 becomes 6 and a toast is
                // shown. Other types have no cap.
                mInputNum.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                    if (!hasFocus) {
                        val inputNum = (view as TextView).text.toString()
                        var dec = AppUtils.toBigDecimal(inputNum)
                        if (this@ProductSelectFragment.orderTypeId2 == 136 || this@ProductSelectFragment.orderTypeId2 == 1) {
                            val orderNum =
                                AppUtils.toBigDecimal(item["数量"]) - AppUtils.toBigDecimal(item["到货数量"])
                            //判断填入的数量是不是最大可用数量 如果超过最大可用数量 设为最大可用数量
                            if (orderNum < dec) {
                                dec = orderNum
                                view.text = orderNum.toPlainString()
                                DialogUtils.showToast(
                                    this@ProductSelectFragment.activity,
                                    "本次数量超过可用数量！已自动更改为原值"
                                )
                            }
                        }
                        //如果num是0 就把选中状态改为未选中
                        val clk = dec.signum() == 0
                        // Here clk is true when the value is zero. In that case the row is
                        // unticked and "num" keeps its previous value; any non-zero value ticks
                        // the row and is stored.
                        if (!clk) item.put("num", dec.toPlainString())
                        item["clk"] = (!clk).toString()
                        mChecked.isChecked = !clk
                    } else {
                        (view as EditText).setOnEditorActionListener { view, i, _ ->
                            if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_NEXT || i == EditorInfo.IME_ACTION_DONE) {
                                this@ProductSelectFragment.binding.containList
                                    .smoothScrollToPositionFromTop(
                                        this@ProductSelectFragment.binding.containList
                                            .lastVisiblePosition, 0
                                    )
                            }
                            false
                        }
                    }
                }

                // Flips "clk". When ticking with a zero input, it falls back to 数量 minus 到货数量,
                // floored at zero. For example, 5 and 5 gives "0", which ticks the row but leaves
                // the field blank. Unlike the focus listener, this path applies no cap.
                fun toggleSelection(v: View) {
                    ///当未选中时将选中
                    val clk = !AppUtils.toBoolean(item["clk"])
                    item["clk"] = clk.toString()
                    if (clk) {
                        val inputNum = mInputNum.text.toString()
                        var priceNum = AppUtils.toBigDecimal(inputNum)

                        if (priceNum.signum() == 0) priceNum =
                            AppUtils.toBigDecimal(item["数量"]) - AppUtils.toBigDecimal(item["到货数量"])
                        if (priceNum < BigDecimal.ZERO) priceNum = BigDecimal.ZERO

                        item["num"] = priceNum.toPlainString()
                    } else {
                        // Unticking drops "num", so the row's quantity and the field both go back
                        // to empty.
                        item.remove("num")
                    }

                    mChecked.isChecked = clk
                    val dec = AppUtils.toBigDecimal(item["num"])
                    mInputNum.setText(if (dec.toDouble() == 0.0) "" else AppUtils.formatAmountScale(
                        item["num"],
                        BillUtils.amountScale
                    ))
                }
                mChecked.setOnClickListener { toggleSelection(it) }
                val inputNum = AppUtils.toBigDecimal(item["num"])
                // Restores the checkbox and input from the row map. A zero or missing "num" shows
                // an empty field.
                mChecked.isChecked = AppUtils.toBoolean(item["clk"])
                mInputNum.setText(if (inputNum.toDouble() == 0.0) "" else AppUtils.formatAmountScale(
                    item["num"],
                    BillUtils.amountScale
                ))
                // Tapping anywhere on the row toggles it the same way as the checkbox does.
                holder.findView<View>(R.id.container).setOnClickListener { toggleSelection(it) }
            }
        }
    }

}
