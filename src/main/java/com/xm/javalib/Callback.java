/*
 * Listener for a whole provisioning run; every method defaults to doing nothing, so callers
 * override only what they need.
 */
package com.xm.javalib;

import android.bluetooth.BluetoothDevice;

public abstract class Callback {
    public void onFailed(FailedState state) {
    }

    public void onDeviceFound(BluetoothDevice device) {

    }

    public void onConfiged() {
    }

    public void onSuccess(String mid, String mac, String ip) {
    }
}
