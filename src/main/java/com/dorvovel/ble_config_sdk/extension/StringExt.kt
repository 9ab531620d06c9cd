/*
 * Returns a substring, or an empty string for null or empty input or invalid bounds, instead of
 * throwing.
 */
package com.dorvovel.ble_config_sdk.extension

internal object StringExt {
    @JvmStatic
    fun safeSubstring(str: String?, start: Int, end: Int): String {
        if (str.isNullOrEmpty()) {
            return ""
        }
        return if (start < 0 || end > str.length || end < start) "" else str.substring(start, end)
    }
}
