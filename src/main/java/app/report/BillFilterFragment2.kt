/*
 * Builds the filter form for a bill statistics report and opens the result list from it.
 * createFilterItems defines the filter rows and trims them by mode flag. Tapping a row either
 * opens a chooser handled here, for bill types or branches, or falls back to the base class.
 * Chosen bill types are written into the record creator as comma-separated codes and names. Search
 * copies the fragment arguments, adds a list title and type name, saves the filters and shows a
 * StatisticsFragment2 with that bundle.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.bill.BillRecordCreator
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

open class BillFilterFragment2 : BaseBillFragment() {
    /**
     * Only the search button is handled here; every other click goes to the base class.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            clearFocusedView()
            // Copies the arguments so the new fragment gets its own bundle; ordertypename takes
            // the value of name, or an empty string when it is absent.
            val bundle = Bundle(requireArguments())
            bundle.putString("ordertypename", bundle.getString("name", ""))
            bundle.putString("title", "销售明细列表")
            StatisticsFragment2().also {
                saveFilters()
                it.arguments = bundle
                saveFilters()
                (requireActivity() as BaseFragmentActivity).showFragment(it)
            }
        } else {
            super.onClick(v)
        }
    }

    /**
     * Does nothing when all is true. Picking the first and third types joins their names with a
     * comma, and their codes from BillUtils.getBillTypes() the same way. Codes go under the item
     * key and names under its showKey; an empty selection writes nothing, so earlier values stay.
     */
    private fun onBillTypesChosen(
        showItem: BillShownItem,
        typeList: Array<String>,
        states: BooleanArray,
        all: Boolean
    ) {
        if (!all) {
            // first：单据类型名称，second：单据类型编码
            val types = StringBuffer() to StringBuffer()
            for (i in states.indices) {
                if (states[i]) {
                    val billType = typeList[i]
                    types.first.append(billType).append(',')
                    types.second.append(BillUtils.getBillTypes()[billType]).append(',')
                }
            }
            // Trailing commas are removed only when something was appended, because deleteCharAt
            // on an empty buffer would throw.
            if (types.first.isNotEmpty()) {
                types.first.deleteCharAt(types.first.lastIndex)
                types.second.deleteCharAt(types.second.lastIndex)
                (recordCreator as BillRecordCreator).writeValue(null, showItem.key, types.second.toString())
                (recordCreator as BillRecordCreator).writeValue(null, showItem.showKey, types.first.toString())
            }
        }
    }

    override fun onItemClick(v: View, showItem: BillShownItem) {
        // Marks the row as selected before any chooser opens.
        selectItem(showItem)
        when (showItem.key) {
            "filterBills" -> {
                // The offered bill types depend on the mode: two in isModeOther, four in
                // isModeOne, five otherwise. The same array maps the dialog's states back to
                // names.
                val typeList = when {
                    ModeFlags.isModeOther() -> arrayOf("销售单", "销售退货单")
                    ModeFlags.isModeOne() -> arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                    else -> arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                }
                DialogUtils.showMultiChoice(context, typeList, { states, all ->
                    onBillTypesChosen(showItem, typeList, states, all)
                }, true)
            }
            "branchid" -> startActivityForCode(Intent(context, BranchGroupChoice::class.java).apply {
                putExtra("callno", 142)
                putExtra("multiChoice", true)
                putExtra("title", "机构选择列表")
            }, 0)
            else -> super.onItemClick(v, showItem)
        }
    }

    /**
     * Starts from ten rows and removes some by mode, working from the end so that lower indices
     * still point at the intended rows. In isModeOther, removing the last row (trayId), then index
     * 5 (staffid), then index 2 (goodsid) leaves seven rows. In isModeOne, removing trayId and
     * goodsid leaves eight.
     */
    override fun createFilterItems(): List<BillShownItem> {
        return mutableListOf(
            BillShownItem(
                "日期",
                "日期",
                "日期",
                ViewType.Custom.toFlag()
            ),
            BillShownItem(
                "orderno",
                "单据编号",
                "orderno",
                ViewType.InputText.plus(ShowType.NORMAL_TEXT)
            ),
            BillShownItem(
                "goodsid",
                "商品名称",
                "goodsname",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.GOODS)
            ),
            BillShownItem(
                "branchid",
                "营业机构",
                "branch",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)
            ),
            BillShownItem(
                "filterBills",
                "单据类型",
                "filterBillsNames",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.CUSTOM)
            ),
            BillShownItem(
                "staffid",
                "经手人",
                "staff",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)
            ),
            BillShownItem(
                "departid",
                "部门",
                "depart",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)
            ),
            BillShownItem(
                "partnerid",
                "往来单位",
                "partner",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)
            ),
            BillShownItem(
                "stockid",
                "仓库",
                "stock",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)
            ),
            BillShownItem(
                "trayId", "货位", "trayName",
                ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.TRAY)
            )
        ).apply {
            if (ModeFlags.isModeOther()) {
                removeAt(lastIndex)
                removeAt(5)
                removeAt(2)
            }
            else if (ModeFlags.isModeOne()) {
                removeAt(lastIndex)
                removeAt(2)
            }
        }
    }
}
