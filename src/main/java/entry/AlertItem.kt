package entry

/**
 * Element type AlertData.parseItems parses its COLUMN3 entries into; fields default to empty.
 */
data class AlertItem(
    val Prod_Code: String = "",
    val Prod_ID: String = "",
    val Prod_Name: String = "",
)
