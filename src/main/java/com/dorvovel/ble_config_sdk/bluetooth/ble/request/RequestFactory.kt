/*
 * Keeps one lazily built instance per class, created through its no-argument constructor under a
 * lock and returned on every later call.
 */
package com.dorvovel.ble_config_sdk.bluetooth.ble.request

/**
 * 每种请求一个实例
 */
internal object RequestFactory {
    private val requests = HashMap<Class<*>, Any>()

    @JvmStatic
    fun <T : Any> getRequest(type: Class<T>): T = synchronized(requests) {
        type.cast(requests.getOrPut(type) { type.getDeclaredConstructor().newInstance() })
    }
}
