/*
 * A volatile flag that AppLog reads on every call, from any thread.
 */
package com.dorvovel.ble_config_sdk.log

/**
 * 日志开关，init 时从 ConfigState.logEnabled 复制
 */
object LogConfig {
    @Volatile
    var enabled = false
}
