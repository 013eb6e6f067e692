package io.github.lantevik.cardeck

import android.media.MediaFormat
import android.os.Looper
import android.view.View
import io.github.lantevik.cardeck.SessionController.State
import io.github.lantevik.cardeck.car.CarIdentity
import io.github.lantevik.cardeck.car.CarStandIn
import io.github.lantevik.cardeck.car.InputSurfaceCodec
import io.github.lantevik.cardeck.launcher.GridActivity
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import io.github.lantevik.cardeck.video.VideoSender
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionControllerTest {

    @Test
    @Config(shadows = [InputSurfaceCodec::class])
    fun stateFollowsTheStartClaimAndTheVideoSender() {
        // With no start claim and no video sender, state reads IDLE; setting the claim alone makes
        // it CONNECTING.
        assertEquals(State.IDLE, SessionController.state)
        SessionController.sessionStarting.set(true)
        assertEquals(State.CONNECTING, SessionController.state)
        // The claim is cleared first, so the CONNECTED check below depends only on the sender.
        SessionController.sessionStarting.set(false)

        // An AVC encoder must be registered with the shadow codec, or VideoSender would find none
        // to create.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { _, _ -> })
        // Port 0 lets the system pick a free loopback port, and the sender connects to that
        // listener.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { car ->
            val sender = VideoSender("127.0.0.1", car.localPort, 0L, width = 640, height = 360, log = {})
            SessionController.videoSender = sender
            assertTrue(sender.start {})
            assertEquals(State.CONNECTED, SessionController.state)
            sender.stop()
            // Unsetting the sender brings state back to IDLE, so the shared singleton is left
            // idle.
            SessionController.videoSender = null
        }
        assertEquals(State.IDLE, SessionController.state)
    }

    /** Car invite → Wi-Fi join → pairing, SETUP and the plan with the car → the screen streams to it. */
    @Test
    @Config(shadows = [InputSurfaceCodec::class])
    fun carInviteStreamsToTheCar() {
        val lines = streamToTheCar()
        assertTrue(lines.any { "AIRPLAY: " in it && "127.0.0.1:7000" in it })
        endSession()
    }

    /** The car's own UI from its SETUP → its tile in the grid → tapping it hands the screen to the car. */
    @Test
    @Config(shadows = [InputSurfaceCodec::class])
    fun theCarsTileInTheGridHandsTheScreenToTheCar() {
        val lines = streamToTheCar()
        waitFor("screen to the phone") { lines.any { "screen→iOS [1,1]" in it } }
        val grid = Robolectric.buildActivity(GridActivity::class.java).setup().get()
        // Runs the work posted on the main looper during setup, so the tiles exist before the
        // search.
        shadowOf(Looper.getMainLooper()).idle()
        val tiles = ArrayList<View>()
        grid.window.decorView.findViewsWithText(tiles, "Car Home", View.FIND_VIEWS_WITH_TEXT)
        // The tile's text view sits inside a clickable parent, and that parent gets the click.
        assertNotNull(VirtualLauncher.oemBlock?.icon)
        (tiles.single().parent as View).performClick()
        waitFor("hand-over") { lines.any { "OEM: 退出序列" in it } }
        endSession()
        // Ending the session must also clear the car's OEM block.
        assertNull(VirtualLauncher.oemBlock)
    }

    private fun streamToTheCar(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Uses a thread-safe list because the listener appends lines while the wait predicates
        // read them.
        val lines = CopyOnWriteArrayList<String>()
        SessionController.logListener = { lines += it }
        ShizukuStandIn.install(app)
        ShizukuGate.requestPermission()
        CarStandIn.install(app)
        SessionController.ensure(app)
        // what the earlier iAP2 round leaves: the hotspot credentials (0x5703)
        SessionController.lastCarWifiSsid = CarIdentity.SSID
        SessionController.lastWifiPsk = CarIdentity.PASSPHRASE
        // The credentials are already in place when the connection starts.
        SessionController.startConnection(app)
        waitFor("ctrl advertiser") { lines.any { "CTRL: 已监听" in it } }
        // The invite is sent only after the control listener's log line shows up.
        CarStandIn.command("invite")
        waitFor("streaming") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            CarStandIn.tick()
            SessionController.state == State.CONNECTED && SessionController.videoSender!!.framesSentTotal > 0
        }
        return lines
    }

    private fun endSession() {
        SessionController.disconnect(RuntimeEnvironment.getApplication(), true)
        waitFor("session end") { SessionController.state == State.IDLE }
        // Drops the listener so later sessions no longer append to this test's list.
        SessionController.logListener = null
    }
}
