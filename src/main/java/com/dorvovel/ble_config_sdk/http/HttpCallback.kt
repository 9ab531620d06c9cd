/*
 * Handles the reply to a key request. It validates the BaseInfo<BleKeyInfo> wrapper, stores the
 * two returned keys in ConfigState, then builds a command 0x11 frame carrying the cipher and
 * writes it to the device through BleWriter. Each validation failure reports through
 * AppKeyVerifier.reportAuthError and returns before anything is stored or written. Request
 * failures go to AppKeyVerifier.reportRequestError.
 */
package com.dorvovel.ble_config_sdk.http

import com.dorvovel.ble_config_sdk.bean.BaseInfo
import com.dorvovel.ble_config_sdk.bean.BleKeyInfo
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.log.AppLog
import com.dorvovel.ble_config_sdk.utils.BleConfigProtocol
import com.dorvovel.ble_config_sdk.utils.BleWriter
import com.dorvovel.ble_config_sdk.utils.HexUtils
import com.google.gson.Gson

internal class HttpCallback : ResponseCallback {
    override fun handleBleKeyFailure(failException: Exception) {
        failException.printStackTrace()
        AppKeyVerifier.reportRequestError(failException.message)
    }

    override fun handleBleKeyResponse(response: String?) {
        // 校验数据
        val resultData: BaseInfo<BleKeyInfo>? =
            Gson().fromJson(response, BleKeyInfoType().type)
        // Gson returns null for a null or empty response string, so an empty reply is reported
        // here.
        if (resultData == null) {
            AppKeyVerifier.reportAuthError("response解析错误")
            return
        }
        val code = resultData.code
        if ("0" != code) {
            AppKeyVerifier.reportAuthError("code:$code")
            return
        }
        val data = resultData.data
        if (data == null) {
            AppKeyVerifier.reportAuthError("data为空")
            return
        }

        val bleSha256 = data.bleSHA256
        val cipherAes128 = data.cipherAes128
        // Both values must be non-empty; if either is missing, neither is stored and nothing is
        // sent.
        if (bleSha256.isNullOrEmpty() || cipherAes128.isNullOrEmpty()) {
            AppKeyVerifier.reportAuthError("密钥为空")
            return
        }

        AppLog.log("BleKey获取成功")
        // Both are stored before the write, and sessionCipher is the payload sent below.
        ConfigState.sessionKey = bleSha256
        ConfigState.sessionCipher = cipherAes128

        AppLog.log("发送 CMD 0x11")

        val header = BleConfigProtocol.buildHeader(false)
        val sessionCMD = 0x11
        val commandAsHex = BleConfigProtocol.buildCodeHex(sessionCMD)
        val token = ConfigState.sessionCipher
        val builder = StringBuilder()
        // When protocolVersion is above 0, the payload starts with HexUtils.intToHex(3) ahead of
        // the token; at version 0 the token is sent alone.
        if (BleConfigProtocol.protocolVersion > 0) {
            val cryptParam: String = HexUtils.intToHex(3)
            builder.append(cryptParam)
        }
        builder.append(token)
        val message: String = builder.toString()
        val lengthHex = BleConfigProtocol.buildLengthHex(message)
        // The frame is laid out as header, command hex, a literal "00", the length from
        // buildLengthHex(message), and then the message itself.
        val fullHex = header +
            commandAsHex +
            "00" +
            lengthHex +
            message

        // 向设备写入数据
        BleWriter.write(fullHex)
    }
}
