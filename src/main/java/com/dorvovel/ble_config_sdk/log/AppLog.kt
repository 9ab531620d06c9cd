/*
 * Writes SDK messages to Logcat under one tag at debug, info or error level; each is dropped
 * unless LogConfig.enabled is set at the time of the call.
 */
package com.dorvovel.ble_config_sdk.log

import android.util.Log

/**
 * SDK 日志，仅在 LogConfig.enabled 时输出
 */
object AppLog {
    private const val TAG = "GlCertify"

    @JvmStatic
    fun log(msg: String) {
        if (LogConfig.enabled) Log.d(TAG, msg)
    }

    @JvmStatic
    fun info(msg: String) {
        if (LogConfig.enabled) Log.i(TAG, msg)
    }

    @JvmStatic
    fun error(msg: String) {
        if (LogConfig.enabled) Log.e(TAG, msg)
    }
}
