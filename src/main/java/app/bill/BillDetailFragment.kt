/*
 * Shows one goods line of a bill as an editable list of fields and keeps related fields of that
 * line consistent as the user edits them. When the view is created, it reads the read-only flag
 * and loads three config sets, merging them into `permission`. After that load it registers
 * watchers on `goodsItem` and builds the field list, so both the watchers and the field list
 * depend on the merged permissions. Permission and value lookups from the base class go through
 * `BillValueResolver`. Results from picker screens come back to `handleActivityResult` and are
 * applied to the field chosen by the last `onItemClicked`.
 */
package app.bill

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.fensatra.lite.R
import entry.BillShownItem
import entry.ClickType
import entry.Flag
import entry.ShowType
import entry.ViewType
import flow.FlowConsumers
import flow.FlowWarp
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.ui.SwipeDragCallback
import java.util.Calendar
import org.json.JSONArray
import app.order.JsonUtils
import app.order.clearLongFlag
import app.order.parseDateToCalendar
import app.report.BillShowFragment

/**
 * `position` is the page index of this line in the pager; it picks the side of the bill (for type
 * 14, page 0 is "out") and is passed to every presenter call. `goodsItem` must be assigned before
 * `onCreate`, which reads it.
 */
class BillDetailFragment(private val presenter: BasePresenter, private val viewPagerAdapter: FragmentStateAdapter, val position: Int) : BillShowFragment<BillItem>() {

    lateinit var goodsItem: BillItem

    /**
     * True only while the "出厂日期" watcher writes "保质期截止日期", so that the write does not start the
     * reverse computation.
     */
    private var syncingExpiry = false

    private val valueResolver by lazy {
        BillValueResolver(this)
    }

    /**
     * Answers a key in one of four ways, tried in order. A key containing "允许" is a permission
     * that counts as granted unless it is present and not true. Otherwise a key held by the bill
     * data but not by the line is read from the bill. Otherwise a key in `permission` is read from
     * there. Anything else is read from the line.
     */
    class BillValueResolver(private val outer: BillDetailFragment) : SettingsProvider {
        override fun getValue(key: String, flag: Int): Any? {
            return when {
                key.contains("允许") -> {
                    var newKey = key
                    // this bill type keeps separate permissions for the out and in pages
                    if (outer.getBillData().ordertypeid == 14) {
                        newKey += if (outer.position == 0) "out" else "in"
                    }
                    // With ordertypeid 14, a key on page 1 becomes key + "in"; if that entry is
                    // absent, the permission is still granted.
                    !outer.permission.containsKey(newKey) || outer.permission[newKey] == true
                }

                outer.getBillData().containsKey(key) && !outer.showData.containsKey(key) -> outer.getBillData().readValue(Any::class.java, null, key)
                outer.permission.containsKey(key) -> outer.permission[key]
                else -> outer.showData.readValue(Any::class.java, null, key)
            }
        }

        override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
            SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
    }

    /**
     * Replaces, in place, the first item whose title equals each given name, so the field order is
     * kept; names with no match are skipped. Only the first match is replaced if two items share a
     * title.
     */
    private fun transformItemsByTitle(items: MutableList<BillShownItem>, transform: (BillShownItem) -> BillShownItem, vararg title: String) {
        title.forEach { name ->
            val index = run {
                items.forEachIndexed { index, billShownItem ->
                    if (billShownItem.title == name) {
                        // Leaves the whole `run` block with the found index; `-1` is reached only
                        // when nothing matched.
                        return@run index
                    }
                }
                -1
            }
            if (index >= 0) {
                // `removeAt` and `add` at the same index put the transformed copy where the
                // original was.
                items.add(index, transform.invoke(items.removeAt(index)))
            }
        }
    }

