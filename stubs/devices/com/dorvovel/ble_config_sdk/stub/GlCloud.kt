/*
 * Stand-in for the vendor's cloud: an HTTP server on the loopback at a free port (the JDK's
 * com.sun.net.httpserver). /jinduan/checkAppSDKkey always refuses: it is the SDK's licence check and no
 * key passes it. /jinduan/bleKeyP does the real work: from random, mac and sn it makes the session key
 * bleSHA256 = hex SHA-256(random+mac+sn) and cipherAes128 = hex AES-128 of those 32 bytes under the
 * factory key that it shares with the device stand-in.
 */
package com.dorvovel.ble_config_sdk.stub

import com.google.gson.Gson
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class GlCloud(private val factoryKey: ByteArray) : AutoCloseable {
    /** One request as it reached the cloud. */
    class Request(val path: String, val headers: Headers, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/jinduan/checkAppSDKkey") { answer(it) { mapOf("code" to "10004", "success" to false, "msg" to "appKey refused") } }
        server.createContext("/jinduan/bleKeyP") { answer(it, ::bleKey) }
        server.start()
    }

    private fun bleKey(body: Map<*, *>?): Map<String, Any> {
        val random = body?.get("random") as? String
        val mac = body?.get("mac") as? String
        val sn = body?.get("sn") as? String
        if (random.isNullOrEmpty() || mac.isNullOrEmpty() || sn.isNullOrEmpty()) {
            return mapOf("code" to "10001", "success" to false, "msg" to "random, mac and sn are required")
        }
        val sha = MessageDigest.getInstance("SHA-256").digest((random + mac + sn).toByteArray())
        val aes = Cipher.getInstance("AES/ECB/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(factoryKey, "AES"))
        val data = mapOf("sn" to sn, "mac" to mac, "random" to random, "bleSHA256" to hex(sha), "cipherAes128" to hex(aes.doFinal(sha)))
        return mapOf("code" to "0", "success" to true, "data" to data)
    }

    private fun answer(exchange: HttpExchange, reply: (Map<*, *>?) -> Map<String, Any>) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add(Request(exchange.requestURI.path, exchange.requestHeaders, body))
        val json = gson.toJson(reply(runCatching { gson.fromJson(body, Map::class.java) }.getOrNull())).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, json.size.toLong())
        exchange.responseBody.use { it.write(json) }
    }

    override fun close() = server.stop(0)

    companion object {
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
