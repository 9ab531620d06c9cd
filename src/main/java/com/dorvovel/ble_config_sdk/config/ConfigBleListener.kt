/*
 * Turns BleConnectionManager events into BleConfigProtocol steps. A found device becomes
 * BleWriter.currentDevice, discovered services lead to enabling notifications on notifyUuid, and
 * enabled notifications start the protocol. Incoming notifications go to its response handler, and
 * any connection failure becomes a protocol result with the same code.
 */
package com.dorvovel.ble_config_sdk.config

import android.bluetooth.BluetoothGattCharacteristic
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleDevice
import com.dorvovel.ble_config_sdk.log.AppLog
import com.dorvovel.ble_config_sdk.utils.BleConfigProtocol
import com.dorvovel.ble_config_sdk.utils.BleWriter

/**
 * 连接事件与配网协议之间的衔接
 */
internal class ConfigBleListener {
    fun onDeviceFound(device: BleDevice) {
        AppLog.log("找到设备 ${device.name} ${device.address}")
        BleWriter.currentDevice = device
    }

    fun onServicesDiscovered() {
        if (!BleWriter.connectionManager().startNotify(BleWriter.notifyUuid)) {
            BleConfigProtocol.notifyResult(10002, "开启通知失败")
        }
    }

    /** 通知开启后发送 CMD 0x10 */
    fun onNotifyEnabled() {
        BleConfigProtocol.sendKeyRequest()
    }

    fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        BleConfigProtocol.handleResponse(characteristic)
    }

    fun onConnectFailed(code: Int, message: String) {
        BleConfigProtocol.notifyResult(code, message)
    }
}
