/*
 * Debug-logs Bluetooth-layer messages only while BleConnectionManager's logEnabled option is set,
 * checked on each call.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble

import android.util.Log

/**
 * 蓝牙层日志，仅在连接配置 logEnabled 时输出
 */
internal object BleLogger {
    @JvmStatic
    fun log(tag: String, msg: String) {
        if (BleConnectionManager.getConfigOptions().logEnabled) Log.d(tag, msg)
    }
}
