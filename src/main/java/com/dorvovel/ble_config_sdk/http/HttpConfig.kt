package com.dorvovel.ble_config_sdk.http

/**
 * 云端接口配置
 */
object HttpConfig {
    /**
     * 云端地址（协议、主机与端口），应用在 init 前设置
     */
    @JvmStatic
    var baseUrl = ""
}
