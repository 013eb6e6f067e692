/*
 * Drives an AirPlay sender session against a car receiver. runFlow connects over TCP to one of the
 * endpoint's hosts and lets the native flow machine pick pair or SETUP steps. It retries with
 * growing pauses and refreshed mDNS data until the machine says done, the deadline passes or the
 * link is cancelled. Every control request goes through control(), which holds ctrlLock while it
 * writes native outbound bytes and feeds replies back until the native side stops waiting.
 * connectEventChannel, runFirmwareSetupPlan and the start* methods all read the sessionHandle and
 * activeHost that a successful flow leaves behind. Background threads poll the shared cancelled
 * flag, and close sets it before freeing sockets and native handles.
 */
package io.github.lantevik.cardeck.airplay

import android.content.Context
import android.os.Build
import io.github.lantevik.cardeck.audio.AudioCodec
import io.github.lantevik.cardeck.audio.AudioProfile
import io.github.lantevik.cardeck.bt.platformCarplayPaired
import io.github.lantevik.cardeck.bt.platformDstFlag
import io.github.lantevik.cardeck.bt.platformLanguage
import io.github.lantevik.cardeck.bt.platformTzOffsetMinutes
import io.github.lantevik.cardeck.bt.resolveBluetoothMac
import io.github.lantevik.cardeck.iap2.Iap2SenderSession.CarPlayEndpoint
import io.github.lantevik.cardeck.input.ConsumerKeys
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.net.TcpLiveness
import io.github.lantevik.cardeck.protocol.NativeBridge
import io.github.lantevik.cardeck.util.DeviceIdentity
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Flag word passed as the first argument of nativeAirplayCreate in openSession; nothing else here
 * reads it.
 */
internal const val FLAGS_AIRPLAY_SENDER = 0x0C

/**
 * AirPlay 控制端：连上车机接收端，配对、SETUP，再承载事件通道、iAP2 隧道、保活与各类控制请求。
 * The protocol runs in the native library; this class owns the sockets and threads. A native
 * call that returns a String queues a request on the control connection: its bytes come from
 * nativeAirplayTakeOutbound, the reply goes back through nativeAirplayOnBytes, and each answer is
 * a JSON object whose "wait" is true while a reply is still due and whose "status" is the reply's
 * status (0 when the call sent nothing that is answered).
 */
