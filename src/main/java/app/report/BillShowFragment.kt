/*
 * Shows one bill row as a list of field items in a RecyclerView, binding each field either to the
 * row's values or to the result of its formula. The adapter shows whatever list is passed to its
 * setItems, and onViewCreated only attaches the layout manager and that adapter. A tap on a
 * clickable value runs onItemClicked, which records the item as current. The picker's answer comes
 * back through handleActivityResult to that same item, after which the whole list is redrawn. Edit
 * rights come from canEditItem, which evaluates an item's authKey formula against the permission
 * map first and the row second.
 */
package app.report

import adapter.ListRecyclerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bill.BillBase
import app.bill.BillData
import app.bill.MapBackedItem
import app.bill.OrderNavigator
import app.bill.SettingsProvider
import app.binding.BillFragmentBinding
import app.network.ApiQueryParams
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import com.fensatra.t1fxzyb.activity.GoodsPriceChoose
import entry.BillShownItem
import entry.ClickType
import entry.SqlDataResponse
import entry.ViewType
import flow.FlowWarp

/**
 * Shows the fields of one bill row (T) as a list of shown items: values, inputs and check boxes
 * bound to the row, formulas worked out from it, and the pickers of the clickable fields (tray,
 * serial numbers, price, unit, dates). Subclasses say which fields, and which of them may change.
 */
abstract class BillShowFragment<T : MapBackedItem> : DataCaptureFragment() {
    /** The row shown. */
    lateinit var showData: T

    /** The permissions of the bill type. */
    var permission = BillLoader.PermissionMap()

    var canViewAmount = false

    /**
     * Built from the fragment's arguments on the first getBillData call, unless updateBillData
     * stored a bill before that.
     */
    private var billData: BillData? = null
    /**
     * The last tapped field; handleActivityResult hands the picker's answer to it, so it must
     * still be this field when the result arrives.
     */
    private var currentItem: BillShownItem? = null
    protected lateinit var binding: BillFragmentBinding
    private val model = ShowItemAdapter()

    val recyclerView: RecyclerView
        get() = binding.recyclerView

    /**
     * requireArguments throws when the fragment has no arguments and no bill was stored.
     */
    fun getBillData(): BillData = billData ?: BillData(requireArguments()).also { billData = it }

    /** The bill the row belongs to. */
    fun updateBillData(data: BillBase) {
        // The cast throws a ClassCastException for any BillBase that is not a BillData.
        billData = data as BillData
    }

    fun getBillModel(): ShowItemAdapter = model

    fun setCurrentItem(item: BillShownItem) {
        currentItem = item
    }

    fun getItem(): BillShownItem? = currentItem

    /** The fields shown, in display order. */
    abstract fun buildShowItems(): List<BillShownItem>

    open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(requireContext())

    /** Where formulas and authKeys read their values. */
    open fun getPermissionUtil(): SettingsProvider = object : SettingsProvider {
        // A key in the permission map hides a row value of the same name; defaultValue is not
        // used, and the row is read as Any with a null default.
        override fun getValue(key: String, defaultValue: Int): Any? =
            if (permission.containsKey(key)) permission[key] else showData.readValue(Any::class.java, null, key)

        override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
            SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
    }

    /** A field may be tapped or edited when its authKey formula allows it. */
    open fun canEditItem(item: BillShownItem): Boolean {
        // An empty authKey puts no limit on the field.
        if (item.authKey.isEmpty()) return true
        // Only a result of exactly Boolean true allows editing; null, false or any other value
        // denies it.
        return item.parser(showData, getPermissionUtil(), false).calculate() == true
    }

