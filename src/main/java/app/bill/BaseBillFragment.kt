/*
 * Shows and edits the line items of one bill as RecyclerView rows: each row binds a MapBackedItem
 * through ItemHolder and bindHolder, with fixed views plus extra label/value rows chosen by the
 * saved detail settings in showItems. Views are bound to item keys with bindTextView callbacks, so
 * a write to an item key redraws its views, and edits to price, quantity or numeric fields call
 * presenter.onItemChanged, whose totals come back through showSummary. Money, cost, stock and
 * available quantity are masked as "***" whenever the matching show flag or permission is off. The
 * add buttons, scanner and row menus open other screens or dialogs, passing the row position where
 * a result must map back to a row. After a delete or truncation, updateAfterRemove scrolls to the
 * row and posts a delayed message; the handler shakes that row and may then focus its quantity
 * input.
 */
package app.bill

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import adapter.ListRecyclerAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BillActivity
import com.fensatra.t1fxzyb.activity.GoodsBatchFilter
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import com.fensatra.t1fxzyb.activity.SalesHistory
import entry.BillAmounts
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import app.util.NumberFormatKt
import app.util.PrefsHelper
import app.history.HistoryItem
import app.report.OrderQueryFragment
import app.report.ScanSettingsFragment
import app.order.JsonUtils
import app.order.children
import app.order.createResultCallback
import org.json.JSONArray
import java.io.Serializable

/**
 * Base fragment for bill (single order) operations.
 */
