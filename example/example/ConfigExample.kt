/*
 * The example: both SDKs called as an app calls them, in their Android host (here Robolectric), with the
 * stand-ins from stubs/ as the vendor's cloud, the GL device and the XM device. It prints every callback
 * it gets and asserts nothing; `mvn test` does not run it. The README gives the command.
 */
package example

import android.bluetooth.BluetoothDevice
import android.os.Looper
import com.dorvovel.ble_config_sdk.config.GlCertifyConfig
import com.dorvovel.ble_config_sdk.config.GlCertifyManager
import com.dorvovel.ble_config_sdk.http.HttpConfig
import com.dorvovel.ble_config_sdk.listener.ResponseCallback
import com.dorvovel.ble_config_sdk.stub.GlCloud
import com.dorvovel.ble_config_sdk.stub.GlDevice
import com.xm.javalib.Callback
import com.xm.javalib.FailedState
import com.xm.javalib.UDPManager
import com.xm.javalib.XmConfiger
import com.xm.javalib.stub.XmDevice
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigExample {
    /**
     * Sixteen bytes, handed to both GlCloud and GlDevice so that the two share one key.
     */
    private val factoryKey = "factory-key-16b!".toByteArray()
    /**
     * A loopback broadcast address, so UDP from both UDPManager and XmDevice stays on this
     * machine.
     */
    private val loopbackBroadcast = "127.255.255.255"

    /** Runs the app's main looper, its clock at about the real pace, until done or 30 s. */
    private fun runUntil(done: () -> Boolean) {
        // A 30 s real-time cap, so a run that never finishes still ends; each turn advances
        // virtual time 10 ms and sleeps 10 ms, keeping Handler timeouts near real time.
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        // Run with -Dssid and -Dpassword to send other credentials.
        val ssid = System.getProperty("ssid") ?: "home-wifi"
        val password = System.getProperty("password") ?: "pass-1234"
        val context = RuntimeEnvironment.getApplication()

        // use closes the cloud when the block ends, after both GL answers arrive or the wait runs
        // out.
        GlCloud(factoryKey).use { cloud ->
            HttpConfig.baseUrl = cloud.baseUrl
            // Built but not kept: the SDK reaches it only through the Bluetooth name GL-DEVICE.
            GlDevice("GL-DEVICE", factoryKey)
            GlCertifyConfig.Builder().appKey("my-app-key").apiKey("my-api-key").apiSecret("my-api-secret").init(context)
            var answers = 0
            // onSuccess and onFail both count, since either one ends a GL answer.
            GlCertifyManager.startConfigNetwork("GL-DEVICE", ssid, password, object : ResponseCallback {
                override fun onSuccess(code: Int, sn: String?) {
                    println("GL onSuccess($code, $sn)")
                    answers++
                }

                override fun onFail(code: Int) {
                    println("GL onFail($code)")
                    answers++
                }
            })
            // init's own key check and startConfigNetwork's both answer
            runUntil { answers == 2 }
        }

        // The same address for broadcast and group, matching the one the XmDevice below is given.
        UDPManager.getInstance().setBroadcastAddress(loopbackBroadcast)
        UDPManager.getInstance().setGroupAddress(loopbackBroadcast)
        // false takes the old-firmware path, as XmConfigerTest's configure(false) does.
        XmDevice("XM-DEVICE", false, "YOUR_AES_KEY_16B", loopbackBroadcast).use { device ->
            var finished = false
            XmConfiger.getInstance().start(context, ssid, password, "XM-DEVICE", object : Callback() {
                override fun onDeviceFound(found: BluetoothDevice) = println("XM onDeviceFound(${found.name})")

                // Prints what the device holds at the moment onConfiged fires.
                override fun onConfiged() = println("XM onConfiged() — the device got ssid=${device.ssid} password=${device.password}")

                override fun onSuccess(mid: String, mac: String, ip: String) {
                    println("XM onSuccess($mid, $mac, $ip)")
                    finished = true
                }

                override fun onFailed(state: FailedState) {
                    println("XM onFailed($state)")
                    finished = true
                }
            })
            // Ends on onSuccess, on onFailed, or after 30 s.
            runUntil { finished }
        }
    }
}
