/*
 * Receives an HTTP request's outcome: a nullable response string or its exception.
 */
package com.dorvovel.ble_config_sdk.http

/**
 * HttpClient 的请求结果回调
 */
interface ResponseCallback {
    fun handleBleKeyResponse(response: String?)

    fun handleBleKeyFailure(failException: Exception)
}
