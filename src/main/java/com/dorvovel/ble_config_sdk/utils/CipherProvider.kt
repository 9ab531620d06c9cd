/*
 * Builds a new AES/ECB/PKCS5Padding Cipher on each call from ConfigState.sessionKey, a hex string
 * turned into the key bytes; returns null while no session key is set. Thirty-two hex digits give
 * a 16-byte AES key.
 */
package com.dorvovel.ble_config_sdk.utils

import com.dorvovel.ble_config_sdk.config.ConfigState
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 会话加解密：AES/ECB/PKCS5Padding，密钥为 sessionKey 的字节
 */
object CipherProvider {
    /**
     * mode 为 Cipher.ENCRYPT_MODE 加密，Cipher.DECRYPT_MODE 解密；尚无会话密钥时返回 null
     */
    @JvmStatic
    fun getCipher(mode: Int): Cipher? {
        val token = ConfigState.sessionKey
        if (token.isNullOrEmpty()) return null
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(mode, SecretKeySpec(HexUtils.hexToBytes(token), "AES"))
        return cipher
    }
}
