package com.dorvovel.ble_config_sdk.listener

/**
 * 开始配网时传入的回调
 */
interface ResponseCallback {
    /** 配网成功：code 为 200，sn 为设备序列号 */
    fun onSuccess(code: Int, sn: String?)

    /** 配网失败：code 为错误码 */
    fun onFail(code: Int)
}
