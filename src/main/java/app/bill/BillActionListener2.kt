package app.bill

import app.util.BillLoader

/**
 * The header page of a bill (date, number, partner, warehouses, accounts ...).
 */
interface BillActionListener2 {
    fun setPresenterView(presenter: BasePresenter)

    /** Shows the header again with the bill's current values and the given permissions. */
    fun refresh(permission: BillLoader.PermissionMap)
}
