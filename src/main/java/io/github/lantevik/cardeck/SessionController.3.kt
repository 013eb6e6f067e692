package io.github.lantevik.cardeck

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.audio.AudioSender
import io.github.lantevik.cardeck.bt.BtSessionGate
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import io.github.lantevik.cardeck.capture.HiddenDisplaySource
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.video.VideoSender
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

object SessionController {
    @Volatile private var appContext: Context? = null
    private var audioRouteReclaimLastAtMs = 0L
    private var audioRouteReclaimAttempts = 0
    @Volatile private var currentClient: AirPlayLink? = null
    @Volatile private var currentSharedSecret: ByteArray? = null
    @Volatile private var currentAudioHost: String? = null
    @Volatile private var audioSender: AudioSender? = null
    @Volatile private var videoSender: VideoSender? = null
    @Volatile private var bluetoothServer: Iap2BluetoothServer? = null
    @Volatile private var ssidSink: ((String) -> Unit)? = null
    @Volatile private var phaseHint: String? = null
    @Volatile private var lastWifiPsk: String? = null
    @Volatile private var lastCarWifiSsid: String? = null
    @Volatile private var currentHiddenSource: HiddenDisplaySource? = null
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    @Volatile private var phoneScreenOff = false
    private val screenPowerLock = Any()

    @Volatile private var retentionFailures = 0
    private var retentionTick: Runnable? = null
    private val displayRetentionActive = AtomicBoolean(false)
    private val retentionHandler = Handler(Looper.getMainLooper())

    private fun enterPhoneScreenOff() {
        val ctx = appContext ?: return
        if (videoSender?.isRunning != true) return
        Bg.run("screen-power-off") {
            // The same lock as restorePhoneScreen, so the on and off paths never interleave. The
            // flag and session checks are repeated here because the earlier checks ran outside the
            // lock.
            synchronized(screenPowerLock) {
                if (phoneScreenOff) return@run
                // The session may have retired between posting and running. retireSession stops
                // the video sender before restoring, so this check skips a pending power-off.
                if (videoSender?.isRunning != true) {
                    appendLog("SCREEN: 会话已结束——跳过物理息屏")
                    return@run
                }
                // If the power state can't be read, it is treated as awake and the wake sequence
                // is skipped.
                val interactive = runCatching {
                    (ctx.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).isInteractive
                }.getOrDefault(true)
                if (!interactive) {
                    appendLog("SCREEN: 手机处于休眠——先唤醒再物理息屏（避免框架把面板重新点亮）")
                    Shell.exec("input keyevent KEYCODE_WAKEUP", aliveTimeoutMs = 4000)
                    // Gives the wake key time to take effect before the keyguard is dismissed.
                    Thread.sleep(400)
                    Shell.exec("wm dismiss-keyguard", aliveTimeoutMs = 3000)
                }
                when {
                    io.github.lantevik.cardeck.ui.ScreenDimmer.isAttached -> {
                        io.github.lantevik.cardeck.ui.ScreenDimmer.enterDimNow()
                        phoneScreenOff = true
                        appendLog("SCREEN: 真息屏已进入（暗幕承载触摸检测——点暗幕唤醒，无需按电源键）")
                    }
                    else -> {
                        val ok = CarInputClient.setPhysicalScreenPower(false)
                        // The flag is only set when power-off succeeded, so a later restore does
                        // nothing after a failed attempt.
                        phoneScreenOff = ok
                        appendLog(if (ok) "SCREEN: 物理屏已断电（暗幕不可用——无触摸唤醒手段，按电源键两次可恢复）" else "SCREEN: 物理屏断电失败（ROM 未给 shell 权限 / 取不到 display token）")
                    }
                }
            }
        }
    }

    fun applyScreenOffPreference(enabled: Boolean) {
        if (enabled) {
            enterPhoneScreenOff()
        } else {
            restorePhoneScreen(sleepIfCarSide = false)
        }
    }

