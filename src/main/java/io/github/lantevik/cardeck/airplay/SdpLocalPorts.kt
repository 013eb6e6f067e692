/*
 * Holds one UDP socket bound with port 0, so the system picks the port, and exposes that port.
 * AirPlayLink reads audio control datagrams from the socket and releases it through close.
 */
package io.github.lantevik.cardeck.airplay

import java.io.Closeable
import java.net.DatagramSocket

/** 占住一个系统分配的本地 UDP 端口作为控制端口；分配失败时 allocate 返回 null。 */
internal class SdpLocalPorts private constructor(val controlPort: Int, val socket: DatagramSocket) : Closeable {
    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        fun allocate(): SdpLocalPorts? =
            runCatching { DatagramSocket(0).let { SdpLocalPorts(it.localPort, it) } }.getOrNull()
    }
}
