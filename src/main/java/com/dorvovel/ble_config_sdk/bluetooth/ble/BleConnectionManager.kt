/*
 * Finds a BLE device by its advertised name, connects it through the shared ConnectRequest, and
 * drives the setup chain after that. Once connected it asks for an MTU of 247, discovers services
 * on the MTU reply, and lets the listener enable notifications, whose descriptor write is reported
 * back. The devices map, keyed by address, is the shared state: scan results add to it, find()
 * searches its GATTs, and disconnect() removes from it so that later events for that device are
 * dropped. init() must run before connect(), because it supplies the Context and the GATT
 * callback. Every outcome goes to options.listener.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.dorvovel.ble_config_sdk.bluetooth.ble.queue.reconnect.ReconnectQueue
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.ConnectRequest
import com.dorvovel.ble_config_sdk.bluetooth.ble.request.RequestFactory
import com.dorvovel.ble_config_sdk.config.ConfigBleListener
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 蓝牙连接管理：按名称扫描、连接、开关通知、写特征值、断开
 */
internal object BleConnectionManager {
    private const val TAG = "BleConnectionManager"
    private const val SCAN_TASK = "scan"
    private const val MTU = 247
    private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * A single mutable instance, shared through getConfigOptions() with ConnectRequest and
     * BleLogger, so a change applies to the next scan, connect or log call.
     */
    class ConfigOptions {
        /** 意外断开后的重连次数 */
        var retryCount = 0

        /** 扫描与连接各自的时限 */
        var timeoutMillis = 5000L
        var logEnabled = false
        var listener: ConfigBleListener? = null
    }

    private val options = ConfigOptions()
    private val devices = ConcurrentHashMap<String, BleDevice>()
    private var scanCallback: ScanCallback? = null
    /**
     * RequestFactory returns the same ConnectRequest on every access, so scan and connect timeouts
     * share one TaskHandler and one connecting slot.
     */
    private val connectRequest get() = RequestFactory.getRequest(ConnectRequest::class.java)

    var context: Context? = null
        private set

    val reconnectQueue: ReconnectQueue get() = ReconnectQueue.getInstance()

    @JvmStatic
    fun getConfigOptions() = options

    @JvmStatic
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        // Routes ConnectRequest's connectGatt calls to gattCallback below; connect() before init()
        // would pass a null callback and a null Context.
        connectRequest.connectCallback = gattCallback
    }

    /**
     * 扫描名为 name 的设备并连接，timeoutMillis 内未找到则报 10005
     */
    fun connect(name: String) {
        // Cancels a scan still running from an earlier call, and its timeout, before the new one
        // starts.
        stopScan()
        // No adapter, or a disabled one, gives a null scanner and an immediate 10002 without any
        // scan.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null) {
            options.listener?.onConnectFailed(10002, "蓝牙未开启")
            return
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Drops results from a callback that stopScan has already cleared or replaced, and
                // devices whose name differs or is null.
                if (scanCallback !== this || result.device.name != name) return
                stopScan()
                val device = BleDevice(result.device, name)
                // A later scan of the same address replaces the entry, so the map holds one
                // BleDevice per address.
                devices[device.address] = device
                options.listener?.onDeviceFound(device)
                connectRequest.connect(device)
            }
        }
        scanCallback = callback
        // Posted before startScan: after timeoutMillis, 5000 ms by default, with no match, the
        // scan stops and 10005 is reported.
        connectRequest.taskHandler.postTask(SCAN_TASK, options.timeoutMillis) {
            stopScan()
            options.listener?.onConnectFailed(10005, "未找到设备 $name")
        }
        scanner.startScan(callback)
    }

    private fun stopScan() {
        val callback = scanCallback ?: return
        scanCallback = null
        connectRequest.taskHandler.cancelTask(SCAN_TASK)
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(callback)
    }

    fun startNotify(uuid: UUID) = setNotify(uuid, true)

    fun stopNotify(uuid: UUID) = setNotify(uuid, false)

    /**
     * Returns false when no known GATT has the characteristic, when the characteristic lacks the
     * CLIENT_CONFIG descriptor, or when local notification setup is refused. True only means the
     * descriptor write has started; its result arrives in onDescriptorWrite.
     */
    private fun setNotify(uuid: UUID, enable: Boolean): Boolean {
        val (gatt, characteristic) = find(uuid) ?: return false
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG)
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) return false
        descriptor.value = if (enable) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        return gatt.writeDescriptor(descriptor)
    }

    fun write(uuid: UUID, data: ByteArray): Boolean {
        val (gatt, characteristic) = find(uuid) ?: return false
        characteristic.value = data
        return gatt.writeCharacteristic(characteristic)
    }

    /**
     * Returns the first match among devices that have a GATT; before service discovery
     * gatt.services is empty, so the result is null and write() or setNotify() returns false.
     */
    private fun find(uuid: UUID): Pair<BluetoothGatt, BluetoothGattCharacteristic>? {
        for (device in devices.values) {
            val gatt = device.gatt ?: continue
            for (service in gatt.services) {
                service.getCharacteristic(uuid)?.let { return gatt to it }
            }
        }
        return null
    }

    /**
     * 主动断开，不重连也不回调
     */
    fun disconnect(address: String) {
        // Removing the entry first makes the callback's map lookup fail, so the disconnect event
        // that follows is dropped.
        val device = devices.remove(address) ?: return
        device.autoConnect = false
        connectRequest.onCancelled(device)
    }

    fun release() {
        stopScan()
        // devices is a ConcurrentHashMap, so removing entries while iterating its keys does not
        // throw.
        devices.keys.forEach { disconnect(it) }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            BleLogger.log(TAG, "onConnectionStateChange status=$status newState=$newState")
            val device = devices[gatt.device.address] ?: return
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectRequest.onConnected(device)
                // The MTU reply, whatever its status, leads to service discovery in onMtuChanged.
                gatt.requestMtu(MTU)
                return
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) return
            // 主动断开或已取消的连接
            if (device.connectionState == BluetoothProfile.STATE_DISCONNECTED || !device.autoConnect) return
            connectRequest.onCancelled(device)
            // retries counts drops and is checked before it is raised. With retryCount 2, the
            // drops at retries 0 and 1 queue a reconnect and the third reports 10002; with the
            // default 0 the first drop is reported at once.
            if (device.retries++ < options.retryCount) {
                reconnectQueue.add(device)
                return
            }
            options.listener?.onConnectFailed(10002, "蓝牙连接断开 status=$status")
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                options.listener?.onConnectFailed(10002, "服务发现失败 status=$status")
                return
            }
            options.listener?.onServicesDiscovered()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Writes of DISABLE_NOTIFICATION_VALUE, as from stopNotify, end here with no callback.
            if (!descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                options.listener?.onNotifyEnabled()
            } else {
                options.listener?.onConnectFailed(10002, "开启通知失败 status=$status")
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            options.listener?.onCharacteristicChanged(characteristic)
        }
    }
}
