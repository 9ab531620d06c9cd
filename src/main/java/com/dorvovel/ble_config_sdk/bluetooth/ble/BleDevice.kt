/*
 * Pairs a scanned BluetoothDevice with the mutable state that ConnectRequest and
 * BleConnectionManager keep for it: the connection state, the open GATT, the count of drops, and
 * whether a drop should be retried.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

/**
 * 扫描到的设备及其连接状态（connectionState 取 BluetoothProfile.STATE_*）
 */
internal class BleDevice(val device: BluetoothDevice, val name: String?) {
    val address: String = device.address

    @Volatile
    var connectionState = BluetoothProfile.STATE_DISCONNECTED

    /** 为 false 时断开是主动的，不重连也不报错 */
    var autoConnect = true

    var retries = 0

    var gatt: BluetoothGatt? = null

    val isConnected get() = connectionState == BluetoothProfile.STATE_CONNECTED

    /** 正在连接 */
    val isActive get() = connectionState == BluetoothProfile.STATE_CONNECTING
}
