/*
 * Shows a paged, searchable list of bills and keeps a running money total for the rows loaded.
 * Fragment arguments fill the query fields, then two permission sets load one after the other and
 * decide row multi-select, amount visibility and the first load. loadData posts the fields to call
 * 89, filters rows by bill status, and either appends a page or replaces rows while adjusting
 * totalMoney. Opening a row starts the detail activity with its position as request code, and an
 * OK result removes that row. In offline mode rows can be checked, and the checked list goes to
 * SyncHelper; the page, totalMoney, selected, offline and complete fields are shared by all these
 * paths.
 */
package app.report

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import adapter.BaseListAdapter
import adapter.BaseListAdapter.ViewHolder
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.OrdersDetail
import entry.SqlDataResponse
import app.util.BillLoader
import app.util.BillLoader.PermissionMap
import app.util.BillUtils
import app.util.DialogUtils
import app.util.AppUtils as Misc
import app.util.SyncHelper
import app.ui.PopupHelper
import java.math.BigDecimal
import java.util.Date
import kotlin.properties.Delegates
import app.binding.ListContainBinding
import app.binding.SearchPartBinding
import app.network.ApiQueryParams
import app.network.PriceSourceFactory
import views.XListView
import data.DataCallback

/**
 * Open class whose hooks (setupHeader, createAdapter, bindItem, bindChoiceState, readArguments,
 * loadData, reload, openItem, buildDetailBundle, updateTotalText) can be overridden; as click
 * listener it serves the three buttons of the multi-select bar.
 */
open class OrderListFragment4 : BaseFragment2(), View.OnClickListener {
    protected var trayId = 0
        private set
    protected var billState = 0
    protected var branchId = 0
        private set
    protected var costPermission = false
        private set
    protected var draftPermission = false
        private set
    protected var postedPermission = false
    /**
     * True when an order number came in the arguments; after a load that leaves exactly one row,
     * that row is opened automatically.
     */
    private var autoSelectFirst = false
    protected lateinit var binding: ListContainBinding
    protected var viewAmountPermission = false
        private set
    protected lateinit var searchBinding: SearchPartBinding
    protected var goodsId = 0
    protected var staffId = 0
        private set
    protected var partnerId = 0
        private set
    protected var stockId = 0
        private set
    protected var departId = 0
        private set
    protected var auditStatus = 0
        private set

    /**
     * The observer writes the search box hint, so this may only be assigned once searchBinding is
     * bound in onCreateView.
     */
    protected var hint: String by Delegates.observable("") { _, _, new ->
        searchBinding.searchText.hint = new
    }
    protected var startDate = ""
    protected var endDate = ""
    /**
     * Picks the row layout in bindItem, the amount mask in updateTotalText and the multi-select
     * rule; readArguments replaces the default 1 with -1 when the argument is absent.
     */
    protected var orderTypeId = 1
    protected var orderNo = ""
        private set
    protected var notes = ""
        private set
    protected var additional = ""
        private set
    /**
     * Running sum of the "金额" field over loaded rows; reset to zero by reload and onSearch,
     * reduced when an opened bill returns RESULT_OK.
     */
    protected var totalMoney: BigDecimal = BigDecimal.ZERO
    protected var filterBills = ""
    /**
     * One-based page sent to call 89; advanced only after an appending (non-distinct) load.
     */
    protected var page = 1
    protected var pageSize = 20
    private val scanner = ScanDialog()

    /**
     * The observer runs after the new value is stored: it clears the selection, installs the data
     * capture from PriceSourceFactory (2 when offline, 3 otherwise) and shows or hides the popup's
     * change label, building windowsHelper on first write.
     */
    protected var offline by Delegates.observable(false) { _, _, new ->
        selected = 0
        val loader = PriceSourceFactory.create(this, if (new) 2 else 3)
        setDataCapture(loader)
        windowsHelper.contentView.findViewById<TextView>(R.id.change).visibility = if (new) View.VISIBLE else View.GONE
    }
    /**
     * Flips the popup label between "未提交" (true) and "已上传"; it also picks the sync mode in
     * onDetailsAction, the extra query flag and the uploaded-row view in bindChoiceState.
     */
    protected var complete by Delegates.observable(false) { _, _, new ->
        windowsHelper.contentView.findViewById<TextView>(R.id.change).text = if (new) "未提交" else "已上传"
    }
    protected var pullRefreshEnable = true
    protected var pullLoadEnable = true

