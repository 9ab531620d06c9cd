/*
 * Runs one provisioning attempt end to end. start begins the UDP listener and then the BLE scan.
 * The device that is found gets connected and sent the credentials, and its UDP reply ends the run
 * with onSuccess. Any failure, or one minute without a reply, calls stop. stop shuts down scan,
 * GATT and UDP and drops the pending timeout and reconnect. isRunning allows one attempt at a
 * time, and extra start calls are ignored without any callback.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class XmConfiger {

    private Boolean isRunning = false;

    private static XmConfiger INSTANCE;

    /**
     * Uses the creating thread's looper and carries both the timeout and the delayed reconnect.
     */
    private Handler handler = new Handler();

    private Callback callback;

    public static XmConfiger getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XmConfiger();
        }
        return INSTANCE;
    }

    /**
     * Everything is stopped first, then the timeout is reported.
     */
    private Runnable timeout = () -> {
        stop();
        if (callback != null) {
            callback.onFailed(FailedState.BLUETOOTH_CONNECT_TIMEOUT);
        }
    };

    public synchronized void start(Context ctx,
                                   String ssid,
                                   String pass,
                                   String deviceName,
                                   Callback callBack) {

        // Ignored silently while running; unlike the scan and UDP parts, no IS_RUNNING is
        // reported.
        if (isRunning) {
            return;
        }

        isRunning = true;

        callback = callBack;

        //超时控制
        handler.postDelayed(timeout, 1000 * 60);

        // The listener is started first; BleConnector's startSend broadcasts only while it runs.
        UDPManager.getInstance().start(ctx, new UDPManager.Callback() {
            @Override
            public void onSuccess(String mid, String mac, String ip) {
                // Stopping before reporting also cancels the timeout, so onFailed cannot follow a
                // success.
                XmConfiger.this.stop();
                callBack.onSuccess(mid, mac, ip);
            }

            @Override
            public void onFailed(FailedState state) {
                XmConfiger.this.stop();
                callBack.onFailed(state);
            }
        });

        BleUtils.getInstance().startScan(ctx, deviceName, new BleUtils.Callback() {
            @Override
            public void onFailed(FailedState state) {
                XmConfiger.this.stop();
                callBack.onFailed(state);
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {

                callBack.onDeviceFound(device);

                connect(ctx, device, ssid, pass, callBack);

            }
        });

    }

    private void connect(Context ctx, BluetoothDevice device, String ssid, String pass, Callback callBack) {

        // May run again after a mode switch; each call gives BleConnector a fresh callback.
        BleConnector.getInstance().Connect(ctx, device, new BleConnector.Callback() {

            @Override
            public void onConnected(Integer state) {

                // Success starts the packet send. A mode switch schedules a new connection, and
                // anything else ends the run with CONFIG_FAILED.
                if (state == BleConnector.connectSuccess) {
                    //开始发送数据
BleConnector.getInstance().send(ssid, pass, "YOUR_AES_KEY_16B");
                } else if (state == BleConnector.connectChangeMode) {
                    //切换了通信方式
                    XmConfiger.this.reconnect(ctx, device, ssid, pass, callBack);
                } else {
                    XmConfiger.this.stop();
                    //失败
                    callBack.onFailed(FailedState.CONFIG_FAILED);
                }

            }

            @Override
            public void onConfig(Integer state) {
                // On the device's success reply only the BLE link is closed. The run stays active,
                // with UDP listening and the timeout pending, until a reply or the timeout
                // arrives.
                if (state == BleConnector.connectSuccess) {
                    BleConnector.getInstance().stopConnect();
                } else {
                    XmConfiger.this.stop();
                    callBack.onFailed(FailedState.CONFIG_FAILED);
                    return;
                }

                callBack.onConfiged();

            }
        });

    }

    private void reconnect(Context ctx, BluetoothDevice device, String ssid, String pass, Callback callBack) {

        // Waits 3 s after the mode switch. changeModeFinish has already cleared isConnecting, so
        // the next Connect is accepted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                XmConfiger.this.connect(ctx, device, ssid, pass, callBack);
            }
        }, 3000);

    }

    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;
            BleUtils.getInstance().stop();
            BleConnector.getInstance().stopConnect();
            UDPManager.getInstance().stop();
            // A null token removes every pending task: the timeout and any scheduled reconnect.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
