/*
 * Process-wide mutable state shared by the configuration classes: GlCertifyConfig.Builder writes
 * credentials, environment and the log switch here, GlCertifyManager stores the callback and
 * raises the stop flag, and checkStopConfigNetwork acts on that flag. Only stopConfigNetworkFlag
 * is volatile, so the other fields have no cross-thread visibility guarantee.
 */
package com.dorvovel.ble_config_sdk.config

import com.dorvovel.ble_config_sdk.enumeration.CertifyApiEnv
import com.dorvovel.ble_config_sdk.enumeration.CertifyRunEnv
import com.dorvovel.ble_config_sdk.listener.ResponseCallback
import com.dorvovel.ble_config_sdk.log.AppLog
import java.util.UUID

/**
 * 管理配网操作的状态变量
 */
internal object ConfigState {
    /**
     * While false, GlCertifyManager.startConfigNetwork runs app-key verification instead of
     * configuring.
     */
    var appKeyAuthEnabled = false

    var apiKey = ""
    var apiSecret = ""
    var appKey = ""

    /** 开始配网时传入的 Wi-Fi 信息，由 BleWriter.sendWifiConfig 写入 */
    var ssid: String? = null
    var password: String? = null

    var sessionKey: String? = null
    var sessionCipher: String? = null

    /**
     * 是否打印日志
     */
    var logEnabled = false

    /** 是否需要停止配网*/
    @Volatile
    var stopConfigNetworkFlag = false

    /**
     * 当前环境
     */
    var apiEnv = CertifyApiEnv.API_ENV_TEST

    /**
     * 当前环境
     */
    var runEnv = CertifyRunEnv.SDK_RUN_ENV_INTERNATION

    internal var sessionUuid: UUID = UUID.randomUUID()

    internal var requestUuid: UUID = UUID.randomUUID()

    var extraConfigA: String = ""

    var extraConfigB: String = ""

    var extraConfigC: String = ""

    /**
     * 开始配网时传入的回调
     */
    var responseCallback: ResponseCallback? = null

    /**
     * 检查是否需要执行停止配网
     */
    fun checkStopConfigNetwork(peekOnly: Boolean): Boolean {
        if (peekOnly) { // 只返回标志，不执行任何操作
            return stopConfigNetworkFlag
        } else {
            // When the flag is set, GlCertifyManager.release tears down the BLE session and true
            // is returned. Release resets the flag a second time, which then returns early because
            // it is already false.
            if (!stopConfigNetworkFlag) return false
            AppLog.log("校验停止配网标志${stopConfigNetworkFlag}")
            resetStopConfigNetworkFlag()
            GlCertifyManager.release()
            return true
        }
    }

    /**
     * 重置停止配网标志
     */
    fun resetStopConfigNetworkFlag() {
        AppLog.log("resetStopConfigNetworkFlag")
        if (!stopConfigNetworkFlag) return
        stopConfigNetworkFlag = false
    }
}
