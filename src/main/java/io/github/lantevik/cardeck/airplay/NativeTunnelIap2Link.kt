/*
 * Wraps one native iAP2 session whose handle lives from construction to close. The constructor
 * creates the session, routes every outbound frame to sendEventIap, listens for HID descriptor and
 * HID report messages, and starts a daemon pacer that ticks the session every 200 ms. AirPlayLink
 * binds the handle to its event channel and starts the flow; it may later attach the handle to a
 * TCP tunnel, which serveSession then feeds. Setting handle to 0 in close, under the lock the
 * pacer ticks under, is what stops the pacer and serveSession.
 */
package io.github.lantevik.cardeck.airplay

import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.protocol.NativeBridge
import org.json.JSONObject

/**
 * 隧道上的 iAP2 会话：协议处理交给原生库 `cardeck_protocol`；
 * 本类把原生产出的字节经 [sendEventIap] 发出，并分发车机下发的 HID 描述符与 HID 报告。
 * 原生对象的生命周期与本对象相同（构造时创建、close 时销毁）。
 */
internal class NativeTunnelIap2Link(
    private val log: (String) -> Unit,
    /** 把原生会话产出的字节发给车机。 */
    private val sendEventIap: (ByteArray) -> Boolean,
    private val alive: () -> Boolean,
) {
    // Held by the pacer's tick and by close, so close never destroys the session under a tick and
    // concurrent closes destroy it once.
    private val lock = Any()

    /** 原生会话句柄，0 表示已关闭。 */
    @Volatile
    var handle = 0L
        private set

    /** 导航键回调，参数为 [HidNavigation.handleRaw] 给出的键码。 */
    var onNavKey: ((Int) -> Unit)? = null

    /** 媒体键回调，参数为原生分类结果中的 usage。 */
    var onMediaKey: ((Int) -> Unit)? = null

    var onControlSessionComplete: (() -> Unit)? = null

    /** 车机经 0x6800 下发的 HID 描述符。 */
    @Volatile
    var hidDescriptor: ByteArray? = null
        private set

    /** 为 true 时 close 会先让原生库解除隧道。 */
    @Volatile
    var tunnelActive = false
        private set

    val isAlive: Boolean get() = alive()

    init {
        check(NativeBridge.ensureLoaded()) { "cardeck_protocol 未加载" }
        // Construction fails with IllegalStateException when the library or session can't be made,
        // so no half-built link is returned.
        handle = NativeBridge.nativeSessionCreate(8192L)
        check(handle != 0L) { "原生隧道会话创建失败" }
        // The result of sendEventIap is dropped, because routeOutbound returns nothing.
        NativeBridge.nativeSetTransport(handle, object : NativeBridge.TransportSender {
            override fun send(bytes: ByteArray) = routeOutbound(bytes)
        })
        NativeBridge.nativeSessionSetEventSink(
            handle,
            object : NativeBridge.EventSink {
                override fun onEvent(msgId: Int, bytes: ByteArray) {
                    when (msgId) {
                        0x6800 -> {
                            val p = parseParams(bytes)
                            // 首个长度大于 8 的参数视作 HID 描述符。
                            hidDescriptor = p.firstOrNull { it.size > 8 }
                            log("IAPLINK: 车机 0x6800 描述符 ${hidDescriptor?.size ?: 0}B")
                        }
                        // Reports are classified against the descriptor that arrived last; before
                        // any 0x6800 that descriptor is null.
                        0x6802 -> dispatchHid(parseParams(bytes))
                        else -> Unit
                    }
                }
            },
        )
        Thread({
            // handle is read unlocked, so the loop notices close within one sleep.
            while (handle != 0L) {
                try {
                    Thread.sleep(200)
                } catch (e: InterruptedException) {
                    return@Thread
                }
                // handle is checked again, under the lock, because close may run during the sleep.
                // Ticks are skipped, not stopped, while alive() is false.
                synchronized(lock) {
                    if (handle != 0L && alive()) {
                        NativeBridge.nativeSessionTick(handle)
                    }
                }
            }
        }, "iap-tunnel-pacer").apply { isDaemon = true }.start()
    }

    fun markTunnelActive() {
        tunnelActive = true
    }

    fun startFlow(
        deviceName: ByteArray,
        bluetoothMac: ByteArray,
        language: ByteArray,
        tzOffsetMinutes: Int,
        dst: Int,
        wirelessAllowed: Int,
        carplayPaired: Int,
    ) {
        // Throws after close.
        check(handle != 0L) { "flow start on dead tunnel link" }
        NativeBridge.nativeSessionFlowStart(
            handle, deviceName, bluetoothMac, language, tzOffsetMinutes, dst,
            wirelessAllowed, carplayPaired,
        )
    }

    private fun routeOutbound(bytes: ByteArray) {
        sendEventIap(bytes)
    }

    /** 交给原生库分类 HID 报告，按 kind 分发到导航键或媒体键回调。 */
    private fun dispatchHid(params: List<ByteArray>) {
        val report = hidReportFromParams(params) ?: return
        val s = NativeBridge.nativeAirplayHidDispatch(hidDescriptor, report) ?: return
        val json = JSONObject(s)
        when (json.getString("kind")) {
            "nav" -> {
                val mask = json.getInt("mask")
                // delta may be absent or JSON null. isNull is also true for a missing hat, so both
                // cases map to null.
                val delta = if (json.has("delta") && !json.isNull("delta")) json.getInt("delta") else null
                val hat = if (json.isNull("hat")) null else json.getInt("hat")
                // handleRaw gives the key codes to fire; an empty list means nothing happens.
                val nav = HidNavigation.handleRaw("iap2-hid", mask, delta, hat)
                if (nav.isNotEmpty()) {
                    log("IAPLINK: 旋钮/导航键 " + nav.joinToString("+") { HidNavigation.nameOf(it) })
                    nav.forEach { usage -> onNavKey?.invoke(usage) }
                }
            }
            "media" -> {
                // Each usage is passed on raw, and AirPlayLink maps it to an Android key.
                val arr = json.getJSONArray("usages")
                for (i in 0 until arr.length()) onMediaKey?.invoke(arr.getInt(i))
            }
            else -> Unit
        }
    }

    /** 取第二个参数作为 HID 报告；缺失或为空时返回 null。 */
    private fun hidReportFromParams(params: List<ByteArray>): ByteArray? {
        val tail = params.getOrNull(1)
        if (tail != null && tail.isNotEmpty()) return tail
        return null
    }

    private fun parseParams(frame: ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        // Skips a 6-byte frame header; each parameter then has a 2-byte big-endian length that
        // counts its own 4 header bytes. For example, at pos 6 the bytes 00 07 x x a b c give the
        // payload [a, b, c] and move pos to 13. A length under 4 or one running past the end stops
        // parsing.
        var pos = 6
        while (pos + 4 <= frame.size) {
            val len = ((frame[pos].toInt() and 0xff) shl 8) or (frame[pos + 1].toInt() and 0xff)
            if (len < 4 || pos + len > frame.size) break
            out += frame.copyOfRange(pos + 4, pos + len)
            pos += len
        }
        return out
    }

    fun close() {
        synchronized(lock) {
            if (handle != 0L) {
                // The tunnel is detached before the session it uses is destroyed.
                if (tunnelActive) NativeBridge.nativeAirplayTunnelDetach(handle)
                NativeBridge.nativeSessionDestroy(handle)
                handle = 0L
            }
        }
    }
}
