/*
 * Drives AirPlayLink's handshake against a receiver running in the test itself. peer opens a
 * loopback server socket and accepts connections on daemon threads, and answer replies to each
 * request with one fixed status and the JSON in SETUP_BODY. With a 200 answer, runFlow must yield
 * the parsed display size, the active host and keys, and the same body is then reused as the
 * streams reply of a firmware setup plan. With a 403 answer, runFlow must return null and report
 * the refusal through onForbiddenSignal. Both tests need the native bridge loaded first.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.iap2.Iap2SenderSession.CarPlayEndpoint
import io.github.lantevik.cardeck.protocol.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AirPlayLinkTest {

    /** Loopback receiver: answers every request of runFlow with [status] and a JSON SETUP body. */
    private fun peer(status: String): ServerSocket {
        // Port 0 lets the system pick a free port, which the tests read back through localPort;
        // binding to loopback keeps the receiver off the network.
        val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                // accept throws once the test closes the server; runCatching turns that into null,
                // which ends the accept loop.
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { answer(s, status) } }
            }
        }
        return server
    }

    private fun answer(s: Socket, status: String) {
        val input = s.getInputStream()
        while (true) {
            // Collects header lines up to the blank line. An empty head means the stream ended at
            // once (line returned null), so this connection is done.
            val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
            if (head.isEmpty()) return
            fun header(name: String) = head.firstOrNull { it.startsWith("$name:", true) }?.substringAfter(':')?.trim()
            // The request body is read and dropped so the next request starts at its header.
            // Without Content-Length, nothing is read.
            input.readNBytes(header("Content-Length")?.toInt() ?: 0)
            val body = SETUP_BODY.toByteArray()
            // The reply takes its protocol token from the last word of the request line and echoes
            // CSeq, or 0 without one. For example, a request line ending in RTSP/1.0 with CSeq 3
            // gets "RTSP/1.0 200 OK" and "CSeq: 3".
            s.getOutputStream().write(
                ("${head[0].substringAfterLast(' ')} $status\r\nCSeq: ${header("CSeq") ?: 0}\r\n" +
                    "Content-Type: application/json\r\nContent-Length: ${body.size}\r\n\r\n").toByteArray() + body,
            )
        }
    }

    private fun line(input: InputStream): String? {
        val out = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return out.toString().trimEnd('\r')
            out.append(c.toChar())
        }
    }

    private fun link(port: Int) = AirPlayLink(
        CarPlayEndpoint("car", "pw", 6, 0, port, "AA:BB:CC:DD:EE:FF", null, null, listOf("127.0.0.1")),
        {}, RuntimeEnvironment.getApplication(), { null }, {},
    )

    @Test
    fun runFlowAgainstALoopbackReceiverReachesSetupInfo() {
        assertTrue(NativeBridge.ensureLoaded())
        val server = peer("200 OK")
        val link = link(server.localPort)
        val setup = link.runFlow(10_000L, false)
        assertEquals(1280, setup?.displayWidth)
        assertEquals("127.0.0.1", link.activeHost)
        assertNotNull(link.lastKeys)
        // The same answer then serves as the streams SETUP of the plan.
        val plan = link.runFirmwareSetupPlan(link.setupPlanJson(setup!!.displayUuid, null))
        // Stream type 110 in SETUP_BODY carries dataPort 7100, so the screen stream info built
        // from it must report that port.
        assertEquals(7100, plan?.streams?.get(110)?.let(link::screenStreamInfoFromEvent)?.dataPort)
        link.close()
        server.close()
    }

    @Test
    fun runFlowIsNullAndSignals403WhenTheReceiverRefuses() {
        assertTrue(NativeBridge.ensureLoaded())
        val server = peer("403 Forbidden")
        val link = link(server.localPort)
        val signals = mutableListOf<String>()
        link.onForbiddenSignal = { signals += it }
        assertNull(link.runFlow(3_000L, false))
        // Every signal must mention 403, and at least one must have arrived before runFlow gave
        // up.
        assertTrue(signals.isNotEmpty() && signals.all { "403" in it })
        link.close()
        server.close()
    }

    private companion object {
        const val SETUP_BODY = """{"displayUuid":"d-1","displayWidth":1280,"displayHeight":720,"hidDevices":[],""" +
            """"streams":[{"type":110,"dataPort":7100}]}"""
    }
}
