/*
 * Builder setters write straight into the ConfigState singleton, so each value takes effect at
 * once, and a later builder overwrites an earlier one. init reads ConfigState.logEnabled, so the
 * setters must run before it. init then sets up BLE with no retries and a 5000 ms connect timeout,
 * registers ConfigBleListener, and starts app-key verification. It returns a new, stateless
 * GlCertifyConfig.
 */
package com.dorvovel.ble_config_sdk.config

import android.content.Context
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleConnectionManager
import com.dorvovel.ble_config_sdk.enumeration.CertifyApiEnv
import com.dorvovel.ble_config_sdk.enumeration.CertifyRunEnv
import com.dorvovel.ble_config_sdk.http.AppKeyVerifier
import com.dorvovel.ble_config_sdk.log.LogConfig
import com.dorvovel.ble_config_sdk.service.ServiceContextHolder

class GlCertifyConfig {

    class Builder {

        fun logEnable(logEnable: Boolean) = apply {
            ConfigState.logEnabled = logEnable
        }
        fun apiKey(apiKey: String) = apply {
            ConfigState.apiKey = apiKey
        }

        fun apiSecret(apiSecret: String) = apply {
            ConfigState.apiSecret = apiSecret
        }

        fun appKey(appKey: String)= apply{
            ConfigState.appKey = appKey
        }

        internal fun apiEnv(apiEnv: CertifyApiEnv) = apply {
            ConfigState.apiEnv = apiEnv
        }

        fun sdkRunEnv(sdkRunEnv: CertifyRunEnv) = apply {
            ConfigState.runEnv = sdkRunEnv
        }

        fun init(context: Context): GlCertifyConfig {
            val holder = ServiceContextHolder.instance
            // Only the first context is stored, and later init calls do not replace it.
            if (holder.context == null && context != null) {
                holder.context = context
            }
            LogConfig.enabled = ConfigState.logEnabled
            BleConnectionManager.getConfigOptions().apply {
                retryCount = 0
                // 设置连接超时时限
                timeoutMillis = 5000
                // 是否开启SDK打印日志
                logEnabled = ConfigState.logEnabled
                listener = ConfigBleListener()
            }
            BleConnectionManager.init(context)

            // Verification runs with no follow-up action. startConfigNetwork verifies again, with
            // a retry callback, while appKeyAuthEnabled is still false.
            AppKeyVerifier.verifyAppKey(null)

            return GlCertifyConfig()
        }
    }
}
