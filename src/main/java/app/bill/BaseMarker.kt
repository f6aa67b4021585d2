package app.bill

import entry.BillShownItem

/**
 * A goods page of a bill: besides the rows it shows the extra columns chosen in the bill settings
 * and checks the header warehouse before goods are added.
 */
interface BaseMarker : BillDetailView {
    /** A row was removed at position; a negative position means nothing changed. */
    fun onItemDeleted(position: Int)

    /** Rows from startIndex on changed (merged or removed). */
    fun onItemsTruncated(startIndex: Int)

    fun getTitles(): Array<String>

    fun getBillShowDetails(): List<String>

    fun validateWarehouse(): Boolean
}
