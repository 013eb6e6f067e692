/*
 * Stand-in for the car head unit (stubs/car/), which can't be had on this machine: the car's end of
 * one RFCOMM link, on the socket's streams. It plays the accessory's side of iAP2 as stubs/native
 * frames it (detect, SYN, packets of 40 40 control messages, NativeBridge's checksums and SYN
 * parameters): it accepts the phone's identification and hands over the car's hotspot (0x5703)
 * and AirPlay endpoint (0x4301) in the layouts iap2/Iap2SenderSession reads. One line a message.
 */
package io.github.lantevik.cardeck.car

import android.bluetooth.BluetoothSocket
import io.github.lantevik.cardeck.protocol.NativeBridge
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.IOException

class CarBluetoothLink(private val socket: BluetoothSocket, private val how: String, private val awaitConnect: Boolean) {
    private val toPhone = shadowOf(socket).inputStreamFeeder
    private val fromPhone = shadowOf(socket).outputStreamSink
    private var rx = ByteArray(0)
    private var seq = 0
    private var peerSeq = 0
    private var sessionId = 0
    @Volatile private var dropped = false

    fun start() {
        Thread(::run, "car-bt-link").apply { isDaemon = true; start() }
    }

    /** The car's Bluetooth goes: the phone reads the end of the stream. */
    fun drop() {
        dropped = true
        runCatching { toPhone.close() }
    }

    private fun run() {
        if (awaitConnect && !phoneConnected()) return CarBluetooth.closed(this)
        try {
            NativeBridge.ensureLoaded()
            println("car bt: RFCOMM link up ($how)")
            write(IAP2_DETECT)
            println("car bt: → detect")
            val buf = ByteArray(4096)
            while (!dropped) {
                val n = try {
                    fromPhone.read(buf)
                } catch (e: IOException) {
                    // a piped stream breaks when the phone thread that last wrote ends; the link doesn't
                    if (e.message == "Pipe closed") break
                    Thread.sleep(20)
                    continue
                }
                if (n < 0) break
                rx += buf.copyOf(n)
                parse()
            }
        } catch (_: IOException) {
            // the phone's end is closed
        } finally {
            CarBluetooth.closed(this)
            runCatching { toPhone.close() }
            println("car bt: RFCOMM link closed ($how)")
        }
    }

