/*
 * Captures the generic type BaseInfo<BleKeyInfo> so Gson can deserialize that wrapper.
 */
package com.dorvovel.ble_config_sdk.http

import com.dorvovel.ble_config_sdk.bean.BaseInfo
import com.dorvovel.ble_config_sdk.bean.BleKeyInfo
import com.google.gson.reflect.TypeToken

internal class BleKeyInfoType : TypeToken<BaseInfo<BleKeyInfo>>()
