/*
 * Checks that TcpLiveness.configure turns on keep-alive for a connected loopback socket, and that
 * calling it on a closed socket only adds a log line.
 */
package io.github.lantevik.cardeck.net

import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class TcpLivenessTest {

    @Test
    fun keepAliveIsSetOnALiveSocketAndAClosedOneOnlyLogs() {
        val lines = mutableListOf<String>()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val socket = Socket(server.inetAddress, server.localPort)
            TcpLiveness.configure(socket, "测试口", lines::add)
            assertTrue(socket.keepAlive)
            socket.close()
            // On the closed socket configure doesn't throw; its second line is the one that holds
            // 失败.
            TcpLiveness.configure(socket, "测试口", lines::add)
        }
        assertTrue(lines.size == 2 && lines.all { "测试口" in it })
        assertTrue("失败" in lines[1])
    }
}