    /**
     * Called once the configs are loaded, because several watchers read `permission`; it ends by
     * filling the list model, so the fields appear only after that.
     */
    private fun initWatchers() {
        // keeps the production date and the expiry date in step through the shelf life
        goodsItem.before<String>("出厂日期") { old: String?, n: String -> old != n && BillPresenter.DATE_PATTERN.matcher(n).matches() }
            .after<String>("出厂日期") { _: String?, n: String ->
                if (AppUtils.toInt(goodsItem["保质期"]) > 0) {
                    // Adds the shelf life in the unit from "保质期单位" and then goes back one day. A
                    // 3-month shelf life starting on the 10th ends on the 9th three months later.
                    // Nothing is written when the shelf life is 0 or not a number.
                    val calendar = n.parseDateToCalendar()
                    val unit = goodsItem.保质期单位
                    calendar.add(if (unit == "年") Calendar.YEAR else if (unit == "个月") Calendar.MONTH else Calendar.DAY_OF_YEAR, AppUtils.toInt(goodsItem["保质期"]))
                    calendar.add(Calendar.DAY_OF_YEAR, -1)
                    // Without this flag, the expiry watcher would recompute "出厂日期". Month
                    // arithmetic clamps to month ends: starting on the 31st with 1 month gives the
                    // 27th of a 28-day month, and reversing that gives the 28th, not the 31st.
                    syncingExpiry = true
                    goodsItem.writeValue(null, "保质期截止日期", BillUtils.dateFormat.format(calendar.time))
                    syncingExpiry = false
                    goodsItem.bindLifecycle(lifecycle)
                }
            }
        goodsItem.before<String>("保质期截止日期") { old: String?, n: String -> old != n && BillPresenter.DATE_PATTERN.matcher(n).matches() }
            .after<String>("保质期截止日期") { _: String?, n: String ->
                if (!syncingExpiry && AppUtils.toInt(goodsItem["保质期"]) > 0) {
                    // Reverse of the production-date rule: subtract the shelf life, then add one
                    // day back.
                    val calendar = n.parseDateToCalendar()
                    val unit = goodsItem.保质期单位
                    calendar.add(if (unit == "年") Calendar.YEAR else if (unit == "个月") Calendar.MONTH else Calendar.DAY_OF_YEAR, -AppUtils.toInt(goodsItem["保质期"]))
                    calendar.add(Calendar.DAY_OF_YEAR, 1)
                    goodsItem.writeValue(null, "出厂日期", BillUtils.dateFormat.format(calendar.time))
                    goodsItem.bindLifecycle(lifecycle)
                }
            }
        goodsItem.after<String>("特价") { _: String?, _: String ->
            getBillModel().refresh()
        }
        goodsItem.after<Boolean>("赠品") { wasGift: Boolean?, isGift: Boolean ->
            // the check box of the field writes its value each time it is bound: only a change counts
            if (wasGift == isGift) return@after
            // Turning the gift on with no "特价" may zero the prices. Turning it off, or turning it
            // on while "特价" is set, goes to batch allocation instead, but only if the line has no
            // batch yet.
            if (isGift && goodsItem.特价.isEmpty()) {
                if ((permission["选赠品时将单价和金额清零"] == true)) {
                    goodsItem.单价 = 0.0
                    goodsItem.金额 = 0.0
                    goodsItem.含税金额 = 0.0
                    goodsItem.writeValue(null, "取价类型", "")
                }
                goodsItem.bindLifecycle(lifecycle)
            } else if (goodsItem.批次单据编号_ID <= 0) {
                (presenter as? BillPresenter5)?.allocateBatch(goodsItem, position)
            }
            // For these bill types the batch gift mark follows the gift flag, and it is only set
            // when "批次条件增加赠品标示" is granted.
            if (getBillData().ordertypeid in intArrayOf(0, 151, 135, 5)) {
                goodsItem.批次赠送标识 = (permission["批次条件增加赠品标示"] == true) && isGift
            }
            getBillModel().refresh()
            getBillData().addFlags(2048)
        }
        // A checked batch gift mark zeroes only the unit price, and only under the same permission
        // as the gift flag.
        goodsItem.after<Boolean>("批次赠送标识") { _: Boolean?, checked: Boolean ->
            if (checked) {
                if ((permission["选赠品时将单价和金额清零"] == true)) {
                    goodsItem.单价 = 0.0
                }
                goodsItem.bindLifecycle(lifecycle)
            } else if (goodsItem.批次单据编号_ID <= 0) {
                (presenter as? BillPresenter5)?.allocateBatch(goodsItem, position)
            }
        }
        // the quantity may not drop below the number of entered serial numbers
        goodsItem.intercept<Any>("数量") { _: Any?, n: Any ->
            val count = AppUtils.toBigDecimal(n)
            // Example: entering 2 while 3 serial numbers are filled in gives 3. When
            // `checkRangeFour` holds, the quantity always becomes the serial count.
            val serialCount = BillUtils.serialCount(goodsItem.序列号).toDouble()
            if (!(count.toDouble() < serialCount) && !goodsItem.checkRangeFour(getBillData().ordertypeid)) count.toDouble() else serialCount
        }.after<Any>("数量") { _: Any?, _: Any ->
            if (getBillData().ordertypeid == 7 && "先进先出" == goodsItem.成本算法) {
                (presenter as? BillPresenter5)?.allocateBatch(goodsItem, position)
            }
        }
        // Tray ids belong to a warehouse, so a warehouse change clears the tray.
        goodsItem.after<Int>("仓库ID") { _: Int?, _: Int ->
            goodsItem.货位ID = 0
            goodsItem.货位名称 = ""
            if (goodsItem.isEnabled(getBillData().ordertypeid)) {
                // Serial numbers are tied to the old location. The quantity they covered is moved
                // into "无序列号数量" (5 with 3 serials gives 2), and the serials are cleared.
                goodsItem.writeValue(null, "无序列号数量", goodsItem.数量 - BillUtils.serialCount(goodsItem.序列号))
                goodsItem.序列号 = ""
                goodsItem.bindLifecycle(lifecycle)
            }
        }
        // The first argument is the previous tray id; serials are cleared only when moving away
        // from a set tray.
        goodsItem.after<Int>("货位ID") { trayId: Int?, _: Int ->
            if (goodsItem.isEnabled(getBillData().ordertypeid) && (trayId ?: 0) > 0) {
                goodsItem.writeValue(null, "无序列号数量", goodsItem.数量 - BillUtils.serialCount(goodsItem.序列号))
                goodsItem.序列号 = ""
                goodsItem.bindLifecycle(lifecycle)
            }
            // A line with a source bill number that meets `checkRangeFive` is saved, then removed
            // from this list. When the list becomes empty, the screen is closed, whether the
            // removal succeeded or failed.
            if (goodsItem.checkRangeFive(getBillData().ordertypeid, position, (permission["销售立账方式"] == true), getBillData().bussType) && goodsItem.源单据编号.isNotEmpty()) {
                presenter.saveItem(goodsItem, position)
                presenter.removeItems(listOf(goodsItem)).subscribe(lifecycle, {
                    viewPagerAdapter.notifyDataSetChanged()
                    if (viewPagerAdapter.itemCount == 0) {
                        DialogUtils.showToast(context, "商品列表已为空")
                        activity?.onBackPressed()
                    }
                }, {
                    DialogUtils.showError(context, it)
                    if (viewPagerAdapter.itemCount == 0) {
                        DialogUtils.showToast(context, "商品列表已为空")
                        activity?.onBackPressed()
                    }
                })
            } else {
                // Any other tray change only refreshes the stock figure; its result is ignored and
                // only errors are shown.
                queryStock(getBillData(), goodsItem, position, false).subscribe(lifecycle, FlowConsumers.getEmptyConsume(), { DialogUtils.showError(context, it) })
            }
            if (getBillData().ordertypeid == 7) {
                (presenter as? BillPresenter5)?.allocateBatch(goodsItem, position)
            }
        }
        goodsItem.after<Int>("单位ID") { _: Int?, _: Int -> getBillModel().refresh() }
        getBillModel().setItems(buildShowItems().toMutableList())
    }

