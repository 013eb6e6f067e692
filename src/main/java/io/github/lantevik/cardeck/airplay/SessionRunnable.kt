package io.github.lantevik.cardeck.airplay

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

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
