/*
 * Sends signed JSON POST requests and hands the outcome to a ResponseCallback. When post is called
 * on the main thread, it re-dispatches itself to ThreadPools.executor, so the blocking connection
 * work runs on a worker thread. It serializes the header map as the JSON body and derives
 * Content-MD5 and an HMAC-SHA1 Authorization value from ConfigState's apiKey and apiSecret. It
 * then writes the body and reads the whole response. Successful responses and thrown exceptions
 * are delivered through postResponse and postFailure on a main-looper Handler.
 */
package com.dorvovel.ble_config_sdk.http

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.utils.HexUtils
import com.dorvovel.ble_config_sdk.utils.MainThreadChecker
import com.dorvovel.ble_config_sdk.utils.ThreadPools
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object HttpClient {
    /**
     * The Handler is created on first use and bound to the main looper, so every posted callback
     * runs on the main thread.
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * An empty or null url returns without ever invoking the callback. The header map becomes the
     * request body rather than HTTP headers, and content is only appended to the signed string.
     */
    fun post(url: String?, header: Map<String, String>?, content: String?, callback: ResponseCallback) {
        if (url.isNullOrEmpty()) {
            return
        }

        // 检查当前线程是否是主线程
        if (MainThreadChecker.isMainThread()) {
            // On a pool thread the main-thread check is false, so the re-entered call proceeds to
            // the request. If execute throws, the error is only printed and the callback never
            // fires.
            val task = Runnable { post(url, header, content, callback) }
            try {
                ThreadPools.executor.execute(task)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }

        val urlConn = URL(url).openConnection() as HttpURLConnection
        // 确定请求方式：post
        urlConn.requestMethod = "POST"
        // 允许输出流
        urlConn.doOutput = true
        // 不允许使用缓存
        urlConn.useCaches = false
        // 请求内容类型
        urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // 设置Date
        val calendar = Calendar.getInstance()
        // Using Locale.US keeps day and month names in English on any device, for example "Mon, 3
        // Jun 2024 08:05:09 GMT". The same string is signed and sent as the Date header.
        val sdf =
            SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val requestTime = sdf.format(calendar.time)
        // req
        val requestBody: String? = if (header == null) null else JSONObject(header).toString()
        // 有报文取报文的md5，没报文留空
        var contentMD5 = ""
        // Content-MD5 is the Base64 of the MD5 digest over HexUtils.toBytes(requestBody). It stays
        // empty when there is no body.
        if (!requestBody.isNullOrEmpty()) {
            try {
                val md5 = MessageDigest.getInstance("MD5")
                md5.update(HexUtils.toBytes(requestBody))
                contentMD5 = Base64.encodeToString(md5.digest(), Base64.NO_WRAP)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
        }
        // 计算签名
        var authorization = ""
        if (header != null) {
            val apikey: String = ConfigState.apiKey
            val apiSecret: String = ConfigState.apiSecret

            // 拼装要进行摘要计算的字符串，结尾不带\n
            val builder = StringBuilder()
            // The signed text is "POST\n" + contentMD5 + "application/json\n" + requestTime, with
            // no newline between the MD5 and the content type.
            var signParts = arrayOf("POST", "\n", contentMD5, "application/json", "\n", requestTime)
            for (s in signParts) {
                builder.append(s)
            }

            // 带附加参数
            if (!content.isNullOrEmpty()) {
                // For a content of "/jinduan/checkAppSDKkey", the signed text ends with the date,
                // then "\n/jinduan/checkAppSDKkey".
                signParts = arrayOf("\n", content)
                for (s in signParts) {
                    builder.append(s)
                }
            }
            val stringToSign = builder.toString()
            var signature = ""
            // If key setup or the MAC fails, signature stays empty and the header is still sent as
            // "API " + apikey + ":".
            try {
                val secret = HexUtils.toBytes(apiSecret)
                val signingKey = SecretKeySpec(secret, "HmacSHA1")
                val mac = Mac.getInstance("HmacSHA1")
                mac.init(signingKey)
                val rawHmac = mac.doFinal(HexUtils.toBytes(stringToSign))
                signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // 拼装Authorization的值
            val authBuilder = StringBuilder()
            val authParts = arrayOf("API ", apikey, ":", signature)
            for (s in authParts) {
                authBuilder.append(s)
            }
            authorization = authBuilder.toString()
        }
        urlConn.setRequestProperty("Authorization", authorization)
        urlConn.setRequestProperty("Content-MD5", contentMD5)
        urlConn.setRequestProperty("Date", requestTime)
        // Connect and read each time out after 30 seconds.
        urlConn.connectTimeout = 30000
        urlConn.readTimeout = 30000

        var outputStream: OutputStream? = null
        var inputStream: InputStream? = null
        var outputByteArray: ByteArrayOutputStream? = null

        //获取响应字节流信息
        try {
            // A failed connect is only logged. Accessing the output or input stream below triggers
            // the connection again, and anything thrown there goes to postFailure.
            urlConn.connect()
        } catch (e: Exception) {
            Log.d("HttpHelper", "请检查网络是否连接")
        }

        try {
            if (!requestBody.isNullOrEmpty()) {
                outputStream = urlConn.outputStream
                // 写入输出流
                outputStream.write(HexUtils.toBytes(requestBody))
                outputStream.flush()
            }

            // HttpURLConnection throws here for error statuses such as 4xx and 5xx, so those reach
            // postFailure. The non-200 branch below calls handleBleKeyFailure directly on the
            // worker thread, not through mainHandler.
            inputStream = urlConn.inputStream

            //检查网络状态码是否200
            if (urlConn.responseCode != 200) {
                // 请检查网络是否连接
                callback.handleBleKeyFailure(ConnectException())
            } else {
                outputByteArray = ByteArrayOutputStream()
                // The response is read in 1024-byte chunks until read returns -1, then the whole
                // body is decoded as UTF-8.
                val buffer = ByteArray(1024)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputByteArray.write(buffer, 0, len)
                }
                // 解析回调数据
                val result = String(outputByteArray.toByteArray(), Charsets.UTF_8)
                postResponse(callback, result)
            }
            urlConn.disconnect()

        } catch (e: Exception) {
            e.printStackTrace()
            postFailure(callback, e)
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
                outputByteArray?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Posts the callback to the main thread and returns the Boolean from Handler.post, which is
     * false if the message could not be queued.
     */
    fun postResponse(callback: ResponseCallback, result: String?) =
        mainHandler.post(Runnable {
            callback.handleBleKeyResponse(result)
        })

    /**
     * Delivers the exception to handleBleKeyFailure on the main thread in the same way as
     * postResponse.
     */
    fun postFailure(callback: ResponseCallback, e: Exception) =
        mainHandler.post(Runnable {
            callback.handleBleKeyFailure(e)
        })

}
