package io.github.lantevik.cardeck

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.cardeck.bt.BtProfiles
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.ConnectingBanner
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.video.VideoSender
import java.util.concurrent.atomic.AtomicBoolean

object SessionController {

    // ── Session state ─────
    private val sessionStarting = AtomicBoolean(false)
    @Volatile
    var lastCarWifiSsid: String? = null
    @Volatile
    var lastWifiPsk: String? = null

    @Volatile
    private var ssidSink: ((String) -> Unit)? = null
    fun getSsidSink(): ((String) -> Unit)? = ssidSink
    fun setSsidSink(block: ((String) -> Unit)?) { ssidSink = block }

    /** 状态条提示通道 */
    @Volatile
    private var uiHintSink: ((String) -> Unit)? = null
    fun getUiHintSink(): ((String) -> Unit)? = uiHintSink
    fun setUiHintSink(block: ((String) -> Unit)?) { uiHintSink = block }

    /** 手机自定义弹窗通道 */
    @Volatile
    private var dialogSink: ((DialogSpec, (Boolean) -> Unit) -> Unit)? = null
    fun getDialogSink(): ((DialogSpec, (Boolean) -> Unit) -> Unit)? = dialogSink
    fun setDialogSink(block: ((DialogSpec, (Boolean) -> Unit) -> Unit)?) { dialogSink = block }
    @Volatile
    var phaseHint: String? = null

    @Volatile
    private var bluetoothServer: Iap2BluetoothServer? = null
    /**
     * Written only inside the synchronized block in ensureSessionObjects.
     */
    private var bluetoothClient: Iap2BluetoothClient? = null
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    private var wifiConnector: WifiCarPlayConnector? = null
    @Volatile
    private var videoSender: VideoSender? = null
    @Volatile
    internal var appContext: Context? = null
    @Volatile private var boundCarSsid: String? = null
    /** 用户取消连接 → true */
    @Volatile var connectCancelled: Boolean = false

    /** 用户手动断开/取消后的自动重连冷却截止时间（uptimeMillis）。 */
    @Volatile var autoConnectSuppressedUntil: Long = 0L
        private set

    @Volatile internal var retentionFailures = 0
    internal val displayRetentionActive = AtomicBoolean(false)
    private val suppressRetentionOnce = AtomicBoolean(false)
    private val orientationRestorePending = AtomicBoolean(false)

    fun cancelConnecting(context: Context) {
        connectCancelled = true
        // 600_000 ms is 10 minutes on the uptime clock; disconnect(context, true) below sets the
        // same deadline again.
        autoConnectSuppressedUntil = SystemClock.uptimeMillis() + 600_000L
        appendLog("SESSION: 用户取消连接——正在停止蓝牙/WiFi 链路（自动重连冷却 10 分钟）")
        disconnect(context, true)
        // Cleared after disconnect so no start stays marked as in progress once the links are
        // stopped.
        sessionStarting.set(false)
        phaseHint = "已取消连接"
    }

    fun onSenderLinkClosed() {
        // A closed Bluetooth link does not end a session whose video sender is already running.
        if (videoSender?.isRunning == true) return
        // Only the first close during a start in progress acts; later closes, or closes with no
        // start pending, are ignored.
        if (!sessionStarting.compareAndSet(true, false)) return
        connectCancelled = true
        appendLog(">>> 本轮蓝牙链路断开——释放「会话处理中」，等待车机重连端点接手")
    }

    private fun ensureSessionObjects(context: Context) {
        // Unlocked first check; once the objects exist, later calls return before the lock and
        // before the screen-power task below.
        if (bluetoothServer != null) return
        synchronized(SessionController) {
            if (bluetoothServer != null) return
            // WiFi 断网 → 立即对外发"已断开，请重连"事件
            wifiConnector = WifiCarPlayConnector(context) { line -> appendLog(line) }.apply {
                // Losing the car hotspot also forgets the bound SSID.
                onNetworkLost = { ssid ->
                    boundCarSsid = null
                    phaseHint = "车机热点已断开（$ssid）"
                    uiHintSink?.invoke("车机热点 \"$ssid\" 已断开——请重新启动连接")
                    appendLog(">>> 车机热点 \"$ssid\" 已断开——本次会话需重新连接")
                }
            }
            // server 与 client 共用的回调
            val onWifi: (Iap2SenderSession.WifiConfiguration) -> Unit = { onWifiCredentials(it) }
            // Reads appContext on each call, so the provider returns null until appContext is set.
            val prefsProvider: () -> TargetDevicePrefs.Target? =
                { appContext?.let { TargetDevicePrefs.get(it) } }
            bluetoothServer = Iap2BluetoothServer(
                context,
                { appendLog(it) },
                { endpoint -> onCarPlayEndpoint(endpoint, "车机回连") },
                onWifi,
                ::onSenderLinkClosed,
                prefsProvider,
            )
            bluetoothClient = Iap2BluetoothClient(
                context,
                { appendLog(it) },
                { endpoint -> onCarPlayEndpoint(endpoint, "主动连车机") },
                onWifi,
                ::onSenderLinkClosed,
                prefsProvider,
            )
            ctrlAdvertiser = CarPlayCtrlAdvertiser(context) { appendLog(it) }.apply {
                // Inside apply the bare name onCarInvite resolves to the advertiser's own
                // property, so the qualifier is needed to reach this object's handler.
                onCarInvite = { peerIp -> this@SessionController.onCarInvite(peerIp) }
            }
            endpointBrowser = CarPlayServiceBrowser(
                context,
                { line: String -> appendLog(line) },
                { info: NsdServiceInfo ->
                    // 只接受与本机 WiFi 处于同一网络的端点
                    val host = info.host?.hostAddress ?: return@CarPlayServiceBrowser false
                    EndpointHosts.isSameNetwork(
                        host,
                        wifiConnector?.localIpv4Address(),
                        wifiConnector?.localIpv6Addresses().orEmpty(),
                    )
                },
            )
        }
        // Restore the physical screen power in the background.
        Bg.run("screen-power-startup-restore") {
            if (ShizukuGate.state(context) != ShizukuGate.State.READY) return@run
            // Polls for the input service for up to 3000 ms, about 20 tries at 150 ms apart.
            val deadline = SystemClock.uptimeMillis() + 3000
            while (SystemClock.uptimeMillis() < deadline) {
                if (CarInputClient.service != null) break
                CarInputClient.ensure(context)
                Thread.sleep(150)
            }
            // Failure is logged only when the service was obtained; a timeout without a service
            // passes silently.
            if (CarInputClient.service != null &&
                !CarInputClient.setPhysicalScreenPower(true)
            ) {
                appendLog("SCREEN: 启动恢复物理屏失败（ROM 未授权 shell 电源控制）")
            }
        }
    }

