package entry

/**
 * Element type AlertData.parseItems casts its parsed COLUMN3 entries to; fields default to empty.
 */
data class AlertItem(
    val Prod_Code: String = "",
    val Prod_ID: String = "",
    val Prod_Name: String = "",
)
