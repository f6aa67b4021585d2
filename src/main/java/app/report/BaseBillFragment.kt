package app.report

import adapter.ListRecyclerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bill.BillData
import app.bill.BillRecordCreator
import app.bill.SettingsProvider
import app.binding.ExtensionBillReportSearchBottomBinding
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import com.fensatra.t1fxzyb.activity.CustomerManage
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import com.fensatra.t1fxzyb.activity.GoodsManage
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import java.util.Calendar
import java.util.Date
import kotlin.Pair
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the report filter forms: a list of filter rows (BillShownItem) over the form's
 * arguments, and a bottom bar with 重置 and 查询. The date row edits "startdate"/"enddate", text
 * rows open the picker of their ClickType and write the picked id under the row's key and its
 * name under its showKey, input rows write what is typed, spinner rows write the chosen position.
 * Every value lands in the arguments Bundle, so a subclass's search copies the arguments and
 * hands them to the result page.
 */
open class BaseBillFragment : ActionFragment(), View.OnClickListener {

    /** The filter values, kept in the arguments. */
    lateinit var recordCreator: BillRecordCreator

    /** The same arguments seen as a bill: picker results that depend on the bill read it. */
    lateinit var billRecord: BillData

    /** Values shown in place of the record's own, for keys a subclass fills itself. */
    protected val dataMap: MutableMap<String, Any?> = LinkedHashMap()

    lateinit var adapter: FilterAdapter

