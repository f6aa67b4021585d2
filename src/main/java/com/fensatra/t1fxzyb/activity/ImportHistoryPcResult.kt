/*
 * Shows the batch rows loaded for one transfer-detail ID and lets the user tick rows and enter
 * quantities, then returns the ticked rows to the caller. The intent extras are read in onCreate
 * before requestDetails sends them to the presenter. onDataLoaded fills the shared ProductAdapter,
 * whose row maps hold the "clk" and "num" state. onActionViewClicked checks those maps against
 * maxNum and passes the result back through BillUtils.cachedBundle.
 */
package com.fensatra.t1fxzyb.activity

import adapter.BaseListAdapter
import android.content.Intent
import android.os.Bundle
import android.widget.AbsListView
import app.binding.ListContainBinding
import com.fensatra.lite.R
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import java.math.BigDecimal

class ImportHistoryPcResult : SearchMenuActivity() {
    companion object {
        /**
         * Gives ProductAdapter access to the private list binding so that an IME action in a
         * quantity field can scroll the list.
         */
        fun listViewOf(activity: ImportHistoryPcResult): ListContainBinding {
            return activity.listViewHolder
        }
    }
    /**
     * Both values come from the intent. detailId is sent with the load request and copied into
     * every returned row; maxNum is the upper limit for the summed quantities.
     */
    private var detailId = 0
    private var maxNum = 0
    private val listViewHolder by lazy { ListContainBinding.bind(binding.root.findViewById(R.id.listContainer)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        drawerEnabled = false
        titleClickable = true
        searchPartVisible = false
        pullRefreshEnabled = false
        pullLoadEnabled = false
        actionVisible = true
        actionIconRes = R.drawable.ic_baseline_check_32_white

        // These must be read before requestDetails, because the load request is built from
        // detailId.
        detailId = intent.getIntExtra("调单明细ID", 0)
        maxNum = intent.getIntExtra("maxNum", 0)
        titleText = intent.getStringExtra("title")

        requestDetails()

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) clearFocusAndHideKeyboard()
            }
        })
    }

    override fun onActionViewClicked() {
        super.onActionViewClicked()
        clearFocusAndHideKeyboard()

        val selectedList = mutableListOf<MutableMap<String, Any?>>()
        var inputAmount = BigDecimal(0)
        // Only rows ticked through the adapter count. The adapter stores "clk" as a "true"/"false"
        // string and "num" as a plain decimal string.
        productAdapter().items.forEach({
            if (AppUtils.toBoolean((it as Map<*, *>)["clk"])) {
                // Copies the row so that renaming "num" and adding the detail fields does not
                // change the map the adapter still displays.
                val value = HashMap<String, Any?>(it as Map<String, Any?>)
                inputAmount += AppUtils.toBigDecimal(value["num"])
                value["数量"] = value["num"] as String? ?: ""
                value["调单明细ID"] = detailId.toString()
                value["调单类型"] = "2"
                value.remove("num")

                selectedList.add(value)
            }
        })
        // compareTo is used so that scale is ignored, e.g. 7.00 and 7 are equal. For example, with
        // maxNum 10 and ticked quantities 4 and 7, the total of 11 shows the toast and no result
        // is returned.
        if (inputAmount.compareTo(AppUtils.toBigDecimal(maxNum)) > 0) {
            DialogUtils.showToast(this, "勾选商品批次的本次数量合计大于可执行数量！")
            return
        }
        if (inputAmount.compareTo(AppUtils.toBigDecimal(0)) == 0) {
            DialogUtils.showToast(this, "未填写商品批次的数量！")
            return
        }
        // The total can pass while a single ticked row is zero, e.g. rows 4 and 0 against a limit
        // of 10. This loop catches that row, and the inline return leaves the whole method.
        selectedList.forEach({
            if (AppUtils.toBigDecimal(it["数量"]).compareTo(BigDecimal(0)) == 0) {
                DialogUtils.showToast(this, "所勾选批次未填写数量！")
                return
            }
        })

        val intent = Intent()
        val bundle = Bundle()
        if (selectedList.isNotEmpty()) {
            bundle.putParcelable("selected", ListParcelable(selectedList))
            // The list is handed over through the static BillUtils.cachedBundle, while the intent
            // only carries the "ok" flag. The receiver must read the cache.
            BillUtils.cachedBundle = bundle
            intent.putExtra("ok", true)
        }
        setResult(183, intent)
        finish()
    }

    override fun onHeaderClick() {
        super.onHeaderClick()

        requestDetails()
    }

    override fun onDataLoaded(list: List<Map<String, String>>, head: Array<String>, cache: Boolean) {
        super.onDataLoaded(list, head, cache)
        // Rows served from cache are ignored. A fresh load replaces all items, which also drops
        // any ticks and quantities the user entered.
        if (!cache) {
            productAdapter().clearItems()
            productAdapter().addAll(list)
        }
    }

    private fun requestDetails() {
        presenter.load(this, 183, detailId, BaseApplication.getUserID())
    }

    /**
     * 产品列表视图
     */
    override fun initViews() {
        listView.adapter = productAdapter()
    }

    /**
     * Created lazily once, so initViews and onDataLoaded work on the same adapter instance and the
     * same row maps.
     */
    private val adapterHolder by lazy { ProductAdapter(this) }

    fun productAdapter(): BaseListAdapter {
        return adapterHolder
    }
}
