package app.util

/**
 * Turns a value from a preference screen into the value stored in the preferences: a number
 * typed as text (a ListPreference entry value such as "1") becomes an Int, anything else is kept.
 */
fun toPrefValue(value: Any?): Any? =
    if (value is String) value.trim().toIntOrNull() ?: value else value
