/*
 * Drives a search-filter screen for orders: it builds the filter rows, keeps the chosen values,
 * and on search opens SalesOrderFragment with the query arguments. The start and end dates live in
 * recordCreator, and the other filter values live in binder. The data source reads dataMap first
 * and falls back to binder. Arguments are turned into binder and billRecord in onCreate. Saved
 * filters are restored in onViewCreated and written back in onDestroyView. They are stored as one
 * JSON string in preferences, keyed by the runtime class name.
 */
package app.report

import adapter.ListRecyclerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.bill.BillData
import app.bill.BillRecordCreator
import app.bill.OrderNavigator
import app.bill.SettingsProvider
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import app.binding.ExtensionBillReportSearchBottomBinding
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.order.JsonUtils
import app.ui.PopupHelper
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import app.util.PrefsHelper
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

open class OrderFilterFragment : BaseBillFragment(), View.OnClickListener {


    /**
     * Built on first use, which here happens from setupTitleBar, where it is anchored to the
     * activity's title view. Its click callback stores both chosen dates in recordCreator, so the
     * date rows and the popup write to the same keys.
     */
    val dateDialog: PopupHelper by lazy {
        val dlg: PopupHelper = PopupHelper.create()
        dlg.setClickListener(dlg.createClickListener({ dateFrom: String?, dateTo: String?, id: Int? ->
            recordCreator.writeValue(null, "startdate", dateFrom)
            recordCreator.writeValue(null, "enddate", dateTo)
        }))
        dlg.setContentLayout(context, R.layout.popdate)

        dlg.getContentView().findViewById<View>(R.id.custom).setVisibility(View.VISIBLE)
        dlg
    }

    /**
     * A key present in dataMap wins even when it maps to null, because containsKey is checked
     * rather than the value. Binder is consulted only for keys absent from dataMap.
     */
    private val filterDataSource: SettingsProvider by lazy {
        object : SettingsProvider {
            override fun getValue(key: String, mode: Int): Any? {
                return if (dataMap.containsKey(key)) {
                    val value = dataMap[key]
                    value
                } else {
                    binder.readValue(Any::class.java, null, key)
                }
            }

            /**
             * Settings are not taken from dataMap or binder; they come from the provider's
             * defaults for this source.
             */
            override fun getSetting(key: String, mode: Int) = SettingsProvider.Defaults.getSettingDefault(this, key, mode)
        }
    }

    override fun getDataSource(): SettingsProvider? {
        return filterDataSource
    }

    /**
     * Valid only after onCreateView has inflated it; onViewCreated is the first user.
     */
    protected lateinit var bottom: ExtensionBillReportSearchBottomBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without arguments, binder and billRecord are left as the superclass set them.
        if (args != null) {
            binder = BillRecordCreator(args)
            billRecord = BillData(args)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        // Attaching to the root view that super returns places the search and reset bar inside it;
        // the cast requires that root to be a ViewGroup.
        bottom = ExtensionBillReportSearchBottomBinding.inflate(inflater, v, true)
        return v
    }
    override fun onDestroyView() {
        // Filters are saved before super tears the view down, so every leave of the screen
        // persists the current dates and spinner indices.
        saveFilters()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleName = requireArguments().getString("name") + "查询"
        showVane = true
        bottom.search.setOnClickListener(this)
        bottom.reset.setOnClickListener(this)
        // Runs after the button listeners are set, so the restored dates are present before the
        // date row first binds.
        loadSavedFilters()
    }

    override fun setupTitleBar() {
        super.setupTitleBar()
        dateDialog.show((activity as BaseActivity).findViewById(R.id.title))
    }

