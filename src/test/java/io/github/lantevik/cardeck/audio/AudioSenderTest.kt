/*
 * Feeds raw PCM into AudioSender through a pipe and checks, on a loopback UDP socket, that it goes
 * out as RTP packets. It also checks that resend repeats a recent packet byte for byte. The sender
 * starts on the pipe's read end, the test writes three packets' worth of samples and receives
 * three datagrams, then resends the middle one by its sequence number.
 */
package io.github.lantevik.cardeck.audio

import io.github.lantevik.cardeck.protocol.NativeBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class AudioSenderTest {

    private fun receive(socket: DatagramSocket): ByteArray {
        val packet = DatagramPacket(ByteArray(4096), 4096)
        socket.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    @Test
    fun pcmStreamIsSentAsRtpAndARecentSequenceIsResent() {
        assertTrue(NativeBridge.ensureLoaded())
        // The 5 s receive timeout makes a missing packet fail the test instead of blocking it.
        val receiver = DatagramSocket(0, InetAddress.getLoopbackAddress()).apply { soTimeout = 5_000 }
        val pcmOut = PipedOutputStream()
        // A 64 KiB pipe buffer holds all 4224 written bytes, so the write never waits for the
        // sender.
        val pcmIn = PipedInputStream(pcmOut, 1 shl 16)
        val sender = AudioSender(
            "127.0.0.1", receiver.localPort, ByteArray(32) { it.toByte() }, {},
            RuntimeEnvironment.getApplication(), 44_100, AudioCodec.PCM, 96, 0L, false, 0, { 1_000L },
        )
        assertTrue(sender.start(pcmIn))
        // Three raw PCM packets of 352 stereo samples each.
        pcmOut.write(ByteArray(352 * 4 * 3) { (it % 7 + 1).toByte() })
        pcmOut.flush()
        val packets = List(3) { receive(receiver) }

        // RTP sequence number: bytes 2-3, big-endian.
        val seq = ((packets[1][2].toInt() and 0xFF) shl 8) or (packets[1][3].toInt() and 0xFF)
        sender.resend(seq)
        // The resent datagram must equal the one first received, header included.
        assertArrayEquals(packets[1], receive(receiver))

        sender.stop()
        pcmOut.close()
        receiver.close()
        assertFalse(sender.isRunning)
    }
}
