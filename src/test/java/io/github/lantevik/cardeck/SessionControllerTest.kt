package io.github.lantevik.cardeck

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.view.Surface
import io.github.lantevik.cardeck.SessionController.State
import io.github.lantevik.cardeck.protocol.NativeBridge
import io.github.lantevik.cardeck.video.VideoSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/** Robolectric's codec has no input Surface; this one hands out a plain one. */
@Implements(MediaCodec::class)
class InputSurfaceCodec : ShadowMediaCodec() {
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))
}

@RunWith(RobolectricTestRunner::class)
class SessionControllerTest {

    @Test
    @Config(shadows = [InputSurfaceCodec::class])
    fun stateFollowsTheStartClaimAndTheVideoSender() {
        assertEquals(State.IDLE, SessionController.state)
        SessionController.sessionStarting.set(true)
        assertEquals(State.CONNECTING, SessionController.state)
        SessionController.sessionStarting.set(false)

        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> })
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { car ->
            val sender = VideoSender("127.0.0.1", car.localPort, 0L, width = 640, height = 360, log = {})
            SessionController.videoSender = sender
            assertTrue(sender.start {})
            assertEquals(State.CONNECTED, SessionController.state)
            sender.stop()
            SessionController.videoSender = null
        }
        assertEquals(State.IDLE, SessionController.state)
    }

    /** Car invite on the ctrl port → Wi-Fi join → AirPlay session runs runFlow against the inviting peer. */
    @Test
    fun carInviteReachesAirPlayRunFlow() {
        val app = RuntimeEnvironment.getApplication()
        val lines = CopyOnWriteArrayList<String>()
        SessionController.logListener = { lines += it }
        SessionController.ensure(app)
        // what the earlier iAP2 round leaves: the library loaded and the hotspot credentials (0x5703)
        assertTrue(NativeBridge.ensureLoaded())
        SessionController.lastCarWifiSsid = "car"
        SessionController.lastWifiPsk = "secret12"
        SessionController.startConnection(app)
        val port = Regex("CTRL: 已监听 :(\\d+)")
        waitFor("ctrl advertiser") { lines.any { port.containsMatchIn(it) } }
        val ctrlPort = lines.firstNotNullOf { port.find(it) }.groupValues[1].toInt()

        Socket(InetAddress.getLoopbackAddress(), ctrlPort).use { car ->
            car.getOutputStream().write("POST /ctrl-int/1/connect HTTP/1.1\r\nContent-Length: 0\r\n\r\n".toByteArray())
            car.getInputStream().read()
        }
        // the system answers the app-specific network request for the car hotspot
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        waitFor("network request") { cm.networkCallbacks.isNotEmpty() }
        val hotspot = ShadowNetwork.newInstance(7)
        cm.setNetworkCapabilities(hotspot, ShadowNetworkCapabilities.newInstance())
        cm.networkCallbacks.first().onAvailable(hotspot)

        waitFor("runFlow") { lines.any { "AIRPLAY: " in it && "127.0.0.1:7000" in it } }
        assertEquals(State.CONNECTING, SessionController.state)
        SessionController.disconnect(app, true)
        waitFor("session end") { SessionController.state == State.IDLE }
        SessionController.logListener = null
    }
}
