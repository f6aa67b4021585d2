package app.bill

import androidx.lifecycle.Lifecycle
import app.util.BillLoader
import entry.BillAmounts

/**
 * A page of a bill that lists rows (goods, accounts): the presenter hands it the permissions, the
 * totals of its list and asks it to show its rows again.
 */
interface BillDetailView {
    fun setPresenterView(presenter: BasePresenter)

    fun applyPermission(permission: BillLoader.PermissionMap)

    fun showSummary(info: BillAmounts)

    fun reloadList()

    fun updateListState()

    fun getLifecycle2(): Lifecycle

    /** Sets up the page's own columns and bars; false when the page fell back to its defaults. */
    fun loadDetailSettings(): Boolean = true

    fun refreshSettings() {
        loadDetailSettings()
        updateListState()
    }
}
