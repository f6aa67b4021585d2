/*
 * A bottom sheet that lists stock batches for one goods item, lets the user tick batches and
 * change their quantities, and returns the chosen rows through OnInputFinishListener.
 * onViewCreated reads the fragment arguments and chains two BillLoader loads. Their merged
 * permission map sets the edit and view flags before the preselected rows reach the adapter. Each
 * row is a mutable map shared by the dialog and the adapter: holder callbacks write "数量" and
 * "choice" into it directly, and confirm filters on "choice", lays each row over the goods item
 * map and submits. onInputFinish must be assigned before confirm is tapped, as it is lateinit.
 */
package app.report

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import adapter.ListRecyclerAdapter
import app.binding.FragmentGoodsitemListDialogBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.network.PriceSourceFactory
import app.order.focusInputAndSelectAll
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.MapParcelable
import app.util.PrefsHelper
import com.fensatra.lite.R
import flow.EnvProvider
import flow.FlowConsumers
import kotlinx.coroutines.flow.Flow
import data.DataLoader

/**
 * Exposes the fragment's own lifecycle and resources through EnvProvider; this instance is what
 * PriceSourceFactory and every BillLoader here receive as their environment.
 */
class BatchSelectDialog() : BottomSheetDialogFragment(), View.OnClickListener , EnvProvider{

    override fun getInnerLifecycle(): Lifecycle = lifecycle
    override fun getInnerResources(): Resources = resources
    private var orderTypeId: Int = 0
    private var goodsId: Int = 0
    private var stockId: Int = 0
    /**
     * Inflated on first access, which is onCreateView, so the same binding backs the whole view
     * for the fragment's life.
     */
    private val binding: FragmentGoodsitemListDialogBinding by lazy {
        FragmentGoodsitemListDialogBinding.inflate(layoutInflater)
    }
    private val adapter: BatchItemAdapter by lazy { BatchItemAdapter() }
    lateinit var onInputFinish: OnInputFinishListener
    lateinit var dataCapture: DataLoader
    /**
     * Preselected batch rows taken from the "select" argument; it is assigned in onViewCreated
     * before the load is subscribed, so applyOrderConfig can read it.
     */
    private lateinit var selectList: MutableList<MutableMap<String, Any>>
    /**
     * 1 means multi-select and 0 means single-select; it is only read through isMultiSelect.
     */
    private var selectMode = 1