    /**
     * Subclasses can narrow typing into an input separately from the tap rights of canEditItem.
     */
    open fun isInputEditable(showItem: BillShownItem): Boolean = canEditItem(showItem)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BillFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerView.layoutManager = createLayoutManager()
        binding.recyclerView.adapter = model
    }

    /** Opens the picker of a tapped field; the answer comes back to handleActivityResult. */
    open fun onItemClicked(view: View, showItem: BillShownItem) {
        // Set before the clickability check, so even a tap on a non-clickable field replaces the
        // item a pending result would go to.
        setCurrentItem(showItem)
        if (!showItem.isClickAble) return
        when (showItem.clickType()) {
            // Request code 0, like every picker here; the item itself tells the answers apart in
            // its onActivityResult.
            ClickType.STOCK -> startActivityForCode(
                Intent(context, EDchoiceActivility::class.java).putExtra("callno", 62)
                    .putExtra("title", "仓库选择列表").putExtra("includestop", 0), 0
            )
            // The date needs no activity result: the callback writes the picked date, formatted by
            // BillUtils.dateFormat, under the item's key and then redraws.
            ClickType.DATE -> DialogUtils.showDatePickerDialog(context, showData.getString(showItem.key, "")) { calendar ->
                showData.writeValue(null, showItem.key, BillUtils.dateFormat.format(calendar.time))
                model.refresh()
            }
            else -> {}
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without an intent or extras is dropped, and the list is not redrawn.
        val extras = data?.extras ?: return
        // resultCode is not checked here; the item receives it along with the extras.
        currentItem?.onActivityResult(getBillData(), showData, requestCode, resultCode, extras)
        // Redraws every field, because one answer can write several keys of the row.
        model.refresh()
    }

    /** The trays of the warehouse holding the goods (answer 113). */
    fun chooseTray(goodsId: Int, stockId: Int) = OrderNavigator.openTray(this, goodsId, stockId, 0)

    /** The serial numbers of the row (answer 110). */
    fun chooseSerial(billData: BillData, item: MapBackedItem, position: Int) =
        OrderNavigator.openSerial(this, billData, item, position, 0)

    /** The prices of the goods for this partner (answer 66). */
    fun choosePrice(billData: BillData, item: MapBackedItem) {
        val intent = Intent(context, GoodsPriceChoose::class.java)
        intent.putExtra("goodsid", AppUtils.toInt(item["商品ID"]))
        intent.putExtra("partnerid", billData.partnerid)
        intent.putExtra("unitid", AppUtils.toInt(item["单位ID"]))
        intent.putExtra("ordertypeid", billData.ordertypeid)
        startActivityForCode(intent, 0)
    }

    /** The units of the goods (answer 0x41); index is the row's place in its list. */
    fun chooseUnit(billData: BillData, item: MapBackedItem, position: Int, index: Int) =
        OrderNavigator.showUnitSelector(this, billData, item, position, index)

    /** The stock of the row's goods in its warehouse (Call 90): 库存数量 and 可用数量. */
    fun queryStock(billData: BillData, item: MapBackedItem, position: Int, settled: Boolean): FlowWarp<MapBackedItem> =
        dataCapture.query(
            90, ApiQueryParams(
                AppUtils.toInt(item["商品ID"]), OrderNavigator.getStoreId(item, billData, position), BaseApplication.getServerDate(),
                BaseApplication.getUserID(), 20, 0, AppUtils.toInt(item["单位ID"]), billData.pricerate, billData.ordertypeid
            )
        ).map { response: SqlDataResponse ->
            val row = response.toMapList().firstOrNull()
            // When settled is true, or no row came back, the item's stock fields are left as they
            // were.
            if (row != null && !settled) {
                // The server's 实际数量 is stored as 库存数量, converted to a Double through BigDecimal.
                item.writeValue(null, "库存数量", AppUtils.toBigDecimal(row["实际数量"]).toDouble())
                item.writeValue(null, "可用数量", AppUtils.toBigDecimal(row["可用数量"]).toDouble())
            }
            // The same item instance is emitted, so callers keep working on the row they passed
            // in.
            item
        }

    /** The default tray of the row's warehouse (Call 113). */
    fun loadDefaultTray(billData: BillData, item: MapBackedItem, position: Int): FlowWarp<MapBackedItem> =
        dataCapture.query(
            113, ApiQueryParams(20, 0, OrderNavigator.getStoreId(item, billData, position), AppUtils.toInt(item["商品ID"]), "", 1, 0, BaseApplication.getUserID())
        ).map { response: SqlDataResponse ->
            val row = response.toMapList().firstOrNull()
            // Only a first row flagged isTop = 1 becomes the default tray; otherwise the tray
            // fields keep their values.
            if (row != null && AppUtils.toInt(row["isTop"]) == 1) {
                item.writeValue(null, "货位ID", AppUtils.toInt(row["货位ID"]))
                item.writeValue(null, "货位名称", BillUtils.nullToEmpty(row["货位名称"]))
            }
            item
        }

    /** The fields of the row. */
    inner class ShowItemAdapter : ListRecyclerAdapter<BillShownItem>() {
        fun setItems(items: MutableList<BillShownItem>) = submitList(items)

        /**
         * Rebinds every holder, so formula fields are recomputed after any change to the row.
         */
        fun refresh() = notifyDataSetChanged()

        /**
         * One layout serves all view types; bind chooses which of its sub-views are visible.
         */
        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<BillShownItem> =
            FieldHolder(LayoutInflater.from(parent.context).inflate(R.layout.bill_shown_item, parent, false))
    }

    inner class FieldHolder(view: View) : ListRecyclerAdapter.ItemViewHolder<BillShownItem>(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val value: TextView = view.findViewById(R.id.value)
        private val input: EditText = view.findViewById(R.id.input)
        private val spinner: Spinner = view.findViewById(R.id.spinner)
        private val check: CheckBox = view.findViewById(R.id.check)
        private val action: ImageView = view.findViewById(R.id.action)

        /**
         * Holders are recycled, so every call resets all sub-view states rather than only the ones
         * this type needs.
         */
        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: BillShownItem) {
            name.text = item.title
            val type = item.viewType()
            spinner.visibility = View.GONE
            // For example, an InputText field shows only the input, a CheckedBox only the check
            // box, and any other type the plain value.
            value.visibility = if (type == ViewType.InputText || type == ViewType.CheckedBox) View.GONE else View.VISIBLE
            input.visibility = if (type == ViewType.InputText) View.VISIBLE else View.GONE
            check.visibility = if (type == ViewType.CheckedBox) View.VISIBLE else View.GONE
            // The action icon needs both the item's clickable flag and its edit right.
            val clickable = item.isClickAble && canEditItem(item)
            action.visibility = if (clickable) View.VISIBLE else View.GONE
            // A formula takes precedence over the view type; its text is worked out again on each
            // bind, so it follows edits to the row.
            if (item.showFormula.isNotEmpty()) {
                value.text = BillUtils.nullToEmpty(item.parser(showData, getPermissionUtil(), "").calculate())
                return
            }
            when (type) {
                ViewType.InputText -> {
                    input.isEnabled = isInputEditable(item)
                    showData.bindTextView(item.showKey, input)
                }
                ViewType.CheckedBox -> {
                    check.isEnabled = canEditItem(item)
                    showData.bindCheckBox(item.showKey, check)
                }
                else -> {
                    showData.bindTextView(item.showKey, value)
                    // Setting null removes a listener left on a recycled holder by an earlier
                    // clickable field.
                    value.setOnClickListener(if (clickable) View.OnClickListener { onItemClicked(it, item) } else null)
                }
            }
        }
    }
}
