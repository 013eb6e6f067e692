/*
 * Keeps a Bluetooth RFCOMM link open to a paired car head unit's wireless iAP2 service and runs an
 * iAP2 sender session over it, reconnecting after each session ends. start() checks permission and
 * the adapter, then spawns a daemon thread running connectLoop. Each pass of that loop picks
 * candidates, optionally confirms the service by SDP, disconnects other profiles, connects, and
 * then blocks in runSession. The running flag and generation counter make stale loops exit.
 * currentSocket and activeChannel let stop() and detachCurrentSession() close the link from
 * another thread.
 */
package io.github.lantevik.cardeck.bt

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.transport.DuplexStream
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.transport.StreamDuplexStream

import java.io.IOException
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * iAP2 主动连接方（蓝牙）：连入车机以 ACCESSORY_IAP2_UUID 注册的 RFCOMM 服务，
 * 并在该链路上跑 iAP2 发送端会话。
 */
class Iap2BluetoothClient(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    private val onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit = {},
    private val onLinkClosed: () -> Unit = {},
    /** 返回用户在「连接准备」里选定的目标设备；null = 未指定（依次尝试已配对候选）。 */
    private val targetProvider: () -> TargetDevicePrefs.Target? = { null }
) {
    companion object {
        /** 车机无线 iAP2 服务的 RFCOMM UUID。 */
        val ACCESSORY_IAP2_UUID: UUID = UUID.fromString("00000000-deca-fade-deca-deafdecacaff")
        /**
         * Wait used both after a full pass where no candidate connected and after every finished
         * session before reconnecting.
         */
        private const val RETRY_DELAY_MILLIS = 3000L
        /** SDP 服务探测的最长等待。 */
        private const val SDP_PROBE_TIMEOUT_MILLIS = 2500L
        /** 「处于蓝牙已连接状态」日志最小间隔。 */
        private const val PROFILE_LOG_THROTTLE_MILLIS = 15_000L
        /** 失败类日志（目标未配对、连接失败）的最小间隔。 */
        private const val FAILURE_LOG_THROTTLE_MILLIS = 15_000L
        /** 会话超时（毫秒）。 */
        private const val SESSION_TIMEOUT_MILLIS = 90_000L
    }

    // Volatile because stop() writes it on the caller's thread while connectLoop reads it on the
    // client thread.
    @Volatile
    private var running = false
    /** 客户端是否在运行中。 */
    val isRunning: Boolean get() = running

    // Every start() and stop() increments this, and each loop keeps the value it was started with.
    // Example: start gives 1, stop makes 2, a quick start makes 3, so the loop holding 1 exits
    // even though running is true again.
    private val generation = AtomicLong(0)
    // Holds the socket from creation until the session ends, so stop() or detachCurrentSession()
    // can close it and break a blocking connect() or read.
    private val currentSocket = AtomicReference<BluetoothSocket?>(null)
    private var thread: Thread? = null

    /** 未发现 iAP2 服务而被跳过的设备地址（每个地址只记一次日志）。 */
    private val skippedNoService: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /** 无论「服务确认」走缓存命中还是 SDP 探测完成,都回写这里 —— 同一地址整轮只探测一次。 */
    private val iap2ServiceCache = ConcurrentHashMap<String, Boolean>()

    // Plain fields with no locking; they are read and written only on the client thread, from
    // connectLoop and candidateDevices.
    private var lastProfileLogAt = 0L
    private var lastTargetMissingLogAt = 0L

    /** 当前 BT 链路的 Iap2LinkChannel；会话结束时清空。 */
    @Volatile
    private var activeChannel: Iap2LinkChannel? = null

    // Only BLUETOOTH_CONNECT is checked; start() refuses to run without it.
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    fun start(): Boolean {
        // An already running client is reported as started without spawning a second thread.
        if (running) return true
        if (!hasPermission()) {
            log("BT-C: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }
        val bt = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (e: Exception) {
            null
        }
        if (bt == null || !bt.isEnabled) {
            log("BT-C: 蓝牙不可用或未开启")
            return false
        }
        // Both caches are cleared so each start re-probes devices and logs each skipped device
        // once again.
        iap2ServiceCache.clear()
        skippedNoService.clear()
        running = true
        // The generation is taken before the thread starts, so the new loop is tied to this start
        // call.
        val myGen = generation.incrementAndGet()
        val target = targetProvider()
        log(
            "BT-C: 启动——将主动连入车机的无线 iAP2 服务（…caff）" +
                if (target != null) "，目标：「${target.name}」${target.address}（只连该设备）"
                else "（未指定目标：依次尝试全部候选设备，可在「连接准备」中指定）"
        )
        val clientThread = Thread({ connectLoop(myGen) }, "iap2-bt-client")
        clientThread.isDaemon = true
        thread = clientThread
        clientThread.start()
        return true
    }

    private fun connectLoop(myGen: Long) {
        val bt = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (e: Exception) {
            null
        } ?: return
        var lastFailureLogAt = 0L
        // Both checks are needed: stop() clears running, while a restart only changes the
        // generation.
        while (running && generation.get() == myGen) {
            // 入站会话或已有会话活跃时让出，稍后再查。
            if (io.github.lantevik.cardeck.bt.BtSessionGate.inboundActive ||
                io.github.lantevik.cardeck.bt.BtSessionGate.sessionActive
            ) {
                // Polls every 2 s until the shared gate shows neither an inbound session nor an
                // active session.
                sleepQuietly(2000)
                continue
            }
            // 候选：只连已配对的设备；未指定目标时依次试全部候选，
            // 没有 iAP2 服务的设备经 SDP 探测后跳过。
            val candidates = candidateDevices(bt)
            if (candidates.isEmpty()) {
                log("BT-C: 没有已配对的蓝牙设备——请先在系统设置里与车机完成蓝牙配对")
                // With no candidates, the loop waits 9 s rather than the usual 3 s retry delay.
                sleepQuietly(9000L)
                continue
            }
            // 依次尝试——RFCOMM connect 本身就是"车机是否在接受"的真实探测。
            var chosen: BluetoothSocket? = null
            for (device in candidates) {
                // Checked per device so a stop takes effect between connection attempts, not only
                // after a whole pass.
                if (!running || generation.get() != myGen) return
                val name = try {
                    @Suppress("MissingPermission") device.name
                } catch (e: SecurityException) {
                    null
                } ?: device.address
                // 连接前先取消设备发现
                runCatching { bt.cancelDiscovery() }
                // 未指定目标时，只连带 iAP2 服务的设备。
                if (targetProvider() == null && !awaitIap2Service(device)) {
                    // add() returns true only the first time an address is seen, so the skip is
                    // logged once per address per start.
                    if (skippedNoService.add(device.address)) {
                        log("BT-C: 跳过「$name」（未发现 iAP2 服务——非 CarPlay 设备，保持其音频连接）")
                    }
                    continue
                }
                // 断开该设备已连接的 profile（车载音频等），保持仅配对状态。
                val suppressed = BtProfiles.disconnect(context, device)
                // The log is throttled to once per 15 s across all devices, but the disconnect
                // itself runs on every attempt.
                if (suppressed.isNotEmpty()) {
                    val now = SystemClock.uptimeMillis()
                    if (now - lastProfileLogAt > PROFILE_LOG_THROTTLE_MILLIS) {
                        lastProfileLogAt = now
                        val peerAddr = device.address
                        val still = BtProfiles.stillConnected(context, peerAddr)
                        val stillHint = if (still.isEmpty()) "" else "（仍有 ${still.joinToString("/")} 在线）"
                        log("BT-C: $name 处于蓝牙已连接状态（${suppressed.joinToString("/")}）——已断开$stillHint")
                        log("BT-C: 车机在「蓝牙已连接」状态下不接受 CarPlay——保持仅配对")
                    }
                }

                // Blocks inside socket.connect(); returns null when the socket cannot be created
                // or connected.
                chosen = tryConnect(device)
                if (chosen != null) {
                    log("BT-C: ✓ 已连入 $name 的无线 iAP2 服务（RFCOMM 建立）")
                    // 记录本次连入的对端地址。
                    io.github.lantevik.cardeck.bt.BtSessionGate.lastPeerAddress = device.address
                    break
                }
                val now = SystemClock.uptimeMillis()
                // lastFailureLogAt is local to this loop run, so a new start logs its first
                // failure immediately.
                if (now - lastFailureLogAt > FAILURE_LOG_THROTTLE_MILLIS) {
                    log("BT-C: 连接 $name 失败（车机未就绪或不在无线配对窗口），3 秒后重试…")
                    lastFailureLogAt = now
                }
            }
            val socketForSession = chosen
            if (socketForSession == null) {
                sleepQuietly(RETRY_DELAY_MILLIS)
                continue
            }
            // If a stop or restart happened during connect(), the fresh socket is closed and this
            // loop exits without running a session.
            if (generation.get() != myGen) {
                currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
                return
            }
            // Blocks until the iAP2 session ends, fails, or is closed by detachCurrentSession() or
            // stop().
            runSession(socketForSession)
            sleepQuietly(RETRY_DELAY_MILLIS)
        }
        log("BT-C: 客户端已停止")
    }

    /**
     * 候选已配对设备：
     * - 「连接准备」指定了目标 → 只保留与目标匹配的设备；目标未配对则返回空表（限频打日志）。
     * - 未指定 → 优先保留本地 UUID 缓存里带 iAP2 服务的设备；一条都没有时回退全部已配对设备。
     */
    private fun candidateDevices(bt: android.bluetooth.BluetoothAdapter): List<BluetoothDevice> {
        // A missing bonded list or a SecurityException both produce an empty list, which
        // connectLoop reports as "no paired devices".
        val bonded = try {
            @Suppress("MissingPermission")
            bt.bondedDevices?.toList() ?: emptyList()
        } catch (e: SecurityException) {
            emptyList()
        }
        val target = targetProvider()
        if (target != null) {
            val matched = bonded.filter { TargetDevicePrefs.matches(target, it.address) }
            if (matched.isEmpty()) {
                val now = SystemClock.uptimeMillis()
                if (now - lastTargetMissingLogAt > FAILURE_LOG_THROTTLE_MILLIS) {
                    lastTargetMissingLogAt = now
                    log("BT-C: 目标设备「${target.name}」(${target.address}) 不在已配对列表——请到系统蓝牙设置完成配对，或在「连接准备」改选目标")
                }
                return emptyList()
            }
            return matched
        }
        // Example: with three bonded devices and only one whose cached UUIDs include the iAP2
        // UUID, only that one is tried; if none have it, all three are tried.
        return bonded.filter { d ->
            @Suppress("MissingPermission")
            val uuids = d.uuids
            uuids?.any { it.uuid == ACCESSORY_IAP2_UUID } == true
        }.ifEmpty { bonded }
    }

    /**
     * 确认设备是否提供 iAP2 服务：先查结果缓存和设备的本地 UUID 缓存，
     * 都没有时发起一次 SDP 探测（最多等 SDP_PROBE_TIMEOUT_MILLIS），结果按地址缓存。
     */
    private fun awaitIap2Service(device: BluetoothDevice): Boolean {
        // Cached false results are returned too, so a device that lacked the service is not probed
        // again until the next start().
        iap2ServiceCache[device.address]?.let { return it }

        // Reads the device's locally cached UUID list; any exception counts as no service.
        fun cachedHas(): Boolean {
            return runCatching {
                @Suppress("MissingPermission")
                val uuids = device.uuids
                uuids?.any { it.uuid == ACCESSORY_IAP2_UUID } ?: false
            }.getOrDefault(false)
        }

        if (cachedHas()) {
            iap2ServiceCache[device.address] = true
            return true
        }
        // Released by the ACTION_UUID broadcast; the wait otherwise ends after
        // SDP_PROBE_TIMEOUT_MILLIS.
        val latch = CountDownLatch(1)
        // SDP 结果回来时（ACTION_UUID）放行等待
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                @Suppress("DEPRECATION")
                val found = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // The receiver sees UUID results for every device, so only a broadcast for this
                // address releases the wait.
                if (found?.address == device.address) {
                    latch.countDown()
                }
            }
        }
        // Stays false if registering throws or fetchUuidsWithSdp() reports it did not start; then
        // there is no wait, and only the local UUID cache decides.
        val started = runCatching {
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(BluetoothDevice.ACTION_UUID),
                ContextCompat.RECEIVER_EXPORTED
            )
            @Suppress("MissingPermission")
            device.fetchUuidsWithSdp()
        }.getOrDefault(false)
        if (started) {
            try {
                // Whether the broadcast arrived or the time ran out, the answer is read again from
                // the device's UUID cache below. An interrupt from stop() ends the wait and the
                // interrupt flag is set again.
                latch.await(SDP_PROBE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        // Wrapped because registration itself may have failed, leaving nothing to unregister.
        runCatching { context.unregisterReceiver(receiver) }
        val has = cachedHas()
        // Cached even when false, which is what limits each address to one probe per start.
        iap2ServiceCache[device.address] = has
        return has
    }

    private fun tryConnect(device: BluetoothDevice): BluetoothSocket? {
        val socket = try {
            @Suppress("MissingPermission")
            device.createRfcommSocketToServiceRecord(ACCESSORY_IAP2_UUID)
        } catch (e: IOException) {
            return null
        }
        // Published before connect() so stop() can close a socket that is still blocked
        // connecting.
        currentSocket.set(socket)
        return try {
            @Suppress("MissingPermission")
            socket.connect()
            socket
        } catch (e: IOException) {
            // Only clears the reference if it still points at this socket, then closes it and
            // reports failure as null.
            currentSocket.compareAndSet(socket, null)
            runCatching { socket.close() }
            null
        }
    }

    private fun runSession(socket: BluetoothSocket) {
        val rawIn = socket.inputStream
        val rawOut = socket.outputStream
        // 把 BT stream 用现有 DuplexStream 接口钉住
        val stream: DuplexStream = StreamDuplexStream(rawIn, rawOut) {
            runCatching { socket.close() }
        }
        val linkChannel = Iap2LinkChannel(stream, "iap2-bt-car") { line ->
            log(line)
        }
        // 当前会话通道，供 detachCurrentSession / stop 关闭
        activeChannel = linkChannel
        try {
            // Runs the iAP2 sender exchange on this link and passes the endpoint, Wi-Fi
            // credentials and link-closed callbacks straight through.
            linkChannel.runSenderSession(
                context,
                log,
                onEndpoint,
                onWifiCredentials,
                onLinkClosed
            )
        } catch (e: IOException) {
            log("BT-C: SESSION 失败 - ${e.message}")
        } finally {
            // Cleanup runs whether the session ends normally or with an IOException. The socket
            // may already be closed by stop() or detach, and runCatching absorbs the repeat close.
            activeChannel = null
            currentSocket.getAndSet(null)?.let { runCatching { it.close() } }
            runCatching { socket.close() }
            linkChannel.close()
            log("BT-C: 本轮会话结束（客户端仍在运行，将自动重连）")
        }
    }

    /** 主动断开当前 BT 控制会话；客户端不停止，connectLoop 随后会重连。 */
    fun detachCurrentSession() {
        // Closing the channel makes the blocked session in runSession end. Its finally block then
        // cleans up, and the loop reconnects after the retry delay.
        val link = activeChannel
        if (link != null) {
            activeChannel = null
            link.close()
            log("BT-C: 已主动断开当前控制会话")
        }
        val sock = currentSocket.getAndSet(null)
        runCatching { sock?.close() }
    }

    fun stop() {
        // The flag and generation change first so the loop cannot start a new session. Closing the
        // socket and link then unblocks I/O, and the interrupt wakes a sleep or SDP wait.
        running = false
        generation.incrementAndGet()
        val sock = currentSocket.getAndSet(null)
        runCatching { sock?.close() }
        val link = activeChannel
        if (link != null) runCatching { link.close() }
        thread?.interrupt()
        thread = null
        log("BT-C: 已停止")
    }

    // An interrupt just ends the sleep early; the flag is not restored, so the loop condition
    // decides whether to continue.
    private fun sleepQuietly(ms: Long) = try { Thread.sleep(ms) } catch (e: InterruptedException) { }
}
