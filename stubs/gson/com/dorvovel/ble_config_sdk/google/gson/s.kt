/*
 * Stand-in for the shaded Gson's parse exception (com.dorvovel.ble_config_sdk.google.gson.s): what h.a
 * throws when the text does not parse. Ships with the main code.
 */
package com.dorvovel.ble_config_sdk.google.gson

class s(cause: Throwable) : RuntimeException(cause)