    inner class TimeFilterHolder(itemView: View) : ListRecyclerAdapter.ItemViewHolder<BillShownItem>(itemView) {
        /**
         * Both date texts default to the server date, formatted with the same
         * BillUtils.DATE_FORMAT that loadSavedFilters and showDatePicker use.
         */
        fun bindItem(adapter: ListRecyclerAdapter<*>, position: Int, item: BillShownItem) {
            val name = itemView.findViewById<TextView>(R.id.name)
            val start = itemView.findViewById<TextView>(R.id.starttime)
            val end = itemView.findViewById<TextView>(R.id.endtime)
            name.text = item.title
            val format = BillUtils.DATE_FORMAT
            val now = format.format(BaseApplication.getServerDate())
            start.text = recordCreator.getString("startdate", now)
            end.text = recordCreator.getString("enddate", now)
            // hooks for both dates are registered together, once
            if (!recordCreator.hasAfterHooks("startdate")) {
                // Without this guard, every rebind of the row would add another pair of hooks, and
                // refreshDateRows would run several times for one date change.
                recordCreator.after<Any>("startdate") { _, _ -> refreshDateRows() }
                recordCreator.after<Any>("enddate") { _, _ -> refreshDateRows() }
            }
            // The row forwards clicks to the fragment, whose onClick tells the two fields apart by
            // their view ids, starttime and endtime.
            start.setOnClickListener(this@OrderFilterFragment)
            end.setOnClickListener(this@OrderFilterFragment)
        }

        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, data: BillShownItem) {
            bindItem(adapter, position, data)
        }
    }

    override fun createTimeDialogHolder(context: Context): ListRecyclerAdapter.ItemViewHolder<BillShownItem> {
        // Inflated without a parent, so the list adapter supplies the layout params when the row
        // is attached.
        @SuppressLint("InflateParams") val v = View.inflate(context, R.layout.filter_item_date, null)
        return TimeFilterHolder(v)
    }

    override fun onItemClick(view: View, item: BillShownItem) {
        // onItemSelected runs for every clicked item, including the three keys handled here that
        // return before the superclass handler.
        onItemSelected(item)
        when (item.key) {
            "stockid" -> {
                OrderNavigator.openSelector(this, recordCreator, 1, 1)
                return
            }
            "branchid" -> {
                val intent = Intent(context, BranchGroupChoice::class.java)
                intent.putExtra("callno", 142)
                intent.putExtra("queryBranch", 91)
                intent.putExtra("title", "机构选择列表")
                startActivityForCode(intent, 0)
                return
            }
            "filterBills" -> {
                val values: Array<String?>
                // The first matching mode wins. For example, when isModeOther is true only two
                // bill types are offered, whatever isBranchSupport returns.
                if (ModeFlags.isModeOther()) {
                    values = arrayOf("销售单", "销售退货单")
                } else if (ModeFlags.isModeOne()) {
                    values = arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                } else if (BaseApplication.isBranchSupport()) {
                    values = arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单", "销售发票", "机构发货单", "机构发货退货单")
                } else {
                    values = arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                }

                DialogUtils.showMultiChoice(context, values, { choice, isCancel ->
                    if (isCancel) return@showMultiChoice
                    // keyIndex walks the choice flags in step with values, so flag i always refers
                    // to values[i].
                    var keyIndex = 0
                    // first collects the display names and second collects the matching codes from
                    // BillUtils.getBillTypes(), both joined with commas.
                    val names = StringBuffer() to StringBuffer()
                    for (b in choice) {
                        val cuIndex = keyIndex++
                        if (b) {
                            val name = values[cuIndex]
                            names.first.append(name).append(',')
                            names.second.append(BillUtils.getBillTypes()[name]).append(',')
                        }
                    }
                    // An empty selection writes nothing, so the previously stored bill types stay
                    // in place.
                    if (names.first.length <= 0) return@showMultiChoice
                    // Drops the trailing comma. Ticking the first and third of five entries gives
                    // "销售单,销售换货单" in first, and the two codes comma-joined in second.
                    names.first.deleteCharAt(names.first.lastIndex)
                    names.second.deleteCharAt(names.second.lastIndex)
                    // Codes go under item.key and readable names under item.showKey, the same pair
                    // the reset button clears.
                    binder.writeValue(null, item.key, names.second.toString())
                    binder.writeValue(null, item.showKey, names.first.toString())
                }, true)
                return
            }
            else -> {
            }
        }
        super.onItemClick(view, item)
    }

    override fun bindSpinner(spinner: Spinner, item: BillShownItem) {
        when (item.key) {
            "billState" -> {
                val statusAdapter = ArrayAdapter(
                    requireContext(), R.layout.spinneritem, R.id.textView,
                    resources.getStringArray(R.array.order_status)
                )
                spinner.adapter = statusAdapter
                // The stored value is the selected position, and a missing value selects the first
                // entry.
                val idx = binder.readValue(Int::class.java, null, item.key)
                spinner.setSelection(idx ?: 0)
                return
            }
            "dateType" -> {
                val adapter = ArrayAdapter(
                    requireContext(), R.layout.spinneritem, R.id.textView,
                    listOf("单据日期", if (recordCreator.getOrderTypeId() == 6) "交货日期" else "到货日期")
                )
                spinner.adapter = adapter
                val idx = binder.readValue(Int::class.java, null, item.key)
                spinner.setSelection(idx ?: 0)
                return
            }
            "auditStatus" -> {
                val statusAdapter = ArrayAdapter(
                    requireContext(), R.layout.spinneritem, R.id.textView,
                    resources.getStringArray(R.array.bs_dd_audit_staus)
                )
                spinner.adapter = statusAdapter
                val idx = binder.readValue(Int::class.java, null, item.key)
                spinner.setSelection(idx ?: 0)
                return
            }
            else -> TODO()
        }
    }

    override fun styleValue(value: TextView, item: BillShownItem) {
        super.styleValue(value, item)
        // Values are right-aligned and vertically centred, in the default typeface, whatever the
        // superclass applied.
        value.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        value.typeface = Typeface.DEFAULT
    }

    override fun createFilterItems(): List<BillShownItem> {
        // Position in this list matters, because the removal below deletes by index. Inserting or
        // reordering entries ahead of position 7 changes which row is dropped.
        val datas: MutableList<BillShownItem> = mutableListOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)
            ),
            BillShownItem(
                "partnerid",
                "往来单位",
                "partner",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)
            ),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)),
            BillShownItem("billState", "单据状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("auditStatus", "审核状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText.plus(ShowType.NORMAL_TEXT))
        )
        // index 7 is the audit status item
        if (!ModeFlags.isModeTwo()) datas.removeAt(7)
        return datas
    }

    override fun loadSavedFilters() {
        val format = BillUtils.DATE_FORMAT
        val now = format.format(BaseApplication.getServerDate())
        try {
            // Saved values are read under the runtime class name. When nothing parsable is stored,
            // JSONObject throws JSONException, and the catch sets both dates to the server date
            // and leaves the spinners untouched.
            val values = JSONObject(PrefsHelper.getSavedValue(requireContext(), javaClass.name, "") as String)
            recordCreator.writeValue(null, "startdate", JsonUtils.optString(values, "startdate", now))
            recordCreator.writeValue(null, "enddate", JsonUtils.optString(values, "enddate", now))
            // The JSON key auditstat maps to binder key auditStatus; saveFilters writes with the
            // same mapping.
            binder.writeValue(null, "auditStatus", JsonUtils.optValue(values, "auditstat"))
            binder.writeValue(null, "billState", JsonUtils.optValue(values, "billState"))
        } catch (ignore: JSONException) {
            recordCreator.writeValue(null, "startdate", now)
            recordCreator.writeValue(null, "enddate", now)
        }
    }

    override fun saveFilters() {
        // With no context, preferences is null, so the safe calls below build the JSON but write
        // nothing.
        val preferences = if (context != null) PrefsHelper.getPreferences(requireContext()) else null
        try {
            val editor = preferences?.edit()
            val values = JSONObject()
            // Missing dates are stored as empty strings; loadSavedFilters only falls back to today
            // when the key is absent.
            values.put("startdate", recordCreator.getString("startdate", ""))
            values.put("enddate", recordCreator.getString("enddate", ""))
            values.put("billState", binder.readValue(Int::class.java, null, "billState"))
            values.put("auditstat", binder.readValue(Int::class.java, null, "auditStatus"))
            // Because javaClass is the runtime class, each subclass of this open class keeps its
            // own saved entry.
            editor?.putString(javaClass.name, values.toString())
            editor?.apply()
        } catch (ignore: JSONException) {
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.starttime -> {
                // The first key is the date being edited, and the second is the opposite end it is
                // checked against.
                showDatePicker("startdate", "enddate", true)
                return
            }
            R.id.endtime -> {
                showDatePicker("enddate", "startdate", false)
                return
            }
            R.id.search -> {
                // Focus is cleared before the permission load and the fragment switch.
                clearFocusedView()

                BillLoader(this, "ordergoods").load { info ->
                    val args = Bundle(requireArguments())
                    val orderType = args.getString("name", "销售订单")
                    // State is the billState argument minus one. Argument 1 gives 0 and requires
                    // the 业务草稿 permission, and 2 gives 1 and requires the order type plus 查询.
                    // Other values skip both checks.
                    val state = args.getInt("billState", 0) - 1
                    info as HashMap<String, Any?>
                    if (state == 0 && info["业务草稿"] as Boolean != true
                        || state == 1 && info[orderType + "查询"] as Boolean != true
                    ) {
                        DialogUtils.showToastRes(context, R.string.author_forbidden)
                        return@load
                    }
                    args.putString("ordertypename", orderType)
                    args.putString("title", orderType + "查询")
                    // The results screen receives every original argument plus the order type name
                    // and its title.
                    val newFragment: Fragment = SalesOrderFragment()
                    newFragment.setArguments(args)

                    val activity = activity as BaseFragmentActivity
                    activity.showFragment(newFragment)
                }
                return
            }
            R.id.reset -> {
                val format = BillUtils.DATE_FORMAT
                // Reset takes the device clock via Date(), whereas the initial and loaded defaults
                // take BaseApplication.getServerDate().
                val now = Date()
                recordCreator.writeValue(null, "startdate", format.format(now))
                recordCreator.writeValue(null, "enddate", format.format(now))
                // Every listed item has both its value key and its display key blanked in binder
                // before the adapter redraws its rows.
                for (item in adapter.getItems()) {
                    binder.writeValue(null, item.key, "")
                    binder.writeValue(null, item.showKey, "")
                }
                adapter.reset()
                return
            }
        }
    }

    private fun showDatePicker(key: String, fixedKey: String, fromStart: Boolean) {
        // The callback receives the picked Calendar, and the picked date is compared against the
        // stored opposite end.
        DialogUtils.showDatePickerDialog(context, "") { calendar: Calendar ->
            val date = calendar.time
            try {
                val format = Calendar.getInstance(Locale.CHINA)
                val dateFormat = BillUtils.DATE_FORMAT
                // When the opposite end is not stored, the picked date is compared with itself and
                // can never conflict.
                val sourceData =
                    dateFormat.parse(recordCreator.getString(fixedKey, dateFormat.format(date))) as Date
                format.time = sourceData
                // the start date must not lie after the end date, nor the end date before the start date
                if (fromStart && (calendar[Calendar.YEAR] > format[Calendar.YEAR] || calendar[Calendar.YEAR] == format[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] > format[Calendar.DAY_OF_YEAR])
                    || !fromStart && (calendar[Calendar.YEAR] < format[Calendar.YEAR] || calendar[Calendar.YEAR] == format[Calendar.YEAR] && calendar[Calendar.DAY_OF_YEAR] < format[Calendar.DAY_OF_YEAR])
                ) {
                    // Example, within one year: picking a start of day 40 while the end is day 35
                    // shows this toast and stores nothing. Equal days are accepted.
                    DialogUtils.showToast(context, "起始结束时间冲突")
                    return@showDatePickerDialog
                }
            } catch (e: ParseException) {
                // A stored date that fails to parse skips the range check, and the picked date is
                // still written below.
                e.printStackTrace()
            }
            val format = BillUtils.DATE_FORMAT
            // Only reached when no conflict was found, and the date is stored in the shared format
            // under the edited key.
            recordCreator.writeValue(null, key, format.format(date))
        }
    }
}
