/*
 * Extends the generic bill fragment with header-field behaviour for bill forms. It opens pickers
 * for branch, cost account and settlement unit, binds the invoice and business-type spinners, and
 * formats the cost payment and member card fields. The business-type list is fetched once after
 * permissions load and kept in `_bill_bussType`. It is saved and restored with instance state
 * under "bussType", and the spinner reads it whenever the "bussTypePos" row is rebound. Spinners,
 * text fields and pickers all read and change getBillData(), which is the state they share.
 */
package app.bill

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.AccountChoose
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import com.fensatra.t1fxzyb.activity.CustomerManage
import entry.BillShownItem
import flow.FlowConsume
import app.network.ApiQueryParams
import app.order.getDrawableOrThrow
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import app.util.BillLoader.PermissionMap
import app.util.NumberFormatKt
import kotlin.math.absoluteValue
import kotlin.math.max

/**
 * Adds form-specific keys on top of BillBaseFragment and hands every other key to the base
 * implementations.
 */
abstract class BillFormFragment<P : BillPresenter> : BillBaseFragment<BillItem, P>() {
    /**
     * Business types as maps, read by "名称" for the spinner label and "s_id" for the stored id;
     * empty until the fetch completes or state is restored.
     */
    private var _bill_bussType: List<Map<String, Any?>> = emptyList()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("bussType", ListParcelable(this._bill_bussType))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = savedInstanceState?.getParcelable<ListParcelable>("bussType")
        // A missing bundle or list gives an empty list, and an empty list makes
        // onPermissionsLoaded fetch again.
        val list = bundle?.list as List<Map<String, Any?>>? ?: emptyList<Map<String, Any?>>()
        _bill_bussType = list
    }

    override fun onPermissionsLoaded(permission: PermissionMap) {
        super.onPermissionsLoaded(permission)
        val shownItem = getShownItemList().firstOrNull { it.key == "bussTypePos" }
        // The request runs only when the form shows a business-type row and no list is held, so a
        // list restored from state skips it.
        if (shownItem != null && BillUtils.isEmptyValue(_bill_bussType)) {
            val requestCode = 182
            (dataCapture.postData(
                requestCode,
                ApiQueryParams(20, 0, "", 22, 1, BaseApplication.getUserID())
            ).map { it.toMapList() }
                .subscribe(lifecycle,
                    FlowConsume<List<Map<String, Any?>>> { list ->
                        _bill_bussType = list
                        // Only the business-type row is rebound, which reruns bindSpinner with the
                        // new list.
                        adapter.notifyItemChanged(adapter.shownItems.indexOfFirst { it.key == "bussTypePos" })
                    }, FlowConsume<Throwable> { e ->
                        DialogUtils.showError(getContext(), e)
                    }))
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The confirm path needs result code 1 for request 0, the permission "when goods are
        // entered before the trading partner, prices stay unchanged" switched off, and lines in
        // either detail list. Every other result goes straight to the base class.
        if (1 == resultCode
            && 0 == requestCode
            && !getPermission()["业务单据录入，先录入商品后录入往来单位价格不变"]!!
            && (getBillData().list1.isNotEmpty()
                || getBillData().list2.isNotEmpty())) {
            DialogUtils.showMessageDialog(requireContext(),
                "更新往来单位并重新提价?", { _, _ ->
                    val extras = data?.extras ?: Bundle()
                    // The presenter gets -1 and the extras, or an empty Bundle when there are
                    // none; the base handler runs only if it returns false. Afterwards a
                    // BillPresenter5 refreshes lists 0 and 1 for re-pricing. If the user declines,
                    // the result is dropped.
                    if (!presenter.handleResult(requestCode, resultCode, -1, extras)) {
                        super.handleActivityResult(requestCode, resultCode, data)
                    }
                    (presenter as? BillPresenter5)?.refreshAt(0)
                    (presenter as? BillPresenter5)?.refreshAt(1)
                })
        } else {
            super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onShownItemClick(view: View, shownItem: BillShownItem) {
        markShownItem(shownItem)
        val intent: Intent
        when (shownItem.key) {
            "branchid" -> {
                intent = Intent(getActivity(), BranchGroupChoice::class.java)
                intent.putExtra("callno", 142)
                intent.putExtra("title", "机构选择列表")
                intent.putExtra("includestop", 0)
                intent.putExtra("report", 0)
                intent.putExtra("ordertypeid", getBillData().ordertypeid)

                // Changing branch after goods are entered asks first, since the message warns that
                // selected goods will be cleared; with branchid 0 or no goods the picker opens at
                // once.
                if (getBillData().branchid != 0
                    && getBillData().list1.isNotEmpty()) {
                    DialogUtils.showConfirmDialogOptional(getContext(), "选择机构会清除现在已选择商品信息!是否继续?", { dialog, which ->
                        startPicker(intent, 1)
                    }, null, false)
                } else {
                    startPicker(intent, 1)
                }
            }
            "costaccount" -> {
                intent = Intent(getActivity(), AccountChoose::class.java)
                intent.putExtra("ordertypeid", getBillData().ordertypeid)
                intent.putExtra("partnerid", getBillData().partnerid)
                intent.putExtra("multiAccount", isMultiAccount)
                intent.putExtra("payorin", 1)
                val accounts = ArrayList<Any>()
                // Only PayType 2 accounts with a positive "支付金额" are passed to the picker. With
                // amounts 50, 0 and -10, only the first is sent.
                for (pay in getBillData().accountList) {
                    val map = pay as Map<*, *>
                    if (AppUtils.toInt(map["PayType"]) == 2) {
                        if (AppUtils.toBigDecimal(map["支付金额"]).toDouble() > 0) {
                            accounts.add(pay)
                        }
                    }
                }
                intent.putExtra("accounts", ListParcelable(accounts))
                startPicker(intent, 2)
            }
            "costsettleid" -> {
                intent = Intent(getActivity(), CustomerManage::class.java)
                intent.putExtra("choice", true)
                intent.putExtra("title", "结算单位列表")
                intent.putExtra("custtype", 4)
                intent.putExtra("includestop", 0)
                // The settlement-unit picker shares request code 2 with the cost-account picker.
                startPicker(intent, 2)
            }
            else -> super.onShownItemClick(view, shownItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, shownItem: BillShownItem) {
        when (shownItem.key) {
            "invoicePos" -> {
                val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView)
                val invoices = resources.getStringArray(R.array.invoices)
                adapter.addAll(invoices.asList())
                spinner.adapter = adapter
                // The stored invoice is 1-based and may be negative; absolute value minus one
                // gives the position, clamped at 0. Invoice -3 selects position 2, and invoice 0
                // selects position 0.
                spinner.setSelection(max(0, getBillData().invoice.absoluteValue - 1), false)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        // Comparing against the stored value keeps the callback that follows
                        // setSelection from rewriting the bill.
                        if (getBillData().invoice.absoluteValue - 1 != position) {
                            val item = adapter.getItem(position) ?: return
                            val isRetailAccountType = AppUtils.toBoolean(getPermission()["销售立账类型"])
                            val isGetInAccountType = AppUtils.toBoolean(getPermission()["进货立账类型"])
                            // The code is stored as a negative number when the sales
                            // accounting-type permission applies to ordertypeid 4, or the purchase
                            // one to ordertypeid 3. Position 1 then stores -2, otherwise 2.
                            if ((isRetailAccountType && getBillData().ordertypeid == 4) || (isGetInAccountType && getBillData().ordertypeid == 3)) {
                                getBillData().writeValue(null, "invoice", -1 * (position + 1))
                            } else {
                                getBillData().writeValue(null, "invoice", position + 1)
                            }
                            run {
                                // Each line of list 0 has its "商品属性" written back with its current
                                // value before list 0 is rebound, so whatever that write triggers
                                // runs again under the new invoice.
                                for (billDetailItem in presenter.getItems(0)) {
                                    billDetailItem.writeValue(null, "商品属性", billDetailItem.商品属性)
                                }
                                presenter.bindSubItems(null, 0)
                            }
                            // The label is stored under showKey after the numeric invoice code.
                            getBillData().writeValue(null, shownItem.showKey, item)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }
            }
            "bussTypePos" -> {
                val adapter = ArrayAdapter<String>(requireContext(), R.layout.spinneritem, R.id.textView)

                val l = ArrayList<String>(_bill_bussType.size)
                for (item in _bill_bussType) {
                    // A missing name becomes an empty label, so adapter positions stay aligned
                    // with `_bill_bussType` indexes, which onItemSelected relies on.
                    l.add(item["名称"] as String? ?: "")
                }
                adapter.addAll(l)
                spinner.adapter = adapter

                val bussTypeId = getBillData().bussType
                val indexOfFirst = _bill_bussType.indexOfFirst {
                    AppUtils.toInt(it["s_id"]) == bussTypeId
                }
                // An id not found in the list (-1) falls back to the first entry.
                spinner.setSelection(max(indexOfFirst, 0), false)
                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    // There is no guard here, so every selection callback writes all three values,
                    // including the one that follows binding.
                    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                        val item = adapter.getItem(position) ?: return
                        val sId = _bill_bussType[position].get("s_id")
                        // The bill gets the numeric id, the display label and the spinner position
                        // under three separate keys.
                        getBillData().writeValue(null, "bussType", AppUtils.toInt(sId))
                        getBillData().writeValue(null, shownItem.showKey, item)
                        getBillData().writeValue(null, shownItem.key, position)
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
            }
            else ->
                super.bindSpinner(spinner, shownItem)
        }
    }

    override fun bindShownItemValue(value: TextView, shownItem: BillShownItem) {
        // Every value, including those handed to the base class, is aligned to the end and
        // vertically centred.
        value.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        when (shownItem.key) {
            "costpaymoney" -> {
                value.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                // The text shows costAccountTotal rather than the bound value; the separate
                // listener reacts to the edited amount.
                getBillData().bindTextView(shownItem.key, value, ValueCallback { v, name, newVal ->
                    bindAmountText(v as TextView, name, newVal)
                })
                getBillData().setListener(shownItem.key) { v, name, newVal ->
                    updatePayAmount(v as TextView, name, newVal)
                }
            }
            "vipCard" -> {
                val parent = value.parent as ViewGroup
                val action = parent.findViewById<ImageView>(R.id.action)
                // When a card is set, the action shows a clear icon; otherwise the icon is a
                // chevron with no click handler.
                action.visibility = if (getBillData().vipCard.isNotEmpty()) View.VISIBLE else View.GONE
                if (getBillData().vipCard.isNotEmpty()) {
                    action.setImageDrawable(requireContext().getDrawableOrThrow(R.drawable.ic_baseline_clean_blue))
                    action.setOnClickListener {
                        // The card is cleared only when the presenter is idle and list1 has lines,
                        // but the icon hides on every tap.
                        if (!presenter.isLoading && getBillData().list1.size > 0) {
                            presenter.clearVip()
                        }
                        action.visibility = View.GONE
                    }
                } else {
                    action.setOnClickListener(null)
                    action.setImageDrawable(requireContext().getDrawableOrThrow(R.drawable.ic_baseline_chevron_right_36))
                }
                value.inputType = InputType.TYPE_CLASS_TEXT
                getBillData().bindTextView(shownItem.showKey, value, ValueCallback { v, name, newVal ->
                    bindMaskedValue(v as TextView, name, newVal)
                })
            }
            else ->
                super.bindShownItemValue(value, shownItem)
        }
    }

    private fun bindMaskedValue(view: TextView, name: String, value: Any) {
        // The number is masked as "***" unless the "member card: bill shows number" permission is
        // on; an empty card always shows as is.
        view.text = if (getPermission()["会员卡--单据显示编号"]!! || getBillData().vipCard.isEmpty()) {
            value.toString()
        } else "***"
    }

    private fun bindAmountText(view: TextView, name: String, value: Any) {
        // The amount shows only when both isAmountVisible and isCostVisible() hold, formatted to
        // BillUtils.moneyScale; otherwise it shows "***".
        val visible = if (isAmountVisible) isCostVisible() else false
        view.text = if (visible) NumberFormatKt.formatDecimal(getBillData().costAccountTotal, BillUtils.moneyScale) else "***"
    }

    private fun updatePayAmount(view: TextView, name: String, value: Any) {
        // Flag 1024 is added on every edit, including a zero amount.
        getBillData().addFlags(1024)
        // A zero amount is stored as an empty string, so "0.00" clears the payment instead of
        // writing 0.
        val v = if (AppUtils.toBigDecimal(value).toDouble() != 0.0) AppUtils.formatAmount(value) else ""
        val payTypes = getBillData().accountList
        val alis = ArrayList<Any>()
        for (pay in payTypes) {
            if (AppUtils.toInt((pay as Map<*, *>)["PayType"]) == 2) {
                alis.add(pay)
            }
        }
        // Exactly one PayType 2 account receives the amount in place. With several accounts the
        // presenter asks the user to choose, and with none nothing is written.
        if (alis.size == 1) {
            val single = alis.singleOrNull() as MutableMap<String, Any>?
            single?.put("支付金额", v)
        } else if (alis.size > 1) {
            // 多选支付帐户
            presenter.chooseMultiplePay()
        }
    }
}
