/*
 * Exercises the Bluetooth side of auto-connect. ACL connect and disconnect broadcasts must start
 * or stop CarPlayService depending on the saved target device, name keywords, the master switch
 * and a cooldown after a manual disconnect. The iAP2 server must keep the inbound-session flag set
 * while a later session still runs. An in-memory stream pair must deliver written bytes before the
 * end of the stream. The acl helper sends a broadcast, drains the main looper so the manifest
 * receiver runs, and returns the action of the service it started, or null.
 */
package io.github.lantevik.cardeck.bt

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.car.CarBluetooth
import io.github.lantevik.cardeck.car.CarBluetoothAdapterShadow
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.transport.InMemoryStreamPair
import io.github.lantevik.cardeck.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CarBluetoothReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Sends an ACL broadcast the way the system does; the manifest-declared receiver takes it. */
    private fun acl(action: String, address: String, name: String?): String? {
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        // The receiver runs on the main looper, so the looper must be idled before a started
        // service can be read.
        shadowOf(Looper.getMainLooper()).idle()
        // null here means this broadcast started no service.
        val started = shadowOf(app).nextStartedService ?: return null
        assertEquals(CarPlayService::class.java.name, started.component?.className)
        return started.action
    }

    @Test
    fun targetCarStartsTheServiceOnConnectAndStopsItOnDisconnect() {
        // The target is saved in lower case while the broadcast uses upper case, so the address
        // match must ignore case.
        TargetDevicePrefs.set(app, TargetDevicePrefs.Target("aa:bb:cc:dd:ee:01", "My Car"))
        assertEquals(CarPlayService.ACTION_AUTO_START_SESSION,
            acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:01", null))
        assertEquals(CarPlayService.ACTION_AUTO_STOP_SESSION,
            acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01", null))
    }

    @Test
    fun targetKeywordsMasterSwitchAndCooldownGateTheStart() {
        val connected = BluetoothDevice.ACTION_ACL_CONNECTED
        // no target: a car keyword in the name decides, in any case
        assertEquals(CarPlayService.ACTION_AUTO_START_SESSION, acl(connected, "AA:BB:CC:DD:EE:02", "my audi mmi"))
        assertNull(acl(connected, "AA:BB:CC:DD:EE:03", "Headphones"))
        assertNull(acl(connected, "AA:BB:CC:DD:EE:04", null))
        // a set target wins over a keyword name
        TargetDevicePrefs.set(app, TargetDevicePrefs.Target("AA:BB:CC:DD:EE:01", "My Car"))
        // With a target set, another address with a keyword name starts nothing.
        assertNull(acl(connected, "AA:BB:CC:DD:EE:05", "BMW 12345"))
        // a manual disconnect blocks ACL starts for 10 minutes, but leaving the car still stops the service
        SessionController.disconnect(app, userInitiated = true)
        // Nine minutes is still inside the cooldown set by the manual disconnect; the further
        // minute below brings it to ten, and the start is allowed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9))
        assertNull(acl(connected, "AA:BB:CC:DD:EE:01", "My Car"))
        assertEquals(CarPlayService.ACTION_AUTO_STOP_SESSION,
            acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01", "My Car"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(CarPlayService.ACTION_AUTO_START_SESSION, acl(connected, "AA:BB:CC:DD:EE:01", "My Car"))
        // master switch off: nothing at all
        AutoConnectPrefs.setEnabled(app, false)
        assertNull(acl(connected, "AA:BB:CC:DD:EE:01", "My Car"))
        assertNull(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "AA:BB:CC:DD:EE:01", "My Car"))
    }

    @Test
    @Config(shadows = [CarBluetoothAdapterShadow::class])
    fun anEarlierInboundSessionEndingLeavesTheNewerOneActiveAndDetachable() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The adapter comes from the system service so the shadow configured below is the one the
        // server uses.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val lines = CopyOnWriteArrayList<String>()
        val server = Iap2BluetoothServer(app, { lines += it })
        assertTrue(server.start())
        // The server's listening service is registered under the iAP2 UUID; deviceConnected on it
        // acts as a car opening the socket.
        val service = shadowOf(CarBluetooth.services.getValue(Iap2BluetoothServer.IPHONE_IAP2_UUID))
        // a car's session has started once it marks the inbound session active
        fun connect(address: String): BluetoothSocket {
            // Clearing the flag first means the wait can only end when this connection's session
            // sets it, not an earlier one.
            BtSessionGate.inboundActive = false
            val socket = service.deviceConnected(adapter.getRemoteDevice(address))
            waitFor("the session") { BtSessionGate.inboundActive }
            return socket
        }
        val first = connect("AA:BB:CC:DD:EE:01")
        connect("AA:BB:CC:DD:EE:02")
        // Each session end logs a line with this prefix, so the count tracks finished sessions.
        fun ended() = lines.count { it.startsWith("SESSION 结束") }
        // the first car drops its link while the second one's session runs on
        shadowOf(first).inputStreamFeeder.close()
        waitFor("the first session's end") { ended() == 1 }
        assertTrue(BtSessionGate.inboundActive)
        // Detaching ends the second session, after which no inbound session may remain active.
        server.detachCurrentSession()
        waitFor("the second session's end") { ended() == 2 }
        assertFalse(BtSessionGate.inboundActive)
        server.stop()
    }

    @Test
    fun aSideThatWritesThenClosesLetsThePeerReadTheMessageAndThenTheEnd() {
        val pair = InMemoryStreamPair()
        pair.sideA.write("bye".toByteArray())
        pair.sideA.close()
        val buf = ByteArray(16)
        // The first read returns the 3 written bytes; only the read after it sees -1.
        assertEquals("bye", String(buf, 0, pair.sideB.read(buf)))
        assertEquals(-1, pair.sideB.read(buf))
    }
}
