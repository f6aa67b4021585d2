package app.bill

import adapter.ListRecyclerAdapter
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.BillFragmentBinding
import app.binding.ExtensionBillMasterBottomBinding
import app.order.JsonUtils
import app.report.DataCaptureFragment
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.PrefsHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.AccountChoose
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import com.fensatra.t1fxzyb.activity.CustomerManage
import com.fensatra.t1fxzyb.activity.DeliveryAddChoose
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import entry.BillShownItem
import entry.ClickType
import entry.ViewType
import org.json.JSONArray

/**
 * The header page of a bill: one row per shown item (a picked value, an input, a spinner or a
 * check box) over the bill's fields, with 重置 and 打印 under the list. A row's picker writes its
 * answer back into the bill through the row (BillShownItem.onActivityResult).
 *
 * Item is the row type of the bill's lists, P the presenter the page talks to.
 */
abstract class BillBaseFragment<Item, P : BasePresenter> : DataCaptureFragment(), BillActionListener2, View.OnClickListener {
    private var basePresenter: BasePresenter? = null
    private var permission = BillLoader.PermissionMap()
    private var selectedItem: BillShownItem? = null
    protected lateinit var binding: BillFragmentBinding
    protected lateinit var bottomBinding: ExtensionBillMasterBottomBinding
    val adapter = ShownItemAdapter()

    @Suppress("UNCHECKED_CAST")
    val presenter: P
        get() = basePresenter as P

    fun getBillData(): BillData = presenter.billData

    fun getPermission(): BillLoader.PermissionMap = permission

    fun getPermissionMap(): BillLoader.PermissionMap = permission

    /** The bill's account pickers take several accounts. */
    val isMultiAccount: Boolean
        get() = permission["允许多账户结算"] == true

    val isAmountVisible: Boolean
        get() = permission["查看金额权限"] == true

    fun isCostVisible(): Boolean = permission["查看成本权限"] == true

    /** What the form shows besides the bill's fields. */
    fun getModel(): FormState = FormState()

    fun getFormState(): FormState = getModel()

    override fun setPresenterView(presenter: BasePresenter) {
        basePresenter = presenter
    }

    override fun refresh(permission: BillLoader.PermissionMap) {
        this.permission = permission
        if (!isAdded || view == null) return
        onPermissionsLoaded(permission)
    }

    /** The permissions are known: the rows are built and shown. */
    open fun onPermissionsLoaded(permission: BillLoader.PermissionMap) {
        adapter.submitList(arrangeShownItems(buildShownItems()).toMutableList())
    }

    /**
     * The header fields as this bill kind's settings (BillSettingMainFragment) left them: saved as
     * [title, shown, title, shown, ...] in their order; 单据编号 and 单据日期 always lead.
     */
    fun arrangeShownItems(items: List<BillShownItem>): List<BillShownItem> {
        val saved = PrefsHelper.getPrefs(requireContext(), getBillData().ordertypeid).getString("bill_setting_master", "")!!
        if (saved.isEmpty()) return items
        val fixed = items.filter { it.title == "单据编号" || it.title == "单据日期" }
        val shown = JsonUtils.toList(JSONArray(saved)).chunked(2)
            .filter { it.size > 1 && AppUtils.toBoolean(it[1]) }
            .flatMap { entry -> items.filter { it.title == entry[0] && it !in fixed } }
        return fixed + shown
    }

    /** The rows of the header, in display order. */
    open fun buildShownItems(): List<BillShownItem> = emptyList()

