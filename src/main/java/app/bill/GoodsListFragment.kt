/*
 * Shows a bill's goods lines as a list in which each row has its one-based position, name, code,
 * quantity and unit. The bill header and the total panel are hidden. The class overrides
 * BaseBillFragment hooks: bindHolder wires each row's views and listeners, loadDetailSettings
 * reshapes the layout before the base setup runs, initHolderTextSize moves the quantity input into
 * the left column, and showSummary prints the quantity total and the entry count. Row listeners go
 * through companion helpers, which call back into the fragment. Goods can be added only after
 * OrderNavigator reports a store id above zero.
 */
package app.bill

import android.content.Intent
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import adapter.ListRecyclerAdapter
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.GoodsSelectListActivity
import entry.BillAmounts
import entry.BillShownItem
import entry.ShowType
import entry.ViewType

/**
 * 商品列表页面
 */
class GoodsListFragment : BaseBillFragment<BillPresenter5>() {
    override fun bindHolder(
        holder: ItemHolder,
        adapter: ListRecyclerAdapter<*>,
        position: Int,
        item: MapBackedItem
    ) {
        super.bindHolder(holder, adapter, position, item)
        // Row numbers are one-based: position 0 shows "1".
        holder.numberView.text = (position + 1).toString()
        bindField(holder.nameView, "名称", item)
        // The code view shows a label built by setLabelText, which passes the title, a colon and
        // the value to BillUtils.concatObjects.
        item.bindTextView(
            "商品编码",
            holder.codeView
        , ValueCallback { tv, s, t -> setLabelText(tv as TextView, s, t) })
        // This checkRangeFour result for the order type decides both whether the quantity input
        // can take focus and whether tapping it opens the serial dialog.
        val isNotDetail = item.checkRangeFour(queryModel.ordertypeid)
        // The more button shows when either checkRangeTwo holds for the order type or checkFlag
        // holds for the query model and bill type.
        holder.moreButton.visibility =
            if (item.checkRangeTwo(queryModel.ordertypeid) || item.checkFlag(
                    queryModel,
                    billType
                )
            ) View.VISIBLE else View.GONE
        val canModifyNumber = AppUtils.toBoolean(permission["允许修改数量"])
        // Focus needs both the permission and a false isNotDetail. The listener is cleared in the
        // other branch so that a recycled holder does not keep a previous row's serial-dialog
        // click.
        holder.numberInput.isFocusable = canModifyNumber && !isNotDetail
        if (isNotDetail) {
            holder.numberInput.setOnClickListener { v -> onItemClick(adapter, position, this, v) }
        } else {
            holder.numberInput.setOnClickListener(null)
        }

        holder.moreButton.setOnClickListener { v -> onUnitClick(this, holder, v) }
        bindField(holder.numberInput, "数量", item)
        // Every quantity change is forwarded to the presenter's onItemChanged together with the
        // bill type.
        item.setListener("数量") { v, s, t ->
            onQuantityChanged(
                this,
                item,
                v as TextView,
                s,
                t
            )
        }
        bindField(holder.unitView, "单位名称", item)
        // The handler reads the holder's adapterPosition when clicked, not the position captured
        // at bind time, so it still targets the right row after items move.
        holder.mainLayout.setOnClickListener { v -> onRemoveClick(this, holder, v) }


        // rightLayout can be left without children once initHolderTextSize has moved the quantity
        // container out, and it is then hidden.
        if (holder.rightLayout.childCount == 0) holder.rightLayout.visibility = View.GONE else holder.rightLayout.visibility =
            View.VISIBLE
    }

    override fun isFieldEditable(showItem: BillShownItem, goodsItem: MapBackedItem): Boolean {
        // The batch date fields are editable only while the item's 批次 is empty. Notes are always
        // editable, and every other key defers to the base rule.
        return when (showItem.key) {
            "批号", "出厂日期", "截止日期" -> {
                goodsItem.批次.isEmpty()
            }
            "notes" -> {
                true
            }
            else -> {
                super.isFieldEditable(showItem, goodsItem)
            }
        }
    }

    override fun loadDetailSettings(): Boolean {
        // These layout changes run before super.loadDetailSettings. Clearing the behavior and
        // setting gravity BOTTOM with a zero margin pins the panel to the bottom of the
        // CoordinatorLayout.
        binding.relativeLayout.removeView(extension.root)
        binding.relativeLayout.removeView(binding.exlayout)//隐藏表头信息
        val param = binding.relativeLayout.layoutParams as CoordinatorLayout.LayoutParams
        param.behavior = null
        param.gravity = Gravity.BOTTOM
        param.bottomMargin = 0
        binding.relativeLayout.layoutParams = param
        (binding.total.parent as View).visibility = View.GONE //不要合计

        val setup = super.loadDetailSettings()
        // When the base setup returns false, the shown columns are replaced: the list is left
        // empty, except in mode two, where it gets a single 货位 text item.
        if (!setup) {
            showItems.clear()
            if (ModeFlags.isModeTwo()) {
                showItems.add(BillShownItem("货位ID", "货位", "货位名称", ViewType.Text + ShowType.NORMAL_TEXT))
            }
        }
        return setup
    }

