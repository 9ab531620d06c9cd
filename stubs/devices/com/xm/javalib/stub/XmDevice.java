/*
 * Stand-in for the XM device, on Robolectric's Bluetooth shadows: it shows its name to every LE scan and
 * accepts connections with old firmware (service fe00: write fe01, notify fe02) or new (service fee7 only:
 * "RMAT+BleLink=1" on fed5 switches it to the old service and drops the connection). It reassembles the
 * 25-byte chunks, decrypts them with the key that XmConfiger sends with, checks the lengths and the CRC,
 * keeps the ssid and password and answers blelink_success (blelink_fail when told to fail or when the
 * frame is wrong); then it answers each devicelinkfind datagram on UDP port 48899 with its JSON
 * {"mid","mac","ip"} to port 49999 at the broadcast address it is given. It can also refuse connections,
 * or offer neither of its services.
 */
package com.xm.javalib.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class XmDevice implements AutoCloseable {

    public final String mid = "XM-MID-0001";
    public final String mac = "C0:FF:EE:00:00:02";
    public final String ip = "127.0.0.2";
    /** What the configuration frame carried. */
    public volatile String ssid;
    public volatile String password;
    /** Answers blelink_fail even to a good frame. */
    public volatile boolean failConfig;
    /** Refuses each connection (status 133). */
    public volatile boolean refuse;
    /** Offers neither service, only battery (180f). */
    public volatile boolean noService;

    private volatile boolean newFirmware;
    private volatile boolean closed;
    private final String aesKey;
    private final String broadcastAddress;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private DatagramSocket udp;

    public XmDevice(String name, boolean newFirmware, String aesKey, String broadcastAddress) {
        this.newFirmware = newFirmware;
        this.aesKey = aesKey;
        this.broadcastAddress = broadcastAddress;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        advertise();
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** Every 100 ms, shows itself to the scans that are running. */
    private void advertise() {
        if (closed) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
        handler.postDelayed(this::advertise, 100);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service;
        if (newFirmware) {
            service = new BluetoothGattService(uuid("fee7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fed5"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        } else {
            service = new BluetoothGattService(uuid("fe00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid("fe01"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(uuid("fe02"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadow.allowCharacteristicNotification(notify);
        }
        shadow.addDiscoverableService(noService
                ? new BluetoothGattService(uuid("180f"), BluetoothGattService.SERVICE_TYPE_PRIMARY) : service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                receive(characteristic.getUuid(), shadow.getLatestWrittenBytes().clone());
            }
        });
        handler.post(refuse ? () -> app.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED) : gatt::connect);
    }

    private void receive(UUID uuid, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (uuid.equals(uuid("fed5")) && text.equals("RMAT+BleLink=1")) {
            newFirmware = false;
            handler.post(gatt::disconnect);
        } else if (uuid.equals(uuid("fe01")) && !text.equals("blelink_end")) {
            // chunk: index (from 1), count, length, bytes
            if (data[0] == 1) {
                frame.reset();
            }
            frame.write(data, 3, data[2]);
            if (data[0] == data[1]) {
                boolean ok = configure(frame.toByteArray()) && !failConfig;
                answer(ok ? "blelink_success" : "blelink_fail");
            }
        }
    }

    /** Decrypts and checks the frame: total length, ssid, password, reserved byte, CRC, zero padding. */
    private boolean configure(byte[] encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] key = aesKey.getBytes(StandardCharsets.UTF_8);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] plain = cipher.doFinal(encrypted);
            int ssidLength = plain[1];
            int passwordLength = plain[2 + ssidLength];
            int end = 4 + ssidLength + passwordLength;
            byte crc = 0;
            for (int i = 0; i < end; i++) {
                crc += plain[i];
            }
            if (plain[0] != ssidLength + passwordLength + 3 || plain[end - 1] != 0 || plain[end] != crc
                    || plain.length != (end + 17) / 16 * 16) {
                return false;
            }
            for (int i = end + 1; i < plain.length; i++) {
                if (plain[i] != 0) {
                    return false;
                }
            }
            ssid = new String(plain, 2, ssidLength, StandardCharsets.UTF_8);
            password = new String(plain, 3 + ssidLength, passwordLength, StandardCharsets.UTF_8);
            listen();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void answer(String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        handler.post(() -> {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        });
    }

    /** Answers each devicelinkfind on port 48899 with its JSON, to port 49999. */
    private synchronized void listen() throws IOException {
        if (udp != null) {
            return;
        }
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.setBroadcast(true);
        udp.bind(new InetSocketAddress(48899));
        DatagramSocket socket = udp;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            byte[] json = String.format("{\"mid\":\"%s\",\"mac\":\"%s\",\"ip\":\"%s\"}", mid, mac, ip)
                    .getBytes(StandardCharsets.UTF_8);
            try {
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("devicelinkfind")) {
                        socket.send(new DatagramPacket(json, json.length, InetAddress.getByName(broadcastAddress), 49999));
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (udp != null) {
            udp.close();
        }
    }
}
