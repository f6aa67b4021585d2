/*
 * Shows the items of one bill in a RecyclerView, with a bottom sheet summary panel below the list,
 * and leaves item lists and row layout to subclasses through createAdapter and
 * createLayoutManager. A presenter is injected with setPresenterView and does the data work: it
 * loads items, removes them, recalculates totals and handles activity results, and it calls back
 * into showSummary, reloadList and updateListState. Permissions arrive through applyPermission,
 * which decides whether amounts and costs are shown and enables the whole-bill discount field.
 * onResume collapses the sheet, refreshes the list or its totals, and registers a slide callback
 * and a pre-draw listener, which onStop removes again.
 */
package app.bill

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import adapter.ListRecyclerAdapter
import app.report.DataCaptureFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseActivity
import app.binding.GoodsListBinding
import app.binding.MoreInfoBinding
import entry.BillAmounts
import kotlinx.coroutines.launch
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import app.ui.SwipeDragCallback

abstract class BaseDetailFragment<S, G : S, P : BasePresenter> : DataCaptureFragment(), BillDetailView, View.OnClickListener {
    /**
     * Must be set through setPresenterView before adapter or queryModel is first read, because
     * queryModel lazily reads basePresenter.billData.
     */
    protected lateinit var basePresenter: BasePresenter
    var billType = 0
    protected var showAmount = false
    protected var showCost = false
        private set
    protected var showVail = false
        private set
    protected var showStock = false
        private set
    protected lateinit var binding: GoodsListBinding
    protected lateinit var extension: MoreInfoBinding
    protected lateinit var layoutManager: GridLayoutManager
    protected val permission = BillLoader.PermissionMap()
    /**
     * These two values are passed to SwipeDragCallback in onViewCreated, so subclasses must call
     * setSpanCount or setSpanSize before that point for a change to take effect.
     */
    private var spanCount = 3
    private var spanSize = 16
    private var sheetCallback: BottomSheetBehavior.BottomSheetCallback? = null
    /**
     * On every pre-draw pass while registered, it sets the bottom margin of the sheet's last child
     * to the measured height of horizontalScrollView; it returns true so the frame still draws.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        val view = binding.relativeLayout
        val childAt = view.getChildAt(view.getChildCount() - 1)
        val layoutParams: LinearLayout.LayoutParams = childAt.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = binding.horizontalScrollView.measuredHeight
        childAt.layoutParams = layoutParams
        true
    }
    /**
     * Built by the subclass's createAdapter the first time it is read.
     */
    val adapter: ListRecyclerAdapter<S> by lazy { createAdapter() }
    val queryModel: BillData by lazy { basePresenter.billData }

