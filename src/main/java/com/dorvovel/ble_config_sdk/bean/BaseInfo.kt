/*
 * Generic result holder whose four fields are all nullable and default to null, so any of them may
 * be absent; toString prints them in declaration order.
 */
package com.dorvovel.ble_config_sdk.bean

data class BaseInfo<T>(
    val code: String? = null,
    val success: Boolean? = null,
    val msg: String? = null,
    val data: T? = null
){
    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("BaseInfo(")
        stringBuilder.append("code=$code, ")
        stringBuilder.append("success=$success, ")
        stringBuilder.append("msg=$msg, ")
        stringBuilder.append("data=$data")
        stringBuilder.append(')')
        return stringBuilder.toString()
    }
}