    /** Several batches may be chosen; false returns the first batch checked. */
    var isMultiSelect: Boolean
        get() = selectMode == 1
        set(value) {
            selectMode = if (value) 1 else 0
        }
    private val maxCount = 20
    private var canViewAmount: Boolean = false
    private var singleBatchReturn: Boolean = false
    private var canEditQuantity: Boolean = false
    /**
     * Goods item from the "item" argument; it supplies the title and the shelf life for the
     * add-batch dialog, and it is the base map of every submitted row.
     */
    private lateinit var item: MutableMap<String, Any>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        dataCapture =
            PriceSourceFactory.create(this, 0)
    }

    fun interface OnInputFinishListener {
        fun onSubmit(list: List<MutableMap<String, Any>>)
    }

    /**
     * A null result from the batch dialog is ignored. Otherwise the row is marked chosen with the
     * string "true", the same string form the holder callbacks write, and appended to the list.
     */
    private fun onItemSelected(map: MutableMap<String, Any>?) {
        map ?: return
        map.put(
            "choice", "true"
        )
        adapter.addItem(
            map
        )
    }

    /**
     * Mutates and returns the first map. On a duplicate key the value from map2 wins, so
     * order-type settings override the "ordergoods" entries.
     */
    private fun mergeBatchItem(
        map: BillLoader.PermissionMap,
        map2: BillLoader.PermissionMap
    ): BillLoader.PermissionMap {
        map.putAll(map2)
        return map
    }


    /**
     * Unlike the other two flags, the quantity setting is cast straight to Boolean rather than
     * passed through AppUtils.toBoolean. Cost is shown only when both the amount and cost
     * permissions are true. The preselected rows are added only after the flags are set, so their
     * first bind already sees the final values.
     */
    private fun applyOrderConfig(map: BillLoader.PermissionMap) {
        // Order type 14 reads the "out" variant of the quantity setting
        canEditQuantity = map["允许修改数量".let { if (orderTypeId == 14) "${it}out" else it }] as Boolean
        singleBatchReturn = AppUtils.toBoolean(map["录入单据时批次选择如果只有一个批次直接返回"])
        canViewAmount = AppUtils.toBoolean(map["查看金额权限"]) && AppUtils.toBoolean(map["查看成本权限"])
        adapter.addAll(selectList)
    }

    /**
     * Loads "order_type_conf" for the current orderTypeId and merges each emitted map into the
     * "ordergoods" map that was passed in.
     */
    private fun buildOrderGoodsFlow(map: BillLoader.PermissionMap): Flow<BillLoader.PermissionMap> {
        return BillLoader(
            this, "order_type_conf"
        ).setOrderType(orderTypeId).fetchFlow().map {
            mergeBatchItem(map, it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }


    override fun showAnimation() {}
    override fun dismissAnimation() {}
    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        // Without arguments the method stops here: the list gets no adapter, no load starts and
        // the buttons get no listeners.
        val arguments = arguments ?: return

            goodsId = arguments.getInt("goodsid", 0)
            stockId = (arguments.getInt("stockid", 0))
            // "item" and "select" are required, because the !! operator throws if either
            // parcelable is missing.
            item = (arguments.getParcelable<MapParcelable>("item")!!).map as MutableMap<String, Any>
            selectList= (arguments.getParcelable<ListParcelable>("select")!!).list as MutableList<MutableMap<String, Any>>
        binding.list.layoutManager = LinearLayoutManager(
            context
        )
        binding.list.adapter = adapter
        // Defaults to -1. It must be read before the load below starts, since buildOrderGoodsFlow
        // and applyOrderConfig both depend on it.
        orderTypeId = (arguments.getInt("ordertypeid", -1))
        // Load chain: each "ordergoods" result is passed to buildOrderGoodsFlow, and each merged
        // map goes to applyOrderConfig. The subscription is tied to the fragment lifecycle, and
        // the remaining handler is an empty consumer.
        BillLoader(
            this, "ordergoods",
        ).fetchFlow().concatMap {
            this.buildOrderGoodsFlow(
                it
            )
        }.subscribe(lifecycle,
            { map -> this.applyOrderConfig(map) },
            FlowConsumers.getEmptyConsume())
        // Manual batch entry is offered only for order type 1002.
        binding.addBatch.visibility = if (orderTypeId == 1002) View.VISIBLE else View.GONE
        binding.confirm.setOnClickListener(this)
        binding.addBatch.setOnClickListener(this)
        binding.goodsName.text = item["名称"].toString() + "批次信息"
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.add_batch -> {
                // Opens the batch entry dialog with four empty strings and the goods item's "保质期".
                // Whatever it returns is handled by onItemSelected.
                DialogUtils.showBatchDialog(
                    requireContext(),
                    "",
                    "",
                    "",
                    "",
                    item["保质期"] as String?,
                    item
                ) { map: Map<*, *>? ->
                    onItemSelected(map as MutableMap<String, Any>?)
                }
            }

            R.id.confirm -> {
                // Clearing focus fires onQuantityFocusChanged with hasFocus false, so a quantity
                // still being typed is written into its row before the rows are filtered.
                this.view?.findFocus()?.clearFocus()
                // Keeps the rows whose "choice" is true. For example, with three rows of which the
                // second and third are checked, single mode submits only the second.
                val list = adapter.items.filter { data ->
                    AppUtils.toBoolean((data as Map<*, *>)["choice"])
                }.let { if (isMultiSelect) it else it.take(1) }
                val map:List<MutableMap<String, Any>> =
                    list.map { any ->
                        val map = HashMap(item).apply { putAll(any as Map<String, Any>) }
                        map.remove("ListID")
                        map.remove("indexID")
                        map
                    }
                onInputFinish.onSubmit(map)
                dismiss()
    }
        }
    }

    /**
     * Display preferences are read once, when the adapter is created, so a later change to them
     * takes effect only in a new dialog.
     */
    inner class BatchItemAdapter :
        ListRecyclerAdapter<Any>() {
        val showStock: Boolean

        val showValid: Boolean
        private val prefs: SharedPreferences
        override fun createItemViewHolder(viewGroup: ViewGroup, i: Int): ListRecyclerAdapter.ItemViewHolder<Any> {
            val view = View.inflate(
                viewGroup.context, R.layout.batchinfoitem, null
            )
            return BatchItemHolder(
                view
            )
        }

        init {
            prefs = PrefsHelper.getPrefs(requireContext())
            // Stock quantity is shown by default; available quantity is hidden unless "isshowvail"
            // is set.
            showStock = prefs.getBoolean("showstock", true)
            showValid = prefs.getBoolean("isshowvail", false)
        }

        inner class BatchItemHolder(view: View) : ListRecyclerAdapter.ItemViewHolder<Any>(view) {
            override fun bind(
                adapter: ListRecyclerAdapter<*>, i: Int, item: Any
            ) {
                bindItem(adapter, i, item as MutableMap<String, Any>)
            }

            /**
             * Views are looked up on every bind. All listeners are set again on each bind and
             * capture the row map being shown, so a recycled view always writes to its current
             * row.
             */
            fun bindItem(
                adapter: ListRecyclerAdapter<*>,
                i: Int,
                item: MutableMap<String, Any>
            ) {
                val batch = itemView.findViewById<TextView>(R.id.batchinfoid)
                val outTime = itemView.findViewById<TextView>(R.id.outtime)
                val shelftime = itemView.findViewById<TextView>(R.id.shelflifetime)
                val shelflife = itemView.findViewById<TextView>(R.id.shelflife)
                val available = itemView.findViewById<TextView>(R.id.available)
                val stockNumber = itemView.findViewById<TextView>(R.id.stock_number)
                val trayName = itemView.findViewById<TextView>(R.id.tray_name)
                val price = itemView.findViewById<TextView>(R.id.cost_price)
                val number = itemView.findViewById<EditText>(R.id.number)
                val add = itemView.findViewById<ImageButton>(R.id.add)
                val minus = itemView.findViewById<ImageButton>(R.id.minus)
                val checkBox = itemView.findViewById<CheckBox>(R.id.checkBox)
                batch.text = BillUtils.concatStrings(arrayOf("批号:", item["批号"] as String?))
                outTime.text =
                    BillUtils.concatStrings(arrayOf("出厂日期:", item["出厂日期"] as String?))
                shelftime.text =
                    BillUtils.concatStrings(arrayOf("保质期截止日期:", item["保质期截止日期"] as String?))
                shelflife.text =
                    BillUtils.concatStrings(arrayOf("有效天数:", item["有效天数"] as String?))
                trayName.text =
                    BillUtils.concatStrings(arrayOf("货位名称:", item["货位名称"] as String?))
                val canEdit = canEditQuantity
                number.isEnabled = canEdit
                add.isEnabled = canEdit
                minus.isEnabled = canEdit
                // Cost price shows "***" unless canViewAmount is set.
                price.text = BillUtils.concatObjects(
                    "成本价", ':', if (canViewAmount) {
                        item["成本价"] as String?
                    } else "***"
                )
                if (showValid) {
                    available.text = BillUtils.concatStrings(
                        arrayOf(
                            "可用数量:", AppUtils.formatAmountScale(
                                item["可用数量"], BillUtils.amountScale
                            )
                        )
                    )
                } else {
                    available.visibility = View.GONE
                }
                if (showStock) {
                    stockNumber.text = BillUtils.concatStrings(
                        arrayOf(
                            "实际数量:", AppUtils.formatAmountScale(
                                item["实际数量"], BillUtils.amountScale
                            )
                        )
                    )
                } else {
                    // With showStock off, the actual quantity is masked rather than hidden.
                    stockNumber.text = "实际数量:***"
                }
                // The click listener toggles the flag in the map based on the map's own value, not
                // on the checkbox state.
                checkBox.isChecked = AppUtils.toBoolean(item["choice"])
                checkBox.setOnClickListener {
                    onCheckToggled(item, it)
                }
                number.setText(
                    AppUtils.formatAmountScale(
                        item["数量"], BillUtils.amountScale
                    )
                )
                number.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    onQuantityFocusChanged(
                        item,checkBox,number,v,hasFocus
                    )
                }
                add.setOnClickListener { view ->
                    onPlusClicked(item,checkBox,number,view
                    )
                }
                minus.setOnClickListener { view ->
                    onMinusClicked(item,checkBox,number,view
                    )
                }
            }

            private fun onMinusClicked(item: MutableMap<String, Any>,
                                       checkBox: CheckBox,
                                       number: EditText, view: View
            ) {
                // Example: a stored "3" becomes 2, which is formatted, checked and marked chosen.
                // A stored "1" or "0.5" drops to 0 or below, so the quantity is cleared to "" and
                // the row is unchecked.
                val count = AppUtils.toBigDecimal(item["数量"]).toDouble()-1
                 if( count > 0 ){
                    item["数量"] = AppUtils.formatAmountScale(
                        count, BillUtils.amountScale
                    )
                }else{
                    item["数量"] = ""
                }
                checkBox.setChecked(count > 0)
                item["choice"] = (count > 0).toString()
                number.setText(item["数量"] as CharSequence?)
            }

            private fun onQuantityFocusChanged(item: MutableMap<String, Any>,
                                               checkBox: CheckBox,
                                               number: EditText, v: View, hasFocus: Boolean) {
                // The text is parsed on both focus gain and focus loss. On loss, only a positive
                // value is stored, checked and reformatted. Zero or a negative value leaves the
                // map unchanged, so the field keeps the typed text until the row is bound again.
                val number1 = AppUtils.toBigDecimal((v as TextView).text.toString()).toDouble()
                if (!hasFocus) {
                    if( number1 > 0 ){
                        item["数量"]= AppUtils.formatAmountScale(
                            number1, BillUtils.amountScale
                        )
                        checkBox.setChecked(number1 > 0)
                        number.setText(item["数量"] as CharSequence?)
                        item["choice"] = (number1 > 0).toString()
                    }

                } else {
                    // On gaining focus the whole field is selected, so typing replaces the old
                    // quantity.
                    number.focusInputAndSelectAll()
                }
            }

            private fun onCheckToggled(item: MutableMap<String, Any>,
                                       v: View) {
                // Writes the flag back as the string "true" or "false", the form that the confirm
                // filter and bindItem read.
                item["choice"] = (!AppUtils.toBoolean(item["choice"])).toString()
            }

            private fun onPlusClicked(item: MutableMap<String, Any>,
                                      checkBox: CheckBox,
                                      number: EditText, view: View
            ) {
                // Example: a stored "2" becomes 3, which is formatted to the amount scale, shown
                // in the field and marks the row chosen.
                val count = AppUtils.toBigDecimal(item["数量"]).toDouble()+ 1
                item["数量"] = AppUtils.formatAmountScale(
                    count, BillUtils.amountScale
                )
                checkBox.isChecked = count > 0
                item["choice"] = (count > 0).toString()
                number.setText(item["数量"] as CharSequence?)

            }
        }
    }
}
