package com.dorvovel.ble_config_sdk.utils

import com.dorvovel.ble_config_sdk.config.ConfigState
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 会话加解密：AES/ECB/PKCS5Padding，密钥为 sessionTokenA 的字节
 */
object CipherProvider {
    /**
     * mode 1 加密，2 解密；尚无会话密钥时返回 null
     */
    @JvmStatic
    fun getCipher(mode: Int): Cipher? {
        val token = ConfigState.sessionTokenA
        if (token.isNullOrEmpty()) return null
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(HexUtils.hexToBytes(token), "AES"))
        return cipher
    }
}
