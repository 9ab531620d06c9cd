/*
 * Public entry points for network configuration. startConfigNetwork checks the app key and its
 * arguments, reports failures through BleConfigProtocol.notifyResult with code 10000 or 10001, and
 * hands valid input to BleWriter.sendWifiConfig. stopConfigNetwork only raises a flag.
 * ConfigState.checkStopConfigNetwork(false) later acts on that flag by calling release, which
 * cancels the timeout, stops notifications, cancels or disconnects the current device and clears
 * it.
 */
package com.dorvovel.ble_config_sdk.config

import com.dorvovel.ble_config_sdk.bluetooth.ble.BleLogger
import com.dorvovel.ble_config_sdk.bluetooth.ble.queue.reconnect.ReconnectQueue
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.ConnectRequest
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.RequestFactory
import com.dorvovel.ble_config_sdk.http.AppKeyVerifier
import com.dorvovel.ble_config_sdk.listener.ResponseCallback
import com.dorvovel.ble_config_sdk.log.AppLog
import com.dorvovel.ble_config_sdk.utils.BleConfigProtocol
import com.dorvovel.ble_config_sdk.utils.BleWriter

object GlCertifyManager {
    /**
     * 开始配网
     */
    @JvmStatic
    fun startConfigNetwork(bleName: String?, ssid: String?, wifiPassword: String?, responseCallback: ResponseCallback?) {

        // The callback is stored before any check, so it replaces the previous callback even when
        // this call then fails.
        ConfigState.responseCallback = responseCallback

        // An empty appKey fails with 10000. Otherwise verification runs, and its callback
        // re-enters this method with the same arguments.
        if (!ConfigState.appKeyAuthEnabled) {
            if (ConfigState.appKey.isEmpty()) {
                BleConfigProtocol.notifyResult(10000, "appKey为空，请初始化SDK")
                return
            }
            AppKeyVerifier.verifyAppKey {
                startConfigNetwork(
                    bleName,
                    ssid,
                    wifiPassword,
                    responseCallback
                )
            }
            return
        }

        // bleName and ssid must be non-empty, but wifiPassword is rejected only when null, so an
        // empty password is accepted.
        if (bleName.isNullOrEmpty()) {
            BleConfigProtocol.notifyResult(10001, "必要参数蓝牙名称为空")
            return
        }
        if (ssid.isNullOrEmpty()) {
            BleConfigProtocol.notifyResult(10001, "必要参数ssid为空")
            return
        }
        if (wifiPassword == null) {
            BleConfigProtocol.notifyResult(10001, "必要参数 wifiPassword = null")
            return
        }

        BleWriter.sendWifiConfig(bleName, ssid, wifiPassword)
    }

    /**
     * 停止配网
     */
    @JvmStatic
    fun stopConfigNetwork() {
        AppLog.log("停止配网")
        // The flag is only raised here and nothing is released until checkStopConfigNetwork(false)
        // sees it.
        ConfigState.stopConfigNetworkFlag = true
    }

    /**
     * 释放资源
     */
    @JvmStatic
    fun release() {
        AppLog.log("release")
        // The timeout is disarmed only if armed, and the flag is cleared before the timer is
        // cancelled.
        if (BleConfigProtocol.timeoutArmed) {
            BleConfigProtocol.timeoutArmed = false
            BleConfigProtocol.timeoutTimer?.cancel()
        }
        // This clears a pending stop request, so a later session is not aborted by a stale flag.
        ConfigState.resetStopConfigNetworkFlag()
        AppLog.log("蓝牙连接状态 isConnected()：${BleWriter.currentDevice?.isConnected ?: false}")
        AppLog.log("断开蓝牙")
        // Notifications on both the notify and write UUIDs are stopped before any disconnect.
        BleWriter.connectionManager().stopNotify(BleWriter.notifyUuid)
        BleWriter.connectionManager().stopNotify(BleWriter.writeUuid)
        if (BleWriter.currentDevice != null) {
            // An active device is cancelled through ConnectRequest. An inactive one is dropped
            // from the reconnect queue and disconnected by address.
            if (BleWriter.currentDevice!!.isActive) {
                // 取消正在进行或等待中的连接
                val device = BleWriter.currentDevice!!
                val connectRequest = RequestFactory.getRequest(ConnectRequest::class.java)
                // Inside this branch isActive was just checked, so connecting is true. waiting
                // additionally detects the device in the connect waiting queue.
                val connecting = device.isActive
                val waiting = connectRequest.waitingQueue.devices.contains(device)
                if (connecting || waiting) {
                    if (connectRequest.connectCallback != null) {
                        BleLogger.log("ConnectRequest", "cancel connecting device：${device.name}")
                    }
                    if (connecting) {
                        // Auto-connect is turned off first. The device's tasks and handler
                        // messages keyed by its address are then removed, its state set to 0 and
                        // onCancelled invoked.
                        device.autoConnect = false
                        connectRequest.taskHandler.cancelTask(device.address)
                        connectRequest.taskHandler.handler.removeCallbacksAndMessages(device.address)
                        device.connectionState = 0
                        connectRequest.onCancelled(device)
                    }
                    if (waiting) {
                        connectRequest.waitingQueue.devices.remove(device)
                    }
                }
            } else {
                BleWriter.connectionManager().reconnectQueue.cancel(BleWriter.currentDevice!!)
                BleWriter.connectionManager().disconnect(BleWriter.currentDevice!!.address)
            }
        }
        // The global reconnect queue is emptied, the manager released and currentDevice nulled, so
        // the next session starts with no device.
        ReconnectQueue.getInstance().devices.clear()
        BleWriter.connectionManager().release()
        BleWriter.currentDevice = null
    }
}
