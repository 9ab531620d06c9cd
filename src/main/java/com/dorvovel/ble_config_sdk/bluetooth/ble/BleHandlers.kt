/*
 * Lazily creates one Handler on the main looper, shared by ConnectRequest's timeouts and
 * ReconnectQueue.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble

import android.os.Handler
import android.os.Looper

/**
 * 主线程 Handler
 */
internal object BleHandlers {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun mainHandler(): Handler = mainHandler
}
