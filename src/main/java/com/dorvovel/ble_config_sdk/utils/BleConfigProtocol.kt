/*
 * Runs the phone side of a Bluetooth LE Wi-Fi provisioning exchange by building hex frames for
 * BleWriter and parsing the device's notifications in handleResponse. The phone first sends CMD
 * 0x10 unencrypted. Its reply supplies a random value, a MAC and a serial number, which are posted
 * to the key endpoint. A CMD 0x11 reply of 1 starts ConfigTimeoutTimer, whose ticks resend the
 * encrypted ssid/password command. A CMD 0x02 reply containing "+ROUTER:OK" reports 200. Version,
 * sequence counter, serial number and timer are shared object state, and every outcome goes
 * through notifyResult on the main thread.
 */
package com.dorvovel.ble_config_sdk.utils

import android.bluetooth.BluetoothGattCharacteristic
import android.os.CountDownTimer
import com.dorvovel.ble_config_sdk.bluetooth.ble.BleHandlers
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.config.GlCertifyManager
import com.dorvovel.ble_config_sdk.extension.StringExt
import com.dorvovel.ble_config_sdk.http.HttpCallback
import com.dorvovel.ble_config_sdk.http.HttpClient
import com.dorvovel.ble_config_sdk.http.HttpConfig
import com.dorvovel.ble_config_sdk.log.AppLog
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException

object BleConfigProtocol {
    // 协议版本号 0-7
    internal var protocolVersion = 1

    // Header 第 4 位取值与是否加密的对应关系
    private val flagValues = hashMapOf(
        0 to false,
        1 to true,
    )

    /**
     * Created lazily by startTimeout and reused across runs; sendRouterConfig cancels it when
     * encryption fails.
     */
    internal var timeoutTimer: ConfigTimeoutTimer? = null
    internal var timeoutArmed = false
    /**
     * Supplies the 4-bit sequence number placed in the low nibble of every header.
     */
    private val sequence = AtomicInteger(0)
    /**
     * Filled from the CMD 0x10 reply and handed to onSuccess when provisioning succeeds.
     */
    private var deviceSn: String? = null

    /**
     * 发送配网指令: HEADER + CODE + REV + LENGTH + DATA
     */
    private fun sendRouterConfig() {
        AppLog.info("发送配网指令")
        // The whole command text is encrypted. A null or empty byte result, a missing cipher or an
        // empty hex result all fall through to the 10002 failure below.
        val data = String.format("AT+TEST=ROUTER,%s,%s", ConfigState.ssid, ConfigState.password)
        //拼装报文
        val dataBytes = HexUtils.toBytes(data)
        val encryptedBody = if (dataBytes != null && dataBytes.isNotEmpty()) {
            val cipher = CipherProvider.getCipher(Cipher.ENCRYPT_MODE)
            if (cipher == null) {
                null
            } else {
                HexUtils.toHex(cipher.doFinal(dataBytes))
            }
        } else {
            null
        }
        if (encryptedBody.isNullOrEmpty()) {
            // Cancelling first stops further timer ticks from resending a command that cannot be
            // encrypted.
            timeoutTimer?.cancel()
            this.notifyResult(10002, "配网指令加密失败")
            return
        }
        //组装Header数据
        val header = buildHeader(true)
        //组装code数据
        val codeHex = buildCodeHex(2)
        //组装Rev数据
        val revHex = "00"
        //组装Length数据
        val lengthHex = buildLengthHex(encryptedBody)
        //拼接Data数据
        val sendData = "$header$codeHex$revHex$lengthHex$encryptedBody"
        // One hex string: header byte (encrypt flag set), code 0x02, reserved 00, byte length,
        // ciphertext.
        BleWriter.write(sendData)
    }

    /**
     * 发送 CMD 0x10 请求
     */
    internal fun sendKeyRequest() {
        AppLog.info("发送 CMD 0x10")
        // The one-byte payload is built from the value 1 and sent without encryption under code
        // 0x10.
        val data = HexUtils.toHexByte(1)
        //组装Header数据
        val header = buildHeader(false)
        //组装code数据
        val codeHex = buildCodeHex(16)
        //组装Rev数据
        val revHex = "00"
        //组装Length数据
        val lengthHex = buildLengthHex(data)
        //拼接Data数据
        val sendData = "$header$codeHex$revHex$lengthHex$data"
        BleWriter.write(sendData)
    }

