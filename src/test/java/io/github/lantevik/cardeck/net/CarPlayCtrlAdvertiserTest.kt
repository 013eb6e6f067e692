package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

// Under Robolectric like every test that loads the native library. The whole invite → session path
// is in SessionControllerTest; these cover the advertiser's own request handling and registration,
// and the Wi-Fi join that comes before it.
@RunWith(RobolectricTestRunner::class)
class CarPlayCtrlAdvertiserTest {

    private val app = RuntimeEnvironment.getApplication()
    private val lines = CopyOnWriteArrayList<String>()
    private val advertiser = CarPlayCtrlAdvertiser(app) { lines += it }

    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Sends [parts] as separate writes, half-closes, and returns the reply once the advertiser closes. */
    private fun request(vararg parts: String): String = Socket(InetAddress.getLoopbackAddress(), advertiser.port).use { s ->
        val ended = lines.count { it.endsWith("连接结束") || "无请求" in it }
        for (p in parts) { s.getOutputStream().apply { write(p.toByteArray()); flush() }; Thread.sleep(50) }
        s.shutdownOutput()
        val reply = ByteArrayOutputStream().also { s.getInputStream().copyTo(it) }.toString()
        waitFor("handler end") { lines.count { it.endsWith("连接结束") || "无请求" in it } > ended }
        reply
    }

    @Test
    fun onlyAConnectRequestIsAnInviteAndOtherRequestsAreAnsweredOrDropped() {
        // nothing has loaded the native library yet: the advertiser loads it for the first request
        val invites = CopyOnWriteArrayList<String>()
        advertiser.onCarInvite = { invites += it }
        assertTrue(advertiser.start())

        // a head split over two packets, with a body behind it that is drained and logged
        assertTrue(request("POST /ctrl-int/1/connect?x=1 HTTP/1.1\r\nHost: car\r\n", "\r\n", "body").startsWith("HTTP/1.1 200"))
        assertEquals(listOf("127.0.0.1"), invites)
        assertEquals(1, advertiser.inviteCount)
        assertTrue(lines.any { it.startsWith("CTRL: 127.0.0.1 -> [POST /ctrl-int/1/connect?x=1 HTTP/1.1] Host: car") })
        assertTrue(lines.any { "应答后收到 4 字节" in it })

        // another ctrl request is answered but is no invite; a foreign one gets no answer; an empty one is logged
        assertTrue(request("POST /ctrl-int/1/sendMediaRemoteCommand HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200"))
        assertEquals("", request("GET /info HTTP/1.1\r\n\r\n"))
        assertEquals("", request())
        assertTrue(lines.any { "连入但无请求（EOF）" in it })
        assertEquals(1, advertiser.inviteCount)

        advertiser.resetInviteCount()
        assertEquals(0, advertiser.inviteCount)
        advertiser.stop()
        assertEquals(-1, advertiser.port)
    }

    private fun registrations() = lines.count { it.startsWith("CTRL: 已监听") }

    @Test
    fun registrationRepairsAPlaceholderIdAndReRegistersOnlyWhenItMust() {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val info = NsdServiceInfo().apply { serviceName = "sender"; serviceType = CarPlayCtrlAdvertiser.SERVICE_TYPE }
        // no Bluetooth MAC yet: the placeholder id is advertised, then repaired once the MAC can be read
        assertTrue(advertiser.ensureForNetwork("car"))
        assertTrue(advertiser.macPlaceholder)
        val port = advertiser.port
        Settings.Secure.putString(app.contentResolver, "bluetooth_address", "aa:bb:cc:dd:ee:ff")
        waitFor("id repair") { !advertiser.macPlaceholder && lines.any { "id=AA:BB:CC:DD:EE:FF" in it } }
        assertEquals("AA:BB:CC:DD:EE:FF", String(nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(info))!!.attributes["id"]!!))
        val n = registrations()

        // same network: nothing to do; a forced repeat within 2 s is skipped, after that it re-registers
        assertTrue(advertiser.ensureForNetwork("car"))
        assertTrue(advertiser.ensureForNetwork("car", force = true))
        assertEquals(n, registrations())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(advertiser.ensureForNetwork("car", force = true))
        assertEquals(n + 1, registrations())
        // a new Network is a swap even inside the cooldown, as is another SSID
        assertTrue(advertiser.ensureForNetwork("car", force = true, network = ShadowNetwork.newInstance(7)))
        assertTrue(advertiser.ensureForNetwork("hotspot"))
        assertEquals(n + 3, registrations())
        // a failed mDNS registration is retried by the next call on the same network
        nsd.getRegistrationListener(info)!!.onRegistrationFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
        assertTrue(advertiser.ensureForNetwork("hotspot"))
        assertEquals(n + 4, registrations())
        assertEquals(port, advertiser.port)
        advertiser.stop()
    }

    /** The user refuses the system's join prompt: the join ends there, with no fallback, hint or prompt wait. */
    @Test
    fun aRefusedHotspotJoinEndsWithoutTheFallbacksOrThePromptWindow() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val steps = CopyOnWriteArrayList<String>()
        var result: WifiCarPlayConnector.JoinResult? = null
        val join = thread {
            result = WifiCarPlayConnector(app) { lines += it }.joinCarPlayNetwork("car", "password", 2,
                quickFallback = { steps += "quick"; null },
                onPendingHint = { steps += "hint" },
                deepFallback = { steps += "deep"; null })
        }
        waitFor("the join request") { cm.networkCallbacks.isNotEmpty() }
        cm.networkCallbacks.single().onUnavailable()
        // the windows run on the looper's clock
        waitFor("the join's end") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !join.isAlive }
        assertEquals(WifiCarPlayConnector.JoinResult.Unavailable, result)
        assertEquals(emptyList<String>(), steps)
    }
}