    // Swaps the total line for the multi-select bar while items are selected.
    protected var selected by Delegates.observable(0) { _, old, new ->
        if (new > 0 && old <= 0) {
            binding.container.removeView(binding.totalCount)
            binding.container.addView(multiSelectView)
            setActionResId(if (complete) R.drawable.ic_baseline_delete_36 else R.drawable.ic_baseline_check_32_white)
        } else if (old > 0 && new <= 0) {
            binding.container.removeView(multiSelectView)
            binding.container.addView(binding.totalCount)
            setActionResId(R.drawable.ic_add_white_36dp)
        }
    }

    /**
     * After a sync the success path resets the selection and reloads from the server; the other
     * path shows both integers in a message, switches to complete and keeps only rows whose
     * "success" field is true.
     */
    protected val syncCallback: SyncHelper.SyncCallback by lazy {
        object : SyncHelper.SyncCallback {
            override fun onSyncDone(success: Boolean, i: Int, i1: Int) {
                if (success) {
                    DialogUtils.showMessage(context, "成功删除" + i + "张已上传单据", null)
                    selected = 0
                    setActionResId(R.drawable.ic_add_white_36dp)
                    reload()
                } else {
                    DialogUtils.showMessage(context, "同步完成:成功" + i + "张,失败" + i1 + "张", null)
                    complete = true
                    selected = 0
                    setActionResId(R.drawable.ic_add_white_36dp)
                    val list1 = adapter.list.filter { Misc.toBoolean(it["success"]) }
                    adapter.setItems(list1)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Built on first use in onDetailsAction; the host activity must be a BaseActivity or the cast
     * throws.
     */
    private val syncHelper: SyncHelper by lazy {
        SyncHelper(requireActivity() as BaseActivity, syncCallback)
    }

    /**
     * Inflated once and reused each time the selection becomes non-empty; its three buttons route
     * to onClick for select all, invert and cancel.
     */
    private val multiSelectView: View by lazy {
        val view = View.inflate(context, R.layout.bottomlayout, null)
        val actionBtn = view.findViewById<TextView>(R.id.actionbtn)
        val button = view.findViewById<TextView>(R.id.button)
        val delBtn = view.findViewById<TextView>(R.id.delbtn)
        actionBtn.setOnClickListener(this)
        actionBtn.text = "全选"
        button.setOnClickListener(this)
        button.visibility = View.VISIBLE
        button.text = "反选"
        delBtn.setOnClickListener(this)
        delBtn.visibility = View.VISIBLE
        delBtn.text = "取消"
        view
    }

    protected var permission: PermissionMap = PermissionMap()
        private set

    /**
     * Popup callback: offline with the change button flips complete instead of taking dates; every
     * path clears the search text, zeroes the total and reloads.
     */
    protected var onSearch: (String, String, Int) -> Unit = { s1, s2, i ->
        searchBinding.searchText.setText("")
        if (offline && i == R.id.change) {
            complete = complete.not()
            selected = 0
        } else {
            startDate = s1
            endDate = s2
        }
        totalMoney = BigDecimal.ZERO
        updateTotalText(mapOf<String, String>())
        reload()
    }

    /**
     * Built lazily, so the change label is set from offline and complete as they are at first
     * access, then kept current by their observers.
     */
    protected val windowsHelper: PopupHelper by lazy {
        val h = PopupHelper.create()
        val view = LayoutInflater.from(context).inflate(R.layout.popdate, null)
        view.findViewById<View>(R.id.custom).setVisibility(View.VISIBLE)
        if (offline) {
            val tv = view.findViewById<TextView>(R.id.change)
            tv.setText(if (complete) "未提交" else "已上传")
            tv.setVisibility(View.VISIBLE)
        }
        h.setContentView(view)
        h.setClickListener(h.createClickListener(onSearch))
        h
    }

    // Inspectors with draft permission see every bill; otherwise only drafts and posted bills
    // the user is permitted to see are kept.
    protected val billFilter: (SqlDataResponse) -> List<Map<String, String>> = { response ->
        val showAll = arguments?.getBoolean("inspector", false) == true && draftPermission
        val listOf: List<Map<String, String>> = response.toMapList()
        listOf.filter {
            showAll || (BillUtils.nullToEmpty(it["单据状态"]).contains("草稿") && draftPermission) ||
                (BillUtils.nullToEmpty(it["单据状态"]).contains("已过账") && postedPermission)
        }
    }

    protected val adapter: BaseListAdapter by lazy { createAdapter() }
    /**
     * The cast exposes rows as mutable maps so onClick, bindChoiceState and SyncHelper can write
     * the "choice" flag in place.
     */
    protected val BaseListAdapter.list: MutableList<MutableMap<String, String>> get() = items as MutableList<MutableMap<String, String>>

    // Other names the lists use for the list view and the row views.
    protected val ListContainBinding.refreshLayout: XListView get() = containList
    protected fun XListView.finishRefresh() = stopRefresh()
    protected fun XListView.finishLoadMore() = stopLoadMore()
    protected fun <T : View> BaseListAdapter.ViewHolder.getView(id: Int): T = findView(id)

    /**
     * "choice" is stored as the string "true" or "false". Example for invert: three rows with one
     * checked become two checked, and selected is recounted as 2 rather than adjusted.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.actionbtn) {
            for (map in adapter.list) {
                (map as MutableMap<String, String>)["choice"] = true.toString()
            }
            selected = adapter.list.size
            adapter.notifyDataSetChanged()
        } else if (v?.id == R.id.button) {
            adapter.list.forEach {
                (it as MutableMap<String, String>)["choice"] = Misc.toBoolean(it["choice"]).not().toString()
            }
            selected = adapter.list.count { Misc.toBoolean(it["choice"]) }
            adapter.notifyDataSetChanged()
        } else if (v?.id == R.id.delbtn) {
            adapter.list.forEach {
                (it as MutableMap<String, String>)["choice"] = false.toString()
            }
            selected = 0
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Enter slides in from the right and exit slides out to the right, whatever transit is passed.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            AnimationUtils.makeInAnimation(
                context,
                false
            )
        } else {
            AnimationUtils.makeOutAnimation(
                context, true
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Both bindings are assigned here; every later method depends on them being set before
        // onViewCreated.
        return ListContainBinding.inflate(inflater).also {
            binding = it
            searchBinding = SearchPartBinding.bind(it.root.findViewById(R.id.searchPartLayout))
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        // With no arguments the fragment skips all setup, so the list gets no adapter and nothing
        // loads.
        if (arguments == null) return
        setPrimaryActionVisible(true)
        setSecondaryActionVisible(true)
        setActionResId(R.drawable.ic_add_white_36dp)
        adapter.setKeyField("单据ID")
        // Must run before setupHeader and before loadData can run, since the query reads the
        // fields it fills.
        readArguments(arguments)
        setupHeader()
        binding.containList.setAdapter(adapter)
        searchBinding.searchText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // Returning false leaves the editor's default action handling in place after the reload.
        searchBinding.searchText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                this@OrderListFragment4.reload()
            }
            false
        }

        binding.containList.setOnItemClickListener { parent, v, position, id ->
            openItem(position - binding.containList.headerViewsCount)
        }
        binding.containList.setPullLoadEnable(pullLoadEnable)
        binding.containList.setPullRefreshEnable(pullRefreshEnable)
        binding.containList.setXListViewListener(object : XListView.OnXListViewListener {
            override fun onRefresh() {
                this@OrderListFragment4.onRefresh()
            }

            override fun onLoadMore() {
                this@OrderListFragment4.loadData()
            }
        })

        // The "ordergoods" set is fetched first and the "model" set only after it arrives; both
        // merge into permission, and the flags and first load wait for the second.
        BillLoader(this, "ordergoods").fetchFlow().concatMap { m1 ->
            permission.putAll(m1)
            BillLoader(this@OrderListFragment4, "model").fetchFlow()
        }.subscribe(lifecycle, {
            permission.putAll(it)
            viewAmountPermission = permission["查看金额权限"] as Boolean
            costPermission = permission["查看成本权限"] as Boolean
            draftPermission = permission["业务草稿"] as Boolean
            postedPermission = permission["经营历程"] as Boolean
            // For order types 5, 0 and 3 multi-select also needs cost permission; it then doubles
            // as the amount flag passed to bindItem.
            if (intArrayOf(5, 0, 3).contains(orderTypeId)) {
                adapter.setMultiSelect(viewAmountPermission && costPermission)
            } else adapter.setMultiSelect(viewAmountPermission)
            reloadIfEmpty()
        }, {
            DialogUtils.showError(context, it)
        })
        // The scanned text is trimmed and written into the focused field; returning false is the
        // listener's result.
        scanner.setResultListener { i ->
            setFocusedText(i.text.trim())
            scanner.dismiss()
            false
        }
    }

    /**
     * Loads only when the adapter is still empty, so reloading permissions does not duplicate rows
     * already shown.
     */
    private fun reloadIfEmpty() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && adapter.isEmpty) {
            reload()
        }
    }

    protected open fun setupHeader() {
        binding.totalCount.setVisibility(View.VISIBLE)
    }

    /**
     * bindViewHolder passes isMultiSelect as the viewAmount argument, so multi-select set from
     * amount permissions also unmasks row amounts.
     */
    protected open fun createAdapter(): BaseListAdapter {
        return object : BaseListAdapter(context) {
            override fun bindViewHolder(holder: ViewHolder, position: Int) {
                bindItem(holder, position, isMultiSelect)
                bindChoiceState(holder, position)
            }

            override fun getItemLayoutId(): Int = R.layout.oreder_results
        }
    }

    /**
     * Offline rows get a checkbox that moves selected by one per tap and writes "choice"; uploaded
     * rows also show "平台编号". Online rows just show a chevron.
     */
    protected open fun bindChoiceState(holder: ViewHolder, pos: Int) {
        val imageView = holder.findView<ImageView>(R.id.imageView)
        val remote = holder.findView<TextView>(R.id.remoteNO)
        if (offline) {
            val m = adapter.getItem(pos) as MutableMap<String, String>
            var bool = Misc.toBoolean(m["choice"])
            imageView.setImageResource(if (bool) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)
            imageView.setOnClickListener {
                // bool is captured per bind, so repeated taps on the same view keep toggling from
                // the last state.
                bool = bool.not()
                selected = selected + if (bool) 1 else -1
                m.put("choice", bool.toString())
                (it as ImageView).setImageResource(if (bool) R.drawable.goods_cb_checked else R.drawable.goods_cb_default)
            }
            remote.visibility = if (complete) View.VISIBLE else View.GONE
            if (complete) {
                remote.text = m["平台编号"]
                holder.findView<TextView>(R.id.audit_stat).text = "本地已上传"
                holder.findView<TextView>(R.id.orderstat).text = ""
            }
        } else {
            remote.visibility = View.GONE
            imageView.setImageResource(R.drawable.ic_baseline_chevron_right_36)
        }
    }

    /**
     * Empty strings and zero are the defaults; branchId is parsed from a string argument. Setting
     * offline fires its observer, and complete is reset to false last.
     */
    open fun readArguments(arguments: Bundle) {
        title = arguments.getString("title", "")
        startDate = arguments.getString("startdate", "")
        trayId = arguments.getInt("trayId", 0)
        endDate = arguments.getString("enddate", "")
        orderTypeId = arguments.getInt("ordertypeid", -1)
        // Order type 105 drops the partner from the hint, matching bindItem hiding that column for
        // it.
        hint = if (orderTypeId != 105) "输入往来单位\\经手人\\单据编号查询" else "输入经手人\\单据编号查询"
        orderNo = arguments.getString("orderno", "")
        autoSelectFirst = orderNo.isNotEmpty()
        staffId = arguments.getInt("staffid", 0)
        partnerId = arguments.getInt("partnerid", 0)
        stockId = arguments.getInt("stockid", 0)
        departId = arguments.getInt("departid", 0)
        goodsId = arguments.getInt("goodsid", 0)
        notes = arguments.getString("notes", "")
        additional = arguments.getString("additional", "")
        offline = arguments.getBoolean("offline", false)
        auditStatus = arguments.getInt("auditStatus", 0)
        billState = arguments.getInt("billState", 0)
        searchBinding.searchText.setText(arguments.getString("filter"))
        branchId = Misc.toInt(arguments.getString("branchid", ""))
        filterBills = arguments.getString("filterBills", "")
        complete = false
    }

    /**
     * Parameters are positional, so their order must match what call 89 expects: 15 values, plus a
     * 16th (1 when complete, 0 otherwise) in offline mode.
     */
    open fun loadData() {
        val params = mutableListOf<Any>(
            pageSize,
            page,
            startDate,
            endDate,
            orderTypeId,
            orderNo,
            staffId,
            partnerId,
            stockId,
            auditStatus,
            billState,
            notes,
            additional,
            searchBinding.searchText.text?.toString()?:"",
            BaseApplication.getUserID()
        )
        if (offline) params.add(if (complete) 1 else 0)
        netApis().postBillData(call = 89, params = ApiQueryParams(params))
            .map(billFilter)
            .subscribe(lifecycle, {
                // Example: a total of 100 with a page holding rows of 30 and 20 becomes 150.
                var amount = totalMoney
                for (map in it) {
                    amount += Misc.parse(map["金额"])
                }
                totalMoney = amount
                // Not distinct means a load-more: rows are appended and the page advances.
                // Distinct (set by onRefresh) replaces rows, and the amounts of the rows
                // replaceAll returns are taken back out.
                if (!adapter.isDistinct()) {
                    page = page + 1
                    adapter.addAll(it)
                } else {
                    val refill = adapter.replaceAll(it) as List<Map<String, String>>
                    var amount1 = totalMoney
                    for (map in refill) {
                        amount1 -= Misc.parse(map["金额"])
                    }
                    totalMoney = amount1
                    binding.containList.setRefreshTime(Date())
                }
                updateTotalText(mapOf<String, String>())
                // Only a one-row result is auto-opened, at adapter index 0.
                if (autoSelectFirst && adapter.count == 1) {
                    openItem(0)
                }
            }, {
                DialogUtils.showError(context, it)
            }, {
                // Runs on completion and resets distinct mode and both list indicators.
                adapter.setDistinct(false)
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
            })
    }

    /**
     * Queries page 1 in distinct mode, then restores page as soon as loadData returns, so a later
     * load-more goes on from the earlier page.
     */
    protected open fun onRefresh() {
        adapter.setDistinct(true)
        val real = page
        page = 1
        loadData()
        page = real
    }

    /**
     * Clears rows, total and page before loading; autoSelectFirst can only stay true while orderNo
     * is non-empty.
     */
    open fun reload() {
        adapter.clearItems()
        totalMoney = BigDecimal.ZERO
        autoSelectFirst = autoSelectFirst && orderNo.length > 0
        page = 1
        loadData()
    }

    /**
     * Builds a DataCallback that does nothing once the fragment is no longer resumed; an empty
     * result goes to warning, which by default shows a toast. Both outcomes reset distinct mode
     * and the indicators.
     */
    protected fun buildDataResponseListener(
        resp: (List<*>, Array<String>) -> Unit,
        warning: (String, Exception?) -> Unit = { str, _ -> DialogUtils.showToast(context, str) }
    ): DataCallback {
        return object : DataCallback {
            override fun onDataLoaded(entries: List<Map<String, String>>, keys: Array<String>, isEmpty: Boolean) {
                if (!isResumed) return
                if (isEmpty) {
                    warning("没有找到合适的内容", null)
                } else resp(entries, keys)
                adapter.setDistinct(false)
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
            }

            override fun onError(msg: String, e: Exception?) {
                if (!isResumed) return
                warning(msg, e)
                adapter.setDistinct(false)
                binding.containList.stopLoadMore()
                binding.containList.stopRefresh()
            }
        }
    }

    /**
     * The row's "单据类型" maps to a type number, then that type's config is loaded. Opening needs
     * "查看", the module permission, and "dd" for order bills or "yw" otherwise; the row position
     * becomes the request code.
     */
    protected open fun openItem(pos: Int) {
        val it = adapter.getItem(pos) as MutableMap<String, String>? ?: return
        val orderType = Misc.toInt(BillUtils.orderTypes()[it["单据类型"]])
        val loader = BillLoader(this, "order_type_conf")
        loader.setOrderType(orderType)
        loader.load { Res ->
            val bl = Res["查看"] as Boolean
            if (bl && Misc.toBoolean(permission[BillUtils.moduleNameMap()[it["单据类型"]]])
                && Misc.toBoolean(permission[if (BillUtils.isOrderBill(orderType)) "dd" else "yw"])) {
                val intent = Intent(context, OrdersDetail::class.java)
                intent.putExtras(buildDetailBundle(it))
                startActivityForCode(intent, pos)
            } else DialogUtils.showToast(context, "你没有权限执行该行为")
        }
    }

    /**
     * Starts from this fragment's arguments, overlays every row field as a string, then drops both
     * warehouse IDs and forces inspector off.
     */
    protected open fun buildDetailBundle(it: MutableMap<String, String>): Bundle {
        val bundle = Bundle(arguments)
        for ((k, v) in it) {
            bundle.putString(k, v)
        }
        bundle.remove("仓库ID")
        bundle.remove("仓库ID2")
        bundle.putInt("auditStatus", auditStatus)
        bundle.putInt("billState", billState)
        bundle.putBoolean("inspector",  false)
        bundle.putString("title", BillUtils.concat(it["单据类型"], "单据详情"))
        bundle.putBoolean("offline", offline)
        bundle.putBoolean("complete", complete)
        bundle.putInt("ordertypeid", orderTypeId)
        return bundle
    }

    /**
     * On a bill result the request code is the row position: its amount is subtracted, the row is
     * removed and the selection cleared.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // 1024 is the scanner request; any other request code is the position of the opened bill.
        if (requestCode == 1024) {
            setFocusedText(data?.extras?.getString("result", "") ?: "")
        } else {
            totalMoney = totalMoney.subtract(Misc.parse((adapter.getItem(requestCode) as Map<String, String>?)?.get("金额") ?: ""))
            adapter.removeAt(requestCode)
            selected = 0
            updateTotalText(mapOf<String, String>())
        }
    }

    /**
     * info is not read. Example: orderTypeId 3 with amount permission but no cost permission shows
     * "***".
     */
    protected open fun updateTotalText(info: Map<*, *>) {
        val visible = viewAmountPermission && !((orderTypeId == 0 || orderTypeId == 3) && !costPermission)
        binding.totalCount.text = BillUtils.concat("总金额", ':', if (visible) Misc.formatAmount(totalMoney) else "***")
    }

    /**
     * With rows selected the whole list goes to SyncHelper, using syncAll when complete and sync
     * otherwise. With none selected it starts a new bill, and order bills also need the module
     * permission and "dd".
     */
    override fun onDetailsAction() {
        super.onDetailsAction()
        if (selected > 0) {
            syncHelper.items = adapter.list
            if (complete) {
                syncHelper.syncAll()
            } else {
                syncHelper.sync()
            }
            return
        }
        val arguments = arguments
        val orderTypeName = arguments?.getString("ordertypename", "")
        val orderType = Misc.toInt(BillUtils.orderTypes()[orderTypeName])
        if (BillUtils.isOrderBill(orderType)) {
            if (Misc.toBoolean(permission[BillUtils.moduleNameMap()[orderTypeName]])
                && Misc.toBoolean(permission["dd"])
            ) {
                BillLoader.startBill(requireActivity() as BaseActivity, orderType, orderTypeName, null)
            } else {
                DialogUtils.showToast(context, "未被授权执行该动作功能")
            }
        } else {
            BillLoader.startBill(requireActivity() as BaseActivity, orderTypeId, orderTypeName, null)
        }
    }

    override fun onSecondaryAction() {
        super.onSecondaryAction()
        // The isAdded check keeps a second tap from showing the dialog twice.
        if (!scanner.isAdded) scanner.show(childFragmentManager, "scanner")
    }

    override fun onPrimaryAction() {
        super.onPrimaryAction()
        // Anchors the date popup at the activity's title view, so the host must be a BaseActivity
        // that contains R.id.title.
        windowsHelper.showTitled((activity as BaseActivity).findViewById<View>(R.id.title))
    }

    /**
     * Type 7 shows both warehouses, types 102 and 105 show only the handler, and the rest show
     * handler and partner; the amount is masked unless viewAmount is true.
     */
    protected open fun bindItem(viewHolder: ViewHolder, pos: Int, viewAmount: Boolean) {
        val it = adapter.getItem(pos) as Map<String, String>? ?: return
        val custNO = viewHolder.findView<TextView>(R.id.custNO)
        val custComp = viewHolder.findView<TextView>(R.id.cust_comp)
        val date = viewHolder.findView<TextView>(R.id.date)
        val no = viewHolder.findView<TextView>(R.id.no)
        val money = viewHolder.findView<TextView>(R.id.money)
        val orderType = viewHolder.findView<TextView>(R.id.order_type)
        val audit = viewHolder.findView<TextView>(R.id.audit_stat)
        val orderstat = viewHolder.findView<TextView>(R.id.orderstat)

        when(orderTypeId) {
            7 -> {
                custNO.text = it["仓库"]
                custComp.text = it["仓库2"]
            }
            102, 105 -> {
                custNO.text = it["经手人"]
                custComp.visibility = View.GONE
            }
            else -> {
                custNO.text = it["经手人"]
                custComp.text = it["往来单位名称"]
            }
        }
        date.text = it["单据日期"]
        no.text = BillUtils.nullToEmpty(it["单据编号"])
        money.text = BillUtils.concat("金额", ':', if (viewAmount) Misc.formatAmount(it["金额"]) else "***")
        orderType.text = it["单据类型"]
        audit.text = it["审核状态"]
        orderstat.text = it["单据状态"]
    }
}
