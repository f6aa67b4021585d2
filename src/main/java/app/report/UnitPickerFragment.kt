/*
 * Lets the user pick a product unit from a two-column checkable grid and hands its name and ID to
 * a registered callback. Units come from request 128 for the current user and are kept in units,
 * so a recreated view shows them again without a new request. Tapping a row moves selectedIndex
 * and redraws the old and new rows. The add button opens an edit dialog whose save reloads the
 * list, and the check button reports the selected row and then removes this fragment.
 */
package app.report

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import adapter.ListRecyclerAdapter
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.AppUtils
import app.util.DialogUtils
import app.util.BillUtils
import app.network.ApiQueryParams
import app.order.getDrawableOrThrow
import app.order.getThemeColor

class UnitPickerFragment : BaseRefreshListFragment<Map<String, String>>(), View.OnClickListener {
    /**
     * Receives the unit name and ID on confirm; when it is unset, confirming only closes the
     * picker.
     */
    private var callback: ((String, Int) -> Unit)? = null
    private var units = emptyList<Map<String, String>>()
    /**
     * -1 means no row has been tapped yet; the value is an adapter position, not a unit ID.
     */
    private var selectedIndex = -1

    private fun loadUnits() {
        dataCapture.postData(
            128,
            ApiQueryParams(BaseApplication.getUserID())
        )
            .subscribe(
                lifecycle,
                {
                    // The cached list is replaced on every successful load, including the reload
                    // after a unit is added.
                    units = it.toMapList()
                    getAdapter().submitList(units)
                },
                {
                    DialogUtils.showError(context, it)
                })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.filter -> {
                val dialog = UnitEditFragment()
                // Saving a new unit requests the whole list again so the new unit shows up in the
                // grid.
                dialog.setOnSavedCallback {
                    loadUnits()
                }
                dialog.arguments = Bundle()
                ChildFragmentDialog(dialog).show(parentFragmentManager, "addUnit")
            }

            R.id.action_view -> {
                // When this lookup yields no row, the user is asked to choose one and the picker
                // stays open.
                val map = getAdapter().getItemAt(selectedIndex)
                if (map == null) {
                    DialogUtils.showToast(context, "请先选择单位")
                    return
                }
                // The callback runs before the fragment removes itself.
                callback?.invoke(BillUtils.nullToEmpty(map["u_Name"]), AppUtils.toInt(map["s_ID"]))
                parentFragmentManager.beginTransaction().remove(this).commit()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getRecyclerView().addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
        )
        val root: ViewGroup = getBinding().container
        View.inflate(requireContext(), R.layout.actionbar_layout, null).also {
            // The action bar is inserted at index 0 so it sits above the list inside the
            // container. The lookups below find the title and buttons only because this view is
            // added first.
            root.addView(it, 0)
        }
        view.findViewById<TextView>(R.id.title).text = "商品单位选择"
        view.findViewById<ImageButton>(R.id.action_back).visibility = View.GONE
        view.findViewById<ImageButton>(R.id.filter).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.ic_add_white_36dp)
            setOnClickListener(this@UnitPickerFragment)
        }
        view.findViewById<ImageButton>(R.id.action_view).apply {
            setImageResource(R.drawable.ic_baseline_check_32_white)
            setOnClickListener(this@UnitPickerFragment)
        }
        view.findViewById<View>(R.id.title_layout).setBackgroundColor(
            requireContext().getThemeColor(R.color.colorPrimary)
        )
        // Cached units are reused when the view is recreated. Only an empty cache triggers a
        // request, so an empty server result is requested again the next time the view is created.
        if (units.isEmpty()) {
            loadUnits()
        } else {
            getAdapter().submitList(units)
        }
    }

    override fun createAdapter(): ListRecyclerAdapter<Map<String, String>> {
        return UnitAdapter()
    }

    override fun createLayoutManager(): LinearLayoutManager {
        // GridLayoutManager extends LinearLayoutManager, so it meets the return type while giving
        // two columns.
        return GridLayoutManager(requireContext(), 2)
    }

    fun setCallback(callback: ((String, Int) -> Unit)?) {
        this.callback = callback
    }

    inner class UnitAdapter : ListRecyclerAdapter<Map<String, String>>() {
        override fun createItemViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ListRecyclerAdapter.ItemViewHolder<Map<String, String>> {
            val itemView = View.inflate(parent.context, R.layout.item_text, null)
            return UnitViewHolder(itemView)
        }

        inner class UnitViewHolder(itemView: View) :
            ListRecyclerAdapter.ItemViewHolder<Map<String, String>>(itemView) {
            init {
                // item_text must inflate to a CheckedTextView, or this cast throws.
                val checkedTextView = itemView as CheckedTextView
                checkedTextView.gravity = Gravity.CENTER
                val drawable = checkedTextView.context.getDrawableOrThrow(
                    R.drawable.checked_state
                )
                checkedTextView.checkMarkDrawable = drawable
            }

            private fun onItemClick(position: Int) {
                val oldSelected = selectedIndex
                selectedIndex = position
                // Redraw the previously checked item and the new one
                if (oldSelected != position) {
                    if (oldSelected >= 0) {
                        notifyItemChanged(oldSelected)
                    }
                    notifyItemChanged(position)
                }
            }

            override fun bind(
                adapter: ListRecyclerAdapter<*>,
                position: Int,
                item: Map<String, String>
            ) {
                val textView = itemView as CheckedTextView
                // The checked state is set from selectedIndex on every bind, so a recycled view
                // never keeps a stale check.
                textView.isChecked = selectedIndex == position
                textView.text = item["u_Name"]
                // The listener captures the position passed to this bind, and that position is
                // what gets recorded on tap.
                textView.setOnClickListener { onItemClick(position) }
            }
        }
    }
}
