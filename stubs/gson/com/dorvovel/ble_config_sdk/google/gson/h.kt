/*
 * Stand-in for the shaded Gson (com.dorvovel.ble_config_sdk.google.gson) that the SDK's Kotlin files
 * import: only the members they call, handing on to com.google.code.gson:gson. Ships with the main code.
 */
package com.dorvovel.ble_config_sdk.google.gson

import com.dorvovel.ble_config_sdk.google.gson.reflect.TypeToken
import com.google.gson.Gson
import com.google.gson.JsonParseException

/** The JSON reader: a(json) parses into the type the caller expects, a(json, typeToken) into the token's type. */
class h {
    private val gson = Gson()

    inline fun <reified T> a(json: String?): T = a(json, object : TypeToken<T>() {})

    /** Throws [s] where the text is not JSON of that type; null or empty text gives null. */
    fun <T> a(json: String?, typeToken: TypeToken<T>): T =
        try {
            gson.fromJson(json, typeToken.type)
        } catch (e: JsonParseException) {
            throw s(e)
        }
}
