package com.dorvovel.ble_config_sdk.utils

import android.os.Looper

/**
 * A thread without a looper counts as not the main thread.
 */
object MainThreadChecker {
    /**
     * Returns whether current thread is the Android main thread.
     */
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
