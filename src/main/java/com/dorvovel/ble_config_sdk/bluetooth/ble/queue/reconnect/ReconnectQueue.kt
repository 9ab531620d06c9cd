/*
 * Holds unexpectedly dropped devices for RECONNECT_DELAY, 1000 ms, on the main handler, then
 * passes each to ConnectRequest.connect. The list also works as a cancel flag: cancel() removes
 * the device, so the delayed remove() returns false and no reconnect happens.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble.queue.reconnect

import com.dorvovel.ble_config_sdk.bluetooth.ble.BleDevice
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleHandlers
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.ConnectRequest
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.RequestFactory
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 意外断开、等待重连的设备
 */
internal class ReconnectQueue private constructor() {
    val devices: MutableList<BleDevice> = CopyOnWriteArrayList()

    /** RECONNECT_DELAY 后重连，期间可 cancel */
    fun add(device: BleDevice) {
        devices.add(device)
        BleHandlers.mainHandler().postDelayed({
            if (devices.remove(device)) {
                RequestFactory.getRequest(ConnectRequest::class.java).connect(device)
            }
        }, RECONNECT_DELAY)
    }

    fun cancel(device: BleDevice) {
        devices.remove(device)
    }

    companion object {
        private const val RECONNECT_DELAY = 1000L
        private val INSTANCE = ReconnectQueue()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