class AirPlayLink(
    endpoint: CarPlayEndpoint,
    private val log: (String) -> Unit,
    private val androidContext: Context,
    /** Returns an endpoint enriched from mDNS, or null when nothing changed. */
    private val fetchMdnsTxt: (CarPlayEndpoint) -> CarPlayEndpoint?,
    private val onRetry: (attempt: Int) -> Unit,
) {
    /** What the receiver's SETUP answered. */
    class SetupInfo(
        val displayUuid: String,
        val displayWidth: Int,
        val displayHeight: Int,
        val hidDeviceUuids: List<String>,
        val hidDescriptors: Map<String, ByteArray>,
        val enabledFeatures: Long,
        val keepAlivePort: Int?,
        val keepAliveSendStatsAsBody: Boolean,
        /** Keys x, y, w, h, drawOutside. */
        val safeArea: Map<String, Int>?,
        /** The car's own UI, for its tile in the grid: its label and its icon's image bytes. */
        val oemLabel: String?,
        val oemIcon: ByteArray?,
    )

    class AudioStreamInfo(val dataPort: Int, val controlPort: Int, val sampleRate: Int, val streamKey: ByteArray)

    class ScreenStreamInfo(val dataPort: Int)

    /** One stream of a setup-plan answer, as the native plan reported it. */
    class StreamEvent internal constructor(internal val json: JSONObject)

    /** Setup-plan answer, keyed by stream type (110 = screen). */
    class SetupPlanResult(val streams: Map<Int, StreamEvent>)

    /**
     * Starts as the constructor's endpoint and is replaced only between runFlow attempts, when
     * fetchMdnsTxt returns an update; connect and the identity lookups read it afresh each time.
     */
    @Volatile var currentEndpoint: CarPlayEndpoint = endpoint
        private set

    /**
     * Polled by every loop and background thread here and by serveSession; close sets it, after
     * which those loops exit and their error logs stay quiet.
     */
    @Volatile var cancelled = false

    /**
     * Written from control replies that carry screenOwnedByIos, from a successful modesScreen and
     * from changeModes event commands; onEventCommand compares against it to spot the car handing
     * the screen back.
     */
    @Volatile var screenOwnedByIos = false
        private set

    /**
     * Host of the control connection that last connected; the event channel, iAP2 tunnel and
     * control-port probe all dial this host, and receiverId falls back to it.
     */
    @Volatile var activeHost: String? = null
        private set

    /** NTP seconds at System.nanoTime() zero, so NTP time = anchor + nanoTime / 1e9. */
    val ntpEpochAnchorSecs: Long =
        System.currentTimeMillis() / 1000 + NTP_UNIX_OFFSET_SECS - System.nanoTime() / 1_000_000_000

    /** Native AirPlay session handle; 0 while unconnected and after close. */
    @Volatile var sessionHandle = 0L
        private set

    /** Keys of a paired session; null for a plaintext one. */
    @Volatile internal var lastKeys: ControlKeys? = null
        /**
         * Cleared on each new connection in connect and filled by pair only on a 200 answer; key
         * fields missing from that answer become empty arrays through unhex.
         */
        private set

    /**
     * Receives one "host:port message" entry per candidate host, and only once every candidate has
     * failed.
     */
    var onConnectFailed: ((List<String>) -> Unit)? = null
    /**
     * Gets "pair 403" or "setup 403" for each forbidden answer in runFlow.
     */
    var onForbiddenSignal: ((String) -> Unit)? = null
    /**
     * Fires on the third 403 in a row, counted across reconnects within one runFlow call; the
     * count then restarts, so a sixth 403 in a row fires it again.
     */
    var onForbiddenStreak: (() -> Unit)? = null
    /** Android key code of a car media key. */
    var onMediaKey: ((Int) -> Unit)? = null
    var onNavKey: ((Int) -> Unit)? = null
    var onStreamingStarted: (() -> Unit)? = null
    /**
     * Invoked when a changeModes command flips screenOwnedByIos from false to true.
     */
    var onModesRestored: (() -> Unit)? = null
    /** Packet index, size and sender of what arrives on the audio control socket. */
    var onAudioControlPacket: ((Int, Int, String) -> Unit)? = null
    /**
     * Set through setOnRetransmitRequest; gets each sequence number that
     * nativeAirplayParseRetransmitRequest finds in an audio control datagram.
     */
    private var onRetransmitRequest: ((Int) -> Unit)? = null

    fun setOnRetransmitRequest(callback: (Int) -> Unit) {
        onRetransmitRequest = callback
    }

    /**
     * Serialises control() requests and guards the destroy in dropConnection, so no request runs
     * on a freed handle.
     */
    private val ctrlLock = Any()
    /**
     * Holds controllerId, the hex controllerSeed and one hex receiverPub:<receiverId> entry per
     * paired receiver, all kept across restarts.
     */
    private val prefs = androidContext.getSharedPreferences("airplay_identity", Context.MODE_PRIVATE)
    /**
     * Started before each SETUP so its port can be handed to the native session; stopped in close.
     */
    private val timing = TimingServer(log)
    @Volatile private var controlSocket: Socket? = null
    @Volatile private var events: Socket? = null
    @Volatile private var tunnelSocket: Socket? = null
    @Volatile private var tunnel: NativeTunnelIap2Link? = null
    @Volatile private var audioCtrl: SdpLocalPorts? = null
    /**
     * Count of datagrams seen on the audio control socket, reported through onAudioControlPacket
     * and in the probe's final log.
     */
    @Volatile private var audioCtrlPackets = 0

    /**
     * Connects, pairs and runs SETUP, retrying until [timeoutMs] passes. The native flow machine
     * picks each step from the report of the last one. Null on rejection, timeout or cancel.
     */
    fun runFlow(timeoutMs: Long, pairingUnsupported: Boolean): SetupInfo? {
        // Without the native library no session can be made, so the flow ends at once.
        if (!NativeBridge.ensureLoaded()) return null
        val deadline = System.currentTimeMillis() + timeoutMs
        // The flow handle lives for this call only and is destroyed in the finally block on every
        // exit, including the early returns.
        val flow = NativeBridge.nativeAirplayFlowBegin(if (pairingUnsupported) 1 else 0)
        var attempt = 0
        var forbidden = 0
        try {
            while (!cancelled && System.currentTimeMillis() < deadline) {
                if (attempt > 0) {
                    // The pause grows by one second per attempt, capped at five: attempt 1 waits 1
                    // s, attempt 3 waits 3 s and attempt 7 waits 5 s. The first try runs at once.
                    pause(minOf(attempt * 1000L, 5000L))
                    if (cancelled) break
                    onRetry(attempt)
                    fetchMdnsTxt(currentEndpoint)?.let { currentEndpoint = it }
                }
                attempt++
                if (!connect()) continue
                var info: SetupInfo? = null
                // The first report tells the flow machine the TCP link is up; later reports carry
                // the last step's event and status.
                var report = JSONObject().put("event", "connected")
                while (!cancelled && System.currentTimeMillis() < deadline) {
                    // A null or empty native answer gives a null action, which ends the flow in
                    // the else branch.
                    val action = json(NativeBridge.nativeAirplayFlowStep(flow, report.toString().toByteArray()))
                        ?.optString("action")
                    // "done" returns whatever the last 200 SETUP gave (null if none did) and keeps
                    // the connected session for later calls. "retry" drops the connection and
                    // reconnects after the pause.
                    val event = when (action) {
                        "pair", "setup" -> action
                        "done" -> return info
                        "retry" -> break
                        else -> {
                            log("AIRPLAY: flow 结束（$action）")
                            return null
                        }
                    }
                    val result = if (event == "pair") pair() else setup()
                    // -1 stands for no answer: either control() returned null or the reply had no
                    // status.
                    val status = result?.optInt("status", -1) ?: -1
                    if (event == "setup" && status == 200) info = setupInfo(result!!)
                    if (event == "setup" && status != 200) {
                        log("AIRPLAY: SETUP 被拒 status=$status（deviceID=${DeviceIdentity.cachedBluetoothMac()}）")
                    }
                    // For example, 403, 403, 200 resets the count with no streak, while 403, 403,
                    // 403 fires onForbiddenStreak.
                    if (status == 403) {
                        onForbiddenSignal?.invoke("$event 403")
                        if (++forbidden >= 3) {
                            forbidden = 0
                            onForbiddenStreak?.invoke()
                        }
                    } else {
                        forbidden = 0
                    }
                    report = JSONObject().put("event", event).put("status", status)
                }
                // Reached on retry, or when the inner loop stops for cancel or deadline.
                dropConnection()
            }
        } finally {
            NativeBridge.nativeAirplayFlowDestroy(flow)
        }
        log("AIRPLAY: ${if (cancelled) "已取消" else "超时"}——未建立会话")
        return null
    }

    /** Tries each candidate host in turn; on success a fresh native session is bound to it. */
    private fun connect(): Boolean {
        // Any earlier socket and native session are freed first, so each attempt starts from a
        // fresh handle.
        dropConnection()
        val ep = currentEndpoint
        // Port 7000 is used when the endpoint advertises none (0 or less).
        val port = ep.airPlayPort.takeIf { it > 0 } ?: 7000
        val errors = mutableListOf<String>()
        for (host in EndpointHosts.candidates(ep.ipAddresses)) {
            if (cancelled) return false
            val s = Socket()
            try {
                // Each host gets a 5 s connect timeout. The 10 s read timeout bounds every
                // blocking read in control(), where a timeout surfaces as an IOException.
                s.connect(InetSocketAddress(host, port), 5000)
                s.tcpNoDelay = true
                s.soTimeout = 10_000
            } catch (e: IOException) {
                errors += "$host:$port ${e.message}"
                runCatching { s.close() }
                continue
            }
            TcpLiveness.configure(s, "控制通道", log)
            controlSocket = s
            // activeHost is set before openSession so receiverId() can fall back to this host when
            // the endpoint has no device identifier.
            activeHost = host
            // A new connection starts unpaired until pair() stores keys.
            lastKeys = null
            sessionHandle = openSession(host)
            log("AIRPLAY: 控制通道已连通 $host:$port")
            return sessionHandle != 0L
        }
        log("AIRPLAY: 连接失败 ${errors.joinToString("；")}")
        onConnectFailed?.invoke(errors)
        return false
    }

    private fun openSession(host: String): Long {
        val me = controllerIdentity()
        val receiver = receiverIdentity()
        // peerKnown tells the native side whether an earlier pair stored this receiver's key.
        val peerKnown = prefs.contains("receiverPub:${receiverId()}")
        val h = NativeBridge.nativeAirplayCreate(
            FLAGS_AIRPLAY_SENDER, me.pairingId.toByteArray(), me.privateKey,
            DeviceIdentity.deviceName(androidContext).toByteArray(), if (peerKnown) 1 else 0, ByteArray(0),
        )
        // When create fails, no identity or peer key is set and connect reports false.
        if (h == 0L) return 0L
        // The peer key is the stored one if present, otherwise the advertised pk.
        receiver?.let { NativeBridge.nativeAirplaySetPeerPublicKey(h, it.publicKey) }
        NativeBridge.nativeAirplaySetIdentity(
            h, resolveBluetoothMac(androidContext, log).toByteArray(), UUID.randomUUID().toString().toByteArray(),
            "Android".toByteArray(), Build.VERSION.RELEASE.orEmpty().toByteArray(),
        )
        // The mask clears the sign bit, so the path number is never negative; for example,
        // nextInt() = -5 gives 2147483643.
        NativeBridge.nativeAirplaySetStreamUrlBase(h, "rtsp://$host/${SecureRandom().nextInt() and 0x7fffffff}".toByteArray())
        return h
    }

    /** This phone's pairing identity, made once and kept in prefs. */
    private fun controllerIdentity(): ControllerIdentity {
        // The id and 32-byte seed are made on first use and reused afterwards, so every session
        // hands the same id and seed to nativePairingIdentityKeyPair.
        val id = prefs.getString("controllerId", null)
            ?: UUID.randomUUID().toString().uppercase().also { prefs.edit().putString("controllerId", it).apply() }
        val seed = prefs.getString("controllerSeed", null)?.let(::unhex)
            ?: ByteArray(32).also { SecureRandom().nextBytes(it); prefs.edit().putString("controllerSeed", hex(it)).apply() }
        // Private key (32 bytes) followed by public key (32 bytes).
        val keys = checkNotNull(NativeBridge.nativePairingIdentityKeyPair(seed)) { "配对身份密钥生成失败" }
        return ControllerIdentity(id, keys.copyOfRange(0, 32), keys.copyOfRange(32, keys.size))
    }

    /**
     * deviceIdentifier wins when non-empty; otherwise activeHost is used.
     */
    private fun receiverId() = currentEndpoint.deviceIdentifier?.takeIf { it.isNotEmpty() } ?: activeHost.orEmpty()

    /** A key stored by an earlier pair-setup wins over the advertised `pk`. */
    private fun receiverIdentity(): ReceiverIdentity? {
        val key = prefs.getString("receiverPub:${receiverId()}", null)
            ?: currentEndpoint.publicKey?.takeIf { it.isNotEmpty() } ?: return null
        return ReceiverIdentity(receiverId(), unhex(key))
    }

    private fun pair(): JSONObject? {
        // Null when control failed; runFlow then reports status -1.
        val r = control { NativeBridge.nativeAirplayStartPairing(it) } ?: return null
        // Only a 200 answer stores the keys and the receiver key; any other answer is returned
        // unchanged for the flow report.
        if (r.optInt("status") == 200) {
            lastKeys = ControlKeys(
                unhex(r.optString("phoneWriteKey")), unhex(r.optString("sharedSecret")),
                unhex(r.optString("eventsWriteKey")), unhex(r.optString("eventsReadKey")),
            )
            // Stored under receiverId so receiverIdentity and peerKnown find it on later connects.
            r.optString("receiverPub").takeIf { it.isNotEmpty() }?.let {
                prefs.edit().putString("receiverPub:${receiverId()}", it).apply()
            }
        }
        return r
    }

    private fun setup(): JSONObject? {
        // The timing port is told to the native session only when timing.start() returns true, and
        // always before SETUP is sent.
        if (timing.start()) NativeBridge.nativeAirplaySetTimingPort(sessionHandle, timing.port)
        return control { NativeBridge.nativeAirplayControlSetup(it) }
    }

    private fun setupInfo(r: JSONObject): SetupInfo {
        // A missing hidDevices array gives empty lists; each device needs a uuid, else getString
        // throws JSONException.
        val hid = r.optJSONArray("hidDevices") ?: JSONArray()
        val devices = (0 until hid.length()).map { hid.getJSONObject(it) }
        // optInt and optLong default to 0 and optString to empty. Absent fields therefore give 0,
        // a null keepAlivePort, empty descriptors and a null label and icon. safeArea copies every
        // key of its object, with non-numbers as 0.
        return SetupInfo(
            displayUuid = r.optString("displayUuid"),
            displayWidth = r.optInt("displayWidth"),
            displayHeight = r.optInt("displayHeight"),
            hidDeviceUuids = devices.map { it.getString("uuid") },
            hidDescriptors = devices.associate { it.getString("uuid") to unhex(it.optString("descriptor")) },
            enabledFeatures = r.optLong("enabledFeatures"),
            keepAlivePort = r.optInt("keepAlivePort").takeIf { it > 0 },
            keepAliveSendStatsAsBody = r.optBoolean("keepAliveSendStatsAsBody"),
            safeArea = r.optJSONObject("safeArea")?.let { a -> a.keys().asSequence().associateWith { a.optInt(it) } },
            oemLabel = r.optString("oemLabel").takeIf { it.isNotEmpty() },
            oemIcon = r.optString("oemIcon").takeIf { it.isNotEmpty() }?.let(::unhex),
        )
    }

    /** Runs one native request on the control connection; null when the connection failed. */
    private fun control(call: (Long) -> String): JSONObject? = synchronized(ctrlLock) {
        // Handle and socket are read under the lock, so dropConnection cannot free the handle
        // while a request runs on it.
        val h = sessionHandle
        val s = controlSocket
        if (h == 0L || s == null) return null
        try {
            // The first answer comes from the native call itself. Each pass writes all queued
            // outbound chunks; while wait is true it blocks for one read and feeds it back. For
            // example, if a reply arrives in two reads, wait stays true after the first and turns
            // false after the second.
            var r = json(call(h)) ?: return null
            val buf = ByteArray(65536)
            while (true) {
                // Drains every queued chunk; a null or empty chunk ends the drain.
                while (true) s.getOutputStream().write(NativeBridge.nativeAirplayTakeOutbound(h)?.takeIf { it.isNotEmpty() } ?: break)
                if (!r.optBoolean("wait")) break
                val n = s.getInputStream().read(buf)
                // The car closing the connection ends the request with null.
                if (n < 0) return null
                r = json(NativeBridge.nativeAirplayOnBytes(h, buf.copyOf(n))) ?: return null
            }
            // Any reply may report screen ownership, and the value is mirrored here.
            if (r.has("screenOwnedByIos")) screenOwnedByIos = r.getBoolean("screenOwnedByIos")
            r
        } catch (e: IOException) {
            if (!cancelled) log("AIRPLAY: 控制通道异常 - ${e.message}")
            null
        }
    }

    /**
     * A null reply or missing status (-1) is a failure. Status 0, used by calls that expect no
     * answer, counts as success, as does any 2xx.
     */
    private fun JSONObject?.ok() = this != null && optInt("status", -1).let { it == 0 || it in 200..299 }

    /**
     * Opens the event channel on the port the native session names, binds the iAP2 link to it and
     * hands each car command to [onCommand] as a map with "type" (hidReport as bytes).
     */
    fun connectEventChannel(writeKey: ByteArray?, readKey: ByteArray?, setup: SetupInfo, onCommand: (Map<String, Any?>) -> Unit) {
        // Needs a live session and activeHost; with no host nothing is opened.
        val h = sessionHandle
        val host = activeHost ?: return
        // Null keys become empty arrays for the native call.
        val port = NativeBridge.nativeAirplayEventCreate(h, writeKey ?: ByteArray(0), readKey ?: ByteArray(0))
        if (port <= 0) {
            log("EVENT: 接收端未给事件端口——跳过事件通道")
            return
        }
        val s = try {
            Socket().apply { connect(InetSocketAddress(host, port), 5000) }
        } catch (e: IOException) {
            log("EVENT: 事件通道连接失败 $host:$port - ${e.message}")
            return
        }
        TcpLiveness.configure(s, "事件通道", log)
        events = s
        log("EVENT: 事件通道已连通 $host:$port（HID ${setup.hidDeviceUuids.size} 个）")
        // The iAP2 link is created and bound before the reader thread starts, so it is in place
        // when the first event bytes are fed.
        openIap2Link(h)
        thread(isDaemon = true, name = "airplay-events") {
            val buf = ByteArray(65536)
            try {
                while (!cancelled) {
                    val n = s.getInputStream().read(buf)
                    if (n < 0) break
                    // Each read is fed to the native event session, which returns a JSON array of
                    // decoded commands.
                    val commands = JSONArray(NativeBridge.nativeAirplayEventOnBytes(h, buf.copyOf(n)))
                    // Native replies are written before the commands are dispatched, so slow
                    // onCommand handlers don't hold them back.
                    while (true) s.getOutputStream().write(NativeBridge.nativeAirplayEventTakeOutbound(h)?.takeIf { it.isNotEmpty() } ?: break)
                    for (i in 0 until commands.length()) onEventCommand(commands.getJSONObject(i), onCommand)
                }
            } catch (e: Exception) {
                if (!cancelled) log("EVENT: 事件通道中断 - ${e.message}")
            }
        }
    }

    private fun onEventCommand(cmd: JSONObject, onCommand: (Map<String, Any?>) -> Unit) {
        // The hidReport hex becomes bytes and JSON null becomes Kotlin null; all other values stay
        // as org.json returns them.
        val map = cmd.keys().asSequence().associateWith { k ->
            if (k == "hidReport") unhex(cmd.getString(k)) else cmd.get(k).takeUnless { it == JSONObject.NULL }
        }
        // The car handing the screen back to the phone is what re-asserts the modes.
        if (map["type"] == "changeModes") (map["screenOwnedByIos"] as? Boolean)?.let { owned ->
            val restored = owned && !screenOwnedByIos
            screenOwnedByIos = owned
            if (restored) onModesRestored?.invoke()
        }
        onCommand(map)
    }

    /** The iAP2 session that runs over AirPlay: media/nav keys in, power and now-playing out. */
    private fun openIap2Link(h: Long) {
        val link = try {
            // Until openTunnel runs, sendIap carries the link's outbound bytes as control
            // requests; the alive check stops ticks once cancelled.
            NativeTunnelIap2Link(log, ::sendIap) { !cancelled }
        } catch (e: IllegalStateException) {
            log("TUNNEL: iAP2 会话创建失败 - ${e.message}")
            return
        }
        link.onNavKey = { onNavKey?.invoke(it) }
        // Usages with no Android key (keyCodeFor gives 0) are dropped.
        link.onMediaKey = { usage -> ConsumerKeys.keyCodeFor(usage).takeIf { it != 0 }?.let { onMediaKey?.invoke(it) } }
        NativeBridge.nativeAirplayEventIapBind(h, link.handle)
        link.startFlow(
            DeviceIdentity.deviceName(androidContext).toByteArray(),
            resolveBluetoothMac(androidContext, log).toByteArray(),
            platformLanguage().toByteArray(), platformTzOffsetMinutes(), platformDstFlag(), 1,
            if (platformCarplayPaired(androidContext)) 1 else 0,
        )
        // tunnel is set only after startFlow, so power and now-playing calls return 0 or false
        // until then.
        tunnel = link
    }

    /** Moves the iAP2 link onto the raw TCP tunnel the setup plan opened. */
    private fun openTunnel(port: Int) {
        val link = tunnel ?: return
        val host = activeHost ?: return
        // Runs at most once per link: once tunnelActive is set, later plan answers return here. A
        // negative attach result leaves the link on the control connection.
        if (link.tunnelActive || NativeBridge.nativeAirplayTunnelAttach(sessionHandle, link.handle) < 0) return
        // Marked before connecting, so link.close detaches the tunnel from the native session
        // whether or not the connect below succeeds.
        link.markTunnelActive()
        try {
            // The 200 ms read timeout lets serveSession drain queued frames while the car is
            // silent.
            val s = Socket().apply { connect(InetSocketAddress(host, port), 5000); soTimeout = 200 }
            TcpLiveness.configure(s, "iAP2 隧道", log)
            tunnelSocket = s
            log("TUNNEL: iAP2 隧道已连通 $host:$port")
            Thread(SessionRunnable(link, link.handle, s, s.getInputStream(), s.getOutputStream(), this), "iap2-tunnel")
                .apply { isDaemon = true }.start()
        } catch (e: IOException) {
            log("TUNNEL: iAP2 隧道连接失败 - ${e.message}")
        }
    }

    /**
     * True for status 0 or 2xx; false when the control connection failed.
     */
    fun sendIap(data: ByteArray): Boolean = control { NativeBridge.nativeAirplaySendIap(it, data) }.ok()

    fun assertModes(): Boolean = control { NativeBridge.nativeAirplayAssertModes(it) }.ok()

    /**
     * The local flag changes only when the request succeeds.
     */
    fun modesScreen(toIos: Boolean): Boolean =
        control { NativeBridge.nativeAirplayModesScreen(it, if (toIos) 1 else 0) }.ok().also { if (it) screenOwnedByIos = toIos }

    fun requestCarUi() {
        control { NativeBridge.nativeAirplayRequestCarUi(it) }
    }

    /** OEM return: modes screen→iOS [1,1]. */
    fun oemReturn() {
        // Same request as modesScreen(true).
        modesScreen(true)
    }

    fun sendHidSetInputMode(uuid: String, mode: Int) {
        control { NativeBridge.nativeAirplaySendHidSetInputMode(it, uuid.toByteArray(), mode) }
    }

    fun fetchVolume() {
        // Only logs the value; it prints null when dbX100 is absent.
        control { NativeBridge.nativeAirplayFetchVolume(it) }?.let { log("AUDIO: 车机音量 dB×100=${it.opt("dbX100")}") }
    }

    fun audioCandidates(): List<AudioProfile> {
        // Empty when no session is open; an unknown codec name makes AudioCodec.valueOf throw.
        val arr = JSONArray(NativeBridge.nativeAirplayAudioCandidates(sessionHandle.takeIf { it != 0L } ?: return emptyList(), 0))
        return (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            AudioProfile(
                AudioCodec.valueOf(it.getString("codec")), it.getInt("streamType"), it.getInt("sampleRate"),
                it.getInt("channels"), it.getInt("samplesPerFrame"),
            )
        }
    }

    /** Local UDP port that takes the car's audio control packets (retransmit requests); ≤0 if none. */
    @Synchronized
    fun ensureAudioControlSocket(): Int {
        // Synchronized, so concurrent callers share one socket, and every later call returns the
        // same port.
        audioCtrl?.let { return it.controlPort }
        // Returns 0 when no UDP port could be bound.
        val ports = SdpLocalPorts.allocate() ?: return 0
        audioCtrl = ports
        thread(isDaemon = true, name = "airplay-audio-ctrl") {
            val buf = ByteArray(2048)
            while (!cancelled) {
                val p = DatagramPacket(buf, buf.size)
                try {
                    ports.socket.receive(p)
                } catch (e: IOException) {
                    // Closing the socket in close() ends the thread here.
                    break
                }
                // The counter is pre-incremented, so the first packet reports 1.
                onAudioControlPacket?.invoke(++audioCtrlPackets, p.length, "${p.address.hostAddress}:${p.port}")
                val seq = NativeBridge.nativeAirplayParseRetransmitRequest(buf.copyOf(p.length))
                // A negative value means the datagram was not a retransmit request.
                if (seq >= 0) onRetransmitRequest?.invoke(seq)
            }
        }
        return ports.controlPort
    }

    /** Plan built natively from the receiver's SETUP info; the iAP2 tunnel is asked for along with keep-alive. */
    fun endpointPlanJsonFromInfo(hasKeepAlive: Boolean, audioControlPort: Int): String? =
        NativeBridge.nativeAirplayPlanFromInfo(sessionHandle, 0, if (hasKeepAlive) 1 else 0, audioControlPort).asPlan()

    /** Audio-only plan; [audioControlPort] is the local audio control port. */
    fun endpointAudioPlanJsonFromInfo(audioControlPort: Int): String? =
        NativeBridge.nativeAirplayAudioPlanFromInfo(sessionHandle, 0, audioControlPort).asPlan()

    /**
     * Null, empty and the literal text "null" from the native planner all mean no plan.
     */
    private fun String?.asPlan() = this?.takeIf { it.isNotEmpty() && it != "null" }

    fun setupPlanJson(displayUuid: String, audioProfile: AudioProfile?): String {
        // The screen stream always comes first. With a profile the result is
        // {"streams":[{"type":110,"displayUuid":…},{"type":streamType,"codec":…,"sampleRate":…,"channels":…,"samplesPerFrame":…}]}.
        val streams = JSONArray().put(JSONObject().put("type", 110).put("displayUuid", displayUuid))
        audioProfile?.let {
            streams.put(
                JSONObject().put("type", it.streamType).put("codec", it.codec.name).put("sampleRate", it.sampleRate)
                    .put("channels", it.channels).put("samplesPerFrame", it.samplesPerFrame),
            )
        }
        return JSONObject().put("streams", streams).toString()
    }

    /** Runs the streams SETUP (and RECORD) of a plan; opens the iAP2 tunnel when the answer names one. */
    fun runFirmwareSetupPlan(json: String): SetupPlanResult? {
        val r = control { NativeBridge.nativeAirplaySetupPlan(it, json.toByteArray(), 1) }
        // Status 0 or 2xx counts as success.
        if (r == null || !r.ok()) {
            log("AIRPLAY: SetupPlan 失败 status=${r?.optInt("status")}")
            return null
        }
        val arr = r.optJSONArray("streams") ?: JSONArray()
        // A stream with no type is keyed as 0; when two streams share a type, the later one is
        // kept.
        val streams = (0 until arr.length()).map { arr.getJSONObject(it) }.associate { it.optInt("type") to StreamEvent(it) }
        // The tunnel opens only if an event channel has already created the iAP2 link.
        r.optInt("tunnelPort").takeIf { it > 0 }?.let(::openTunnel)
        return SetupPlanResult(streams)
    }

    /**
     * Null when the event names no positive data port.
     */
    fun screenStreamInfoFromEvent(e: StreamEvent): ScreenStreamInfo? =
        e.json.optInt("dataPort").takeIf { it > 0 }?.let(::ScreenStreamInfo)

    fun audioStreamInfoFromEvent(e: StreamEvent, profile: AudioProfile): AudioStreamInfo? {
        // Needs both a key and a positive data port; controlPort defaults to 0 and sampleRate to
        // the profile's.
        val key = e.json.optString("streamKey").takeIf { it.isNotEmpty() } ?: return null
        val dataPort = e.json.optInt("dataPort").takeIf { it > 0 } ?: return null
        return AudioStreamInfo(dataPort, e.json.optInt("controlPort"), e.json.optInt("sampleRate", profile.sampleRate), unhex(key))
    }

    /** UDP keep-alive pings to the receiver's keep-alive port, once a second until close. */
    fun startKeepAlive(host: String, port: Int) {
        thread(isDaemon = true, name = "airplay-keepalive") {
            try {
                DatagramSocket().use { s ->
                    s.soTimeout = 1000
                    val to = InetAddress.getByName(host)
                    var answered = 0
                    while (!cancelled) {
                        // A null ping frame ends the loop and the thread.
                        val ping = NativeBridge.nativeAirplayKplvPingFrame(0) ?: break
                        s.send(DatagramPacket(ping, ping.size, to, port))
                        val p = DatagramPacket(ByteArray(512), 512)
                        try {
                            s.receive(p)
                            // Only the first valid answer is logged; answered grows only on valid
                            // replies, because && skips the increment otherwise.
                            if (NativeBridge.nativeAirplayKplvValidate(p.data.copyOf(p.length)) && answered++ == 0) {
                                log("KEEPALIVE: 接收端已应答 $host:$port")
                            }
                            // After an answer the loop sleeps 1 s; on silence the 1 s receive
                            // timeout does the pacing, so a ping goes out about every second
                            // either way.
                            Thread.sleep(1000)
                        } catch (_: SocketTimeoutException) {
                        }
                    }
                }
            } catch (e: Exception) {
                if (!cancelled) log("KEEPALIVE: 结束 - ${e.message}")
            }
        }
    }

    /** Feedback requests on the control connection every 2 s until close or failure. */
    fun startFeedbackLoop() {
        thread(isDaemon = true, name = "airplay-feedback") {
            // Stops at the first failed or non-2xx answer; the 2 s sleep runs only between
            // successful ones.
            while (!cancelled && control { NativeBridge.nativeAirplayKeepAlive(it) }.ok()) Thread.sleep(2000)
            if (!cancelled) log("AIRPLAY: feedback 中断")
        }
    }

    fun audioPhaseTs(sampleRate: Int): Long = NativeBridge.nativeAirplayAudioPhaseTs(sessionHandle, sampleRate)

    /**
     * Sends empty datagrams from the local control port to the receiver's for 10 s, so its
     * retransmit requests find their way back, then logs how many control packets came in.
     */
    fun startControlPortProbe(port: Int) {
        // Needs ensureAudioControlSocket to have run and a connected host; otherwise nothing is
        // sent.
        val local = audioCtrl ?: return
        val host = activeHost ?: return
        thread(isDaemon = true, name = "airplay-ctrl-probe") {
            // Five sends 2 s apart make the 10 s; they leave from the same socket the audio
            // control thread listens on.
            repeat(5) {
                if (cancelled) return@thread
                runCatching { local.socket.send(DatagramPacket(ByteArray(0), 0, InetAddress.getByName(host), port)) }
                Thread.sleep(2000)
            }
            log("AUDIO-CTRL: 控制口探测结束——车机→控制口共 $audioCtrlPackets 包")
        }
    }

    fun sendPowerBatteryCharging(charging: Boolean) = power(POWER_BATTERY_CHARGING, if (charging) 1 else 0)
    fun sendPowerExternalCharger(connected: Boolean) = power(POWER_EXTERNAL_CHARGER, if (connected) 1 else 0)
    fun sendPowerChargingState(state: Int) = power(POWER_CHARGING_STATE, state)
    fun sendPowerChargeLevel(percent: Int) = power(POWER_CHARGE_LEVEL, percent)

    /** Frames sent on the iAP2 link; 0 without one. */
    private fun power(type: Int, value: Int): Int {
        // A missing or closed link gives 0 without calling native code.
        val handle = tunnel?.handle?.takeIf { it != 0L } ?: return 0
        // Negative native results are reported as 0.
        return NativeBridge.nativeSessionSendPowerUpdate(handle, type, value).coerceAtLeast(0)
    }

    fun sendNowPlaying(title: String?, artist: String?, album: String?, durationMs: Long, playing: Boolean): Boolean {
        val handle = tunnel?.handle?.takeIf { it != 0L } ?: return false
        // org.json drops a key whose value is null, so a missing title, artist or album is left
        // out.
        val values = JSONObject().put("title", title).put("artist", artist).put("album", album)
            .put("durationMs", durationMs).put("playing", playing)
        // True only when the native call reports more than 0.
        return NativeBridge.nativeSessionSendNowPlaying(handle, values.toString().toByteArray()) > 0
    }

    /** Closes the sockets and frees the native session; the handle is destroyed under the control lock. */
    private fun dropConnection() {
        // Sockets close first: a control() call blocked in read holds ctrlLock, and closing its
        // socket makes that read fail so the lock below can be taken.
        listOf(controlSocket, events, tunnelSocket).forEach { runCatching { it?.close() } }
        controlSocket = null
        events = null
        tunnelSocket = null
        // Closing the link detaches any tunnel and destroys its native session, which also ends
        // its pacer and serveSession.
        tunnel?.close()
        tunnel = null
        synchronized(ctrlLock) {
            val h = sessionHandle
            sessionHandle = 0L
            // Zeroed before destroy, so control() calls that take the lock later see 0 and return
            // null.
            if (h != 0L) NativeBridge.nativeAirplayDestroy(h)
        }
    }

    /** Sends TEARDOWN without waiting for its answer, then frees everything. */
    fun close() {
        // Set first so background threads stop and their error logs stay quiet.
        cancelled = true
        val h = sessionHandle
        if (h != 0L) runCatching {
            NativeBridge.nativeAirplayTeardown(h)
            // The TEARDOWN bytes are written straight to the socket without ctrlLock, and no
            // answer is read; any failure is ignored.
            NativeBridge.nativeAirplayTakeOutbound(h)?.let { controlSocket?.getOutputStream()?.write(it) }
        }
        dropConnection()
        timing.stop()
        // Closing the UDP socket ends the audio control thread.
        audioCtrl?.close()
        audioCtrl = null
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // Sleeping in 100 ms slices lets a cancel cut a pause short.
        while (!cancelled && System.currentTimeMillis() < end) Thread.sleep(100)
    }

    /**
     * Null or empty text gives null; any other text must parse as a JSON object.
     */
    private fun json(s: String?) = s?.takeIf { it.isNotEmpty() }?.let(::JSONObject)

    /**
     * Two hex digits make one byte, so "0aff" gives [0x0a, 0xff]; a trailing odd digit is ignored.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Lower-case, two digits per byte; the inverse of unhex.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private companion object {
        /**
         * Seconds between the NTP and Unix epochs. For example, Unix time 1_000_000 s with
         * nanoTime at 50 s gives an anchor of 2_209_988_750.
         */
        const val NTP_UNIX_OFFSET_SECS = 2_208_988_800L
        // iAP2 PowerUpdate parameter ids.
        const val POWER_BATTERY_CHARGING = 1
        const val POWER_EXTERNAL_CHARGER = 4
        const val POWER_CHARGING_STATE = 5
        const val POWER_CHARGE_LEVEL = 6
    }
}
