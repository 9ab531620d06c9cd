/*
 * Stand-in for the GL device, on Robolectric's Bluetooth shadows: found by its name in a scan, it accepts
 * the connection, offers a service with the write and notify characteristics that BleWriter uses and
 * answers each frame of BleConfigProtocol (header, code, rev, length, data): the key request (CMD 0x10)
 * with random/mac/sn, or with "version not supported" when the frame's version is not its own; CMD 0x11
 * with 1 when the token decrypts under the factory key to its SHA-256(random+mac+sn), else 0; the router
 * command (CMD 0x02) by decrypting it with that session key, keeping the ssid and password and answering
 * routerAnswer encrypted.
 */
package com.dorvovel.ble_config_sdk.stub

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.dorvovel.ble_config_sdk.utils.BleWriter
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner

class GlDevice(name: String, private val factoryKey: ByteArray, var version: Int = 1) {
    val sn = "GL2026SN0001"
    private val random = "%016X".format(System.nanoTime())
    private val mac = "0000C0FFEE000001"
    private val sessionKey = MessageDigest.getInstance("SHA-256").digest((random + mac + sn).toByteArray())

    /** What the router command carried. */
    var ssid: String? = null
    var password: String? = null

    /** Sends a log frame (cmd 3) before it answers the key request. */
    var sendLogFrame = false

    /** The answer to the router command; null: it never answers. */
    var routerAnswer: String? = "+ROUTER:OK"

    /** The latest connection to it. */
    var gatt: BluetoothGatt? = null
        private set

    val bluetoothDevice: BluetoothDevice
    private val handler = Handler(Looper.getMainLooper())
    private var notify: BluetoothGattCharacteristic? = null
    private var app: BluetoothGattCallback? = null
    private var notifying = false
    private var sequence = 0

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        bluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { accept(it) }
        Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
            .addScanResult(ScanResult(bluetoothDevice, null, -50, 0L))
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        notifying = false
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic(
            BleWriter.writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notify = BluetoothGattCharacteristic(BleWriter.notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        this.notify = notify
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val app = shadow.gattCallback
        this.app = app
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                app.onDescriptorWrite(gatt, descriptor, status)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, characteristic, status)
                val frame = shadow.latestWrittenBytes.clone()
                handler.post { receive(frame) }
            }
        })
        handler.post { gatt.connect() }
    }

    private fun receive(frame: ByteArray) {
        val frameVersion = frame[0].toInt() shr 5 and 0x7
        val data = frame.copyOfRange(4, 4 + (frame[3].toInt() and 0xFF))
        when (frame[1].toInt() and 0x3F) {
            0x10 -> if (frameVersion != version) {
                answer(0x10, byteArrayOf(0x22), error = true)
            } else {
                if (sendLogFrame) answer(0x03, "boot".toByteArray())
                val prefix = if (version > 0) byteArrayOf(version.toByte()) else ByteArray(0)
                answer(0x10, prefix + (random + mac + sn).toByteArray())
            }
            0x11 -> {
                val token = if (version > 0) data.copyOfRange(1, data.size) else data
                val key = runCatching { aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", factoryKey).doFinal(token) }.getOrNull()
                answer(0x11, byteArrayOf(if (key.contentEquals(sessionKey)) 1 else 0))
            }
            0x02 -> {
                val command = String(aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", sessionKey).doFinal(data))
                val fields = command.removePrefix("AT+TEST=ROUTER,").split(",", limit = 2)
                ssid = fields[0]
                password = fields.getOrNull(1)
                val reply = routerAnswer ?: return
                answer(0x02, aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", sessionKey).doFinal(reply.toByteArray()), encrypted = true)
            }
        }
    }

    /** Sends a frame on the notify characteristic, once the phone has turned notifications on. */
    private fun answer(cmd: Int, payload: ByteArray, error: Boolean = false, encrypted: Boolean = false) {
        val header0 = version shl 5 or (if (encrypted) 0x10 else 0) or (sequence++ and 0x0F)
        val header1 = 0x80 or (if (error) 0x40 else 0) or cmd
        val frame = byteArrayOf(header0.toByte(), header1.toByte(), 0, payload.size.toByte()) + payload
        val gatt = gatt ?: return
        val notify = notify ?: return
        if (!notifying) return
        notify.value = frame
        app?.onCharacteristicChanged(gatt, notify, frame)
    }

    private fun aes(mode: Int, transformation: String, key: ByteArray) =
        Cipher.getInstance(transformation).apply { init(mode, SecretKeySpec(key, "AES")) }

    companion object {
        private val SERVICE: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
