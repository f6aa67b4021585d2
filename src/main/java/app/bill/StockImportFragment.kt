/*
 * Runs the detail page of a warehouse transfer bill. Each row gets a quantity listener that either
 * refreshes the cost price or reports the change, and that colours the quantity red when an
 * outbound line exceeds the available stock. Clicks open either an import screen that carries
 * OrderQueryFragment's class name and bill type 119, or the goods selection screen. The selection
 * screen opens only after OrderNavigator gives a positive store id. loadDetailSettings restyles
 * the totals before the base setup, and showSummary masks amounts with *** when the amount or cost
 * permission flags are off.
 */
package app.bill

import android.content.Intent
import android.graphics.Color
import android.view.View
import adapter.ListRecyclerAdapter
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType
import app.report.OrderQueryFragment

/**
 * 仓库调拨单
 */
class StockImportFragment : BaseBillFragment<BillPresenter5>() {
    override fun bindHolder(
        holder: ItemHolder,
        adapter: ListRecyclerAdapter<*>,
        position: Int,
        item: MapBackedItem
    ) {
        super.bindHolder(holder, adapter, position, item)
        // Exactly one update runs: refreshCostPrice, with the item cast to BillItem, when 成本算法 is
        // 先进先出 or 后进先出, and onItemChanged otherwise.
        item.setListener("数量") { _, _, _ ->
            //更新成本
            if (arrayOf("先进先出", "后进先出").contains(item.成本算法)) {
                presenter.refreshCostPrice(item as BillItem, billType)
            } else {
                basePresenter.onItemChanged(item, billType)
            }
            //库存不足字体标红
            if (queryModel.isOutbound(billType) && item.可用数量 < item.数量) {
                holder.numberInput.setTextColor(Color.RED)
            } else {
                holder.numberInput.setTextColor(holder.nameView.textColors)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.importDdLayout -> {
                val importIntent = Intent(context, BaseFragmentActivity::class.java)
                // The value 119 is written three times: as the "id" and "importBillId" extras and
                // as importBllType in the query model. Both the outbound and the inbound store ids
                // and names are passed along.
                importIntent.putExtra("name", "仓库要货单")
                importIntent.putExtra("id", 119)
                queryModel.writeValue(null, "importBllType", 119)
                // billState falls back to 0 when the bundle has no value for it.
                importIntent.putExtra("billState", queryModel.bundle.getInt("billState", 0))
                importIntent.putExtra("importBillId", 119)
                importIntent.putExtra("outstockid", queryModel.outstockid)//调出仓库
                importIntent.putExtra("storeid", queryModel.storeid)//调入仓库
                importIntent.putExtra("outstock", queryModel.outstock)//调出仓库
                importIntent.putExtra("stock", queryModel.stock)//调入仓库
                importIntent.putExtra("ordertypeid", queryModel.ordertypeid)
                importIntent.putExtra("className", OrderQueryFragment::class.java.canonicalName)
                startActivityForCode(importIntent, 0)
            }
            R.id.multadd, R.id.singleadd -> {
                //添加商品
                if (!validateWarehouse()) return
                val i = Intent(activity, GoodsSelectListActivity::class.java)
                val bundle = queryModel.copyBundle()
                bundle.putBoolean("single", v!!.id == R.id.singleadd)
                bundle.putInt("fmPov", billType)

                val ocs = intArrayOf(1002)
                // includestop is 1 only when ordertypeid is 1002. Any other order type, such as
                // 1001, sends 0.
                bundle.putInt("includestop", if (ocs.contains(queryModel.ordertypeid)) 1 else 0)

                BillUtils.cachedBundle = bundle
                i.putExtra("memcardno", queryModel.memcardno)
                startActivityForCode(i, 0)
            }
            else -> super.onClick(v)
        }
    }

    override fun loadDetailSettings(): Boolean {
        binding.relativeLayout.removeView(extension.root)
        binding.textView44.text = "金额合计:"
        binding.preferentials.isFocusable = false
        binding.preferentials.setTextColor(binding.totalMoney.textColors)
        // textSize is in pixels while the setter takes sp, so the value is divided by
        // scaledDensity: 42 px at a density of 3 gives 14 sp.
        binding.preferentials.textSize = binding.totalMoney.textSize / resources.displayMetrics.scaledDensity
        // The import row is hidden in the other mode.
        binding.importDdLayout.visibility = if (ModeFlags.isModeOther()) View.GONE else View.VISIBLE
        binding.importDd.text = "调入单据"
        val setup = super.loadDetailSettings()
        if (!setup) {
            showItems.clear()
            // The default columns are taken from SYSTEM_DETAIL_ITEMS; first() throws if a key is
            // absent. The 成本价 item inserted at index 2 gives the order 库存数量, 金额, 成本价, 成本金额, and
            // its expression shows ***, not the price times the rate, unless both permissions
            // hold.
            showItems.addAll(
                arrayOf("库存数量", "金额", "成本金额").map { key ->
                    BillShownItem.SYSTEM_DETAIL_ITEMS.first { it.key == key }.copy()
                }
            )
            showItems.add(
                2, BillShownItem(
                    "成本价",
                    "成本价",
                    "显示成本",
                    ViewType.Text + ShowType.COST_PRICE,
                    "if([查看成本权限]&&[查看金额权限]) {[成本价]*[换算率]} else { '***' }"
                )
            )
        }
        return setup
    }

    override fun showSummary(info: BillAmounts) {
        binding.total.text = "数量合计:%s".format(AppUtils.formatAmountScale(info.number, BillUtils.amountScale))
        // The discount total needs showAmount only, while the cost total needs both showAmount and
        // showCost.
        binding.preferentials.setText(if (showAmount) {
            AppUtils.formatAmount(info.totalDisMoney)
        } else {
            "***"
        })
        binding.totalMoney.text = "成本金额合计:%s".format(
            if (showAmount && showCost) {
                AppUtils.formatAmount(info.costMoney)
            } else {
                "***"
            }
        )
        // The count is concatenated unformatted.
        binding.countNum.text = "条目数量:" + adapter.itemCount
    }


    override fun validateWarehouse(): Boolean {
        val num = OrderNavigator.getStoreId(null, queryModel, billType)
        // This uses the same positive-id rule as the goods list, with a different toast message.
        if (num > 0) return true
        DialogUtils.showToast(activity, "请先选择仓库!")
        return false
    }
}