    /**
     * Header byte layout: bits 5-7 version, bit 4 encrypt flag, bits 0-3 sequence. With version 1,
     * encrypted and sequence 3, this gives 0x20 or 0x10 or 0x03 = 0x33.
     */
    internal fun buildHeader(encrypted: Boolean): String {
        // 构造 Header
        val cmdEncryptFlag = flagValues.entries.firstOrNull { it.value == encrypted }?.key ?: 0
        val cmdVersion = protocolVersion shl 5
        val cmdEncrypt = cmdEncryptFlag shl 4
        // Successive calls return 0 through 15. When the stored value reaches 16, the call returns
        // 0 and stores 1, so the next call returns 1.
        val cmdSequence: Int = if (sequence.get() > 15) {
            sequence.set(1)
            0
        } else {
            sequence.getAndIncrement()
        }
        return HexUtils.toHexByte(cmdEncrypt or cmdVersion or cmdSequence)
    }

    /**
     * Converts a hex string to its byte count; "0A1B" gives 2, and a null or empty string gives 0.
     */
    internal fun buildLengthHex(data: String?): String {
        val dataLength: Int = if (data.isNullOrEmpty()) {
            0
        } else {
            data.length / 2 //是否为Hex格式数据
        }
        return HexUtils.toHexByte(dataLength) //长度
    }

    @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
    fun handleResponse(characteristic: BluetoothGattCharacteristic?) {
        if (ConfigState.checkStopConfigNetwork(false)) {
            return
        }
        //解析返回值
        val returnedBytes = characteristic?.value
        if (returnedBytes == null) {
            this.notifyResult(10002, "设备返回值为空")
            return
        }
        val hexReturnedData = HexUtils.toHex(returnedBytes)
        if (hexReturnedData.isNullOrEmpty()) {
            this.notifyResult(10002, "设备返回值为空")
            return
        }
        AppLog.info("hexReturnedData: $hexReturnedData")
        //获取Header
        val header0 = HexUtils.hexByteAt(hexReturnedData, 0)
        val header1 = HexUtils.hexByteAt(hexReturnedData, 1)
        val header2 = HexUtils.hexByteAt(hexReturnedData, 2)
        val header3 = HexUtils.hexByteAt(hexReturnedData, 3)
        if (header0 != null && header1 != null && header2 != null && header3 != null) {
            //获取 payload
            val payloadStartIndex = 8
            // The payload starts after the four header bytes (hex char 8). With header3 = 5, it
            // spans chars 8 to 18, which is five bytes.
            val payLoadEndIndex = (header3 + 4) * 2
            val payload = StringExt.safeSubstring(hexReturnedData, payloadStartIndex, payLoadEndIndex)
            //开始校验报文
            //校验传送方向, 须为 1
            val sendFlag = HexUtils.bit(header1, 7)
            if (sendFlag != 1) {
                this.notifyResult(10002, "$sendFlag:$sendFlag 传送方向错误")
                return
            }
            //应答标志, 非 0 表示设备错误应答
            val answerFlag = HexUtils.bit(header1, 6)
            if (answerFlag != 0) {
                //设备返回消息错误
                if (payload.toInt(16) == 34) {
                    AppLog.info("payload:$payload 版本信息不支持")
                    //版本不支持,使用  header0[5-7] 位置的版本号重新发起
                    protocolVersion = header0 shr 5 and 0x7
                    sendKeyRequest()
                    return
                }
                this.notifyResult(10002, "answerFlag:$answerFlag 设备错误应答$payload")
                return
            }
            //命令
            val cmd = header1 and 0x3F
            // 0x03 当前回复为日志
            if (cmd == 3) {
                AppLog.info("当前回复为日志")
                return
            }
            //加密标志
            val encryptFlag = HexUtils.bit(header0, 4)
            var plainPayload = payload
            val isCipher = flagValues[encryptFlag] ?: false
            if (isCipher) {
                //解密
                val cipher = if (payload.isNotEmpty()) CipherProvider.getCipher(Cipher.DECRYPT_MODE) else null
                val decryptedBytes = cipher?.doFinal(HexUtils.hexToBytes(payload))
                if (decryptedBytes != null) {
                    //需要转码
                    val decoded = if (cmd == 2) HexUtils.toAscii(decryptedBytes) else HexUtils.toHex(decryptedBytes)
                    if (!decoded.isNullOrEmpty()) {
                        plainPayload = decoded
                    }
                }
                AppLog.info("解密payload")
            }
            AppLog.info("payload:$plainPayload")
            // 业务逻辑...
            when (cmd) {
                2 -> {
                    AppLog.info("解析配网指令 payload:$plainPayload")
                    // 配网指令下发回复
                    if (!plainPayload.contains("+ROUTER:OK", true)) {
                        this.notifyResult(10006, "配网指令下发回复错误")
                        return
                    }
                    this.notifyResult(200, null)
                }

                16 -> {
                    AppLog.info("解析 CMD 0x10 payload:$plainPayload")
                    // With version above 0, the first character is skipped. For version 1: random
                    // is chars 1-17, mac is 17-33, and sn runs from 33 up to index header3.
                    val asciiContent = HexUtils.hexToAscii(plainPayload)
                    // 协议版本大于 0 时内容从第 1 位开始
                    val offset = if (protocolVersion > 0) 1 else 0
                    //随机数
                    val randEnd = offset + 16
                    val rand = StringExt.safeSubstring(asciiContent, offset, randEnd)
                    //mac
                    val macEnd = randEnd + 16
                    val payloadMac = StringExt.safeSubstring(asciiContent, randEnd, macEnd)
                    //设备Sn
                    val sn = StringExt.safeSubstring(asciiContent, macEnd, header3)

                    deviceSn = sn
                    AppLog.info("获取 BleKey")
                    val map = hashMapOf<String, String>()
                    map["random"] = rand
                    map["mac"] = payloadMac
                    map["sn"] = sn
                    // The request carries random, mac and sn, and the reply is handled by the
                    // HttpCallback passed here.
                    HttpClient.post(HttpConfig.baseUrl + "/jinduan/bleKeyP", map, "/jinduan/bleKeyP", HttpCallback())
                }

                17 -> {
                    AppLog.info("解析 CMD 0x11 payload:$plainPayload")
                    // The payload must parse as hex value 1, for example "01"; any other value
                    // fails with 10002.
                    if (plainPayload.toInt(16) != 1) {
                        this.notifyResult(10002, "$plainPayload:$plainPayload cipher 验证错误")
                        return
                    }
                    // Starts the timer whose ticks send the router configuration.
                    startTimeout()
                }

                else -> {}
            }
        } else {
            this.notifyResult(10002, "Header 解析异常")
        }
    }

