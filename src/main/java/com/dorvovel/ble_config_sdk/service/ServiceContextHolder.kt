/*
 * Holds one process-wide Context reference, which stays null until it is assigned.
 */
package com.dorvovel.ble_config_sdk.service

import android.content.Context

/**
 * 保存 SDK 初始化时传入的 Context
 */
class ServiceContextHolder private constructor() {
    var context: Context? = null

    companion object {
        @JvmStatic
        val instance = ServiceContextHolder()
    }
}