    private fun restorePhoneScreen(sleepIfCarSide: Boolean) {
        Bg.run("screen-power-restore") {
            synchronized(screenPowerLock) {
                if (!phoneScreenOff) return@run
                // Cleared before the shell calls, so a restore that fails is not retried.
                phoneScreenOff = false
                if (sleepIfCarSide) {
                    // 车机侧触发的断开：让手机休眠，面板保持黑
                    Shell.exec("input keyevent KEYCODE_SLEEP", aliveTimeoutMs = 4000)
                    appendLog("SCREEN: 车机侧断开——已让手机休眠（面板保持黑）")
                } else {
                    io.github.lantevik.cardeck.ui.ScreenDimmer.exitPanelOff()
                    val ok = CarInputClient.setPhysicalScreenPower(true)
                    appendLog("SCREEN: 物理屏已恢复点亮 ok=$ok")
                }
            }
        }
    }

    /** 失败次数达到重试上限（至少为 1）时返回 true。 */
    internal fun retentionShouldDestroy(failures: Int, maxRetries: Int): Boolean =
        failures >= maxRetries.coerceAtLeast(1)

    private fun enterDisplayRetention(): Boolean {
        val ctx = appContext ?: return false
        if (!DisplayPrefs.keepDisplaysOnUnexpectedDisconnect(ctx)) return false
        if (VirtualLauncher.dockDisplayId < 0 || VirtualLauncher.appDisplayId < 0) return false
        // Only the first caller sets up retention. A repeat call returns true without writing a
        // new snapshot or restarting the timer, so the caller still treats the displays as
        // retained.
        if (!displayRetentionActive.compareAndSet(false, true)) return true
        retentionFailures = 0
        VirtualLauncher.markRetained()
        VirtualLauncher.resetUiToDesktopForRetention()
        VirtualLauncher.persistRetentionSnapshot()
        appendLog("SESSION: 断开——虚拟屏进入保留态（屏上应用原样存活；重连复用零状态损失，${DisplayPrefs.displayRetentionRetries(ctx)} 个重试窗口未恢复则销毁并把应用挪回手机）")
        startRetentionTimer()
        return true
    }

    private fun exitDisplayRetention() {
        cancelRetentionTimer()
        if (displayRetentionActive.compareAndSet(true, false)) {
            retentionFailures = 0
            appendLog("SESSION: 保留虚拟屏已复用——退出保留态")
        }
        // 快照属于保留态：无论 CAS 成败都清除（幂等）
        appContext?.let { VirtualLauncher.clearRetentionSnapshot(it) }
    }

    fun tryRestoreRetentionSnapshot(context: Context): Boolean {
        ensure(context)
        val restored = VirtualLauncher.restoreRetentionSnapshotIfValid(context)
        if (restored) {
            // The flag is set directly rather than through enterDisplayRetention, so the restored
            // snapshot is not overwritten. Failures restart from zero.
            displayRetentionActive.set(true)
            retentionFailures = 0
            startRetentionTimer()
            // 立即启动蓝牙回连监听；失败只跳过日志
            val srv = bluetoothServer
            // A start failure is swallowed, and only success is logged.
            runCatching { srv?.start() }
                .onSuccess { appendLog("SESSION: 保留态回连监听已就绪（bluetoothServer.start）") }
        }
        return restored
    }

    private fun startRetentionTimer() {
        // Cancel first so that only one tick chain is ever pending.
        cancelRetentionTimer()
        // 每 60s 一个重试窗口；窗口用尽则退出保留态
        val tick = object : Runnable {
            override fun run() {
                // A tick that was already queued when retention ended sees the cleared flag and
                // stops without rescheduling.
                if (!displayRetentionActive.get()) return
                val ctx = appContext ?: return
                retentionFailures++
                if (retentionShouldDestroy(retentionFailures, DisplayPrefs.displayRetentionRetries(ctx))) {
                    exitDisplayRetention()
                } else {
                    retentionHandler.postDelayed(this, 60000L)
                }
            }
        }
        retentionTick = tick
        retentionHandler.postDelayed(tick, 60000L)
    }