    fun getShownItemList(): List<BillShownItem> = adapter.getItems()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BillFragmentBinding.inflate(inflater, container, false)
        bottomBinding = ExtensionBillMasterBottomBinding.inflate(inflater, binding.container, true)
        binding.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        binding.recyclerView.adapter = adapter
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bottomBinding.print.setOnClickListener(this)
        bottomBinding.reset.setOnClickListener(this)
        if (basePresenter != null && permission.isNotEmpty()) onPermissionsLoaded(permission)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.print -> (presenter as? BillPresenter)?.onPrintClick()
            R.id.reset -> adapter.notifyDataSetChanged()
        }
    }

    fun hideKeyboard() {
        (activity as? BaseActivity)?.clearFocusAndHideKeyboard()
    }

    /** Remembers the row whose picker is open; its answer is written through it. */
    fun markShownItem(item: BillShownItem) {
        selectedItem = item
    }

    fun logItemClick(item: BillShownItem) = markShownItem(item)

    fun startPicker(intent: Intent, requestCode: Int) = startActivityForCode(intent, requestCode)

    fun launchForResult(intent: Intent, requestCode: Int) = startActivityForCode(intent, requestCode)

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = data?.extras ?: return
        val item = selectedItem
        val bill = getBillData()
        if (item != null && item.onActivityResult(bill, bill, requestCode, resultCode, extras)) {
            presenter.handleResult(requestCode, resultCode, -1, extras)
            adapter.notifyDataSetChanged()
            return
        }
        when (resultCode) {
            // the delivery address of the partner
            107 -> {
                bill.writeValue(null, "deliveryadd", extras.getString("地址", extras.getString("送货地址", "")))
                bill.writeValue(null, "deliveryman", extras.getString("联系人", bill.deliveryman))
                bill.writeValue(null, "deliveryMobile", extras.getString("手机", bill.deliveryMobile))
            }
            // accounts: the list replaces the bill's accounts of this kind
            75 -> {
                val accounts = extras.getParcelable<ListParcelable>("accounts")?.list ?: return
                bill.accountList = ArrayList<Any?>(accounts)
                // the header row shows the cash or bank account (several: 现金银行多账户)
                bill.writeValue(null, "accountid", bill.singleAccountId)
                bill.writeValue(null, "account", bill.cashBankName)
            }
            else -> presenter.handleResult(requestCode, resultCode, -1, extras)
        }
        adapter.notifyDataSetChanged()
    }

    /** Opens the picker of the row's click type. */
    open fun onShownItemClick(view: View, shownItem: BillShownItem) {
        markShownItem(shownItem)
        if (!shownItem.isClickAble) return
        val bill = getBillData()
        val intent = when (shownItem.clickType()) {
            ClickType.PARTNER -> Intent(context, CustomerManage::class.java)
                .putExtra("choice", true).putExtra("title", "往来单位列表")
                .putExtra("custtype", 0).putExtra("includestop", 0)
            ClickType.STAFF -> choiceIntent(63, "职员选择列表")
            ClickType.STOCK -> choiceIntent(62, "仓库选择列表").putExtra("inorout", if (shownItem.key == "outstockid") 1 else 0)
            ClickType.DEPART -> choiceIntent(64, "部门选择列表")
            ClickType.ORGANIZED -> Intent(context, BranchGroupChoice::class.java)
                .putExtra("callno", 142).putExtra("title", "机构选择列表").putExtra("includestop", 0)
                .putExtra("ordertypeid", bill.ordertypeid)
            ClickType.ACCOUNT -> Intent(context, AccountChoose::class.java)
                .putExtra("ordertypeid", bill.ordertypeid).putExtra("partnerid", bill.partnerid)
                .putExtra("multiAccount", isMultiAccount).putExtra("payorin", if (bill.isSale) 0 else 1)
                .putExtra("accounts", ListParcelable(bill.accountList))
            ClickType.ADDRESS -> Intent(context, DeliveryAddChoose::class.java)
                .putExtra("partnerid", bill.partnerid)
            ClickType.VIP -> {
                (presenter as? BillPresenter)?.showMemberCardDialog()
                null
            }
            ClickType.DATE -> {
                DialogUtils.showDatePickerDialog(context, bill.getString(shownItem.key, "")) { calendar ->
                    bill.writeValue(null, shownItem.key, BillUtils.dateFormat.format(calendar.time))
                    adapter.notifyItemChanged(adapter.getItems().indexOf(shownItem))
                }
                null
            }
            else -> null
        }
        // Request 0 is the partner's; the presenter tells the partner from other partner rows by it.
        if (intent != null) startPicker(intent, if (shownItem.key == "partnerid") 0 else 3)
    }

    private fun choiceIntent(callNo: Int, title: String): Intent =
        Intent(context, EDchoiceActivility::class.java)
            .putExtra("callno", callNo).putExtra("title", title).putExtra("includestop", 0)

    /** Fills the spinner of a row; the base knows none. */
    open fun bindSpinner(spinner: Spinner, shownItem: BillShownItem) {
        spinner.adapter = null
    }

    /** Shows the value of a text or input row and writes what is typed back. */
    open fun bindShownItemValue(value: TextView, shownItem: BillShownItem) {
        getBillData().bindTextView(shownItem.showKey, value)
    }

    /** The state of the header beyond the bill's own fields. */
    inner class FormState {
        /** The print model chosen for this bill type; printing asks the amount first when set. */
        fun getPrintOption(): String =
            PrefsHelper.getPrefs(requireContext(), getBillData().ordertypeid).getString("printOption", "") ?: ""

        /** The member card of the bill (积分类型, 储值类型 ...). */
        fun getFormData(): Map<*, *> = getBillData().vipCard

        /** Bills without the photo right, and offline bills, show no photo row. */
        fun isPhotosHidden(): Boolean = permission["单据图片"] != true

        fun isPhotoHidden(): Boolean = isPhotosHidden()
    }

    /** The rows of the header. */
    inner class ShownItemAdapter : ListRecyclerAdapter<BillShownItem>() {
        val shownItems: List<BillShownItem>
            get() = getItems()

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<BillShownItem> =
            RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.bill_shown_item, parent, false))
    }

    inner class RowHolder(view: View) : ListRecyclerAdapter.ItemViewHolder<BillShownItem>(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val value: TextView = view.findViewById(R.id.value)
        private val input: EditText = view.findViewById(R.id.input)
        private val spinner: Spinner = view.findViewById(R.id.spinner)
        private val check: CheckBox = view.findViewById(R.id.check)
        private val action: ImageView = view.findViewById(R.id.action)

        override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: BillShownItem) {
            name.text = item.title
            val type = item.viewType()
            value.visibility = if (type == ViewType.Text || type == ViewType.Custom) View.VISIBLE else View.GONE
            input.visibility = if (type == ViewType.InputText) View.VISIBLE else View.GONE
            spinner.visibility = if (type == ViewType.Spinner) View.VISIBLE else View.GONE
            check.visibility = if (type == ViewType.CheckedBox) View.VISIBLE else View.GONE
            action.visibility = if (item.isClickAble) View.VISIBLE else View.GONE
            val editable = isEditable(item)
            // a row typed into (the delivery address) opens its picker from its icon
            action.setOnClickListener(if (item.isClickAble && editable) View.OnClickListener { onShownItemClick(it, item) } else null)
            when (type) {
                ViewType.Text -> {
                    value.isClickable = item.isClickAble && editable
                    value.setOnClickListener(if (item.isClickAble && editable) View.OnClickListener { onShownItemClick(it, item) } else null)
                    bindShownItemValue(value, item)
                }
                ViewType.InputText -> {
                    input.isEnabled = editable
                    bindShownItemValue(input, item)
                }
                ViewType.Spinner -> {
                    spinner.onItemSelectedListener = null
                    spinner.isEnabled = editable
                    bindSpinner(spinner, item)
                }
                ViewType.CheckedBox -> {
                    check.isEnabled = editable
                    getBillData().bindCheckBox(item.key, check)
                }
                ViewType.Custom -> {
                    value.text = getBillData().billPhotos.size.toString()
                    value.setOnClickListener { onShownItemClick(it, item) }
                }
            }
        }

        /** A row with an authKey ("[允许修改单据日期]") is editable only with that right. */
        private fun isEditable(item: BillShownItem): Boolean {
            if (item.authKey.isEmpty()) return true
            val key = item.authKey.trim('[', ']')
            return !permission.containsKey(key) || permission[key] == true
        }
    }
}