    /**
     * 命令码
     */
    internal fun buildCodeHex(code: Int): String {
        return HexUtils.toHexByte(code)
    }

    /**
     * Runs for 6 s with a 2 s interval. Android ticks once at start and then about every 2 s,
     * giving roughly three sends before onFinish reports 10005.
     */
    class ConfigTimeoutTimer :
        CountDownTimer(6000L, 2000L) {
        override fun onTick(millisUntilFinished: Long) {
            sendRouterConfig()
        }

        override fun onFinish() {
            notifyResult(10005, null)
        }
    }

    /**
     * Reposts itself to the main handler so callbacks always run on the main thread. Code 200
     * calls onSuccess with deviceSn and other codes call onFail. Logging and
     * GlCertifyManager.release run even when checkStopConfigNetwork(true) suppresses the callback.
     */
    internal fun notifyResult(code: Int, data: String?) {
        if (!MainThreadChecker.isMainThread()) {
            BleHandlers.mainHandler().post { notifyResult(code, data) }
            return
        }
        if (!ConfigState.checkStopConfigNetwork(true)) {
            val callback = ConfigState.responseCallback
            if (code == 200) {
                AppLog.info("配网成功 SN:$deviceSn")
                if (callback != null) {
                    callback.onSuccess(code, deviceSn)
                }
            } else if (callback != null) {
                callback.onFail(code)
            }
        }

        if (!data.isNullOrEmpty()) {
            val msg = "$code $data"
            AppLog.error(msg)
        }
        //释放资源
        GlCertifyManager.release()
    }

    /**
     * Like notifyResult, this moves itself to the main thread. It reuses one timer, and calling
     * start again restarts the countdown.
     */
    private fun startTimeout() {
        if (!MainThreadChecker.isMainThread()) {
            BleHandlers.mainHandler().post { startTimeout() }
            return
        }
        if (timeoutTimer == null) {
            timeoutTimer = ConfigTimeoutTimer()
        }
        timeoutArmed = true
        timeoutTimer!!.start()
    }
}
