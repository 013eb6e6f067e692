/*
 * Answers UDP timing requests on a system-assigned port. start opens the socket and a daemon
 * thread that receives each datagram, hands it with clock readings to NativeBridge, and sends any
 * reply back to the sender. stop clears the flag and closes the socket, which ends a blocked
 * receive so the thread exits; start may then run again.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.protocol.NativeBridge

import java.net.DatagramPacket
import java.net.DatagramSocket

class TimingServer(private val log: (String) -> Unit = {}) {
    // 服务端绑定到系统分配的随机 UDP 端口。
    private var socket: DatagramSocket? = null
    @Volatile private var running = false
    private var thread: Thread? = null
    private var syncRequests = 0L
    private var unexpected = 0L
    private var lastSyncLogAt = 0L
    // Reads 0 before start has opened a socket and again after stop.
    val port: Int get() = socket?.localPort ?: 0

    @Synchronized fun start(): Boolean {
        // A running flag with a dead thread means the loop exited on a receive error, so state is
        // reset before a new socket and thread are made.
        if (running && thread?.isAlive == true) return true
        if (running) {
            log("TIMING: 前次服务线程已死——清理重启")
            stop()
        }
        return try {
            val s = DatagramSocket().also { it.reuseAddress = true }
        socket = s
        running = true
            thread = Thread({ loop(s) }, "airplay-timing").apply { isDaemon = true; start() }
            true
        } catch (e: Exception) {
            log("TIMING: 启动失败 - ${e.message}")
            false
        }
    }

    @Synchronized fun stop() {
        running = false
        runCatching { socket?.close() }
        socket = null
        thread = null
    }

    private fun loop(s: DatagramSocket) {
        val buf = ByteArray(256)
        while (running) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (_: Exception) {
                // Any receive failure ends the thread, including the one that stop causes by
                // closing the socket.
                return
            }
            val data = buf.copyOfRange(0, packet.length)
            val t1 = System.nanoTime()
            val resp = NativeBridge.nativeAirplayTimingRespond(
                data, t1, System.nanoTime(), System.currentTimeMillis() / 1000L
            )
            // A null reply means native code did not accept the datagram; it is counted, logged
            // only for the first five, and never answered.
            if (resp == null) {
                unexpected++
                if (unexpected <= 5) log("TIMING: 收到非 timesync 报文 ${data.size}B（累计 $unexpected）")
                continue
            }
            syncRequests++
            val now = System.currentTimeMillis()
            // Logs the first three replies, then at most one every 30 seconds.
            if (syncRequests <= 3 || now - lastSyncLogAt >= 30_000) {
                lastSyncLogAt = now
                log("TIMING: timesync 应答 #$syncRequests → ${packet.address.hostAddress}:${packet.port}")
            }
            try {
                s.send(DatagramPacket(resp, resp.size, packet.address, packet.port))
            } catch (_: Exception) {
            }
        }
    }

}
