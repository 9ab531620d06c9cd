/*
 * Scans for a BLE device by advertised name. If the adapter is off it turns it on, and a
 * background thread starts the legacy LE scan once the adapter reports enabled. The first device
 * whose name matches, ignoring case, stops the scan and goes to the Callback. isScanning is
 * changed under the instance lock in startScan and stop. It allows one scan at a time and lets
 * stop cancel a scan that is still waiting for the adapter.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class BleUtils {

    private static final String TAG = "BleUtils";
    private static BleUtils INSTANCE;
    private Handler handler;

    {
        handler = new Handler();
    }

    private BluetoothAdapter.LeScanCallback cb = null;
    private String deviceName = "XM";
    private Callback callback;
    private Context ctx;
    private BluetoothAdapter adapter;
    private Boolean isScanning = false;


    public static BleUtils getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new BleUtils();
        }
        return INSTANCE;
    }

    /**
     * @param ctx
     * @param callback
     */
    public synchronized void startScan(Context ctx, String name, Callback callback) {

        // A second scan is refused with IS_RUNNING instead of replacing the first.
        if (isScanning) {
            callback.onFailed(FailedState.IS_RUNNING);
            return;
        }

        isScanning = true;
        this.ctx = ctx;
        deviceName = name;
        this.callback = callback;

        //回调
        cb = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int i, byte[] bytes) {
                Log.d(TAG, "onLeScan:" + device.getName());
                // Devices without a name never match. The scan is stopped before the device is
                // reported.
                if (device.getName() != null && device.getName().equalsIgnoreCase(deviceName)) {
                    stop();
                    callback.onDeviceFound(device);
                }

            }
        };
        //适配器
        adapter = BluetoothAdapter.getDefaultAdapter();
        //判断是否开启
        if (adapter == null) {
            // isScanning is reset here so a later startScan is not refused.
            isScanning = false;
            callback.onFailed(FailedState.BLUETOOTH_IS_DISABLED);
            return;
        }
        if (!adapter.isEnabled()) {
            // enable only requests the change; the thread below polls until the adapter reports
            // enabled.
            adapter.enable();
        }
        //启动搜索
        new Thread(() -> {
            // Polls every 300 ms. If stop clears isScanning meanwhile, the loop ends and no scan
            // starts.
            while (!adapter.isEnabled() && isScanning) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // this is the BleUtils instance, so the recheck shares stop's lock; a stop that lands
            // during polling cannot be followed by startLeScan.
            synchronized (this) {
                if (isScanning) {
                    adapter.startLeScan(cb);
                }
            }
        }).start();
    }


    public synchronized void stop() {
        if (isScanning) {
            adapter.stopLeScan(cb);
            isScanning = false;
        }
    }

    public interface Callback {

        /**
         * 搜索失败
         *
         * @param state
         */
        void onFailed(FailedState state);

        /**
         * 发现设备
         *
         * @param device
         */
        void onDeviceFound(BluetoothDevice device);


    }


}
