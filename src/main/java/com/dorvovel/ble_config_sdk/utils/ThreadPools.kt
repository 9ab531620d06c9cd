/*
 * A single cached pool that creates threads on demand and reuses idle ones.
 */
package com.dorvovel.ble_config_sdk.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 网络请求等耗时任务的线程池
 */
object ThreadPools {
    val executor: ExecutorService = Executors.newCachedThreadPool()
}
