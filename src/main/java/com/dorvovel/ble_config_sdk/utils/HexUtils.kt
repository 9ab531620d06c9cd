/*
 * Converts between text, bytes and uppercase hex with two digits per byte.
 */
package com.dorvovel.ble_config_sdk.utils

import com.dorvovel.ble_config_sdk.extension.StringExt

/**
 * 十六进制字符串、字节与文本之间的转换
 */
object HexUtils {
    /** 文本的 UTF-8 字节 */
    @JvmStatic
    fun toBytes(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    /** 字节转十六进制字符串，每字节两位 */
    @JvmStatic
    fun toHex(bytes: ByteArray?): String? = bytes?.joinToString("") { toHexByte(it.toInt()) }

    /** 一个字节（取低 8 位）的两位十六进制 */
    @JvmStatic
    fun toHexByte(value: Int): String = String.format("%02X", value and 0xFF)

    /** 整数的十六进制，补足为整字节 */
    @JvmStatic
    fun intToHex(value: Int): String {
        // Negative values come out as eight digits of two's complement; for example, -1 gives
        // FFFFFFFF.
        val hex = Integer.toHexString(value).uppercase()
        // An odd digit count gets a leading zero: 500 gives 1F4, returned as 01F4.
        return if (hex.length % 2 == 0) hex else "0$hex"
    }

    /** 十六进制字符串中第 index 个字节的值，越界时为 null */
    @JvmStatic
    fun hexByteAt(hex: String, index: Int): Int? =
        StringExt.safeSubstring(hex, index * 2, index * 2 + 2).toIntOrNull(16)

    /** value 第 position 位（0 为最低位） */
    @JvmStatic
    fun bit(value: Int, position: Int): Int = value shr position and 1

    /**
     * Takes hex digits in either case; length/2 rounds down, so a trailing odd digit is ignored,
     * and a non-hex pair throws NumberFormatException. For example, 0aFF gives the bytes 10 and
     * -1.
     */
    @JvmStatic
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @JvmStatic
    fun toAscii(bytes: ByteArray): String = String(bytes, Charsets.US_ASCII)

    @JvmStatic
    fun hexToAscii(hex: String): String = toAscii(hexToBytes(hex))
}
