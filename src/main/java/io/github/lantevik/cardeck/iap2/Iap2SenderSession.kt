/*
 * Runs one iAP2 session over an Iap2LinkChannel. run waits for the link, starts the flow with the
 * configured device fields, then polls flow events until the channel stops being alive. Event -3
 * is only logged. Event -2 is decoded by decodeEndpointEvent into a CarPlayEndpoint, and event -1
 * by decodeWifiEvent into a WifiConfiguration, and each result goes to its optional callback. Both
 * decoders walk the event bytes with a position cursor, reading NUL-terminated strings via
 * nulIndexOf and single unsigned bytes, and use defaults where the payload ends early.
 */
package io.github.lantevik.cardeck.iap2

import io.github.lantevik.cardeck.transport.Iap2LinkChannel

/**
 * iAP2 会话（替身手机侧）：等链路就绪后跑服务发现 + 会话就绪 flow，
 * 从 flow 事件里拿到 Wi-Fi 凭据与 AirPlay 端点（见 [Iap2LinkChannel.startFlow] / [Iap2LinkChannel.pollFlowEvent]）。
 */
class Iap2SenderSession(
    private val channel: Iap2LinkChannel,
    private val log: (String) -> Unit,
    private val bluetoothMac: String = "02:00:00:00:00:00",
    private val deviceName: String = "iPhone",
    private val language: String = "zh-CN",
    private val tzOffsetMinutes: Int = 480,
    private val dst: Int = 0,
    private val wirelessAllowed: Int = 1,
    private val carplayPaired: Int = 1,
    /** 收到车机回传的 Wi-Fi 凭据时回调。 */
    private val onWifiCredentials: ((WifiConfiguration) -> Unit)? = null,
    /** 收到车机回传的 AirPlay 端点时回调。 */
    private val onEndpoint: ((CarPlayEndpoint) -> Unit)? = null,
) {

    /** flow 事件里的车机 Wi-Fi 凭据。 */
    data class WifiConfiguration(
        val ssid: String,
        val passphrase: String,
        val channel: Int,
        val securityType: Int,
    )

    /**
     * flow 事件里解出的 AirPlay 端点及 Wi-Fi 凭据。
     */
    data class CarPlayEndpoint(
        val ssid: String,
        val passphrase: String,
        val channel: Int,
        val securityType: Int,
        val airPlayPort: Int,
        val deviceIdentifier: String?,
        val publicKey: String?,
        val sourceVersion: String?,
        val ipAddresses: List<String>,
        /** 不从 flow 事件解析，解码时恒为 null。 */
        val advertisedFeatures: Long? = null,
        // 尾部字段：事件数据不够长时保持默认值。
        val mutualAuth: Int = 0,
        val sdkVersion: Long = 0,
        val asset: String? = null,
    )

    /**
     * Blocks the calling thread for the life of the link, and the callbacks run on that same
     * thread; returns without starting the flow if awaitReady reports false.
     */
    fun run() {
        if (!channel.awaitReady(0L)) {
            log("iap2 链路未就绪即终止")
            return
        }
        log("iap2 link ready peerMaxControl=${channel.peerMaxControlPayload()}")

        // ① 服务发现 + 会话就绪 flow。
        channel.startFlow(
            deviceName = deviceName.toByteArray(),
            bluetoothMac = bluetoothMac.toByteArray(),
            language = language.toByteArray(),
            tzOffsetMinutes = tzOffsetMinutes,
            dst = dst,
            wirelessAllowed = wirelessAllowed,
            carplayPaired = carplayPaired,
        )

        // ② 消费 flow 事件直到链路关闭：-3 = phase-1 完成，-2 = AirPlay 端点，-1 = Wi-Fi 凭据。
        while (channel.isAlive) {
            // A null poll (no event within the timeout) just rechecks isAlive, so the loop ends
            // soon after the channel closes.
            val ev = channel.pollFlowEvent(200) ?: continue
            // Ids other than -3, -2 and -1 are dropped without logging.
            when (ev.id) {
                -3 -> {
                    log("iap2 flow phase-1 done")
                }
                -2 -> {
                    val ep = decodeEndpointEvent(ev.bytes)
                    log("iap2 flow endpoint port=${ep.airPlayPort} ssid=${ep.ssid} ips=${ep.ipAddresses}")
                    onEndpoint?.invoke(ep)
                }
                -1 -> {
                    val wc = decodeWifiEvent(ev.bytes)
                    log("iap2 flow wifi ssid=${wc.ssid} channel=${wc.channel} security=${wc.securityType}")
                    onWifiCredentials?.invoke(wc)
                }
            }
        }
        log("iap2 会话循环结束（链路关闭）")
    }

    // ── flow 事件解码（cstr SSID + cstr Pass + u8 channel + u8 security）──────────

    private fun nulIndexOf(b: ByteArray, from: Int): Int {
        // Linear scan from the given offset: returns the index of the first zero byte, or -1 when
        // none remains, which callers read as "the string runs to the end".
        var i = from
        while (i < b.size) {
            if (b[i].toInt() == 0) return i
            i++
        }
        return -1
    }

    /**
     * Example: bytes "Car\0pw\0" followed by 0x06 0x03 give ssid "Car", passphrase "pw", channel
     * 6, security 3; with no zero byte at all, the whole array becomes the SSID and the passphrase
     * is empty.
     */
    private fun decodeWifiEvent(b: ByteArray): WifiConfiguration {
        var pos = 0
        val nul1 = nulIndexOf(b, pos)
        val ssid = String(b, pos, if (nul1 < 0) b.size - pos else nul1 - pos)
        pos = if (nul1 < 0) b.size else nul1 + 1
        var nul2 = nulIndexOf(b, pos)
        if (nul2 < 0) nul2 = b.size
        val pass = String(b, pos, nul2 - pos)
        // pos moves one past the terminator even when none was found, which only makes the byte
        // checks below fail and yield 0.
        pos = nul2 + 1
        // 口令之后 2 字节：channel + securityType，缺失时取 0。
        val channel = if (pos < b.size) b[pos].toInt() and 0xFF else 0
        pos += 1
        val security = if (pos < b.size) b[pos].toInt() and 0xFF else 0
        return WifiConfiguration(ssid, pass, channel, security)
    }

    private fun decodeEndpointEvent(b: ByteArray): CarPlayEndpoint {
        // uint32 BE port + cstr deviceIdentifier + cstr publicKey + cstr sourceVersion + cstr ip 列表（空串结束）
        // + cstr ssid + cstr password + u8 channel + u8 security + u8 mutualAuth + uint32 BE sdkVersion + 余下 asset。
        var pos = 0
        // 0..3: uint32 BE AirPlay 端口。
        val port = ((b[pos].toInt() and 0xFF) shl 24) or
            ((b[pos + 1].toInt() and 0xFF) shl 16) or
            ((b[pos + 2].toInt() and 0xFF) shl 8) or
            (b[pos + 3].toInt() and 0xFF)
        pos += 4
        // Reads from pos up to the next zero byte as UTF-8 and moves pos past it; with no
        // terminator left it takes the rest and parks pos at b.size, so later calls return empty
        // strings.
        fun cstr(): String {
            val nul = nulIndexOf(b, pos)
            return if (nul < 0) {
                val s = String(b, pos, b.size - pos); pos = b.size; s
            } else {
                val s = String(b, pos, nul - pos); pos = nul + 1; s
            }
        }
        val deviceIdentifier = cstr()
        val publicKey = cstr()
        val sourceVersion = cstr()
        // ip list：直到空字符串或 payload 耗尽。
        val ipAddresses = mutableListOf<String>()
        while (pos < b.size) {
            val s = cstr()
            if (s.isEmpty()) break
            ipAddresses.add(s)
        }
        val ssid = cstr()
        val passphrase = cstr()
        // channel, security and mutualAuth are read relative to pos without advancing it;
        // sdkVersion occupies pos+3 through pos+6, hence the b.size >= pos + 7 check.
        val channel = if (pos < b.size) b[pos].toInt() and 0xFF else 0
        val security = if (pos + 1 < b.size) b[pos + 1].toInt() and 0xFF else 0
        val mutualAuth = if (pos + 2 < b.size) b[pos + 2].toInt() and 0xFF else 0
        // sdkVersion: 4B u32 BE；asset: 其后剩余字节（去掉尾部 \0）。
        val sdkVersion = if (b.size >= pos + 7) {
            ((b[pos + 3].toLong() and 0xFF) shl 24) or
                ((b[pos + 4].toLong() and 0xFF) shl 16) or
                ((b[pos + 5].toLong() and 0xFF) shl 8) or
                (b[pos + 6].toLong() and 0xFF)
        } else 0L
        // Asset is every byte from pos+7 to the end with trailing zero bytes trimmed; an empty
        // result becomes null.
        val asset = if (b.size > pos + 7) {
            val s = String(b, pos + 7, b.size - pos - 7).trimEnd('\u0000')
            if (s.isEmpty()) null else s
        } else null
        return CarPlayEndpoint(
            ssid = ssid,
            passphrase = passphrase,
            channel = channel,
            securityType = security,
            airPlayPort = port,
            deviceIdentifier = deviceIdentifier,
            publicKey = publicKey,
            sourceVersion = sourceVersion,
            ipAddresses = ipAddresses,
            advertisedFeatures = null,
            mutualAuth = mutualAuth,
            sdkVersion = sdkVersion,
            asset = asset,
        )
    }
}
