/*
 * Drives GlCertifyManager end to end under Robolectric against a local GlCloud, which records
 * requests, and GlDevice objects. Each ResponseCallback answer becomes a string in results,
 * consumed in arrival order. Every test starts from setUp's state: the cloud URL is set, the
 * licence flag is off, and init has run with an empty app key. tearDown releases the SDK and waits
 * for the pool, so no answer leaks into the next test.
 */
package com.dorvovel.ble_config_sdk

import android.os.Looper
import android.util.Base64
import com.dorvovel.ble_config_sdk.config.ConfigState
import com.dorvovel.ble_config_sdk.config.GlCertifyConfig
import com.dorvovel.ble_config_sdk.config.GlCertifyManager
import com.dorvovel.ble_config_sdk.http.HttpConfig
import com.dorvovel.ble_config_sdk.listener.ResponseCallback
import com.dorvovel.ble_config_sdk.stub.GlCloud
import com.dorvovel.ble_config_sdk.stub.GlDevice
import com.dorvovel.ble_config_sdk.utils.BleConfigProtocol
import com.dorvovel.ble_config_sdk.utils.BleWriter
import com.dorvovel.ble_config_sdk.utils.ThreadPools
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlCertifyManagerTest {
    /**
     * Sixteen bytes, shared by the cloud and the devices built with it; reportsDeviceErrors builds
     * one device with another key and expects 10002.
     */
    private val factoryKey = "factory-key-16b!".toByteArray()
    private val cloud = GlCloud(factoryKey)
    private val results = mutableListOf<String>()
    private val callback = object : ResponseCallback {
        override fun onSuccess(code: Int, sn: String?) {
            results.add("success $code $sn")
        }

        override fun onFail(code: Int) {
            results.add("fail $code")
        }
    }

    @Before
    fun setUp() {
        HttpConfig.baseUrl = cloud.baseUrl
        // Clears ConfigState values that an earlier test may have left in the singleton before the
        // fresh init.
        ConfigState.appKeyAuthEnabled = false
        ConfigState.responseCallback = null
        init("")
    }

    @After
    fun tearDown() {
        GlCertifyManager.release()
        // Requests still in flight end here, so that no late result reaches the next test.
        val pool = ThreadPools.executor as ThreadPoolExecutor
        // The first idle runs queued main-thread work; after the pool drains, the second delivers
        // whatever the finished tasks posted back.
        shadowOf(Looper.getMainLooper()).idle()
        waitUntil { pool.completedTaskCount == pool.taskCount }
        shadowOf(Looper.getMainLooper()).idle()
        cloud.close()
    }

    private fun init(appKey: String) {
        GlCertifyConfig.Builder().appKey(appKey).apiKey("api-key").apiSecret("api-secret").logEnable(true)
            .init(RuntimeEnvironment.getApplication())
    }

    /** Behind the licence check: the test's own call passes it. */
    private fun startBehindLicence(bleName: String = "GL-DEVICE") {
        // Setting the flag directly is what lets device tests go on to Bluetooth without a cloud
        // licence answer.
        ConfigState.appKeyAuthEnabled = true
        GlCertifyManager.startConfigNetwork(bleName, "home-wifi", "secret pass,1", callback)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // A 10 s real-time limit; idle() runs only the tasks already due, so virtual time
            // stays where it is unless a test advances it.
            check(System.currentTimeMillis() < deadline) { "timed out; results: $results" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun awaitResult(): String {
        waitUntil { results.isNotEmpty() }
        return results.removeAt(0)
    }

    @Test
    fun licenceCheckRefusesAndSignsTheRequest() {
        // With setUp's empty app key the call ends in 10000.
        GlCertifyManager.startConfigNetwork("GL-DEVICE", "home-wifi", "pass", callback)
        assertEquals("fail 10000", awaitResult())

        init("app-key")
        GlCertifyManager.startConfigNetwork("GL-DEVICE", "home-wifi", "pass", callback)
        // With app-key the check ends in 10004, and the licence flag stays false.
        assertEquals("fail 10004", awaitResult())
        assertFalse(ConfigState.appKeyAuthEnabled)

        val request = cloud.requests.first()
        assertEquals("/jinduan/checkAppSDKkey", request.path)
        // Rebuilds the signature independently. Content-MD5 is Base64 of the body's MD5.
        // Authorization is API, the api key and Base64 of HmacSHA1, keyed with api-secret, over
        // POST, then the MD5 directly followed by application/json, then the Date header and the
        // path, joined by newlines.
        val md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(request.body.toByteArray()), Base64.NO_WRAP)
        assertEquals(md5, request.headers.getFirst("Content-MD5"))
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("api-secret".toByteArray(), "HmacSHA1")) }
        val signed = "POST\n${md5}application/json\n${request.headers.getFirst("Date")}\n/jinduan/checkAppSDKkey"
        val signature = Base64.encodeToString(mac.doFinal(signed.toByteArray()), Base64.NO_WRAP)
        assertEquals("API api-key:$signature", request.headers.getFirst("Authorization"))
    }

    @Test
    fun configuresTheDeviceBehindTheLicence() {
        val device = GlDevice("GL-DEVICE", factoryKey)
        startBehindLicence()
        assertEquals("success 200 ${device.sn}", awaitResult())
        assertEquals("home-wifi", device.ssid)
        assertEquals("secret pass,1", device.password)
        assertFalse(shadowOf(device.gatt).isConnected)

        // An empty Bluetooth name ends in 10001.
        startBehindLicence(bleName = "")
        assertEquals("fail 10001", awaitResult())
    }

    @Test
    fun renegotiatesTheVersionAndIgnoresLogFrames() {
        // The SDK starts at version 1 while the device uses 0; success leaving the version at 0
        // shows the switch, and the empty results afterwards show that the log frame produced no
        // answer.
        BleConfigProtocol.protocolVersion = 1
        val device = GlDevice("GL-DEVICE", factoryKey, version = 0).apply { sendLogFrame = true }
        startBehindLicence()
        assertEquals("success 200 ${device.sn}", awaitResult())
        assertEquals(0, BleConfigProtocol.protocolVersion)
        assertTrue(results.isEmpty())
    }

    @Test
    fun reportsDeviceErrors() {
        GlDevice("GL-DEVICE", "another-factory!".toByteArray())
        startBehindLicence()
        assertEquals("fail 10002", awaitResult())

        GlDevice("GL-DEVICE", factoryKey).routerAnswer = "+ROUTER:ERROR"
        startBehindLicence()
        assertEquals("fail 10006", awaitResult())

        val silent = GlDevice("GL-DEVICE", factoryKey).apply { routerAnswer = null }
        startBehindLicence()
        waitUntil { silent.ssid != null }
        // The device has the credentials but never answers; 7 s of virtual time makes the SDK end
        // with 10005.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        assertEquals("fail 10005", awaitResult())

        startBehindLicence(bleName = "NO-SUCH-DEVICE")
        // No device advertises this name, so 6 virtual seconds let the scan run out, also with
        // 10005.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("fail 10005", awaitResult())
    }

    @Test
    fun stopAndReleaseLeaveNoConnection() {
        val device = GlDevice("GL-DEVICE", factoryKey)
        startBehindLicence()
        // Stopping right after start clears the device and closes its GATT, and 10 virtual seconds
        // with no answer show that no timeout outlives the stop.
        GlCertifyManager.stopConfigNetwork()
        waitUntil { BleWriter.currentDevice == null }
        assertTrue(shadowOf(device.gatt).isClosed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(results.isEmpty())

        startBehindLicence()
        waitUntil { BleWriter.currentDevice?.isConnected == true }
        // release() clears the device at once, so the asserts need no wait.
        GlCertifyManager.release()
        assertNull(BleWriter.currentDevice)
        assertTrue(shadowOf(device.gatt).isClosed)
    }
}