    /**
     * Counts only the video sender and the Bluetooth client; a running Bluetooth server alone does
     * not count.
     */
    fun isSessionRunning(): Boolean =
        videoSender?.isRunning == true || bluetoothClient?.isRunning == true

    fun startConnection(context: Context) {
        // 用户手动连接时清零取消 flag
        connectCancelled = false
        ConnectingBanner.maybeShow(context)
        phaseHint = "蓝牙就绪，等待车机回连…"
        // ── 1. 检查 ShizukuGate 状态 ──
        when (ShizukuGate.state(context)) {
            ShizukuGate.State.READY -> appendLog("SHIZUKU: 就绪（触摸注入可用）")
            ShizukuGate.State.UNAUTHORIZED -> {
                // 未授权——触发权限请求
                appendLog("SHIZUKU: 未授权本应用——已发起授权请求，请在弹窗点允许后重连")
                ShizukuGate.requestPermission()
            }
            ShizukuGate.State.NOT_RUNNING -> appendLog("SHIZUKU: 服务未运行——打开 Shizuku App 点「启动」")
            ShizukuGate.State.NOT_INSTALLED -> appendLog("SHIZUKU: 未安装（隐形屏模式需要）")
        }
        // 启动保活服务
        CarPlayService.start(context)
        // 预热 launcher 的应用缓存
        VirtualLauncher.warmUpAppsCache(context.applicationContext)
        // 后台发布 CarPlay control 服务
        ctrlAdvertiser?.resetInviteCount()
        // The invite count is reset on the calling thread before publishing moves to the
        // background.
        Bg.run("ctrl-publish") { ctrlAdvertiser?.start() }
        bluetoothClient?.start()
        bluetoothServer?.start()
        // 蓝牙配置文件诊断快照在后台跑
        Bg.run("bt-profile-diag") {
            val ctx = appContext ?: return@run
            val target = TargetDevicePrefs.get(ctx)
            if (target != null) {
                val connectedProfiles = BtProfiles
                    .connectedNames(context.applicationContext, target.address)
                appendLog("BT-PROFILE: 连接前「${target.name}」的蓝牙配置文件状态=${connectedProfiles.takeIf { it.isNotEmpty() }?.joinToString("/") ?: "未连接"}")
            }
        }
    }

    /**
     * 把正在跑的 sender / client / service 全拆掉。
     *
     * @param userInitiated true 表示用户手动断开；此时把 autoConnectSuppressedUntil 设为
     *   当前 + 10 min，暂停自动重连。
     */
    fun disconnect(context: Context, userInitiated: Boolean = false) {
        // Read before CarPlayService.stop below, because the closing log line depends on whether a
        // projection existed beforehand.
        val hadProjectionBeforeDisconnect = CarPlayService.mediaProjection != null
        ConnectingBanner.dismiss()
        if (userInitiated) {
            autoConnectSuppressedUntil = SystemClock.uptimeMillis() + 10 * 60_000L
            appendLog("SESSION: 手动断开——自动重连冷却 10 分钟（ACL 抖动不再自动拉起）")
            // Retention state is cleared before enterDisplayRetention() runs, so that call sees
            // the manual-disconnect state.
            suppressRetentionOnce.set(true)
            cancelRetentionTimer()
            displayRetentionActive.set(false)
            retentionFailures = 0
            orientationRestorePending.set(false)
        }
        // The result also decides whether orientations are reset below.
        val retainDisplay = enterDisplayRetention()
        retireSession(retainDisplay)
        detachActiveBtSessions()
        phaseHint = null
        CarPlayService.stop(context)
        bluetoothServer?.stop()
        bluetoothClient?.stop()
        ctrlAdvertiser?.stop()
        endpointBrowser?.stop()
        wifiConnector?.release()
        boundCarSsid = null
        // Orientations are reset only for a manual disconnect that did not keep the display.
        if (userInitiated && !retainDisplay) {
            appContext?.let {
                AppOrientationCompat.resetAllAsync(it, ::appendLog)
            }
        }
        cleanupShellFallbackNetwork()
        if (hadProjectionBeforeDisconnect) {
            appendLog("已手动断开并停止保活服务（常亮已恢复）；投屏授权已随服务停止失效，下次连接如需声音请重新申请")
        } else {
            appendLog("已手动断开并停止保活服务（常亮已恢复）")
        }
    }
}