    override fun initHolderTextSize(holder: ItemHolder) {
        // textSize is in pixels, so it is applied with COMPLEX_UNIT_PX; passing it as sp would
        // scale it a second time.
        val s = holder.codeView.textSize
        holder.numberInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, s)
        (holder.priceInput.parent as View).run { holder.leftLayout.removeView(this) }
        (holder.numberInput.parent as View).run { holder.rightLayout.removeView(this) }
        (holder.numberInput.parent as View).run {
            // The container must be removed from rightLayout before addView, because a view that
            // still has a parent cannot be added elsewhere.
            holder.leftLayout.addView(
                this
            )
        }//右边的 数量 加到左边
    }

    override fun createItemMenu(v: View, holder: RecyclerView.ViewHolder): PopupMenu {
        // The unit entries are always removed. The tray entry becomes visible only when checkFlag
        // holds and 批次 is empty. With no item at the position, the menu is returned with the tray
        // entry left as the base set it.
        val menu = super.createItemMenu(v, holder)
        menu.menu.removeItem(R.id.action_unit)
        menu.menu.removeItem(R.id.multi_unit)
        val item = adapter.getItem(holder.adapterPosition) as MapBackedItem?
            ?: return menu
        menu.menu.findItem(R.id.action_tray)
            .setVisible(item.checkFlag(queryModel, billType) && item.批次.isEmpty())
        return menu
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.multadd, R.id.singleadd -> {
                //添加商品
                if (!validateWarehouse()) return
                val i = Intent(activity, GoodsSelectListActivity::class.java)
                val bundle = queryModel.copyBundle()
                // Both add buttons open the same screen, and single is true only for singleadd.
                // The query bundle travels through BillUtils.cachedBundle, while only memcardno
                // goes in the intent extras.
                bundle.putBoolean("single", v!!.id == R.id.singleadd)
                bundle.putInt("fmPov", billType)
                bundle.putInt("includestop", 1)
                BillUtils.cachedBundle = bundle
                i.putExtra("memcardno", queryModel.memcardno)
                startActivityForCode(i, 0)
            }
            else -> super.onClick(v)
        }
    }

    private fun setLabelText(tv: TextView, title: String, text: Any) {
        tv.text = BillUtils.concatObjects(title, ':', text.toString())
    }

    override fun showSummary(info: BillAmounts) {
        // The quantity total is formatted to BillUtils.amountScale. The entry count is the
        // adapter's item count with 0 decimals.
        binding.total.text = "数量合计:%s".format(AppUtils.formatAmountScale(info.number, BillUtils.amountScale))
        binding.countNum.text = "条目数量:${AppUtils.formatNumber(adapter.itemCount, 0, true)}"
    }

    override fun validateWarehouse(): Boolean {
        val num = OrderNavigator.getStoreId(null, queryModel, billType)
        // Only a positive store id passes. Zero or a negative id shows a toast and returns false,
        // which makes onClick return before opening the selection screen.
        if (num > 0) return true
        DialogUtils.showToast(activity, "请先选择表头仓库信息!")
        return false
    }

    companion object {
        private fun onItemClick(adapter: ListRecyclerAdapter<*>, i: Int, fragment: GoodsListFragment, view: View) {
            // The index is the position captured at bind time. If no item is found there, no
            // dialog is shown.
            val item = adapter.getItemAt(i) as MapBackedItem? ?: return

            fragment.showSerialDialog(item, i)
        }

        private fun onUnitClick(fragment: GoodsListFragment, holder: BaseBillFragment<BillPresenter5>.ItemHolder, view: View) {
            // A fresh menu is built on every tap, so its visibility rules use the row's current
            // item.
            val menu = fragment.createItemMenu(view, holder)
            menu.show()
        }

        //数量发生改变
        private fun onQuantityChanged(
            fragment: GoodsListFragment,
            item: MapBackedItem,
            view: TextView,
            s: String,
            t: Any
        ) {
            fragment.basePresenter.onItemChanged(item, fragment.billType)
        }

        private fun onRemoveClick(fragment: GoodsListFragment, holder: BaseBillFragment<BillPresenter5>.ItemHolder, view: View) {
            // adapterPosition is read at click time, so a row that has moved opens its current
            // index.
            fragment.openBillPage(holder.adapterPosition)
        }
    }

}