    /** The row last tapped; a picker's result is written to it. */
    var selectedItem: BillShownItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments ?: Bundle().also { arguments = it }
        recordCreator = BillRecordCreator(args)
        billRecord = BillData(args)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_bill_filter, container, false) as ViewGroup
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        list.layoutManager = LinearLayoutManager(inflater.context)
        adapter = FilterAdapter()
        adapter.setOnItemClickListener { view, position ->
            val item = adapter.getItem(position) ?: return@setOnItemClickListener
            if (item.viewType() == ViewType.Text) onItemClick(view, item)
        }
        list.adapter = adapter
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        fragmentTitle = args.getString("title") ?: args.getString("name", "")
        // A subclass that brings its own bottom bar keeps it; the others get the default one.
        if (view.findViewById<View>(R.id.search) == null) {
            ExtensionBillReportSearchBottomBinding.inflate(layoutInflater, view as ViewGroup, true)
        }
        view.findViewById<View>(R.id.search).setOnClickListener(this)
        view.findViewById<View>(R.id.reset).setOnClickListener(this)
        loadSavedFilters()
        adapter.submitList(getShownItems().toMutableList())
    }

    override fun onDestroyView() {
        saveFilters()
        super.onDestroyView()
    }

    /** The rows of the form, in display order. */
    protected open fun createFilterItems(): List<BillShownItem> {
        val text = ViewType.Text + ShowType.NORMAL_TEXT
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("goodsid", "商品名称", "goodsname", text + ClickType.GOODS),
            BillShownItem("staffid", "经手人", "staff", text + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", text + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock", text + ClickType.STOCK),
            BillShownItem("departid", "部门", "depart", text + ClickType.DEPART)
        )
    }

    protected open fun getShownItems(): List<BillShownItem> = createFilterItems()

    /** Reads the record for formulas and display; dataMap entries come first. */
    open fun getDataSource(): SettingsProvider? = object : SettingsProvider {
        override fun getValue(key: String, defaultValue: Int): Any? =
            if (dataMap.containsKey(key)) dataMap[key] else recordCreator.readValue(Any::class.java, null, key)

        override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
            SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
    }

    /** Called when the title is tapped (showVane); the default does nothing. */
    protected open fun setupTitleBar() {
    }

    override fun onDetailsAction() {
        super.onDetailsAction()
        setupTitleBar()
    }

    fun selectItem(item: BillShownItem) {
        selectedItem = item
    }

    /**
     * Opens the picker of the row's click type; the answer comes back through
     * handleActivityResult. CUSTOM rows are left to the subclass.
     */
    open fun onItemClick(view: View, item: BillShownItem) {
        selectItem(item)
        if (!item.isClickAble) return
        val intent = when (item.clickType()) {
            ClickType.GOODS -> Intent(context, GoodsManage::class.java).putExtra("choiceMode", true)
            ClickType.PARTNER -> Intent(context, CustomerManage::class.java)
                .putExtra("choice", true).putExtra("title", "往来单位列表").putExtra("custtype", 0)
            ClickType.STAFF -> choiceIntent(63, "职员选择列表")
            ClickType.STOCK -> choiceIntent(62, "仓库选择列表")
            ClickType.DEPART -> choiceIntent(64, "部门选择列表")
            ClickType.TRAY -> choiceIntent(113, "货位选择列表").putExtra("isStop", 0).putExtra("goodsid", 0)
            ClickType.ORGANIZED -> Intent(context, BranchGroupChoice::class.java)
                .putExtra("callno", 142).putExtra("queryBranch", 91).putExtra("title", "机构选择列表")
            ClickType.DATE -> {
                DialogUtils.showDatePickerDialog(context, recordCreator.getString(item.key, "")) { calendar ->
                    recordCreator.writeValue(null, item.key, BillUtils.dateFormat.format(calendar.time))
                }
                null
            }
            else -> null
        }
        if (intent != null) startActivityForCode(intent, 0)
    }

    protected fun refreshDateRows() {
        adapter.getItems().forEachIndexed { i, row ->
            if (row.viewType() == ViewType.Custom) adapter.notifyItemChanged(i)
        }
    }

    private fun choiceIntent(callNo: Int, title: String): Intent =
        Intent(context, EDchoiceActivility::class.java)
            .putExtra("callno", callNo).putExtra("title", title).putExtra("includestop", 0)

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        val extras = data?.extras ?: return
        selectedItem?.onActivityResult(billRecord, recordCreator, requestCode, resultCode, extras)
    }

    /**
     * Gives the spinner of a row its choices and selection. billState, auditStatus and dateType
     * have default choices; other keys are the subclass's.
     */
    open fun bindSpinner(spinner: Spinner, item: BillShownItem) {
        val choices = when (item.key) {
            "billState" -> resources.getStringArray(R.array.order_status)
            "auditStatus" -> resources.getStringArray(R.array.bs_dd_audit_staus)
            "dateType" -> resources.getStringArray(R.array.bill_date_type)
            else -> return
        }
        spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, choices)
        spinner.setSelection(recordCreator.readValue(Int::class.java, null, item.key) ?: 0)
    }

    /** Styles the value view of a text or input row. */
    open fun styleValue(value: TextView, item: BillShownItem) {
        value.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        value.isSingleLine = true
        value.ellipsize = TextUtils.TruncateAt.END
    }

    /** The holder of the date row ("startdate"/"enddate"). */
    open fun createTimeDialogHolder(context: Context): ListRecyclerAdapter.ItemViewHolder<BillShownItem> =
        DateRangeHolder(View.inflate(context, R.layout.filter_item_date, null))

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.starttime -> pickDate("startdate", "enddate", true)
            R.id.endtime -> pickDate("enddate", "startdate", false)
            R.id.reset -> {
                val today = BillUtils.dateFormat.format(Date())
                recordCreator.writeValue(null, "startdate", today)
                recordCreator.writeValue(null, "enddate", today)
                for (item in adapter.getItems()) {
                    recordCreator.writeValue(null, item.key, "")
                    recordCreator.writeValue(null, item.showKey, "")
                }
                adapter.reset()
            }
        }
    }

    /**
     * Sets one bound of the date range; the start may not lie after the end, nor the end before
     * the start.
     */
    private fun pickDate(key: String, otherKey: String, isStart: Boolean) {
        DialogUtils.showDatePickerDialog(context, recordCreator.getString(key, "")) { calendar ->
            val picked = BillUtils.dateFormat.format(calendar.time)
            val other = recordCreator.getString(otherKey, picked)
            if (isStart && picked > other || !isStart && picked < other) {
                DialogUtils.showToast(context, "起始结束时间冲突")
            } else {
                recordCreator.writeValue(null, key, picked)
            }
        }
    }

    /**
     * Puts back the date range and the spinner choices saved by saveFilters; without a saved
     * range both dates are today's server date.
     */
    open fun loadSavedFilters() {
        val today = BillUtils.dateFormat.format(BaseApplication.getServerDate())
        val saved = try {
            JSONObject(PrefsHelper.getSavedValue(requireContext(), javaClass.name, "") as String)
        } catch (e: JSONException) {
            JSONObject()
        }
        recordCreator.writeValue(null, "startdate", saved.optString("startdate", today).ifEmpty { today })
        recordCreator.writeValue(null, "enddate", saved.optString("enddate", today).ifEmpty { today })
        val keys = saved.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key != "startdate" && key != "enddate") recordCreator.writeValue(null, key, saved.optInt(key))
        }
    }

    /** Saves the date range and the spinner choices under the form's class name. */
    open fun saveFilters() {
        val context = context ?: return
        val values = JSONObject()
        values.put("startdate", recordCreator.getString("startdate", ""))
        values.put("enddate", recordCreator.getString("enddate", ""))
        if (::adapter.isInitialized) {
            for (item in adapter.getItems()) {
                if (item.viewType() == ViewType.Spinner) values.put(item.key, recordCreator.getInt(item.key))
            }
        }
        PrefsHelper.putString(context, javaClass.name, values.toString())
    }

    // Other names the forms use for the members above.
    var binder: BillRecordCreator
        get() = recordCreator
        set(value) {
            recordCreator = value
        }

    val baseRecordCreator: BillRecordCreator get() = recordCreator

    fun filterValues(): BillRecordCreator = recordCreator

    fun getBillView(): BillRecordCreator = recordCreator

    var titleName: String
        get() = fragmentTitle
        set(value) {
            fragmentTitle = value
        }

    fun onItemSelected(item: BillShownItem) = selectItem(item)

    fun prepareItem(item: BillShownItem) = selectItem(item)

    fun handleShownItem(item: BillShownItem) = selectItem(item)

    fun saveFilterState() = saveFilters()

    /** The date row: both bounds, each opening a date picker through onClick. */
    inner class DateRangeHolder(view: View) : ListRecyclerAdapter.ItemViewHolder<BillShownItem>(view) {
        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: BillShownItem) {
            rootView.findViewById<TextView>(R.id.name).text = item.title
            val start = rootView.findViewById<TextView>(R.id.starttime)
            val end = rootView.findViewById<TextView>(R.id.endtime)
            start.text = recordCreator.getString("startdate", "")
            end.text = recordCreator.getString("enddate", "")
            if (!recordCreator.hasAfterHooks("startdate")) {
                recordCreator.after<Any>("startdate") { _, _ -> refreshDateRows() }
                recordCreator.after<Any>("enddate") { _, _ -> refreshDateRows() }
            }
            start.setOnClickListener(this@BaseBillFragment)
            end.setOnClickListener(this@BaseBillFragment)
        }
    }

    /** A text, input or spinner row: the title and the view of its kind. */
    inner class FilterRowHolder(view: View) : ListRecyclerAdapter.ItemViewHolder<BillShownItem>(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val value: TextView = view.findViewById(R.id.value)
        private val input: EditText = view.findViewById(R.id.input)
        private val spinner: Spinner = view.findViewById(R.id.spinner)
        private var watcher: TextWatcher? = null

        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: BillShownItem) {
            name.text = item.title
            val type = item.viewType()
            value.visibility = if (type == ViewType.Text) View.VISIBLE else View.GONE
            input.visibility = if (type == ViewType.InputText) View.VISIBLE else View.GONE
            spinner.visibility = if (type == ViewType.Spinner) View.VISIBLE else View.GONE
            when (type) {
                ViewType.Text -> {
                    value.isClickable = item.isClickAble
                    value.setOnClickListener(if (item.isClickAble) View.OnClickListener { onItemClick(it, item) } else null)
                    styleValue(value, item)
                    recordCreator.bindTextView(item.showKey, value)
                }
                ViewType.InputText -> bindInput(item)
                ViewType.Spinner -> {
                    spinner.onItemSelectedListener = null
                    bindSpinner(spinner, item)
                    spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            recordCreator.writeValue(spinner, item.key, position)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
                else -> {}
            }
        }

        /** Writes what is typed at once, so a search started with the field focused sees it. */
        private fun bindInput(item: BillShownItem) {
            watcher?.let { input.removeTextChangedListener(it) }
            val number = item.typeFlag.flag and ShowType.INT.flag != 0L
            input.inputType = if (number) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT
            styleValue(input, item)
            input.setText(recordCreator.getString(item.key, ""))
            watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val text = s?.toString() ?: ""
                    recordCreator.writeValue(input, item.key, if (number) text.toIntOrNull() ?: 0 else text)
                    if (item.showKey != item.key) recordCreator.writeValue(input, item.showKey, text)
                }
            }.also { input.addTextChangedListener(it) }
        }
    }

    /** The rows of the form; the date row uses createTimeDialogHolder. */
    inner class FilterAdapter : ListRecyclerAdapter<BillShownItem>() {
        override fun getItemViewType(position: Int): Int =
            if (getItem(position)?.viewType() == ViewType.Custom) 1 else 0

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<BillShownItem> =
            if (viewType == 1) createTimeDialogHolder(parent.context)
            else FilterRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.filter_item_row, parent, false))

        /** Shows every row again from the record, after the values were cleared. */
        fun reset() = notifyDataSetChanged()
    }
}