    private fun phoneConnected(): Boolean {
        repeat(750) {
            if (socket.isConnected) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun parse() {
        while (rx.isNotEmpty()) {
            if (rx[0] != 0xFF.toByte()) { rx = rx.copyOfRange(1, rx.size); continue }
            if (rx.size < IAP2_DETECT.size) return
            if (NativeBridge.nativeIap2IsDetectMarker(rx, IAP2_DETECT.size) == 1) {
                rx = rx.copyOfRange(IAP2_DETECT.size, rx.size)
                println("car bt: ← detect")
                sendSyn()
                continue
            }
            if (rx[1] != 0x5A.toByte()) { rx = rx.copyOfRange(1, rx.size); continue }
            if (rx.size < 9) return
            val len = u16(rx, 2)
            if (len < 9 || NativeBridge.nativeIap2Checksum(rx, 8, 0) != u8(rx, 8)) { rx = rx.copyOfRange(1, rx.size); continue }
            if (rx.size < len) return
            val packet = rx.copyOf(len)
            rx = rx.copyOfRange(len, rx.size)
            onPacket(packet)
        }
    }

    private fun sendSyn() {
        val params = NativeBridge.nativeIap2SynParamDefaults() ?: return
        sessionId = u8(params, 10)
        packet(0x80, 0, params)
        println("car bt: → SYN (link version ${u8(params, 0)}, packets up to ${u16(params, 2)} bytes, control session $sessionId)")
    }

    private fun onPacket(p: ByteArray) {
        val ctl = u8(p, 4)
        val payload = if (p.size > 9) p.copyOfRange(9, p.size - 1) else ByteArray(0)
        if (payload.isNotEmpty() && NativeBridge.nativeIap2Checksum(payload, payload.size, 1) != u8(p, p.size - 1)) return
        if (ctl and 0x80 != 0) {
            peerSeq = u8(p, 5)
            println("car bt: ← SYN/ACK (phone takes packets up to ${if (payload.size >= 4) u16(payload, 2) else 0} bytes)")
            packet(0x40, 0, ByteArray(0))
            return
        }
        // a bare ACK carries nothing to answer
        if (payload.isEmpty()) return
        peerSeq = u8(p, 5)
        packet(0x40, sessionId, ByteArray(0))
        iap2Messages(payload).forEach(::onMessage)
    }

    private fun onMessage(m: ByteArray) {
        val id = u16(m, 4)
        if (id != 0x1D01) {
            println("car bt: ← message 0x%04X (%d bytes)".format(id, m.size - 6))
            return
        }
        val params = iap2Params(m, 6)
        println("car bt: ← identification (0x1D01) from \"${params[0]?.let { String(it) }}\" ${params[1]?.let { String(it) }}")
        send(0x1D02, ByteArray(0))
        println("car bt: → identification accepted (0x1D02)")
        val wifi = ByteArrayOutputStream().apply {
            cstr(CarIdentity.SSID); cstr(CarIdentity.PASSPHRASE); write(CHANNEL); write(SECURITY_WPA2)
        }
        send(0x5703, param0(wifi.toByteArray()))
        println("car bt: → hotspot (0x5703) ssid=${CarIdentity.SSID} passphrase=${CarIdentity.PASSPHRASE}")
        val port = CarIdentity.AIRPLAY_PORT
        val endpoint = ByteArrayOutputStream().apply {
            write(byteArrayOf((port shr 24).toByte(), (port shr 16).toByte(), (port shr 8).toByte(), port.toByte()))
            // device identifier (the car's Bluetooth address), no public key, no source version
            cstr(CarBluetooth.device?.address ?: ""); cstr(""); cstr("")
            // its addresses, ended by an empty one, then its hotspot
            cstr(CarIdentity.HOST); cstr("")
            cstr(CarIdentity.SSID); cstr(CarIdentity.PASSPHRASE); write(CHANNEL); write(SECURITY_WPA2)
        }
        send(0x4301, param0(endpoint.toByteArray()))
        println("car bt: → endpoint (0x4301) ${CarIdentity.HOST}:$port ssid=${CarIdentity.SSID}")
    }

    private fun param0(data: ByteArray) = byteArrayOf((data.size + 4 shr 8).toByte(), (data.size + 4).toByte(), 0, 0) + data

    private fun send(id: Int, params: ByteArray) {
        val n = 6 + params.size
        seq = (seq + 1) and 0xFF
        packet(0x40, sessionId, byteArrayOf(0x40, 0x40, (n shr 8).toByte(), n.toByte(), (id shr 8).toByte(), id.toByte()) + params)
    }

    private fun packet(ctl: Int, session: Int, payload: ByteArray) = write(iap2Packet(ctl, seq, peerSeq, session, payload))

    private fun write(bytes: ByteArray) {
        toPhone.write(bytes)
        toPhone.flush()
    }

    private fun ByteArrayOutputStream.cstr(s: String) {
        write(s.toByteArray()); write(0)
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = u8(b, i) shl 8 or u8(b, i + 1)

    private companion object {
        const val CHANNEL = 36
        const val SECURITY_WPA2 = 2
    }
}

/** An iAP2 message's parameters by id, from [from] on: each is u16 length (with its 4-byte head), u16 id, data. */
internal fun iap2Params(m: ByteArray, from: Int): Map<Int, ByteArray> {
    fun u16(i: Int) = (m[i].toInt() and 0xFF) shl 8 or (m[i + 1].toInt() and 0xFF)
    val out = LinkedHashMap<Int, ByteArray>()
    var i = from
    while (i + 4 <= m.size) {
        val n = u16(i)
        if (n < 4 || i + n > m.size) break
        out[u16(i + 2)] = m.copyOfRange(i + 4, i + n)
        i += n
    }
    return out
}

/** The detect marker that opens an iAP2 link. */
internal val IAP2_DETECT = byteArrayOf(0xFF.toByte(), 0x55, 0x02, 0x00, 0xEE.toByte(), 0x10)

/** An iAP2 link packet: FF 5A len ctl seq ack session header-checksum, then the payload and its checksum. */
internal fun iap2Packet(ctl: Int, seq: Int, ack: Int, session: Int, payload: ByteArray): ByteArray {
    val len = 9 + if (payload.isEmpty()) 0 else payload.size + 1
    val head = byteArrayOf(0xFF.toByte(), 0x5A, (len shr 8).toByte(), len.toByte(), ctl.toByte(), seq.toByte(),
        ack.toByte(), session.toByte(), 0)
    head[8] = NativeBridge.nativeIap2Checksum(head, 8, 0).toByte()
    return if (payload.isEmpty()) head else head + payload + NativeBridge.nativeIap2Checksum(payload, payload.size, 1).toByte()
}

/** The control messages (40 40 len id params) in a packet's payload, each with its 6-byte head. */
internal fun iap2Messages(payload: ByteArray): List<ByteArray> {
    fun u16(i: Int) = (payload[i].toInt() and 0xFF) shl 8 or (payload[i + 1].toInt() and 0xFF)
    val out = ArrayList<ByteArray>()
    var i = 0
    while (i + 6 <= payload.size && u16(i) == 0x4040) {
        val n = u16(i + 2)
        if (n < 6 || i + n > payload.size) break
        out += payload.copyOfRange(i, i + n)
        i += n
    }
    return out
}