abstract class BaseBillFragment<P : BillPresenter5> :
    BaseDetailFragment<MapBackedItem, BillItem, P>(),
    BaseMarker {

    /**
     * P is erased at runtime, so this cast is only checked against the bound BillPresenter5; a
     * presenter of another subtype fails later, where a P member is used.
     */
    @Suppress("UNCHECKED_CAST")
    protected val presenter: P
        get() = basePresenter as P
    /**
     * A typed view of queryModel, so reads and writes go to the same model object the base class
     * holds.
     */
    protected val billData: BillData
        get() = queryModel

    /**
     * A single animator is shared by all rows: it is built lazily once a row has a measured width
     * and is retargeted to whichever row is shaken next.
     */
    private var shakeAnimator: ObjectAnimator? = null
    /**
     * Loaded from the "focusInput" preference in refreshSettings, defaulting to true; when false,
     * a shake never moves focus into the quantity input.
     */
    private var focusInput = false
    private val tempBuilder = StringBuilder()
    /**
     * Appended to the permission keys "允许修改数量", "允许修改单位" and "允许修改单据单价", so a subclass can read a
     * variant of each permission.
     */
    protected var postFix: String = ""
    /**
     * Extra fields shown on every row, rebuilt by loadDetailSettings; the list order sets the
     * order in which label/value rows are filled.
     */
    protected val showItems: MutableList<BillShownItem> = ArrayList()
    /**
     * Kept for the fragment's lifetime and reshown on each scan click; its result listener is
     * attached in onViewCreated.
     */
    private val scannerFragment = ScanSettingsFragment()
    /**
     * Position of the newest scheduled shake; -1 until updateAfterRemove runs.
     */
    private var pendingPosition = -1

    // Shakes the row of the pending position, then focuses its quantity input.
    private val handler = Handler(Looper.myLooper()!!) { msg ->
        if (msg.arg1 != pendingPosition) {
            // A newer updateAfterRemove call has replaced this request, so the older message is
            // dropped and only the latest position is shaken.
            return@Handler false
        }
        // getChildAt takes an index among attached children, not an adapter position; for example,
        // position 12 with first visible position 9 gives child 3.
        val child = layoutManager.getChildAt(
            msg.arg1 - layoutManager.findFirstVisibleItemPosition()
        )
        // The row is not laid out (for example, it is still off screen), so there is no view to
        // shake.
        if (child == null) {
            return@Handler false
        }
        // The amplitude is taken from the row width, so the animator is not built while the width
        // is still 0, which would give no movement.
        if (shakeAnimator == null && child.measuredWidth > 0) {
            createShakeAnimator(child.measuredWidth)
        }
        // Row views are recycled, so the shared animator is pointed at the view currently showing
        // this position.
        shakeAnimator?.target = child
        val position = msg.arg1
        // Clears the previous row's listener so a finished shake does not reset or focus a row
        // from an earlier request.
        shakeAnimator?.removeAllListeners()
        shakeAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // Returns the row to x 0 after the translationX swing.
                child.x = 0f
                // The item is read again at the end, because the list may have changed during the
                // 750 ms of animation.
                val item = adapter.getItemAt(position) as MapBackedItem?
                if (item != null && !item.isEnabled(billData.ordertypeid) && focusInput &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // Only items whose isEnabled check is false get the quantity focus, and only
                    // while the preference is on and the fragment is resumed.
                    focusNumberInput(position, child)
                }
            }

            // updateAfterRemove cancels a running shake before scheduling the next, so this resets
            // the old row's position.
            override fun onAnimationCancel(animation: Animator) {
                child.x = 0f
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        shakeAnimator?.start()
        // Returning true marks the message as handled.
        true
    }

    /**
     * Builds the shared shake animation once; later calls keep the existing instance.
     */
    private fun createShakeAnimator(width: Int) {
        if (shakeAnimator == null) {
            shakeAnimator = ObjectAnimator().apply {
                // Swings 3% of the row width each way; a 1080 px row moves between -32.4 and 32.4
                // px.
                setFloatValues(-width * 0.03f, width * 0.03f)
                propertyName = "translationX"
                duration = 250
                // With two REVERSE repeats the 250 ms run plays three times, about 750 ms in
                // total.
                repeatCount = 2
                repeatMode = ObjectAnimator.REVERSE
                interpolator = DecelerateInterpolator()
            }
        }
    }

    /**
     * Called after a shake ends; it moves focus into the row's quantity input, or opens the serial
     * dialog for items whose isEnabled check is true.
     */
    private fun focusNumberInput(position: Int, view: View) {
        val numberEdit = view.findViewById<EditText>(R.id.number)
        val item = adapter.getItem(position) as MapBackedItem?
        if (numberEdit != null && numberEdit.isFocusable && item != null) {
            if (item.isEnabled(billData.ordertypeid)) {
                // For such items the quantity comes from the serial entry, so the dialog opens
                // only while 序列号 is still empty.
                if (BillUtils.isEmptyValue(item.序列号)) {
                    showSerialDialog(item, position)
                }
            } else if (shakeAnimator?.target == view && !binding.listView.isComputingLayout) {
                // In touch mode, requestFocus fails on a view that is not focusable in touch mode,
                // so this flag is set first.
                numberEdit.isFocusableInTouchMode = true
                numberEdit.requestFocus()
                numberEdit.selectAll()
                // Checked again before the soft keyboard is shown, because requestFocus can
                // trigger layout or retargeting.
                if (shakeAnimator?.target == view && !binding.listView.isComputingLayout) {
                    (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.showSoftInput(numberEdit, 0)
                }
            }
        }
    }

    /**
     * Second formatting pass, chosen by the field's ShowType; the "***" mask from formatFieldValue
     * passes through unchanged.
     */
    private fun formatShownValue(item: BillShownItem, value: Any): String {
        return when (item.showType()) {
            ShowType.DISCOUNT -> if (value != "***") {
                AppUtils.formatAmountScale(value, BillUtils.discountScale)
            } else {
                value.toString()
            }
            // MONEY is masked when showAmount is off, even if the value was not already masked.
            ShowType.MONEY -> if (!showAmount || value == "***") {
                "***"
            } else {
                AppUtils.formatString(value)
            }
            // TAX values are always formatted to the rate scale, with no "***" check.
            ShowType.TAX -> AppUtils.formatAmountScale(value, BillUtils.rateScale)
            ShowType.NUMBER -> if (value != "***") {
                AppUtils.formatAmountScale(value, BillUtils.amountScale)
            } else {
                value.toString()
            }
            ShowType.PRICE -> if (!showAmount || value == "***") {
                "***"
            } else {
                AppUtils.formatAmountScale(value, BillUtils.priceScale)
            }
            // Cost needs both showCost and showAmount and is shown with 8 decimals.
            ShowType.COST_PRICE -> if (!showCost || !showAmount || value == "***") {
                "***"
            } else {
                AppUtils.formatAmountScale(value, 8)
            }
            // INT shows no decimals.
            ShowType.INT -> AppUtils.formatNumber(value, 0, true)
            ShowType.DATA -> value.toString()
            ShowType.NORMAL_TEXT -> value.toString()
        }
    }

    /**
     * Fetches the item's unit list through dataCapture, stores it in item.Units as Triple(DWID,
     * 换算率, 单位名称), then calls confirm with the same item.
     */
    private fun showUnitConversionDialog(item: MapBackedItem, confirm: (MapBackedItem) -> Unit) {
        // mode is sent as a request parameter: 2 for the first set of conditions, 1 when
        // ordertypeid is 3, otherwise 0.
        var mode = 0
        if (billData.ordertypeid == 4 && "手工指定" == item.成本算法 ||
            billType == 1 ||
            BillUtils.isOrderBill(billData.ordertypeid)) {
            mode = 2
        } else if (billData.ordertypeid == 3) {
            mode = 1
        }
        // The parameters are positional, so their order and count must match what the fetch
        // expects.
        val params = listOf(
            65,
            item.商品ID,
            billData.partnerid,
            OrderNavigator.getStoreId(item, billData, billType),
            1,
            1,
            BaseApplication.getUserID(),
            billData.ordertypeid,
            mode,
            item.批号,
            item.出厂日期,
            item.成本价,
            BillUtils.nullToEmpty(item["保质期"])
        )
        dataCapture.fetch(
            requireContext().createResultCallback({ list, _ ->
                item.Units = list.map {
                    val m = it as Map<*, *>
                    Triple(
                        AppUtils.toInt(m["DWID"]),
                        AppUtils.toBigDecimal(m["换算率"]).toDouble(),
                        m["单位名称"] as String? ?: ""
                    )
                }
                confirm(item)
            }),
            params
        )
    }

    /**
     * Checks run in order: a card must be swiped, the card must have 积分类型, and the list must not
     * be empty; the first failed check shows its toast and stops.
     */
    private fun onPointsRedeem() {
        val memberCard = billData.vipCard
        if (memberCard.isEmpty()) {
            DialogUtils.showToast(activity, "你还未刷卡")
        } else if (!AppUtils.toBoolean(memberCard["积分类型"])) {
            DialogUtils.showToast(activity, "所选会员卡无积分功能，该功能无法使用")
        } else if (adapter.isEmpty()) {
            DialogUtils.showToast(activity, "你还未选择商品")
        } else {
            presenter.calculatePoints { points, _ ->
                showPointsInfo(memberCard, points)
            }
        }
    }

    /**
     * Fills a read-only dialog with the member card's fields and the points computed for this
     * bill.
     */
    private fun showPointsInfo(map: Map<*, *>, raw: Double) {
        val builder = AlertDialog.Builder(requireContext())
        val view = View.inflate(activity, R.layout.dialog_pointsinfo, null)
        val tvCard = view.findViewById<TextView>(R.id.cardno)
        val tvHolder = view.findViewById<TextView>(R.id.cardhost)
        val tvPoints = view.findViewById<TextView>(R.id.points)
        val tvBillPoints = view.findViewById<TextView>(R.id.orderpoint)
        val tvTimes = view.findViewById<TextView>(R.id.times)
        val tvStored = view.findViewById<TextView>(R.id.storedvalue)
        val tvLimit = view.findViewById<TextView>(R.id.limitTimes)

        val labelValueSep = ':'
        // The card number is shown only when this permission is true; otherwise "***" is shown.
        val showCardNo = permission["会员卡--单据显示编号"] as Boolean
        tvCard.text = BillUtils.stringAppend(
            "卡号",
            labelValueSep,
            if (showCardNo) map["卡号"] as String? else "***"
        )
        tvHolder.text = BillUtils.stringAppend("持卡人", labelValueSep, map["持卡人"])
        tvPoints.text = BillUtils.stringAppend("有效积分", labelValueSep, map["有效积分"])
        // For ordertypeid 4 the points are negated; a raw 12.5 is shown as -12.5.
        val sign = if (billData.ordertypeid == 4) -1 else 1
        tvBillPoints.text = BillUtils.stringAppend(
            "本单积分",
            labelValueSep,
            AppUtils.formatString(sign * raw)
        )
        tvTimes.text = "累计消费次数:${map["累计消费次数"]}"
        // A negative limit is shown as "不限制" instead of a number.
        if (AppUtils.toInt(map["消费次数上限"]) < 0) {
            tvLimit.text = "消费次数上限:不限制"
        } else {
            tvLimit.text = "消费次数上限:${map["消费次数上限"]}"
        }
        tvStored.text = String.format("储值余额:%s", AppUtils.formatString(map["储值余额"]))
        builder.setView(view)
        builder.setPositiveButton("确定", null)
        builder.show()
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // Both add buttons share this path, and the "single" flag tells the selection screen
            // which one was used.
            R.id.multadd, R.id.singleadd -> {
                if (!validateWarehouse()) return
                // Unless the bill is read-only or ordertypeid is 5 or 6, any item with List_ID > 0
                // blocks adding goods by hand.
                if (!billData.bundle.getBoolean("readOnly", false) &&
                    !intArrayOf(6, 5).contains(billData.ordertypeid)) {
                    val hasTransferItem = presenter.getItems(billType).any {
                        it.List_ID > 0
                    }
                    if (hasTransferItem) {
                        DialogUtils.showToast(context, "明细已存在调单商品，不能手动添加商品！")
                        return
                    }
                }
                val intent = Intent(activity, GoodsSelectListActivity::class.java)
                val urlArgs = billData.copyBundle()
                urlArgs.putBoolean("single", v?.id == R.id.singleadd)
                urlArgs.putInt("fmPov", billType)
                // Stopped goods are included only for ordertypeid 1002.
                urlArgs.putInt(
                    "includestop",
                    if (intArrayOf(1002).contains(billData.ordertypeid)) 1 else 0
                )
                // The argument bundle is handed over through BillUtils.cachedBundle, not as
                // intent extras.
                BillUtils.cachedBundle = urlArgs
                intent.putExtra("memcardno", billData.memcardno)
                // The selection result comes back with request code 0.
                startActivityForCode(intent, 0)
            }
            R.id.pointslayout -> onPointsRedeem()
            R.id.scan -> {
                if (!validateWarehouse()) return
                // The scanner is told the bill type before it is shown, so its options match the
                // bill.
                scannerFragment.setScanType(billData.ordertypeid)
                // The serial option is offered if any one of these conditions holds.
                scannerFragment.setShowSerialOption(
                    !ModeFlags.isModeTwo() ||
                        billData.isOutbound(0) ||
                        billData.ordertypeid == 4 ||
                        billData.ordertypeid == 0 ||
                        billType == 1
                )
                // Showing a DialogFragment that is already added throws, so a second tap while it
                // is open is ignored.
                if (!scannerFragment.isAdded) {
                    scannerFragment.show(childFragmentManager, "scanner")
                }
            }
        }
    }

    /**
     * The scan listener is attached when the view exists, and the settings are loaded before the
     * first rows bind.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scannerFragment.setResultListener { result -> onScanResult(result) }
        // Removes item animations, so redraws after value changes rebind rows without change
        // animations.
        binding.listView.itemAnimator = null
        refreshSettings()
    }

    /**
     * Passes the trimmed scan text to the presenter; the callback closes the scanner once it
     * reaches at least CREATED.
     */
    private fun onScanResult(result: HistoryItem): Boolean {
        presenter.onScanned(result.text.trim(), billType) {
            if (scannerFragment.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                scannerFragment.dismiss()
            }
        }
        // In single-scan mode the scanner also closes at once; allowing state loss avoids a throw
        // when state is already saved.
        if (scannerFragment.getSingleScan()) {
            if (scannerFragment.isAdded) scannerFragment.dismissAllowingStateLoss()
        }
        return false
    }

    /**
     * The show flags and editable fields depend on permissions, so the settings and list are
     * refreshed after they change.
     */
    override fun applyPermission(permission: BillLoader.PermissionMap) {
        super.applyPermission(permission)
        refreshSettings()
    }

    /**
     * Binds one row: fixed views first, then one label/value row per showItems entry, then removal
     * of surplus rows left from an earlier bind.
     */
    protected open fun bindHolder(
        holder: ItemHolder,
        adapter: ListRecyclerAdapter<*>,
        position: Int,
        item: MapBackedItem
    ) {
        holder.priceInput.isEnabled = showAmount
        // The quantity turns red on outbound bills when it exceeds the available amount, for
        // example 5 entered against 3 available.
        if (billData.isOutbound(billType) &&
            item.可用数量 < item.数量) {
            holder.numberInput.setTextColor(Color.RED)
        } else {
            holder.numberInput.setTextColor(holder.nameView.textColors)
        }
        // This assignment replaces the one above: price is editable only for non-zeroed gifts with
        // no 特价, with the price permission, and while amounts are shown.
        holder.priceInput.isEnabled = (
            (!item.赠品 || !(permission["选赠品时将单价和金额清零"] as Boolean)) &&
                item.特价.isEmpty()
            ) &&
            (permission["允许修改单据单价$postFix"] as Boolean) &&
            showAmount
        bindField(holder.priceInput, "单价", item)

        // Shared by the 单价 and 数量 listeners: it triggers recalculation and updates the
        // red-quantity warning.
        val priceCallback = ValueCallback { _, _, _ ->
            presenter.onItemChanged(item, billType)
            if (billData.isOutbound(billType) &&
                item.可用数量 < item.数量) {
                holder.numberInput.setTextColor(Color.RED)
            } else {
                holder.numberInput.setTextColor(holder.nameView.textColors)
            }
        }

        // For items whose isEnabled check is true, the quantity is not typed: the input cannot
        // take focus, and a click opens the serial dialog.
        val offerable = item.isEnabled(billData.ordertypeid)
        holder.numberInput.isFocusable = AppUtils.toBoolean(permission["允许修改数量$postFix"]) && !offerable
        holder.numberInput.isFocusableInTouchMode = AppUtils.toBoolean(permission["允许修改数量$postFix"]) && !offerable
        if (offerable) {
            holder.numberInput.setOnClickListener {
                // The position is read at click time, because the holder may have moved or been
                // rebound since binding.
                val clickedPosition = holder.adapterPosition
                val clicked = adapter.getItemAt(clickedPosition) as MapBackedItem?
                    ?: return@setOnClickListener
                showSerialDialog(clicked, clickedPosition)
            }
        } else {
            holder.numberInput.setOnClickListener(null)
            holder.numberInput.isClickable = false
        }
        bindField(holder.nameView, "名称", item)
        // The name view is also bound to 赠品 and 特价, so a change to either redraws the suffixed
        // name from buildItemName.
        bindField(holder.nameView, "赠品", item)
        bindField(holder.nameView, "特价", item)
        // Row numbers start at 1.
        holder.numberView.text = (position + 1).toString()
        bindField(holder.codeView, "商品编码", item)
        bindField(holder.unitView, "单位名称", item)
        bindField(holder.numberInput, "数量", item)

        item.setListener("单价", priceCallback)
        item.setListener("数量", priceCallback)

        holder.moreButton.setOnClickListener { createItemMenu(it, holder).show() }
        // Opens the list-mode page at the holder's current position.
        holder.mainLayout.setOnClickListener { openBillPage(holder.adapterPosition) }

        var rowIndex = 0
        // Each showItems entry fills the row at the same index, so row i always shows field i.
        for (field in showItems) {
            val row = getOrCreateRow(holder, rowIndex)
            val titleView = row.getChildAt(0) as TextView
            val valueView = row.getChildAt(1) as TextView
            val editable = isFieldEditable(field, item)
            // Text fields and non-editable inputs are shown as plain wrapped labels with no key
            // listener, so they cannot be typed in.
            if (field.viewType() == ViewType.Text || !editable) {
                valueView.setBackgroundResource(R.color.transparent)
                valueView.setSingleLine(false)
                valueView.setTextColor(titleView.currentTextColor)
                valueView.keyListener = null
                valueView.maxLines = 2
                valueView.ellipsize = TextUtils.TruncateAt.END
            } else if (field.viewType() == ViewType.InputText) {
                valueView.isFocusable = editable
                valueView.isFocusableInTouchMode = editable
                valueView.isEnabled = editable
                valueView.maxLines = 1
                valueView.setBackgroundResource(R.drawable.transparent_blue_line_bottom)
                valueView.imeOptions = 5
                valueView.inputType = when (field.showType()) {
                    // The input type depends on the show type: INT and NORMAL_TEXT get their own
                    // types, and all other show types share one.
                    ShowType.INT -> 4098
                    ShowType.NORMAL_TEXT -> 1
                    else -> 8194
                }
            }
            titleView.text = BillUtils.stringAppend(field.title, ':')
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
            // Binding before the formula write below means the written value is drawn through this
            // binding's callback.
            bindItemField(valueView, field, item)
            // The formula runs only when the item has no value under showKey, and its result is
            // stored on the item, so later binds skip it.
            if (field.showFormula.length > 0 && !item.containsKey(field.showKey)) {
                val provider = object : SettingsProvider {
                    override fun getValue(key: String, type: Int): Any? {
                        // Formula variables are looked up in permissions first, then in the item,
                        // and last in billData.
                        return if (permission.containsKey(key)) {
                            permission[key]
                        } else if (item.containsKey(key)) {
                            item.readValue(Any::class.java, null, key)
                        } else {
                            billData.readValue(Any::class.java, null, key)
                        }
                    }

                    override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
                        SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
                }
                item.writeValue(
                    null,
                    field.showKey,
                    FormulaCalDelegate(field.showFormula, field.showKey, item, provider, "")
                        .calculate()
                )
            }
            ++rowIndex
        }

        // Rows beyond the layout's own children (leftCount and rightCount) are extras; while there
        // are more extras than showItems, one is removed, from the right when both sides are
        // equal, otherwise from the left. For example, 2 left and 1 right with one field: remove
        // left, then right, leaving 1 left.
        while (holder.leftLayout.childCount - holder.leftCount +
            holder.rightLayout.childCount - holder.rightCount > showItems.size) {
            if (holder.leftLayout.childCount == holder.rightLayout.childCount) {
                holder.rightLayout.removeViewAt(holder.rightLayout.childCount - 1)
            } else {
                holder.leftLayout.removeViewAt(holder.leftLayout.childCount - 1)
            }
        }
    }

    /**
     * Hands the current items and the tapped position to the host, which must be a BillActivity or
     * the cast throws.
     */
    open fun openBillPage(position: Int) {
        dismissLoading()
        val activity = requireActivity() as BillActivity
        activity.switchMode(BillActivity.Mode.ListMode(presenter.getItems(billType), billType), position)
    }

    private fun bindItemField(field: TextView, item: BillShownItem, values: MapBackedItem) {
        // Only editable numeric fields get a setter callback, so typing in them writes back and
        // triggers recalculation.
        val settersToUpdate = if (field is EditText && arrayOf(
                ShowType.MONEY,
                ShowType.DISCOUNT,
                ShowType.NUMBER,
                ShowType.PRICE,
                ShowType.TAX
            ).contains(item.showType())
        ) ValueCallback { _, _, _ ->
            presenter.onItemChanged(values, billType)
        } else null

        values.bindTextView(
            resolveFieldKey(item.showKey),
            field,
            ValueCallback { view, _, value ->
                view as TextView
                // Item values may change off the main thread; in that case the text update is
                // posted to the view.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Formats in two steps: first by the field title through formatFieldValue,
                    // then by ShowType through formatShownValue.
                    view.text = formatShownValue(item, formatFieldValue(values, item.title, value))
                } else {
                    view.post {
                        view.text = formatShownValue(item, formatFieldValue(values, item.title, value))
                    }
                }
            },
            settersToUpdate
        )
    }

    /**
     * Binds a fixed row view to one item key; the text is formatted by formatFieldValue using the
     * unresolved key.
     */
    fun bindField(field: TextView, key: String, values: MapBackedItem) {
        values.bindTextView(
            resolveFieldKey(key),
            field,
            ValueCallback { view, _, value ->
                view as TextView
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    view.text = formatFieldValue(values, key, value)
                } else {
                    view.post { view.text = formatFieldValue(values, key, value) }
                }
            }
        )
    }

    /**
     * Returns the label/value row for index, reusing a row from extraViews that is already
     * attached and reattaching a detached one.
     */
    private fun getOrCreateRow(holder: ItemHolder, index: Int): LinearLayout {
        var row = holder.extraViews.getOrNull(index)
        if (row == null || row.parent == null) {
            // New rows go to the shorter side, to the right when the left has more children, so
            // the two columns fill alternately; for example, 2 left and 1 right puts the next row
            // on the right.
            val parent = if (holder.leftLayout.childCount > holder.rightLayout.childCount) {
                holder.rightLayout
            } else {
                holder.leftLayout
            }
            if (row != null) {
                parent.addView(row)
            } else {
                // Inflating with attachToRoot true adds the row as parent's last child, which is
                // then read back and cached.
                LayoutInflater.from(context).inflate(R.layout.goods_custume_input, parent, true)
                row = parent.getChildAt(parent.childCount - 1) as LinearLayout
                holder.extraViews.add(row)
            }
        }
        return row!!
    }

    /**
     * Menu entries are shown per item: tray when checkFlag passes, serial when isEnabled is true,
     * multi-unit when quantity may be changed and isEnabled is false, and unit when unit changes
     * are allowed.
     */
    open fun createItemMenu(anchor: View, holder: RecyclerView.ViewHolder): PopupMenu {
        val menu = PopupMenu(anchor.context, anchor)
        menu.inflate(R.menu.menu_main)
        // If the holder no longer maps to an item, the menu is returned with no item-specific
        // entries and no click listener.
        val item = adapter.getItem(holder.adapterPosition) as MapBackedItem? ?: return menu

        if (item.checkFlag(billData, billType)) {
            menu.menu.findItem(R.id.action_tray).setVisible(true)
        }
        if (item.isEnabled(billData.ordertypeid)) {
            menu.menu.findItem(R.id.action_serial).setVisible(true)
        }
        menu.menu.findItem(R.id.multi_unit).isVisible =
            (permission["允许修改数量$postFix"] as Boolean) && !item.isEnabled(billData.ordertypeid)
        menu.menu.findItem(R.id.action_unit).isVisible = permission["允许修改单位$postFix"] as Boolean
        menu.setOnMenuItemClickListener { menuItem -> onMenuItemSelected(item, holder, menuItem) }
        return menu
    }

    private fun onMenuItemSelected(
        item: MapBackedItem,
        holder: RecyclerView.ViewHolder,
        menuItem: MenuItem
    ): Boolean {
        when (menuItem.itemId) {
            R.id.action_serial -> showSerialDialog(item, holder.adapterPosition)
            // Units are fetched only on first use, then cached in item.Units for later opens.
            R.id.multi_unit -> if (item.Units.isEmpty()) {
                showUnitConversionDialog(item) { showMultiUnitDialog(it) }
            } else {
                showMultiUnitDialog(item)
            }
            R.id.action_sale_history -> {
                val intent = Intent(context, SalesHistory::class.java)
                intent.putExtra("商品ID", item.商品ID)
                intent.putExtra("title", item.名称 + "历史售价")
                intent.putExtra("storeId", OrderNavigator.getStoreId(item, billData, billType))
                intent.putExtra("partnerid", billData.partnerid)
                startActivity(intent)
            }
            R.id.action_batch -> startBatchFilter(item, holder.adapterPosition)
            R.id.action_unit -> showUnitSelector(item, holder.adapterPosition)
            // The row position is passed along so the tray result can be matched back to its row.
            R.id.action_tray -> OrderNavigator.openTray(
                this,
                item.商品ID,
                OrderNavigator.getStoreId(item, billData, billType),
                holder.adapterPosition
            )
        }
        // Every selection returns false.
        return false
    }

    /**
     * Shows one input per unit; on confirm, each entry is converted to the item's own unit and the
     * sum is written to 数量.
     */
    private fun showMultiUnitDialog(item: MapBackedItem) {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        var index = 0
        for (unit in item.Units as List<Triple<Int, Double, String>>) {
            LayoutInflater.from(context).inflate(R.layout.item_layout_customer, layout, true)
            // Children are inflated in the same order as Units, so child index and unit index
            // match.
            val child = layout.getChildAt(index)
            val nameView = child.findViewById<TextView>(R.id.name)
            nameView.text = unit.third
            val input = child.findViewById<EditText>(R.id.input_value)
            input.inputType = 8194
            ++index
        }
        AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(R.string.confirm) { _, _ ->
                var total = 0.0
                var idx = 0
                for (child in layout.children) {
                    val input = child.findViewById<EditText>(R.id.input_value)
                    // Each input is scaled by unit rate divided by the item's 换算率; with item rate
                    // 12, entries 2 at rate 12 and 6 at rate 1 give 2 + 0.5 = 2.5.
                    total += AppUtils.toBigDecimal(input.text.toString()).toDouble() *
                        (item.Units[idx] as Triple<Int, Double, String>).second / item.换算率
                    ++idx
                }
                item.writeValue(null, "数量", NumberFormatKt.formatDouble(total, BillUtils.amountScale))
                presenter.onItemChanged(item, billType)
                dismissLoading()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startBatchFilter(item: MapBackedItem, position: Int) {
        val intent = Intent(context, GoodsBatchFilter::class.java)
        intent.putExtra("goodsid", item.商品ID)
        intent.putExtra("stockid", OrderNavigator.getStoreId(item, billData, billType))
        // The row position is used as the request code, so the batch result can be applied to the
        // right row.
        startActivityForCode(intent, position)
    }

    private fun showUnitSelector(item: MapBackedItem, position: Int) {
        OrderNavigator.showUnitSelector(this, billData, item, billType, position)
    }

    protected fun showSerialDialog(item: MapBackedItem, position: Int) {
        OrderNavigator.openSerial(this, billData, item, billType, position)
    }

    /**
     * Lets a subclass map a display key to the item key used for binding; here the key is used
     * unchanged.
     */
    protected open fun resolveFieldKey(key: String): String = key

    /**
     * First formatting pass, chosen by field name; masked fields return "***" so later formatting
     * leaves them as they are.
     */
    protected open fun formatFieldValue(values: MapBackedItem, field: String, value: Any): CharSequence {
        return when (field) {
            "名称", "特价", "赠品" -> buildItemName(values)
            "型号", "产地", "规格" -> value.toString()
            "单价" -> if (showAmount) {
                if (BillUtils.isEmptyValue(value)) "" else AppUtils.formatAmountScale(value, BillUtils.priceScale)
            } else {
                "***"
            }
            "单位名称" -> value.toString()
            "数量" -> if (values.数量 <= 0.0) "" else AppUtils.formatAmountScale(value, BillUtils.amountScale)
            "仓库" -> OrderNavigator.getWarehouseName(values, billData, billType)
            "库存数量" -> if (showStock) {
                AppUtils.formatAmountScale(values.可用数量, BillUtils.amountScale)
            } else {
                "***"
            }
            "可用数量" -> if (showVail) {
                AppUtils.formatAmountScale(values.可用数量, BillUtils.amountScale)
            } else {
                "***"
            }
            "商品编码" -> BillUtils.stringAppend(field, ':', values.商品编码)
            "成本价" -> if (showCost) {
                // Cost is per base unit, so it is multiplied by 换算率; 1.5 × 12 gives 18.00000000.
                AppUtils.formatAmountScale(values.成本价 * values.换算率, 8)
            } else {
                "***"
            }
            "成本金额" -> if (showCost) {
                AppUtils.formatString(value)
            } else {
                "***"
            }
            "金额", "折后金额" -> if (showAmount) {
                AppUtils.formatString(value)
            } else {
                "***"
            }
            "零售金额" -> if (showAmount) {
                AppUtils.formatString(values.金额)
            } else {
                "***"
            }
            "运费税金" -> if (showAmount) {
                AppUtils.formatString(values.运费税金)
            } else {
                "***"
            }
            "应计成本费用" -> if (showAmount) {
                AppUtils.formatString(values.应计成本费用)
            } else {
                "***"
            }
            "出库成本", "退库成本" -> if (showCost) {
                // Same product as 成本价, but rounded to the price scale.
                AppUtils.formatAmountScale(values.成本价 * values.换算率, BillUtils.priceScale)
            } else {
                "***"
            }
            "出库金额", "退库金额" -> if (showCost) {
                AppUtils.formatString(values.成本金额)
            } else {
                "***"
            }
            else -> value.toString()
        }
    }

    /**
     * Plain items return their name; otherwise suffixes for gift, 特价 and 异常 are appended, and only
     * the suffix part is colored red.
     */
    private fun buildItemName(item: MapBackedItem): CharSequence {
        if (!item.赠品 && item.特价.isEmpty() && !item.containsKey("illegal")) {
            return item.名称
        }
        var text = item.名称
        if (AppUtils.toBoolean(item.get("赠品"))) {
            text = BillUtils.stringAppend(text, '(', "赠品", ')')
        }
        if (!BillUtils.isEmptyValue(item.get("特价"))) {
            text = BillUtils.stringAppend(text, '(', item.特价, ')')
        }
        if (item.containsKey("illegal")) {
            text = BillUtils.stringAppend(text, "(异常)")
        }
        // The span starts at the end of the name; "A" marked as a gift becomes "A(赠品)" with red
        // from index 1 to 6.
        val spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(Color.RED),
            item.名称.length,
            text.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect what rows show.
     */
    protected fun getItemList(): MutableList<BillShownItem> = showItems

    override fun onItemDeleted(position: Int) {
        if (position >= 0) {
            // Rebinds the row now at this position, then scrolls to it and shakes it.
            adapter.notifyItemChanged(position)
            updateAfterRemove(position)
        }
    }

    /**
     * Does nothing when the fragment is detached, since the preferences need a context.
     */
    override fun refreshSettings() {
        val context = context ?: return
        val prefs = PrefsHelper.getPrefs(context, billData.ordertypeid)
        focusInput = prefs.getBoolean("focusInput", true)
        loadDetailSettings()
        updateListState()
    }

    override fun getTitles(): Array<String> = showItems.map { it.title }.toTypedArray()

    /**
     * The saved setting is a flat JSON array of title/flag pairs; ["库存数量", true, "名称", true, "备注",
     * false] keeps only "库存数量", because fixed fields such as 名称 are always excluded.
     */
    override fun loadDetailSettings(): Boolean {
        showItems.clear()
        val prefs = PrefsHelper.getPrefs(requireContext(), billData.ordertypeid)
        val settingsJson = prefs.getString("bill_setting_detail", "")!!
        val copyValues: List<String> = if (settingsJson.length > 0) {
            JsonUtils.toList(JSONArray(settingsJson)).chunked(2).filter {
                it.size > 1 && AppUtils.toBoolean(it[1]) &&
                    !arrayOf("名称", "编码", "数量", "单位", "单价").contains(it[0])
            }.map { it[0] as String }.toList()
        } else {
            // With no saved setting, 库存数量 and 折后金额 are shown.
            listOf("库存数量", "折后金额")
        }
        showItems.addAll(copyValues.map { title ->
            val item = BillShownItem.SYSTEM_DETAIL_ITEMS.firstOrNull { it.title == title }?.copy()
            if (item == null) {
                Log.e("not found", title)
            }
            item
        }.filterNotNull().toMutableList())
        adapter.notifyDataSetChanged()
        // True only when a saved setting existed.
        return settingsJson.length > 0
    }

    override fun showSummary(info: BillAmounts) {
        binding.total.text =
            String.format("数量合计:%s", AppUtils.formatAmountScale(info.number, BillUtils.amountScale))
        val separator = ':'
        if (showAmount) {
            if (billType == 0) {
                // For billType 0 the header discount is subtracted; tax money 100 and preferential
                // 5 show 95.
                binding.totalMoney.text = String.format("成交金额:%s", AppUtils.formatString(info.taxMoney.subtract(billData.preferential)))
            } else {
                binding.totalMoney.text = String.format("成交金额:%s", AppUtils.formatString(info.taxMoney))
            }
            extension.totalMoney.text = BillUtils.stringAppend("折前金额", separator, AppUtils.formatString(info.totalMoney))
            extension.discountMoney.text = BillUtils.stringAppend("折后金额", separator, AppUtils.formatString(info.totalDisMoney))
            extension.taxMoney.text = BillUtils.stringAppend("含税金额", separator, AppUtils.formatString(info.taxMoney))
            extension.giftsMoney.text = BillUtils.stringAppend("赠品金额", separator, AppUtils.formatString(info.gitsMoney))
        } else {
            binding.totalMoney.text = BillUtils.stringAppend("金额合计", separator, "***")
        }
        // Cost total is masked unless both showAmount and showCost are on.
        extension.costMoney.text = BillUtils.stringAppend(
            "成本合计金额",
            separator,
            if (!showAmount || !showCost) "***" else AppUtils.formatString(info.costMoney)
        )
        binding.countNum.text = "条目数量:" + info.count
    }

    override fun onItemsTruncated(startIndex: Int) {
        if (startIndex >= 0) {
            // Every row from startIndex to the end is rebound, because their numbers and contents
            // moved.
            adapter.notifyItemRangeChanged(startIndex, adapter.itemCount - startIndex)
            updateAfterRemove(startIndex)
        }
    }

    private fun createAdapter2(): ListRecyclerAdapter<MapBackedItem> {
        return object : ListRecyclerAdapter<MapBackedItem>() {
            /**
             * Each row is an ItemHolder, so binding goes through bindHolder.
             */
            override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ListRecyclerAdapter.ItemViewHolder<MapBackedItem> {
                return ItemHolder(
                    LayoutInflater.from(context)
                        .inflate(R.layout.adapter_item_orderbill_detaill, parent, false)
                )
            }
        }
    }

    override fun createAdapter(): ListRecyclerAdapter<MapBackedItem> = createAdapter2()

    override fun getBillShowDetails(): List<String> = BillShownItem.getBillShowDetails(requireContext(), billData)

    /**
     * Blocks goods selection only when the bill is not an order bill, has no store id, and the
     * permission requiring a header warehouse is on.
     */
    override fun validateWarehouse(): Boolean {
        if (!BillUtils.isOrderBill(billData.ordertypeid) && OrderNavigator.getStoreId(null, billData, billType) <= 0 &&
            (permission["进货销售单，商品选择前必须有表头仓库信息"] as Boolean)) {
            DialogUtils.showToast(activity, "商品选择前必须有表头仓库信息!")
            return false
        }
        return true
    }

    /**
     * Called from the ItemHolder constructor, so an override runs before the holder's left and
     * right counts are set.
     */
    protected open fun initHolderTextSize(holder: ItemHolder) {
        holder.numberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
        holder.priceInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.codeView.textSize)
    }

    /**
     * Runs the field's authKey formula as a boolean, with the same lookup order as the show
     * formula; a field with no authKey is always authorized.
     */
    open fun isFieldAuthorized(field: BillShownItem, values: MapBackedItem): Boolean {
        return if (field.authKey.length > 0) {
            val provider = object : SettingsProvider {
                override fun getValue(key: String, type: Int): Any? {
                    return if (permission.containsKey(key)) {
                        permission[key]
                    } else if (values.containsKey(key)) {
                        values.readValue(Any::class.java, null, key)
                    } else {
                        billData.readValue(Any::class.java, null, key)
                    }
                }

                override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
                    SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
            }
            FormulaCalDelegate(field.authKey, "", values, provider, false).calculate() as Boolean
        } else {
            true
        }
    }

    /**
     * Decides per field whether the value view takes input; bindHolder uses it to pick between
     * label and input styling.
     */
    open fun isFieldEditable(field: BillShownItem, goodsItem: MapBackedItem): Boolean {
        val authorized = isFieldAuthorized(field, goodsItem)
        return if (field.key == "notes") {
            // Notes follow the per-bill-type note permission, which allows editing when the key is
            // missing.
            authorized && (!permission.containsKey("允许修改" + billData.bundle.getString("ordertypename", "") + "备注") ||
                (permission["允许修改" + billData.bundle.getString("ordertypename", "") + "备注"] as Boolean))
        } else if (arrayOf("批号", "出厂日期", "截止日期").contains(field.key)) {
            // Batch and date fields ignore authorization and are editable only on non-outbound
            // bills.
            !billData.isOutbound(billType)
        } else if (field.viewType() == ViewType.InputText) {
            // Price and money inputs also need showAmount and the same gift and 特价 rules as the
            // price input.
            if (arrayOf(ShowType.PRICE, ShowType.MONEY).contains(field.showType())) {
                showAmount && authorized &&
                    (!goodsItem.赠品 || !(permission["选赠品时将单价和金额清零"] as Boolean)) &&
                    goodsItem.特价.isEmpty()
            } else if (field.showType() == ShowType.DISCOUNT) {
                authorized &&
                    (!goodsItem.赠品 || !(permission["选赠品时将单价和金额清零"] as Boolean)) &&
                    goodsItem.特价.isEmpty()
            } else {
                if (field.showType() != ShowType.TAX) {
                    authorized
                } else {
                    authorized &&
                        (!goodsItem.赠品 || !(permission["选赠品时将单价和金额清零"] as Boolean))
                }
            }
        } else if (field.key == "序列号") {
            authorized && goodsItem.isEnabled(billData.ordertypeid)
        } else {
            if (field.isClickAble && field.clickType() == ClickType.TRAY) {
                // Tray fields depend only on checkFlag, not on the auth formula.
                goodsItem.checkFlag(billData, billType)
            } else {
                authorized
            }
        }
    }

    /**
     * Records the import type on the bill, then opens the order query screen with the bill header
     * and the List_IDs of items already linked.
     */
    protected fun importBill(billID: Int) {
        billData.writeValue(null, "importBllType", billID)
        val intent = Intent(context, BaseFragmentActivity::class.java)
        // Reverse lookup of the bill name by id; first throws if no entry has this id.
        val billName = (BillUtils.getBillTypes() as Map<*, *>).entries.first { it.value == billID }.key as String
        intent.putExtra("name", billName)
        intent.putExtra("importBillId", billID)
        intent.putExtra("partnerid", billData.partnerid)
        intent.putExtra("partner", billData.partner)
        intent.putExtra("staffid", billData.staffid)
        intent.putExtra("staff", billData.staff)
        intent.putExtra("ordertypeid", billData.ordertypeid)
        intent.putExtra("storeid", OrderNavigator.getStoreId(null, billData, 0))
        intent.putExtra("stock", if (billData.isOutbound(0)) billData.outstock else billData.stock)
        val selectedIds = presenter.getItems(0).filter {
            it.List_ID > 0
        }.map {
            it.List_ID
        }
        intent.putExtra("listIDs", selectedIds.toTypedArray() as Serializable)
        intent.putExtra(
            "overLimit",
            if (permission["允许超订单执行"] as Boolean) 1 else 0
        )
        intent.putExtra("className", OrderQueryFragment::class.java.canonicalName)
        startActivityForCode(intent, 0)
    }

    // Collapses the bottom sheet, scrolls to the row and schedules its shake.
    private fun updateAfterRemove(position: Int) {
        val params = binding.relativeLayout.layoutParams as? CoordinatorLayout.LayoutParams
        val behavior = params?.behavior as? BottomSheetBehavior<*>
        behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        // Cancelling runs onAnimationCancel, which resets the previously shaken row.
        shakeAnimator?.cancel()
        layoutManager.scrollToPosition(position)
        pendingPosition = position
        val message = Message.obtain()
        message.arg1 = position
        // The 300 ms delay lets the scroll lay out the row before the handler looks for its child
        // view.
        handler.sendMessageDelayed(message, 300L)
    }

    /**
     * Holds a row's fixed views plus the extra label/value rows created for showItems.
     */
    protected inner class ItemHolder(itemView: View) :
        ListRecyclerAdapter.ItemViewHolder<MapBackedItem>(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.name)
        val codeView: TextView = itemView.findViewById(R.id.code)
        val numberInput: EditText = itemView.findViewById(R.id.number)
        val priceInput: EditText = itemView.findViewById(R.id.price)
        val unitView: TextView = itemView.findViewById(R.id.unit)
        val moreButton: ImageView = itemView.findViewById(R.id.more)
        val mainLayout: View = itemView.findViewById(R.id.mainLayout)
        val leftLayout: LinearLayout = itemView.findViewById(R.id.leftLayout)
        val rightLayout: LinearLayout = itemView.findViewById(R.id.rightLayout)
        val numberView: TextView = itemView.findViewById(R.id.no)
        val priceNameView: TextView = itemView.findViewById(R.id.priceName)
        /**
         * Extra rows created by getOrCreateRow; a detached row stays here and is reattached when
         * needed again.
         */
        val extraViews: MutableList<LinearLayout> = ArrayList()
        /**
         * Children the layouts had before any extra rows; bindHolder subtracts these when counting
         * extras.
         */
        val leftCount: Int
        val rightCount: Int

        init {
            initHolderTextSize(this)
            leftCount = leftLayout.childCount
            rightCount = rightLayout.childCount
        }

        /**
         * All binding logic lives in the fragment's bindHolder, so subclasses can override it.
         */
        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: MapBackedItem) {
            bindHolder(this, adapter, position, item)
        }
    }
}
