/*
 * Verifies the configured AppKey with a remote endpoint. An empty key is reported with code 10000
 * and no request is made. Otherwise the package name and key are posted through HttpClient and the
 * reply is checked in an inline callback. A reply code of "0" sets ConfigState.appKeyAuthEnabled
 * and then runs the optional keyChecked continuation. Transport failures go to reportRequestError
 * (10003), and unusable or rejected replies go to reportAuthError (10004), both through
 * BleConfigProtocol.notifyResult.
 */
package com.dorvovel.ble_config_sdk.http

import com.dorvovel.ble_config_sdk.bean.BaseInfo
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.log.AppLog
import com.dorvovel.ble_config_sdk.service.ServiceContextHolder
import com.dorvovel.ble_config_sdk.utils.BleConfigProtocol
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken

object AppKeyVerifier {
    @JvmStatic
    fun verifyAppKey(keyChecked: (() -> Unit)?) {
        val pwd = ConfigState.appKey
        if (pwd.isEmpty()) {
            BleConfigProtocol.notifyResult(10000, "必要参数 AppKey 不能为空")
            return
        }
        // HttpClient.post serializes this map as the JSON request body; "name" is left out when no
        // context or package name is available.
        val header = HashMap<String, String>()
        val packageName: String? = ServiceContextHolder.instance.context?.packageName
        if (!packageName.isNullOrEmpty()) {
            header["name"] = packageName
        }
        header["pwd"] = pwd

        // 请求校验AppKey
        val subUrl = "/jinduan/checkAppSDKkey"
        // subUrl is passed as the content argument, which HttpClient appends to the string it
        // signs.
        HttpClient.post(
            HttpConfig.baseUrl + subUrl, header, subUrl,
            object : ResponseCallback {
                override fun handleBleKeyFailure(failException: Exception) {
                    failException.printStackTrace()
                    reportRequestError(failException.message)
                }

                override fun handleBleKeyResponse(response: String?) {
                    if (response.isNullOrEmpty()) {
                        reportAuthError("response为空")
                        return
                    }
                    AppLog.log("response:$response")

                    // A JsonSyntaxException is only printed, so malformed JSON falls through to
                    // the same null check and error report as an unparseable reply.
                    var resultData: BaseInfo<String?>? = null
                    try {
                        resultData = Gson().fromJson(response, object : TypeToken<BaseInfo<String?>>() {}.type)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                    if (resultData == null) {
                        reportAuthError("response解析错误")
                        return
                    }

                    val code = resultData.code
                    if ("0" != code) {
                        reportAuthError("AppKey校验失败")
                        return
                    }

                    // The flag is set before keyChecked runs, so the continuation sees the
                    // authenticated state.
                    ConfigState.appKeyAuthEnabled = true
                    keyChecked?.invoke()
                    AppLog.log("AppKey校验成功")
                }
            })
    }

    @JvmStatic
    fun reportRequestError(detail: String?) {
        val errorMessage = String.format("请求失败，%s", detail)
        BleConfigProtocol.notifyResult(10003, errorMessage)
    }

    @JvmStatic
    fun reportAuthError(detail: String?) {
        val errorMessage = String.format("认证错误，%s", detail)
        BleConfigProtocol.notifyResult(10004, errorMessage)
    }
}
