/*
 * Listens for RFCOMM connections on the iAP2 service record and runs an iAP2 sender session over
 * each accepted socket. start checks permission and the adapter, opens the server socket and
 * spawns a daemon accept thread. acceptLoop rejects peers whose MAC differs from targetProvider's
 * target, records the peer in BtSessionGate, and gives each socket its own daemon session thread.
 * runSession sets activeChannel and BtSessionGate.inboundActive under the instance lock and clears
 * them in finally. stop clears running first and then closes the server socket, which unblocks
 * accept and ends the loop; sessions already running are not closed by stop.
 */
package io.github.lantevik.cardeck.bt

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.transport.DuplexStream
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.transport.StreamDuplexStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * 蓝牙接收端：监听 iAP2 RFCOMM 服务，对端回连后在该连接上跑 iAP2 发送端会话。
 *
 * 每个连入的连接各开一个后台会话线程，会话结束后监听继续。
 * 所有阻塞操作都在独立后台线程，不阻塞主线程。
 */
class Iap2BluetoothServer(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    private val onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit = {},
    private val onLinkClosed: () -> Unit = {},
    // 当前设定的目标车机（按蓝牙 MAC 匹配；null = 没设，不过滤）。每次有连接进来再查——
    // 用户改目标后下一次回连就按新目标判，不用重启监听。
    private val targetProvider: () -> TargetDevicePrefs.Target? = { null },
) {
    // Volatile because it is written by the caller of start and stop and read on the accept
    // thread.
    @Volatile private var running = false
    // Holds the most recently started session's channel; it is written by session threads and by
    // detachCurrentSession.
    @Volatile private var activeChannel: Iap2LinkChannel? = null
    // An AtomicReference lets stop take and clear the socket in one step, so a repeated stop
    // closes nothing.
    private val serverSocket = AtomicReference<BluetoothServerSocket?>(null)

    val isRunning: Boolean get() = running

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED

    fun start(): Boolean {
        // Repeated start calls return true without opening a second server socket.
        if (running) return true
        if (!hasPermission()) {
            log("BT: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }
        // Any failure to obtain the manager becomes null and takes the same unavailable path as a
        // disabled adapter.
        val adapter = try {
            val manager = context.getSystemService(BluetoothManager::class.java)
            manager?.adapter
        } catch (e: Exception) {
            null
        }
        if (adapter == null || !adapter.isEnabled) {
            log("BT: 蓝牙不可用或未开启")
            return false
        }
        return try {
            // SDP record name "iAP2" + iAP2 服务 UUID。
            serverSocket.set(adapter.listenUsingRfcommWithServiceRecord(SDP_NAME, IPHONE_IAP2_UUID))
            // running is set only after listening succeeds, so an IOException leaves the server
            // stopped and start can be retried.
            running = true
            log("BT: 监听 iAP2，等待接收端回连…")
            Thread({ acceptLoop() }, "iap2-bt-accept").apply {
                isDaemon = true
                start()
            }
            true
        } catch (e: IOException) {
            log("BT: 监听失败 - ${e.message}")
            false
        }
    }

    private fun acceptLoop() {
        while (running) {
            val socket = try {
                // accept blocks until a peer connects; a socket already cleared by stop gives null
                // and ends the loop.
                serverSocket.get()?.accept()
            } catch (e: IOException) {
                // After stop, running is already false, so the exception from the closed socket
                // ends the loop without an error log.
                if (running) log("BT: accept 失败 - ${e.message}")
                return
            } ?: return

            // The remote name is only used in logs, so a permission failure falls back to
            // "unknown".
            val name = try {
                socket.remoteDevice?.name
            } catch (e: SecurityException) {
                null
            } ?: "unknown"

            // 目标过滤：有设定目标时，只接受 MAC 匹配的那一台；其它回连直接关闭丢弃。
            val target = targetProvider()
            val address = try {
                socket.remoteDevice?.address
            } catch (e: SecurityException) {
                null
            }
            // With no target every peer is accepted, while with a target set an unreadable (null)
            // address never matches and is rejected.
            if (target != null && !TargetDevicePrefs.matches(target, address)) {
                log("BT: 忽略非目标设备连入 name=$name addr=${address ?: "?"}（当前目标：「${target.name}」）")
                runCatching { socket.close() }
                continue
            }

            log("BT: 接收端已连入 name=$name，开始 iAP2 发送端会话")
            // 记录本次连入的对端地址。
            BtSessionGate.lastPeerAddress = address

            // Each session runs on its own thread so the loop returns to accept at once; sessions
            // can overlap, and activeChannel then tracks the newest.
            Thread({ runSession(socket) }, "iap2-bt-session").apply {
                isDaemon = true
                start()
            }
        }
    }

    private fun runSession(socket: BluetoothSocket) {
        val streams: DuplexStream = StreamDuplexStream(
            socket.inputStream,
            socket.outputStream,
            { runCatching { socket.close() } },
        )
        val channel = Iap2LinkChannel(streams, "iap2-bt", { log(it) })
        synchronized(this) {
            activeChannel = channel
            // 标记 BT 入站会话在跑。
            BtSessionGate.inboundActive = true
        }
        try {
            // This call blocks for the whole session; only IOException is caught here, and other
            // throwables leave the thread after finally runs.
            channel.runSenderSession(context, log, onEndpoint, onWifiCredentials, onLinkClosed)
        } catch (e: IOException) {
            log("SESSION 失败: ${e.message}")
        } finally {
            // The finally block runs on success, IOException or any other throwable. The channel
            // and the inbound flag are reset only while this session is still the current one (or
            // was detached), so an earlier session ending leaves a newer one active and detachable.
            synchronized(this) {
                if (activeChannel === channel || activeChannel == null) {
                    activeChannel = null
                    BtSessionGate.inboundActive = false
                }
            }
            // Each session closes its own channel even when a newer session now owns
            // activeChannel.
            channel.close()
            log("SESSION 结束，等待接收端重连（BT 监听仍在运行）")
        }
    }

    /** 主动断开 BT 上的当前控制会话；BT 监听保持运行。 */
    fun detachCurrentSession() {
        // Clearing activeChannel here means the session's finally sees null and still resets
        // BtSessionGate.inboundActive.
        val channel = activeChannel ?: return
        activeChannel = null
        // The listening socket is untouched, so acceptLoop keeps waiting for the next connection.
        channel.close()
        log("BT: 已主动断开当前控制会话（模拟 tunnel handoff 后的退役）")
    }

    fun stop() {
        running = false
        serverSocket.getAndSet(null)?.let { runCatching { it.close() } }
        log("BT: 监听已停止")
    }

    companion object {
        private const val SDP_NAME = "iAP2"
        private const val SESSION_TIMEOUT_MILLIS = 60000L

        // iAP2 服务 UUID。
        val IPHONE_IAP2_UUID: UUID =
            UUID.fromString("00000000-deca-fade-deca-deafdecacafe")
    }
}
