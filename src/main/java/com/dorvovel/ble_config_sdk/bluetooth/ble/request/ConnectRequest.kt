/*
 * Serializes GATT connections: connect() starts one device and queues the rest. The single
 * connecting slot is freed by onConnected or onCancelled, which then start the head of the waiting
 * queue in arrival order. Each attempt posts a timeout on the shared main handler under the
 * device's address, and both completions cancel it by that token.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble.request

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.SystemClock
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleConnectionManager
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleDevice
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleHandlers
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleLogger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 连接请求：同一时间只连接一个设备，其余在 waitingQueue 中等待；连接在 timeoutMillis 内未完成即取消
 */
internal class ConnectRequest {
    class WaitingQueue {
        val devices: MutableList<BleDevice> = CopyOnWriteArrayList()
    }

    /**
     * 以 token（设备地址）标记的延时任务
     */
    class TaskHandler {
        val handler: Handler = BleHandlers.mainHandler()

        fun postTask(token: Any, delayMillis: Long, task: Runnable) {
            handler.postAtTime(task, token, SystemClock.uptimeMillis() + delayMillis)
        }

        fun cancelTask(token: Any) {
            // Removes every pending runnable and message posted under this token, not only the
            // latest.
            handler.removeCallbacksAndMessages(token)
        }
    }

    val waitingQueue = WaitingQueue()
    val taskHandler = TaskHandler()

    /** connectGatt 使用的回调 */
    var connectCallback: BluetoothGattCallback? = null

    private var connecting: BleDevice? = null

    fun connect(device: BleDevice) {
        if (connecting != null) {
            // While another device holds the slot, this one waits in the queue, at most once.
            if (!waitingQueue.devices.contains(device)) waitingQueue.devices.add(device)
            return
        }
        connecting = device
        device.connectionState = BluetoothProfile.STATE_CONNECTING
        val options = BleConnectionManager.getConfigOptions()
        // On timeout the attempt is torn down through onCancelled, which also starts the next
        // waiting device, and then 10005 is reported.
        taskHandler.postTask(device.address, options.timeoutMillis) {
            BleLogger.log(TAG, "connect timeout：${device.name}")
            onCancelled(device)
            options.listener?.onConnectFailed(10005, "蓝牙连接超时")
        }
        // With autoConnect false this asks for a direct LE connection; events go to
        // connectCallback, and the GATT is kept for writes and teardown.
        device.gatt = device.device.connectGatt(
            BleConnectionManager.context, false, connectCallback, BluetoothDevice.TRANSPORT_LE
        )
    }

    fun onConnected(device: BleDevice) {
        taskHandler.cancelTask(device.address)
        device.connectionState = BluetoothProfile.STATE_CONNECTED
        next(device)
    }

    /**
     * 取消正在进行的连接
     */
    fun onCancelled(device: BleDevice) {
        taskHandler.cancelTask(device.address)
        device.connectionState = BluetoothProfile.STATE_DISCONNECTED
        device.gatt?.run {
            disconnect()
            close()
        }
        device.gatt = null
        next(device)
    }

    private fun next(device: BleDevice) {
        // Only the device holding the slot frees it; cancelling any other device leaves the
        // current attempt running.
        if (connecting !== device) return
        connecting = null
        if (waitingQueue.devices.isNotEmpty()) connect(waitingQueue.devices.removeAt(0))
    }

    private companion object {
        const val TAG = "ConnectRequest"
    }
}
