package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.protocol.NativeBridge
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Wraps serveSession and its captured arguments as a Runnable, so a session can be handed to a
 * Thread.
 */
internal class SessionRunnable(
    private val link: NativeTunnelIap2Link,
    private val handle: Long,
    private val socket: Socket,
    private val input: InputStream,
    private val output: OutputStream,
    private val airPlayLink: AirPlayLink,
) : Runnable {
    override fun run() {
        serveSession(link, handle, socket, input, output, airPlayLink)
    }
}

/**
 * Pumps the raw iAP2 tunnel: car bytes go into the native iAP2 session [handle] and its answers
 * back; what the session queues on its own (power, now-playing) is drained between reads. Runs
 * until the car closes the socket, the link dies or [airPlayLink] is cancelled; closes the socket.
 */
internal fun serveSession(
    link: NativeTunnelIap2Link,
    handle: Long,
    socket: Socket,
    input: InputStream,
    output: OutputStream,
    airPlayLink: AirPlayLink,
) {
    val buf = ByteArray(16384)
    try {
        while (!airPlayLink.cancelled && link.handle != 0L) {
            // The socket's read timeout paces the drain when the car is quiet.
            val n = try { input.read(buf) } catch (_: SocketTimeoutException) { 0 }
            if (n < 0) break
            if (n > 0) NativeBridge.nativeAirplayTunnelFeed(handle, buf.copyOf(n))?.let(output::write)
            NativeBridge.nativeAirplayTunnelDrain(handle)?.let(output::write)
        }
    } catch (_: IOException) {
    } finally {
        runCatching { socket.close() }
    }
}
