/*
 * Advertises a DNS-SD service over NsdManager and runs a local TCP server that answers ctrl
 * requests from the car. ensureForNetwork decides whether to keep, skip or redo the registration,
 * and start opens the listening socket once and registers the service with the Bluetooth MAC as
 * its id. An accept thread hands each connection to a background handler, which reads the request
 * head, asks NativeBridge to classify it and build a reply, and counts connect invites. If only a
 * placeholder MAC is available, a background task keeps retrying and re-registers once a real MAC
 * appears. stop tears down both the registration and the socket.
 */
package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.cardeck.protocol.NativeBridge
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.DeviceIdentity
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

// 通过 mDNS 广播 _carplay-ctrl._tcp 服务，并在本地端口接收车机的 ctrl 请求。
class CarPlayCtrlAdvertiser(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private var serverSocket: ServerSocket? = null
    /**
     * Set to true as soon as registerService is called, not when the callback confirms it. It is
     * cleared by unregisterServiceOnly or by a failed-registration callback.
     */
    @Volatile private var registered = false
    private var registeredSsid: String? = null
    private var registeredNetwork: Network? = null
    /**
     * Uptime timestamp of the last start, used only for the force cooldown.
     */
    @Volatile private var registeredAtMillis = 0L
    private var activeListener: NsdManager.RegistrationListener? = null
    @Volatile private var acceptRunning = false
    /**
     * Incremented under this object's monitor by client handler threads, so counts from concurrent
     * connections are not lost.
     */
    @Volatile var inviteCount = 0
        private set
    /** 每次车机 connect 邀请的回调（IP）。 */
    var onCarInvite: ((String) -> Unit)? = null
    /** 本次注册广播所用的 id（蓝牙 MAC）。 */
    @Volatile private var registeredWithMac: String? = null

    /**
     * Returns -1 while no server socket is open.
     */
    val port: Int get() = serverSocket?.localPort ?: -1

    fun resetInviteCount() {
        inviteCount = 0
    }

    /** 本次注册的 id 是否仍是占位 MAC（未拿到真实蓝牙 MAC）。 */
    val macPlaceholder: Boolean get() = registeredWithMac == MAC_PLACEHOLDER

    /**
     * 为指定网络确保 ctrl 广播已注册；force=true 时强制重注册，
     * 但同一网络在刚注册后的冷却时间内的重复强制请求会被跳过。
     */
    @Synchronized
    fun ensureForNetwork(ssid: String, force: Boolean = false, network: Network? = null): Boolean {
        // A registration is reused only when the SSID matches, force is false and the id is a real
        // MAC. A placeholder id always falls through to re-register.
        if (registered && registeredSsid == ssid && !force && !macPlaceholder) return true
        // A null network never counts as a swap, so callers that omit it still get the cooldown.
        val isNetworkSwap = network != null && network != registeredNetwork
        // Example: with a 2000 ms cooldown, a forced call on the same SSID and network 1500 ms
        // after registering is skipped, while one at 2500 ms re-registers.
        if (force && registered && registeredSsid == ssid && !macPlaceholder &&
            !isNetworkSwap &&
            SystemClock.uptimeMillis() - registeredAtMillis < FORCE_COOLDOWN_MILLIS
        ) {
            log("CTRL: 跳过重复的强制重注册（${SystemClock.uptimeMillis() - registeredAtMillis}ms 前刚注册）")
            return true
        }
        if (registered) {
            log("CTRL: 重新注册 mDNS 广播（${registeredSsid ?: "?"}${if (force) "，绑定后时机修正" else " → $ssid"}）")
            // Only the NSD registration is dropped. The server socket and accept thread stay up,
            // so the advertised port does not change.
            unregisterServiceOnly()
        }
        registeredSsid = ssid
        // A null network keeps the previously recorded one.
        if (network != null) registeredNetwork = network
        // 首次启动失败时稍等后再试一次
        var started = start()
        if (!started) {
            // The 1200 ms sleep runs while holding the monitor, so stop and other synchronized
            // calls wait for it.
            try { Thread.sleep(1200) } catch (_: InterruptedException) {}
            started = start()
        }
        return started
    }

    /** 启动 mDNS 广播 + accept 环。幂等，已启则直接返回 true。 */
    @Synchronized
    fun start(): Boolean {
        if (registered) return true
        return try {
            var socket = serverSocket
            // The socket is opened on an ephemeral port, and its accept thread is started only the
            // first time. Later starts reuse both.
            if (socket == null) {
                socket = ServerSocket(0)
                serverSocket = socket
                acceptRunning = true
                Thread({ acceptLoop() }, "ctrl-accept").apply { isDaemon = true; start() }
            }
            var mac = DeviceIdentity.bluetoothMac(context)
            if (mac == MAC_PLACEHOLDER) {
                // The second argument asks DeviceIdentity for a forced lookup. The log records
                // whether that retry still yields the placeholder.
                mac = DeviceIdentity.bluetoothMac(context, true)
                log(
                    "CTRL: 蓝牙 MAC 解析为占位值，已强制重试" +
                        if (mac == MAC_PLACEHOLDER) "（仍未成功——车机可能不会邀请，请确认 Shizuku 已启动）" else "成功"
                )
            }

            val info = NsdServiceInfo().apply {
                serviceName = SERVICE_NAME
                serviceType = SERVICE_TYPE
                port = socket.localPort
                setAttribute("id", mac)  // id 用蓝牙 MAC 原值（含冒号）
                setAttribute("srcvers", SENDER_SRCVERS)
            }
            val listener = createListener()
            activeListener = listener
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
            // 注册是异步的，这里同步置 true，供 ensureForNetwork 判断与冷却使用
            registered = true
            registeredAtMillis = SystemClock.uptimeMillis()
            registeredWithMac = mac
            val ph = if (mac == MAC_PLACEHOLDER) "（⚠ 占位 MAC：车机不会邀请）" else ""
            log("CTRL: 已监听 :${socket.localPort}，广播 $SERVICE_TYPE name=$SERVICE_NAME id=$mac srcvers=$SENDER_SRCVERS$ph")
            // 广播 id 是占位值时在后台继续尝试解析真实 MAC
            if (mac == MAC_PLACEHOLDER) Bg.run("ctrl-mac-repair") { repairPlaceholderMac() }
            true
        } catch (e: Exception) {
            log("CTRL: 启动失败 - ${e.message}")
            false
        }
    }

    /** 后台自愈：每 2s 重试解析蓝牙 MAC，最多 15 次；拿到真实 MAC 后用新 id 重注册 ctrl 广播。 */
    private fun repairPlaceholderMac() {
        // Fifteen 2 s waits give roughly 30 s of attempts. Each attempt first checks that the
        // placeholder registration is still the current one.
        for (tick in 0 until 15) {
            try { Thread.sleep(2000) } catch (_: InterruptedException) { return }
            if (!registered || !macPlaceholder) return  // 已重注册 / 已停，不再管
            val mac = DeviceIdentity.bluetoothMac(context, true)
            if (mac != MAC_PLACEHOLDER) {
                log("CTRL: 蓝牙 MAC 已解析为 $mac——重新注册 ctrl 广播（修复占位 id）")
                // Because the current id is a placeholder, this forced call bypasses the cooldown
                // check and always re-registers. The network is left unchanged because none is
                // passed.
                ensureForNetwork(registeredSsid ?: "", force = true)
                return
            }
        }
        log("CTRL: 30s 内未能解析真实蓝牙 MAC——ctrl 广播 id 仍是占位值，车机可能不会邀请（请确认 Shizuku 已启动）")
    }

    private fun acceptLoop() {
        val socket = serverSocket ?: return
        while (acceptRunning) {
            val client = try {
                // accept throws once stop closes the socket, which ends this thread.
                socket.accept()
            } catch (_: Exception) {
                return  // serverSocket 已关闭
            }
            Bg.run("ctrl-client") { handleClient(client) }
        }
    }

    private fun handleClient(client: Socket) {
        val remote = client.inetAddress?.hostAddress ?: "?"
        try {
            // The 10 s timeout bounds how long a silent client can hold a handler while its head
            // is being read.
            client.soTimeout = 10_000
            val input = BufferedInputStream(client.getInputStream())
            // 读到头尾空行（\r\n\r\n）为止
            val head = readUntilHeaderEnd(input)
            if (head.isEmpty()) {
                log("CTRL: $remote 连入但无请求（EOF）")
                return
            }

            // 日志：request line + 各 header
            val requestLine = head.lineSequence().firstOrNull().orEmpty()
            val importantHeaders = head.substringAfter("\r\n", "").lineSequence()
                .filter { ':' in it }
                .joinToString("; ") { it.trim() }
            log("CTRL: $remote -> [$requestLine] $importantHeaders")

            // If the native library fails to load, kind is null, no reply is written and no invite
            // is counted. The ISO-8859-1 text is re-encoded as US-ASCII, so any non-ASCII byte
            // turns into '?'.
            val kind = if (!NativeBridge.ensureLoaded()) null else NativeBridge.nativeAirplayCtrlKind(head.toByteArray(Charsets.US_ASCII))
            val response = kind?.let {
                NativeBridge.nativeAirplayCtrlRespond(head.toByteArray(Charsets.US_ASCII))
            }
            if (kind == "connect") {
                // The increment and read happen under the same lock as the other synchronized
                // members.
                val n = synchronized(this) { ++inviteCount }
                log("CTRL: ✓ 车机 ctrl 邀请（第 $n 次）——AirPlay 窗口已开启")
                onCarInvite?.invoke(remote)
            }
            client.getOutputStream().apply {
                if (response != null) { write(response); flush() }
            }

            // 应答后排空对端残留数据（最多约 64KB），直到超时或对端关闭
            client.soTimeout = 3_000
            val drain = ByteArrayOutputStream()
            val buf = ByteArray(4096)
            try {
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    drain.write(buf, 0, n)
                    if (drain.size() > 65536) break
                }
            } catch (_: IOException) {  // 超时或对端关 = 正常收尾
            }
            if (drain.size() > 0) {
                // 记录前 64 字节的十六进制
                val tail = drain.toByteArray().take(64).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }
                log("CTRL: 应答后收到 ${drain.size()} 字节：$tail")
            }
            log("CTRL: $remote 连接结束")
        } catch (e: IOException) {
            log("CTRL: $remote 连接异常 - ${e.message}")
        } finally {
            runCatching { client.close() }
        }
    }

    /** 读到 HTTP 请求头部结束（\r\n\r\n）即停，不读 body。 */
    private fun readUntilHeaderEnd(input: BufferedInputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(2048)
        // The check runs before each read, so the result can exceed 16384 bytes by up to one
        // 2048-byte chunk. Bytes after the blank line that arrive in the same chunk are kept in
        // the returned text.
        while (out.size() < MAX_HEAD_BYTES) {
            val n = try {
                input.read(buf)
            } catch (_: IOException) {  // 对端/超时 -> 返回已读部分
                break
            }
            if (n < 0) break
            out.write(buf, 0, n)
            // ISO-8859-1 maps every byte to exactly one char, so no byte is lost or merged. The
            // whole buffer is decoded again after each read.
            val text = out.toString("ISO-8859-1")
            if (text.contains("\r\n\r\n")) return text
        }
        return out.toString("ISO-8859-1")
    }

    @Synchronized
    private fun unregisterServiceOnly() {
        registered = false
        registeredWithMac = null
        // A failing unregister call is ignored, and the local state is cleared regardless.
        activeListener?.let { runCatching { nsdManager.unregisterService(it) } }
        activeListener = null
    }

    @Synchronized
    fun stop() {
        unregisterServiceOnly()
        registeredSsid = null
        registeredNetwork = null
        // acceptRunning is cleared before the socket is closed, so the loop exits instead of
        // waiting for another client.
        acceptRunning = false
        runCatching { serverSocket?.close() }
        serverSocket = null
        log("CTRL: 已停止")
    }

    private fun createListener() = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
            log("CTRL: mDNS 注册成功 ${serviceInfo.serviceName}")
        }
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            // Clearing the flag makes the next ensureForNetwork or start attempt a fresh
            // registration.
            registered = false
            log("CTRL: mDNS 注册失败 code=$errorCode（下次会话自动重试）")
        }
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {}
        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
    }

    companion object {
        const val SERVICE_TYPE = "_carplay-ctrl._tcp"
        private const val SERVICE_NAME = "sender"
        private const val SENDER_SRCVERS = "950.7.1"
        private const val TAG = "CTRL"
        /**
         * This is the upper bound used by readUntilHeaderEnd for one request head.
         */
        private const val MAX_HEAD_BYTES = 16 * 1024
        private const val MAC_PLACEHOLDER = DeviceIdentity.PLACEHOLDER_MAC
        // 同一网络上重复强制重注册的冷却时间
        private const val FORCE_COOLDOWN_MILLIS = 2_000L

        internal fun advertisedSrcversForTest(): String = SENDER_SRCVERS

        internal fun advertisedServiceNameForTest(): String = SERVICE_NAME

        internal fun advertisedServiceTypesForTest(): List<String> = listOf(SERVICE_TYPE)
    }
}
