/*
 * Drives one BLE session that hands Wi-Fi credentials to a device. Connect opens GATT, and the
 * callback discovers services. judgeFirmwareVersion then either writes a mode-switch command or
 * enables notifications, and onDescriptorWrite reports that the link is ready. send streams the
 * encrypted payload in numbered packets through the shared write characteristic. Text
 * notifications from the device report the configuration result and start the UDP probe. The gatt,
 * read, write, callback, isConnecting and changeMode fields are shared by the public calls, the
 * GATT callback thread and the sending thread of the single instance from getInstance.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleConnector {

    /**
     * Set by each accepted Connect and used by every later write. stopConnect and changeModeFinish
     * close it but keep the reference.
     */
    private BluetoothGatt gatt;
    private String TAG = getClass().getName();

    /**
     * 连接失败
     */
    public static Integer connectFailed = 1;
    /**
     * 连接成功
     */
    public static Integer connectSuccess = 2;
    /**
     * 需要换成新的服务
     */
    public static Integer connectChangeMode = 3;

    /**
     * 是否连接中
     */
    private Boolean isConnecting = false;

    private Handler handler = new Handler();

    /**
     * 旧版本服务uuid
     */
    private String serverUUID = "0000fe00-0000-1000-8000-00805f9b34fb";
    //新版本
    private String serverUUID_New = "0000fee7-0000-1000-8000-00805f9b34fb";
    //通知特征值uuid
    private String notifyUUID = "0000fe02-0000-1000-8000-00805f9b34fb";

    /**
     * Write characteristic of the older service, picked up in configNotify together with the
     * notify characteristic.
     */
    private String writeUUID = "0000fe01-0000-1000-8000-00805f9b34fb";

    /**
     * Write characteristic of the newer service. It is used only to send the mode-switch command
     * in changeMode.
     */
    private String writeUUID_New = "0000fed5-0000-1000-8000-00805f9b34fb";

    //客户端配置特征value;
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    //切换模式的code
    private String change_Mode_code = "RMAT+BleLink=1";

    //read特征值
    private BluetoothGattCharacteristic read = null;
    //write特征值
    private BluetoothGattCharacteristic write = null;
    /**
     * Receiver of connection and configuration results. It is replaced on every accepted Connect
     * and read from the GATT callback, the send thread and changeModeFinish.
     */
    private Callback callback;
    /**
     * Created lazily by getInstance with no locking; every caller shares this one connector and
     * its connection state.
     */
    public static BleConnector Instance = null;
    /**
     * True from the moment the mode-switch command is queued until the next disconnect. While set,
     * that disconnect is not reported as a failure, and changeModeFinish reports connectChangeMode
     * instead.
     */
    private Boolean changeMode = false;

    /**
     * 获取单例
     *
     * @return
     */
    public static BleConnector getInstance() {
        if (Instance == null) {
            Instance = new BleConnector();
        }
        return Instance;
    }

    /**
     * 连接设备
     *
     * @param ctx
     * @param bluetoothDevice
     * @param callback        返回true 连接蓝牙成功
     * @return
     */
    public Boolean Connect(Context ctx, BluetoothDevice bluetoothDevice, Callback callback) {
        // Only one attempt at a time: a call while isConnecting is true gets connectFailed on the
        // new callback right away, and no GATT is opened.
        if (isConnecting) {
            callback.onConnected(connectFailed);
            return false;
        }
        // isConnecting is cleared only on an unexpected disconnect, in changeModeFinish or in
        // stopConnect, never on success, so a finished session must be stopped before Connect is
        // accepted again.
        isConnecting = true;
        this.callback = callback;

        //连接设备
        gatt = bluetoothDevice.connectGatt(ctx, false, new BluetoothGattCallback() {
            //连接状态监听
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                //获取设备
                BluetoothDevice device = gatt.getDevice();
                // Services are discovered only once the link is up; the flow continues in
                // onServicesDiscovered.
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED://已连接

                        Log.d(TAG, "onConnectionStateChange connected: " + device.getName());
                        //开始扫描服务
                        gatt.discoverServices();
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        Log.d(TAG, "onConnectionStateChange: disconnected" + device.getName());
                        // A disconnect during a mode switch is expected, so no failure is
                        // reported. After stopConnect has cleared isConnecting, the resulting
                        // disconnect is not reported either.
                        if (!changeMode && isConnecting) {
                            //连接断开或失败
                            isConnecting = false;
                            callback.onConnected(connectFailed);
                        }
                        try {
                            // Runs on every disconnect but acts only when changeMode is set. In
                            // that case it closes the GATT and tells the caller to connect again.
                            changeModeFinish();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    default:
                        break;
                }
            }

            //监听特征值的描述写入
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                Log.d(TAG, "onDescriptorWrite: " + descriptor.getUuid() + "  " + DataBuilder.byteArrayToHex(descriptor.getValue()));

                // configNotify writes the only descriptor, the notification config, so this status
                // becomes the connectSuccess or connectFailed result of the whole connection.
                callback.onConnected(status == BluetoothGatt.GATT_SUCCESS ? connectSuccess : connectFailed);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.d(TAG, "onCharacteristicWrite: " + DataBuilder.byteArrayToHex(characteristic.getValue()));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                BluetoothDevice device = gatt.getDevice();
                Log.d(TAG, "onServicesDiscovered: " + device.getName());
                try {
                    // The discovery status is not checked; whichever services were found decide
                    // between the two paths.
                    judgeFirmwareVersion();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                // The value is decoded with the platform default charset and compared with fixed
                // reply strings; any other text is only logged.
                String str = new String(characteristic.getValue());
                Log.d(TAG, "onCharacteristicChanged: " + str);
                if (str.equals("blelink_fail")) {
                    callback.onConfig(connectFailed);
                } else if (str.equals("blelink_success")) {
                    try {
                        // The device is acknowledged first, and only then does the UDP probe
                        // start. If the acknowledgement throws, onConfig gets connectFailed and no
                        // probe is sent.
                        write("blelink_end".getBytes());
                        // startSend broadcasts only while UDPManager's listener is running, which
                        // XmConfiger starts before scanning.
                        UDPManager.getInstance().startSend();
                        callback.onConfig(connectSuccess);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onConfig(connectFailed);
                    }

                }
            }
        });

        // true only means the connect request was issued; the outcome arrives later through the
        // callback.
        return true;
    }

    /**
     * 判断固件版本
     *
     * @throws Exception
     */
    private void judgeFirmwareVersion() throws Exception {
        List<BluetoothGattService> gattServices = gatt.getServices();
        BluetoothGattService service = gatt.getService(UUID.fromString(serverUUID));
        BluetoothGattService service_new = gatt.getService(UUID.fromString(serverUUID_New));
        // The newer path is taken only when the newer service exists and the older one is absent.
        // In every other case, including neither service present, configNotify runs, and it
        // reports connectFailed for a null service.
        if (gattServices.contains(service_new) && service == null) {
            //新版本 需要切换模式
            changeMode(service_new);
        } else {
            //老版本注册
            configNotify(service);

        }
    }

    /**
     * 新版本的写ch
     *
     * @param service
     */
    private void changeMode(BluetoothGattService service) throws Exception {
        // Stored in the shared write field, so the write call below and any later writes go to
        // this characteristic.
        write = service.getCharacteristic(UUID.fromString(writeUUID_New));
        write(change_Mode_code.getBytes(StandardCharsets.UTF_8));
        // Set only after the command is queued; if write throws, the flag stays false and the
        // exception surfaces from onServicesDiscovered.
        changeMode = true;
    }

    /**
     * 模式切换 完成
     *
     * @throws Exception
     */
    private void changeModeFinish() throws Exception {
        // Reached from the disconnect callback. isConnecting is cleared before reporting so the
        // caller's next Connect is accepted.
        if (changeMode) {
            isConnecting = false;
            changeMode = false;
            gatt.close();
            callback.onConnected(connectChangeMode);
        }
    }

    //注册Notify
    private void configNotify(BluetoothGattService service) {
        // null here means the older service was not found during discovery.
        if (service == null) {
            callback.onConnected(connectFailed);
            return;
        }

        //获取读写特征值
        read = service.getCharacteristic(UUID.fromString(notifyUUID));
        // read and write stay in the shared fields for send and for the acknowledgement written
        // from onCharacteristicChanged.
        write = service.getCharacteristic(UUID.fromString(writeUUID));

        // This only enables delivery on the phone side. The descriptor write below asks the device
        // to notify, and its outcome arrives in onDescriptorWrite.
        gatt.setCharacteristicNotification(read, true);

        //描述
        BluetoothGattDescriptor descriptor = read.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));

        if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            Log.d(TAG, "configNotify: setValue failed");
            callback.onConnected(connectFailed);
            return;
        }

        // A false return means the request was never queued, so no onDescriptorWrite will follow;
        // the failure has to be reported here.
        if (!gatt.writeDescriptor(descriptor)) {
            Log.d(TAG, "configNotify: writeDescriptor failed");
            callback.onConnected(connectFailed);
        }


    }

    /**
     * 打包要发送到小美的数据
     *
     * @param ssid
     * @param password
     * @param aesKey
     */
    public void send(String ssid, String password, String aesKey) {

        // The builder captures the inputs now; building and encryption run on the background
        // thread.
        final DataBuilder dataBuilder = new DataBuilder().setSSID(ssid).setPassword(password).setAesKey(aesKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    byte[] b = dataBuilder.build();

                    // Each packet carries at most 25 payload bytes behind a 3-byte header: a
                    // packet index starting at 1, the total packet count, and the payload length.
                    Integer size = 25;

                    Integer ind = 0;
                    // sum is the ceiling of length/25. For a 48-byte payload, 48/25 is 1 with
                    // remainder 23, so sum is 2: packets (1,2,25) and (2,2,23).
                    Integer sum = b.length / size;
                    if (b.length % size > 0) {
                        sum++;
                    }
                    for (Integer i = 0; i < b.length; ) {
                        // Packets are paced by fixed sleeps, 200 ms before and 50 ms after each
                        // one; the loop never waits for onCharacteristicWrite.
                        Thread.sleep(200);
                        ind++;
                        Integer e = i + size;

                        // e can pass the end, so the last slice is clipped to b.length.
                        byte[] bs = Arrays.copyOfRange(b, i, e > b.length ? b.length : e);

                        ByteBuffer byteBuffer = ByteBuffer.allocate(bs.length + 3);
                        // byteValue keeps the low 8 bits, so index and count fit only while there
                        // are at most 255 packets.
                        byteBuffer.put(ind.byteValue());
                        byteBuffer.put(sum.byteValue());
                        byteBuffer.put((byte) bs.length);
                        byteBuffer.put(bs);

                        write(byteBuffer.array());

                        i = e;
                        Thread.sleep(50);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in building, sleeping or writing is reported as connectFailed
                    // from this background thread, and the remaining packets are not sent.
                    callback.onConnected(connectFailed);
                }
            }
        }).start();
    }

    /**
     * Uses whatever characteristic the write field currently holds. A false from staging the value
     * or from queuing the write becomes an exception, so callers can report failure.
     */
    private void write(byte[] data) throws Exception {
        if (!write.setValue(data)) {
            throw new Exception("write value err");
        }
        if (!gatt.writeCharacteristic(write)) {
            throw new Exception("write char err");
        }
    }

    /**
     * 停止连接
     */
    public void stopConnect() {
        // Does nothing before the first Connect. isConnecting is cleared first so the disconnect
        // callback skips its failure report.
        if (gatt != null) {
            isConnecting = false;
            gatt.disconnect();
            gatt.close();
        }
    }

    public interface Callback {

        /**
         * Receives connectFailed, connectSuccess or connectChangeMode.
         */
        void onConnected(Integer state);

        /**
         * Receives connectSuccess or connectFailed, from the device's reply notification.
         */
        void onConfig(Integer state);

    }
}
