/*
 * Links the configuration protocol to the Bluetooth layer. It keeps the current device, stores the
 * Wi-Fi credentials in ConfigState before the scan begins so that later callbacks find them there,
 * and sends hex-encoded commands to the write characteristic. A write that cannot start becomes a
 * 10002 result.
 */
package com.dorvovel.ble_config_sdk.utils

import com.dorvovel.ble_config_sdk.bluetooth.ble.BleConnectionManager
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleDevice
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.log.AppLog
import java.util.UUID

/**
 * 与配网设备之间的读写
 */
internal object BleWriter {
    /** 设备应答的通知特征值 */
    val notifyUuid: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")

    /** 下发指令的写特征值 */
    val writeUuid: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")

    @Volatile
    var currentDevice: BleDevice? = null

    fun connectionManager() = BleConnectionManager

    /**
     * 保存 Wi-Fi 信息并连接名为 bleName 的设备；通知开启后由 ConfigBleListener 发起协议
     */
    fun sendWifiConfig(bleName: String, ssid: String, password: String) {
        ConfigState.ssid = ssid
        ConfigState.password = password
        connectionManager().connect(bleName)
    }

    fun write(hex: String) {
        AppLog.log("写入数据：$hex")
        // The bytes come from hexToBytes, so a trailing odd digit is dropped; false means no
        // characteristic was found or the write was refused.
        if (!connectionManager().write(writeUuid, HexUtils.hexToBytes(hex))) {
            BleConfigProtocol.notifyResult(10002, "写入数据失败")
        }
    }
}