    private fun loadConfigs() {
        // The three flows are concatenated in order, and later maps overwrite earlier keys. So
        // "ordergoods" wins over "systemconfig", which wins over "order_type_conf".
        FlowWarp.concat(
            BillLoader(this, "order_type_conf", getBillData().ordertypeid).fetchFlow(),
            BillLoader(this, "systemconfig", getBillData().ordertypeid).fetchFlow(),
            BillLoader(this, "ordergoods").fetchFlow()
        ).reduce { first, second ->
            first.putAll(second)
            first
        }.subscribe(lifecycle, {
            permission = it
            canViewAmount = it["查看金额权限"] == true
            // For types 5, 0 and 3, amounts need both the amount and the cost permission. Type 119
            // uses only "商品零售价", whatever the amount permission says.
            if (getBillData().ordertypeid in intArrayOf(5, 0, 3) && canViewAmount) {
                canViewAmount = it["查看成本权限"] == true
            } else if (getBillData().ordertypeid == 119) {
                canViewAmount = it["商品零售价"] == true
            }
            initWatchers()
        }, {
            DialogUtils.showError(context, it)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the line the data source of the base class; `goodsItem` must already be set.
        showData = goodsItem
    }

    override fun onDestroyView() {
        super.onDestroyView()
        goodsItem.bindLifecycle(lifecycle)
        // Empties the shown field list.
        getBillModel().clearItems()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before `loadConfigs`, because `buildShowItems` and the edit checks use `readOnly`.
        readOnly = presenter.billData.bundle.getBoolean("readOnly", false)
        // Fields can only be dragged up or down; the swipe direction mask is 0.
        val ith = object : SwipeDragCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun canMoveTo(holder: RecyclerView.ViewHolder, targetPov: RecyclerView.ViewHolder): Boolean {
                return getBillModel().moveItem(holder.adapterPosition, targetPov.adapterPosition)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return canMoveTo(viewHolder, target)
            }

            override fun onItemDismissed(position: RecyclerView.ViewHolder) {
                getBillModel().removeItemAt(position.adapterPosition)
            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                // Skipped while a layout pass runs; clearing focus or saving then could act on a
                // list that is still changing.
                if (recyclerView.isComputingLayout) return

                view.findFocus()?.clearFocus()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (requireContext().getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.run {
                        vibrate(CombinedVibration.createParallel(VibrationEffect.createOneShot(100, 255)))
                    }
                } else {
                    @Suppress("DEPRECATION")
                    (requireContext().getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.run {
                        @Suppress("DEPRECATION")
                        vibrate(100)
                    }
                }
                // remember the new order of the detail fields
                PrefsHelper.save(requireContext(), getBillData().ordertypeid, "showItems", JSONArray(getBillModel().items.map { it.title }).toString())
            }
        }
        ItemTouchHelper(ith).attachToRecyclerView(recyclerView)
        loadConfigs()
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val extras = data?.extras ?: return
        // Code 62 carries a picked warehouse in the extras; any other result is passed on.
        if (resultCode == 62) {
            val billItem = goodsItem
            // The line's own warehouse is used when set. If it is not, the fallback is the bill's
            // `storeid`, except for type 5 and outbound pages, which use `outstockid`.
            val id = if (getBillData().ordertypeid != 5 && !getBillData().isOutbound(position)) {
                if (billItem.仓库ID > 0) billItem.仓库ID else getBillData().storeid
            } else {
                if (billItem.仓库ID > 0) billItem.仓库ID else getBillData().outstockid
            }
            // Picking the warehouse already in use changes nothing and shows no dialog.
            if (id != AppUtils.toInt(extras.getString("仓库ID", ""))) {
                DialogUtils.showConfirmDialogWithNeutral(context, context?.getString(R.string.stockDialogMsg), "关闭", { _, _ ->
                    goodsItem.writeValue(null, "仓库名称", extras.getString("名称", ""))
                    goodsItem.writeValue(null, "货位管理名称", "")
                    // Written under the key of the field clicked last, as set by `setCurrentItem`
                    // in `onItemClicked`.
                    goodsItem.writeValue(null, getItem()!!.key, AppUtils.toInt(extras.getString("仓库ID", "")))
                    if (!getBillData().isOutbound(position)) {
                        billItem.inTray = AppUtils.toBoolean(extras.getString("货位管理"))
                    } else {
                        billItem.outTray = AppUtils.toBoolean(extras.getString("货位管理"))
                    }
                    (if (goodsItem.checkRangeOne(getBillData().ordertypeid, position)) {
                        loadDefaultTray(getBillData(), billItem, position).map { billItem }
                    } else {
                        FlowWarp.just(goodsItem)
                    }).concatMap {
                        queryStock(getBillData(), goodsItem, position, billItem.checkRangeFive(getBillData().ordertypeid, position, (permission["销售立账方式"] == true), getBillData().bussType))
                    }.subscribe(lifecycle, {
                        // Mirrors the tray watcher: a line meeting `checkRangeFive` moves out of
                        // this list. Otherwise a batch is allocated, unless the line is a gift
                        // under the zeroing permission.
                        if (goodsItem.checkRangeFive(getBillData().ordertypeid, position, (permission["销售立账方式"] == true), getBillData().bussType)) {
                            presenter.saveItem(goodsItem, position)
                            presenter.removeItems(listOf(goodsItem)).subscribe(lifecycle, {
                                viewPagerAdapter.notifyDataSetChanged()
                                if (viewPagerAdapter.itemCount == 0) {
                                    DialogUtils.showToast(context, "商品列表已为空")
                                    activity?.onBackPressed()
                                }
                            }, {
                                DialogUtils.showError(context, it)
                                if (viewPagerAdapter.itemCount == 0) {
                                    DialogUtils.showToast(context, "商品列表已为空")
                                    activity?.onBackPressed()
                                }
                            })
                        } else if (!(permission["选赠品时将单价和金额清零"] == true) || !goodsItem.赠品) {
                            (presenter as? BillPresenter5)?.allocateBatch(goodsItem, position)
                        }
                    }, {
                        DialogUtils.showError(context, it)
                    })
                    getBillModel().refresh()
                }, { _, _ ->
                    super.handleActivityResult(requestCode, resultCode, data)
                    if (!getBillData().isOutbound(position)) {
                        billItem.inTray = AppUtils.toBoolean(extras.getString("货位管理"))
                    } else {
                        billItem.outTray = AppUtils.toBoolean(extras.getString("货位管理"))
                    }
                    (if (goodsItem.checkRangeOne(getBillData().ordertypeid, position)) {
                        loadDefaultTray(getBillData(), billItem, position).map { billItem }
                    } else {
                        FlowWarp.just(goodsItem)
                    }).concatMap {
                        queryStock(getBillData(), goodsItem, position, billItem.checkRangeFive(getBillData().ordertypeid, position, (permission["销售立账方式"] == true), getBillData().bussType))
                    }.subscribe(lifecycle, FlowConsumers.getEmptyConsume(), {
                        DialogUtils.showError(context, it)
                    })
                    getBillModel().refresh()
                }, null, null, false)
            }
        } else {
            val item = getItem()
            // The clicked field's own handler goes first; the presenter gets the result only when
            // that handler is absent or returns false.
            if (!(item != null && item.onActivityResult(getBillData(), showData, requestCode, resultCode, extras))) {
                presenter.onResultReceived(requestCode, resultCode, position, extras)
            }
        }
    }

    override fun onItemClicked(view: View, showItem: BillShownItem) {
        // Must come before the picker opens, so the result can find the clicked field.
        setCurrentItem(showItem)
        when (showItem.clickType()) {
            ClickType.TRAY -> {
                // The field with key "货位ID1" takes trays from the bill's `storeid`; other tray
                // fields use the store worked out by `OrderNavigator` for this line and page.
                chooseTray(goodsItem.商品ID, if (showItem.key == "货位ID1") getBillData().storeid else OrderNavigator.getStoreId(goodsItem, getBillData(), position))
            }

            ClickType.SERIAL -> {
                chooseSerial(getBillData(), goodsItem, position)
            }

            ClickType.PRICE -> {
                choosePrice(getBillData(), goodsItem)
            }

            ClickType.UNIT -> {
                // Found by identity, not equality, so an equal line elsewhere on the page is not
                // picked by mistake.
                chooseUnit(getBillData(), goodsItem, position, presenter.getItems(position).indexOfFirst { it === goodsItem })
            }

            else -> {
                super.onItemClicked(view, showItem)
            }
        }
    }


    override fun canEditItem(item: BillShownItem): Boolean {
        var canEditThis = super.canEditItem(item) && !readOnly
        if (item.key == "赠品") {
            val value = getBillData().ordertypeid
            // For types 1, 14, 4 and 6 a goods item marked "不允许赠送" can't be made a gift. For type
            // 3 the same holds for the two listed cost methods.
            if (arrayOf(1, 14, 4, 6).contains(value) && AppUtils.toBoolean(goodsItem["不允许赠送"])) {
                canEditThis = false
            } else if (value == 3 &&
                listOf("手工指定", "先进先出").contains(goodsItem.成本算法)) {
                canEditThis = false
            }
        } else if (item.key == "单价") {
            // The unit price is editable only when amounts may be viewed.
            if (!canEditThis || !canViewAmount) {
                canEditThis = false
            }
        }
        return canEditThis
    }

    override fun isInputEditable(showItem: BillShownItem): Boolean {
        val editable = super.isInputEditable(showItem) && !readOnly
        if (showItem.viewType() == ViewType.InputText) {
            if (showItem.showType() in arrayOf(ShowType.PRICE, ShowType.MONEY, ShowType.DISCOUNT)) {
                // Price, money and discount inputs are locked for a gift under the zeroing
                // permission and whenever "特价" is set. Tax inputs are locked only in the gift
                // case.
                return editable && !(goodsItem.赠品 && (permission["选赠品时将单价和金额清零"] == true)) && goodsItem.特价.isEmpty()
            }
            if (showItem.showType() == ShowType.TAX) {
                return editable && !(goodsItem.赠品 && (permission["选赠品时将单价和金额清零"] == true))
            }
        } else {
            if ("序列号" == showItem.key) {
                return editable && goodsItem.isEnabled(getBillData().ordertypeid)
            }
            if ("批次赠送标识" == showItem.key) {
                // The batch gift mark can be edited only on type 4, page 1 of type 14, or a type
                // 1002 line whose batch id is negative.
                return editable && (getBillData().ordertypeid == 4 ||
                        getBillData().ordertypeid == 14 && position == 1 ||
                        getBillData().ordertypeid == 1002 && goodsItem.批次单据编号_ID < 0)
            }
            if (showItem.isClickAble && showItem.clickType() == ClickType.TRAY) {
                // Tray fields are decided by `checkRangeOne` alone.
                return goodsItem.checkRangeOne(getBillData().ordertypeid, position)
            }
        }
        return editable
    }

    override fun buildShowItems(): List<BillShownItem> {
        // Saved titles come from the drag handler in `onViewCreated`.
        val saveString = PrefsHelper.get(requireContext(), getBillData().ordertypeid, "showItems", "") as String
        val savedTitles = if (saveString.isNotEmpty()) {
            JsonUtils.toList(JSONArray(saveString)).map { it as String }
        } else {
            emptyList()
        }
        val fitItems = if (savedTitles.isEmpty()) {
            BillShownItem.getBillShowDetails(requireContext(), getBillData())
        } else {
            val billShowDetails = BillShownItem.getBillShowDetails(requireContext(), getBillData())
            // Keeps the saved order but drops titles no longer in the current detail list. Titles
            // in the details but absent from the saved list are not shown.
            savedTitles.filter { billShowDetails.contains(it) }
        }
        var billResult: MutableList<BillShownItem> = fitItems.mapTo(ArrayList()) { title ->
            val toCopy = BillShownItem.SYSTEM_DETAIL_ITEMS.firstOrNull { it.title == title || it.showKey == title }
            // Each title must match a system item by title or show key, or building the list
            // throws.
            requireNotNull(toCopy?.copy()) { "$title not found" }
        }
        if (readOnly) {
            billResult = billResult.mapTo(ArrayList()) {
                // Read-only turns every field into plain text with its show type kept, except
                // check boxes.
                if (it.viewType() != ViewType.CheckedBox) it.copy(typeFlag = ViewType.Text + it.showType()) else it
            }
        }

        // turns an input or clickable field into plain text
        val flagCombiner by lazy {
            { item: BillShownItem ->
                val types = ClickType.values()
                // Clears the input flag and every click type, then sets text, so the field can be
                // neither typed into nor opened.
                var flag = item.typeFlag.flag.clearLongFlag(ViewType.InputText.flag)
                for (type in types) {
                    flag = flag.clearLongFlag(type.flag)
                }
                item.copy(typeFlag = Flag(flag or ViewType.Text.flag))
            }
        }

        if (getBillData().ordertypeid == 1002) {
            transformItemsByTitle(billResult, flagCombiner, "仓库")
            if (goodsItem.源单据编号.isNotEmpty()) {
                transformItemsByTitle(billResult, flagCombiner, "批号", "出厂日期", "截止日期", "货位")
            }
        } else if (getBillData().ordertypeid == 14) {
            when (position) {
                0 -> transformItemsByTitle(billResult, flagCombiner, "批号", "出厂日期", "截止日期")
            }
        } else if (getBillData().ordertypeid in intArrayOf(136, 135, 158)) {
            // For these types, every input or clickable field except quantity, unit, warehouse,
            // tray and the three remarks becomes text. The list is copied first, since the same
            // list is changed while the titles are used.
            transformItemsByTitle(billResult, flagCombiner, *billResult.toList().filter { it.viewType() == ViewType.InputText || it.isClickAble }.map { it.title }.filterNot { it in arrayOf("数量", "单位", "仓库", "货位", "备注1", "备注2", "备注3") }.toTypedArray())
        } else if (!getBillData().isOutbound(position)) {
            transformItemsByTitle(billResult, flagCombiner, "批号", "出厂日期", "截止日期")
        }

        if (goodsItem.checkRangeFour(getBillData().ordertypeid)) {
            // The quantity becomes text that opens the serial picker, so it follows the serials.
            transformItemsByTitle(billResult, { it.copy(typeFlag = ViewType.Text + ShowType.NUMBER + ClickType.SERIAL) }, "数量")
        }

        // The key contains "允许", so `BillValueResolver` resolves it as a permission and grants it
        // unless it is present and not true.
        val allowRemark = "[允许修改${getBillData().bundle.getString("ordertypename", "")}备注]"

        transformItemsByTitle(billResult, { it.copy(authKey = allowRemark) }, "备注")

        return billResult
    }

    fun setReadOnlyValue(orderBillData: BillBase) {
        updateBillData(orderBillData)
    }

    override fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(requireContext())
    }

    override fun getPermissionUtil(): SettingsProvider {
        // One resolver per fragment, created on first use.
        return valueResolver
    }

    /**
     * False until `onViewCreated` reads the bundle flag.
     */
    private var readOnly: Boolean = false

}
