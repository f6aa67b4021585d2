/*
 * Adapts the base bill screen for picking goods. The summary shows total quantity and line count.
 * Each row labels its price 零售价 and disables the price input. The two add buttons open a selection
 * list after the warehouse is validated, passing query settings and the current items through
 * BillUtils.cachedBundle. loadDetailSettings removes the extension panels, pins the remaining
 * layout to the bottom, then calls the base. When the base returns false, a single retail-amount
 * column is shown.
 */
package app.bill

import android.content.Intent
import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import adapter.ListRecyclerAdapter
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.ListParcelable

class GoodsSelectFragment : BaseBillFragment<BillPresenter5>() {
    override fun showSummary(info: BillAmounts) {
        binding.total.text = "数量合计:${AppUtils.format(info.number, BillUtils.amountScale)}"
        binding.countNum.text = "条目数量:${AppUtils.formatNumber(info.count, 0, true)}"
    }

    override fun applyPermission(permission: BillLoader.PermissionMap) {
        super.applyPermission(permission)
        // showAmount is true only when the 商品零售价 entry is exactly true.
        showAmount = (permission as HashMap<*, *>)["商品零售价"] == true
    }

    override fun bindHolder(holder: ItemHolder, adapter: ListRecyclerAdapter<*>,
        index: Int,
        item: MapBackedItem
    ) {
        holder.priceNameView.text = "零售价:"
        super.bindHolder(holder, adapter, index, item)
        // Set after super.bindHolder, so the input ends up disabled whatever the base binding did.
        holder.priceInput.isEnabled = false
    }

    override fun onClick(view: View?) {
        var viewId = view?.id ?: 0
        // Only the two add buttons are handled here. Any other click, including a null view (id
        // 0), goes to the base class.
        if (viewId != R.id.multadd && viewId != R.id.singleadd) {
            super.onClick(view)
        } else {
            if (validateWarehouse().not()) {
                return
            }
            val intent = Intent(activity, GoodsSelectListActivity::class.java)
            val bundle = queryModel.copyBundle()
            // true for singleadd and false for multadd.
            bundle.putBoolean("single", view!!.id == R.id.singleadd)
            bundle.putInt("outorin", 2)
            bundle.putInt("storeid", 0)
            bundle.putInt("pricerate", queryModel.pricerate)
            bundle.putInt("fmPov", billType)
            bundle.putParcelable("goodslist", ListParcelable(adapter.items))
            // The bundle, including the current items, goes through this static field rather than
            // the intent; only memcardno is sent as an extra.
            BillUtils.cachedBundle = bundle
            intent.putExtra("memcardno", queryModel.memcardno)
            startActivityForCode(intent, 0)
        }
    }

    override fun loadDetailSettings(): Boolean {
        binding.relativeLayout.removeView(extension.root)
        binding.relativeLayout.removeView(binding.exlayout)
        val params = binding.relativeLayout.layoutParams as CoordinatorLayout.LayoutParams
        params.behavior = null
        params.gravity = Gravity.BOTTOM
        params.bottomMargin = 0
        binding.relativeLayout.layoutParams = params
        (binding.total.parent as View).visibility = View.GONE
        // The layout changes are made before the base call, and the fallback columns below replace
        // whatever showItems held.
        val result = super.loadDetailSettings()
        if (result.not()) {
            showItems.clear()
            showItems.add(BillShownItem("金额", "零售金额", "金额", ViewType.Text + ShowType.MONEY))
        }
        return result
    }
}
