/*
 * Runs XmConfiger under Robolectric against an XmDevice reached over Bluetooth and loopback UDP,
 * recording each Callback event as a string and checking the exact sequence. It covers both
 * firmware paths and several failures: a disabled adapter, a refusing or broken device, and a
 * missing device. It also covers the IS_RUNNING guards, that stop() prevents a second GATT
 * connection, and the byte layout DataBuilder encrypts. tearDown stops the configurer and closes
 * the device after every test.
 */
package com.xm.javalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.xm.javalib.stub.XmDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class XmConfigerTest {

    /** The key that XmConfiger sends with. */
    private static final String KEY = "YOUR_AES_KEY_16B";
    /**
     * Broadcast and group traffic both go to this loopback address, the same one each XmDevice is
     * built with, so packets stay on this machine.
     */
    private static final String LOOPBACK_BROADCAST = "127.255.255.255";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, since waitFor reads it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Callback callback = new Callback() {
        @Override
        public void onFailed(FailedState state) {
            events.add("failed " + state);
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            events.add("found " + device.getName());
        }

        @Override
        public void onConfiged() {
            events.add("configed");
        }

        @Override
        public void onSuccess(String mid, String mac, String ip) {
            events.add("success " + mid + " " + mac + " " + ip);
        }
    };
    private XmDevice device;

    @Before
    public void setUp() {
        UDPManager.getInstance().setBroadcastAddress(LOOPBACK_BROADCAST);
        UDPManager.getInstance().setGroupAddress(LOOPBACK_BROADCAST);
    }

    @After
    public void tearDown() {
        XmConfiger.getInstance().stop();
        if (device != null) {
            device.close();
        }
    }

    /** Runs the main looper with its clock at about the real pace until the event comes. */
    private void waitFor(String event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + event + " in " + events);
            }
            // Advancing virtual time 10 ms for each 10 ms of real sleep keeps the looper's clock
            // near the wall clock, so timeouts fire at realistic moments.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private void configure(boolean newFirmware) throws InterruptedException {
        device = new XmDevice("XM-DEVICE", newFirmware, KEY, LOOPBACK_BROADCAST);
        XmConfiger.getInstance().start(context, "home-wifi", "pass-1234", "XM-DEVICE", callback);
        String success = "success " + device.mid + " " + device.mac + " " + device.ip;
        waitFor(success);
        // Exactly these three events in this order, with the device's mid, mac and ip passed back
        // unchanged.
        assertEquals(Arrays.asList("found XM-DEVICE", "configed", success), events);
        assertEquals("home-wifi", device.ssid);
        assertEquals("pass-1234", device.password);
    }

    @Test
    public void configuresOldFirmware() throws InterruptedException {
        configure(false);
    }

    @Test
    public void switchesNewFirmwareAndReconnects() throws InterruptedException {
        configure(true);
    }

    /**
     * Clears the log first, so each call checks only its own CONFIG_FAILED.
     */
    private void failsToConfigure() throws InterruptedException {
        events.clear();
        XmConfiger.getInstance().start(context, "home-wifi", "pass-1234", "XM-DEVICE", callback);
        waitFor("failed " + FailedState.CONFIG_FAILED);
    }

    @Test
    public void reportsFailures() throws InterruptedException {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        XmConfiger.getInstance().start(context, "home-wifi", "pass-1234", "XM-DEVICE", callback);
        // Reported synchronously: the assert runs before any looper turn.
        assertEquals(Arrays.asList("failed " + FailedState.BLUETOOTH_IS_DISABLED), events);
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        device = new XmDevice("XM-DEVICE", false, KEY, LOOPBACK_BROADCAST);
        // The same device is reused with its flags changed between attempts: failConfig, then
        // refuse, then noService with refuse cleared.
        device.failConfig = true;
        failsToConfigure();

        device.refuse = true;
        failsToConfigure();
        device.refuse = false;
        device.noService = true;
        failsToConfigure();
        // Only the last attempt's events remain: the device was found, then configuration failed.
        assertEquals(Arrays.asList("found XM-DEVICE", "failed " + FailedState.CONFIG_FAILED), events);

        events.clear();
        XmConfiger.getInstance().start(context, "home-wifi", "pass-1234", "NO-SUCH-DEVICE", callback);
        // While XmConfiger's start is still searching, starting UDPManager and a BleUtils scan
        // directly each fail at once with IS_RUNNING, UDP first.
        UDPManager.getInstance().start(context, new UDPManager.Callback() {
            @Override
            public void onSuccess(String mid, String mac, String ip) {
                events.add("udp success");
            }

            @Override
            public void onFailed(FailedState state) {
                events.add("udp " + state);
            }
        });
        BleUtils.getInstance().startScan(context, "NO-SUCH-DEVICE", new BleUtils.Callback() {
            @Override
            public void onFailed(FailedState state) {
                callback.onFailed(state);
            }

            @Override
            public void onDeviceFound(BluetoothDevice found) {
                callback.onDeviceFound(found);
            }
        });
        assertEquals(Arrays.asList("udp " + FailedState.IS_RUNNING, "failed " + FailedState.IS_RUNNING), events);
        // Sixty virtual seconds without the device appearing produce BLUETOOTH_CONNECT_TIMEOUT as
        // the third event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("failed " + FailedState.BLUETOOTH_CONNECT_TIMEOUT, events.get(2));
    }

    @Test
    public void stopCancelsTheReconnect() throws InterruptedException {
        device = new XmDevice("XM-DEVICE", true, KEY, LOOPBACK_BROADCAST);
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.mac);
        XmConfiger.getInstance().start(context, "home-wifi", "pass-1234", "XM-DEVICE", callback);
        waitFor("found XM-DEVICE");
        // Stopping one virtual second after discovery must cancel the pending reconnect: five
        // seconds later the device still has only its first GATT.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        XmConfiger.getInstance().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, shadowOf(remote).getBluetoothGatts().size());
    }

    @Test
    public void dataBuilderFrame() throws Exception {
        // Builds a frame for ssid wifi and password pw, then decrypts it with AES/CBC/NoPadding,
        // using the key as both key and IV.
        byte[] encrypted = new DataBuilder().setSSID("wifi").setPassword("pw").setAesKey(KEY).build();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] key = KEY.getBytes(StandardCharsets.UTF_8);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // Byte sum of all fields: 9+4+431+2+231 = 677, which the byte cast turns into 165, stored
        // as -91.
        byte crc = (byte) (9 + 4 + "wifi".chars().sum() + 2 + "pw".chars().sum());
        // Expected 16-byte plaintext: 9; 4 and wifi; 2 and pw; a 0; the checksum; then the five
        // zero bytes left by allocate(16).
        byte[] expected = ByteBuffer.allocate(16).put(new byte[]{9, 4}).put("wifi".getBytes())
                .put((byte) 2).put("pw".getBytes()).put((byte) 0).put(crc).array();
        assertArrayEquals(expected, cipher.doFinal(encrypted));
    }
}