    /**
     * Every click first clears focus and hides the keyboard; after that, only the arrow toggles
     * the sheet: collapsed becomes expanded, and any other state becomes collapsed.
     */
    override fun onClick(view: View?) {
        dismissLoading()
        when (view?.id) {
            R.id.arrow -> {
                val behavior = (binding.relativeLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior
                val bottomsheet = if (behavior is BottomSheetBehavior<*>) behavior else null
                if (bottomsheet != null && bottomsheet.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (bottomsheet.state != BottomSheetBehavior.STATE_EXPANDED) {
                        bottomsheet.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                } else {
                    bottomsheet?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = GoodsListBinding.inflate(inflater, container, false)
        // The extra-info binding wraps the moreinfo view inside the inflated root rather than
        // inflating its own layout.
        extension = MoreInfoBinding.bind(binding.root.findViewById(R.id.moreinfo))
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        dismissLoading()
        dismissAnimation()
        binding.relativeLayout.setOnClickListener(this)
        val behavior = (binding.relativeLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior
        val bottomsheet = if (behavior is BottomSheetBehavior<*>) behavior else null
        bottomsheet?.state = BottomSheetBehavior.STATE_COLLAPSED

        // An empty permission map means applyPermission has not run yet, so only the totals are
        // recomputed; once permissions are known and the list is still empty, reloadList fills it
        // and computes the totals itself.
        if (permission.isEmpty() || !adapter.isEmpty()) {
            basePresenter.calculateAmounts(null, billType)
        } else {
            reloadList()
        }
        // The callback from an earlier resume is removed first, so repeated resumes keep just one
        // callback on the sheet.
        sheetCallback?.let { bottomsheet?.removeBottomSheetCallback(it) }
        sheetCallback = object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(p0: View, p1: Float) {
                // slideOffset 0 (collapsed) gives 270 degrees and 1 (expanded) gives 450 degrees,
                // so the arrow turns half a turn as the sheet opens.
                binding.arrow.rotation = (p1 * 180) + 90 * 3
            }

            override fun onStateChanged(p0: View, p1: Int) {

            }
        }.also { bottomsheet?.addBottomSheetCallback(it) }
        binding.horizontalScrollView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onStop() {
        super.onStop()
        binding.horizontalScrollView.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        layoutManager = createLayoutManager()
        binding.listView.layoutManager = layoutManager
        // Infix or binds tighter than !=, so this tests (spanCount or spanSize) != 0; the defaults
        // give 3 or 16 = 19, so swiping is attached unless both are set to 0.
        if (spanCount or spanSize != 0) {
            object : SwipeDragCallback(spanCount, spanSize) {
                /**
                 * A drag may move a row only when the adapter's moveItem accepts the move.
                 */
                override fun canMoveTo(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder) =
                    adapter.moveItem(from.adapterPosition, to.adapterPosition)

                override fun onItemDismissed(viewHolder: RecyclerView.ViewHolder) {
                    viewHolder.itemView.animate().cancel()
                    DialogUtils.showConfirmDialogOptional(
                        context, "确认删除?",
                        { _, _ ->
                            val toRemove = viewHolder.adapterPosition
                            // If the row's position no longer maps to an item, the dialog does
                            // nothing.
                            val item = adapter.getItem(toRemove) ?: return@showConfirmDialogOptional
                            if (basePresenter.removeItem(item, billType)) {
                                adapter.notifyItemRemoved(toRemove)  // the presenter took it out of the list the adapter shows
                                // Rebinds every row from the removed index to the end, so rows
                                // that show their position are refreshed.
                                adapter.notifyItemRangeChanged(toRemove, adapter.itemCount - toRemove)
                            }
                        },
                        { _, _ ->
                            // Cancelled: restore the swiped row
                            clearView(binding.listView, viewHolder)
                        }, false
                    )

                }
            }.also {
                ItemTouchHelper(it).attachToRecyclerView(binding.listView)
            }
        }
        // The divider follows the layout manager's orientation, which is vertical by default.
        binding.listView.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))
        binding.listView.adapter = adapter
        binding.scan.setOnClickListener(this)
        binding.importDdLayout.setOnClickListener(this)
        binding.multadd.setOnClickListener(this)
        binding.pointsLayout.setOnClickListener(this)
        binding.singleadd.setOnClickListener(this)
        binding.arrow.setOnClickListener(this)
        binding.listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val behavior =
                    (binding.relativeLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior
                val bottomSheetBehavior = if (behavior is BottomSheetBehavior<*>) behavior else null
                // Scrolling down (dy > 0) collapses the sheet and scrolling up (dy < 0) expands
                // it, each only when it is not already in that state; dy 0 changes nothing.
                if (!(bottomSheetBehavior != null && bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) && dy > 0) {
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                } else if (!(bottomSheetBehavior != null && bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) && dy < 0) {
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
    }

    /**
     * Permissions are merged into the stored map, so later calls add to or overwrite earlier keys.
     */
    override fun applyPermission(permission: BillLoader.PermissionMap) {
        this.permission.putAll(permission)
        // Amounts are shown only when the amount permission is true; cost also needs the cost
        // permission.
        showAmount = (permission["查看金额权限"] == true).also {
            showCost = it && (permission["查看成本权限"] == true)
        }
        // When the bill has prices, amounts follow the cost flag, so without cost permission they
        // are hidden even if amount permission is granted.
        if (queryModel.hasPrice()) {
            showAmount = showCost
        }
        // When the fragment is not resumed, onResume does the refresh later, because the
        // permission map is no longer empty.
        if (isResumed) {
            reloadList()
            basePresenter.calculateAmounts(null, billType)
        }
        val preferences = context?.let { PrefsHelper.getPreferences(it) }
        // Without a context, both flags stay false; otherwise stock defaults to shown and vail to
        // hidden.
        showStock = preferences != null && preferences.getBoolean("showstock", true)
        showVail = preferences != null && preferences.getBoolean("isshowvail", false)
        // Only bill type 0 sets up the discount field, and withStarted waits until the lifecycle
        // is at least STARTED before touching the binding.
        if (billType == 0) {
            lifecycle.coroutineScope.launch {
                lifecycle.withStarted {
                    binding.preferentials.apply {
                        (permission["允许整单优惠out"]!! || permission["允许整单优惠"]!!).also {
                            isEnabled = it && permission["查看金额权限"] == true
                        }
                        basePresenter.clearField("preferential")
                        queryModel.bindTextView("preferential", this, ValueCallback { view, _, value ->
                            (view as TextView).text = if (view.isEnabled) AppUtils.formatAmount(value) else "***"
                            basePresenter.calculateAmounts(null, billType)
                        })
                        basePresenter.onFieldChanged("preferential")
                        // A bill that already has an order number skips number generation.
                        if (queryModel.orderno.isNotEmpty()) return@apply
                        // A number is generated when the numbering-rule permission is true or the
                        // app runs in offline mode; that key must also be present.
                        if (permission["单据编号生效规则"]!! || BaseApplication.isOffMode()) {
                            basePresenter.generateBillNumber()
                        }
                    }
                }

            }
        }

    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with no Intent or no extras are ignored.
        val extras = data?.extras ?: return
        basePresenter.handleResult(requestCode, resultCode, billType, extras)
    }

    override fun setPresenterView(presenter: BasePresenter) {
        basePresenter = presenter
    }

    override fun updateListState() {
        val firstVisibleItemPositions = layoutManager.findFirstVisibleItemPosition()
        // When the first visible row is past the top, only the visible rows are rebound, for
        // example first 4 and last 9 give 6 rows from 4; at 0 or no position, the whole list is
        // refreshed if it has items.
        if (firstVisibleItemPositions > 0) {
            adapter.notifyItemRangeChanged(firstVisibleItemPositions, layoutManager.findLastVisibleItemPosition() - firstVisibleItemPositions + 1)
        } else if (!adapter.isEmpty()) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun getLifecycle2(): Lifecycle = lifecycle

    override fun showSummary(info: BillAmounts) {
        // The quantity total is formatted to BillUtils.amountScale decimal places.
        binding.total.text = "数量合计:%s".format(AppUtils.formatAmountScale(info.number, BillUtils.amountScale))
        binding.countNum.text = "条目数量:" + info.count.toString()
    }

    override fun reloadList() {
        // The unchecked cast requires the presenter's list for this bill type to hold S items.
        adapter.submitList(basePresenter.getItems(billType) as MutableList<S>)
        basePresenter.calculateAmounts(null, billType)
    }

    abstract fun createAdapter(): ListRecyclerAdapter<S>
    /**
     * One column, laid out vertically and not reversed.
     */
    open fun createLayoutManager() = GridLayoutManager(activity, 1, GridLayoutManager.VERTICAL, false)
    open fun dismissLoading() {
        (activity as BaseActivity).clearFocusAndHideKeyboard()
    }

    protected fun setSpanCount(spanCount: Int) {
        this.spanCount = spanCount
    }

    protected fun setSpanSize(spanSize: Int) {
        this.spanSize = spanSize
    }
}