    private fun cancelRetentionTimer() {
        retentionTick?.let { retentionHandler.removeCallbacks(it) }
        retentionTick = null
    }

    fun retireSession(keepDisplays: Boolean = false) {
        unregisterBatteryRelay()
        unregisterNowPlayingRelay()
        videoSender?.stop(); videoSender = null
        io.github.lantevik.cardeck.ui.ScreenDimmer.sessionActive = false
        // Runs after the video sender is stopped and nulled, so a queued power-off task bails out
        // instead of blanking the panel again.
        restorePhoneScreen(sleepIfCarSide = false)
        audioSender?.stop(); audioSender = null
        currentSharedSecret = null
        currentAudioHost = null
        if (keepDisplays) {
            appendLog("SESSION: 保留虚拟屏（保留态）——跳过销毁，等待重连复用")
        } else {
            currentHiddenSource?.release()
        }
        // The reference is dropped in both branches. The source is only released when the displays
        // are not being kept.
        currentHiddenSource = null
        TouchRouter.reset()
        // Marked cancelled before close.
        currentClient?.cancelled = true; currentClient?.close(); currentClient = null
        // 会话资源已全部释放
        BtSessionGate.sessionActive = false
        // The audio route reclaim counters start fresh for the next session.
        audioRouteReclaimLastAtMs = 0
        audioRouteReclaimAttempts = 0
        VirtualLauncher.oemBlock = null
    }

    // 会话进行中时动态补启音频通道
    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun maybeStartAudioNow(context: Context) {
        val c = currentClient ?: run {
            appendLog("MODE: 投屏已就绪（当前无会话——下次连接时自动启用音频）"); return
        }
        if (currentSharedSecret == null) {
            appendLog("MODE: 明文会话（未配对）无共享密钥——不补启音频"); return
        }
        if (audioSender?.isRunning == true) return
        appendLog("MODE: 会话进行中，动态补启音频通道…")
        val profile = c.audioCandidates().firstOrNull()
        val eventsJson = c.endpointAudioPlanJsonFromInfo(info = c.ensureAudioControlSocket())
        if (profile != null && eventsJson != null) {
            val info = c.runFirmwareSetupPlan(eventsJson)?.streams?.let { streams ->
                streams[profile.streamType.toInt()]?.let { c.audioStreamInfoFromEvent(it, profile) }
            }
            if (info == null) {
                appendLog("AUDIO: 动态音频 plan 无流密钥——跳过"); return
            }
            startAudioChannel(context, c, true, currentAudioHost, profile to info)
            return
        }
        appendLog("AUDIO: 动态音频 plan 不可用——跳过（不再走旧 SETUP 编排）")
    }

    fun onWifiCredentials(wifi: Iap2SenderSession.WifiConfiguration) {
        // A repeat of the credentials while streaming only refreshes the stored values. The bound
        // network and the advertiser are left untouched.
        if (videoSender?.isRunning == true) {
            lastWifiPsk = wifi.passphrase
            lastCarWifiSsid = wifi.ssid
            // 会话推流中：只记录凭据，不改动 WiFi 绑定与 ctrl 广播
            appendLog("0x5703 冗余凭据（会话推流中）——保持现有 WiFi 绑定与 ctrl 广播不变")
            return
        }
        ssidSink?.invoke(wifi.ssid)
        lastWifiPsk = wifi.passphrase
        lastCarWifiSsid = wifi.ssid
        phaseHint = "拿到车机热点凭据，绑定 WiFi…"
        appendLog(">>> 拿到车机热点凭据（0x5703）——立即绑定 WiFi + 广播 _carplay-ctrl")
        ctrlAdvertiser?.ensureForNetwork(wifi.ssid)
        appendLog("CTRL: 广播已在启动连接时发布，此处对齐到热点 ${wifi.ssid}")
        autoJoinCarWifi(wifi)
    }

}
