/*
 * Holds five nullable string fields, each defaulting to null so an instance can be built from
 * partial data; toString lists every field by name in declaration order and writes absent ones as
 * null.
 */
package com.dorvovel.ble_config_sdk.bean

data class BleKeyInfo(
    val sn: String? = null,
    val mac: String? = null,
    val random: String? = null,
    val cipherAes128: String? = null,
    val bleSHA256: String? = null
){
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("BleKeyInfo(")
        stringBuilder.append("sn=$sn, ")
        stringBuilder.append("mac=$mac, ")
        stringBuilder.append("random=$random, ")
        stringBuilder.append("cipherAes128=$cipherAes128, ")
        stringBuilder.append("bleSHA256=$bleSHA256")
        stringBuilder.append(')')
        return stringBuilder.toString()
    }
}
