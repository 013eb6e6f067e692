/*
 * Drives the phone side of a car projection session from one process-wide object. Bluetooth iAP2
 * callbacks and ctrl invites feed car endpoints into onCarPlayEndpoint. That method joins the car
 * hotspot through a ladder of join strategies, then continueCarPlayEndpoint runs pairing, setup
 * and streaming. sessionStarting admits one endpoint at a time, the Wi-Fi wait loops poll
 * connectCancelled, and boundCarSsid records which hotspot the connector is bound to. Teardown
 * goes through disconnect and retireSession, which can keep virtual displays in a retention state
 * bounded by 60 s windows. Diagnostics go to one log shared by logcat, a file and a trimmed
 * buffer.
 */
package io.github.lantevik.cardeck

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.AudioManager
import android.net.Network
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.audio.AudioProfile
import io.github.lantevik.cardeck.audio.AudioSender
import io.github.lantevik.cardeck.audio.AudioTuning
import io.github.lantevik.cardeck.bt.BtProfiles
import io.github.lantevik.cardeck.bt.BtSessionGate
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.capture.HiddenDisplaySource
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.input.ConsumerKeys
import io.github.lantevik.cardeck.input.Contact
import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.media.MediaSessionsState
import io.github.lantevik.cardeck.net.AirPlayFeatures
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.net.WifiConnectCommand
import io.github.lantevik.cardeck.net.WifiSavedNetworks
import io.github.lantevik.cardeck.protocol.NativeBridge
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.ConnectingBanner
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.DebugFileLog
import io.github.lantevik.cardeck.video.VideoSender
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Process-lifetime holder for the live AirPlay session, its captured display
 * and the shared debug log.
 */
object SessionController {

    /**
     * Durations are in milliseconds unless the name ends in _S, whose values are seconds. The
     * cooldown is 10 * 60 * 1000 = 600000 ms. It is added to SystemClock.uptimeMillis() when the
     * user cancels or disconnects by hand.
     */
    private const val AUTO_CONNECT_COOLDOWN_MS = 10 * 60 * 1000L
    private const val CAR_WIFI_BIND_WAIT_MS = 45 * 1000L
    private const val CAR_WIFI_JOIN_WAIT_MS = 25 * 1000L
    private const val CONNECTION_WINDOW_MS = 120 * 1000L
    /**
     * Seconds, not milliseconds. askWifiJoinChoice passes it to CountDownLatch.await with
     * TimeUnit.SECONDS, so each dialog asked through it gives up after 90 s.
     */
    private const val JOIN_DIALOG_TIMEOUT_S = 90L
    /**
     * Length of one retention window. startRetentionTimer posts its first tick after 60 s, and
     * each tick that does not end retention posts the next one the same distance away.
     */
    private const val RETENTION_TICK_MS = 60 * 1000L
    private const val SPECIFIER_JOIN_TIMEOUT_MS = 40 * 1000L
    private const val WIFI_BIND_WAIT_S = 15L
    private const val WIFI_ENABLE_WAIT_MS = 10 * 1000L
    /**
     * Shared by two polls with different steps. waitForWifiEnabled checks every 2 s, at most 60
     * checks, and manualJoinCarWifi every 5 s, at most 24 checks.
     */
    private const val WLAN_WAIT_TIMEOUT_MS = 120 * 1000L

    /**
     * Set by ensure. Most methods return early while it is null, so calls made before ensure do
     * nothing instead of throwing.
     */
    @Volatile internal var appContext: Context? = null

    /**
     * Per-session audio switch. When false, continueCarPlayEndpoint requests no audio profile and
     * startAudioChannel returns false before building anything.
     */
    @Volatile var audioEnabledForSession: Boolean = false
    /**
     * Rate-limit state for maybeReclaimAudioRoute, compared against SystemClock.elapsedRealtime().
     * retireSession zeroes both, so each session gets a fresh allowance of five attempts.
     */
    private var audioRouteReclaimAttempts: Int = 0
    private var audioRouteReclaimLastAtMs: Long = 0L
    @Volatile var audioSender: AudioSender? = null
    /** 用户手动断开/取消后的自动重连冷却截止时间（uptimeMillis）。 */
    @Volatile var autoConnectSuppressedUntil: Long = 0L
        private set
    private var bluetoothClient: Iap2BluetoothClient? = null
    @Volatile private var bluetoothServer: Iap2BluetoothServer? = null
    /**
     * SSID whose Network the Wi-Fi connector is bound to, or null. Join paths set it on success
     * and compare it with the live SSID before skipping a join. Network loss, disconnect and the
     * rejoin callbacks clear it, which forces the next join to bind again.
     */
    @Volatile private var boundCarSsid: String? = null
    /** 用户取消连接 → true */
    @Volatile var connectCancelled: Boolean = false
        private set
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    /**
     * Receiver address for the audio channel: the client's active host, or else the first
     * candidate address of the endpoint. retireSession clears it.
     */
    @Volatile var currentAudioHost: String? = null
    @Volatile var currentClient: AirPlayLink? = null
    @Volatile var currentHiddenSource: HiddenDisplaySource? = null
    /**
     * Null for a plaintext session. maybeStartAudioNow refuses to add audio while it is null,
     * matching the paired flag that startAudioChannel gets at session start.
     */
    @Volatile var currentSharedSecret: ByteArray? = null
    /** 手机自定义弹窗通道 */
    @Volatile var dialogSink: ((DialogSpec, (Boolean?) -> Unit) -> Unit)? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    /**
     * Last hotspot credentials seen through onWifiCredentials or an accepted endpoint. onCarInvite
     * builds its endpoint from them, because an invite carries only the peer address.
     */
    @Volatile var lastCarWifiSsid: String? = null
    @Volatile var lastWifiPsk: String? = null
    /**
     * Invoked by startAudioChannel after each start attempt that gets past its gates, whether or
     * not the sender started.
     */
    var onAudioSenderChanged: (() -> Unit)? = null

    /** 启动阶段提示文字。 */
    @Volatile var phaseHint: String? = null
    /**
     * True only while enterPhoneScreenOff has the panel dimmed or powered off. It is read and
     * written under screenPowerLock, so entering and restoring do not interleave.
     */
    @Volatile private var phoneScreenOff: Boolean = false
    /**
     * Number of retention windows that have passed without a reconnect. The paths that enter or
     * restore retention reset it to 0.
     */
    @Volatile internal var retentionFailures: Int = 0
    private var retentionTick: Runnable? = null
    /**
     * SSID that a connect-network fallback newly saved as a system network;
     * cleanupShellFallbackNetwork forgets it at session end. Only one SSID is held, so a later
     * registration replaces an earlier one.
     */
    @Volatile private var shellFallbackCleanupSsid: String? = null
    /**
     * Told the car SSID both when credentials arrive before streaming and when an endpoint is
     * accepted.
     */
    @Volatile var ssidSink: ((String) -> Unit)? = null
    /**
     * Touch log throttling state, used only by handleEndpointCommand. It holds a running count for
     * full logging, and a window start plus pending count for the 5 s summaries.
     */
    @Volatile private var touchLogCount: Int = 0
    @Volatile private var touchSummaryAt: Long = 0L
    @Volatile private var touchSummaryPending: Int = 0
    /** 状态条提示通道 */
    @Volatile var uiHintSink: ((String) -> Unit)? = null
    @Volatile var videoSender: VideoSender? = null
    private var wifiConnector: WifiCarPlayConnector? = null

    /**
     * One daemon thread runs all in-session rejoins. Rejoins queued by the AirPlay callbacks
     * therefore run one after another, and the thread never keeps the process alive.
     */
    private val wifiRejoinExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "wifi-rejoin").apply { isDaemon = true }
    }
    /**
     * SSIDs already offered the forget prompt in this process. add returns false for a repeat, so
     * each SSID is asked at most once.
     */
    private val forgetPromptHandled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Held across checking boundCarSsid, joining and binding, so two join paths cannot bind at the
     * same time. bindCarWifiAndRegister takes it again inside joinCarWifiSilentlyLocked, which JVM
     * monitors allow because they are reentrant.
     */
    private val wifiBindLock = Any()
    /**
     * Scale and frame rate of the running stream, copied from DisplayPrefs when
     * continueCarPlayEndpoint sizes the stream. They stay at 100 and 30 until then.
     */
    @Volatile var activeScalePercent: Int = 100
    @Volatile var activeTargetFps: Int = 30
    /**
     * Claimed by compareAndSet in onCarPlayEndpoint and cleared when joining fails or
     * continueCarPlayEndpoint finishes, so an endpoint arriving meanwhile is logged and dropped.
     * cancelConnecting and onSenderLinkClosed also clear it.
     */
    val sessionStarting = AtomicBoolean(false)
    /**
     * Set when a session applies app orientations. The video onEnded callback resets orientations
     * only if it can still clear this flag, and a manual disconnect clears it itself.
     */
    private val orientationRestorePending = AtomicBoolean(false)
    /**
     * Guards phoneScreenOff together with the shell and power calls that change the panel.
     */
    private val screenPowerLock = Any()
    /**
     * True while the virtual displays outlive their session. enterDisplayRetention claims it by
     * compareAndSet, so only the first caller starts the timer; exitDisplayRetention releases it
     * the same way.
     */
    internal val displayRetentionActive = AtomicBoolean(false)
    /**
     * Set by a manual disconnect and consumed once by the video onEnded callback, which then skips
     * entering retention for that end of stream.
     */
    private val suppressRetentionOnce = AtomicBoolean(false)
    /**
     * Main-looper handler for the retention ticks, so every tick runs on the main thread.
     */
    internal val retentionHandler = Handler(Looper.getMainLooper())

    /**
     * Can be called repeatedly. The session objects are built only on the first call, while the
     * log sinks and the two logging flags are refreshed from DisplayPrefs on every call.
     */
    fun ensure(context: Context) {
        appContext = context.applicationContext
        ensureSessionObjects(context.applicationContext)
        // 诊断与 shell 审计输出转入 appendLog。
        AppOrientationCompat.diagSink = { m -> appendLog(m) }
        Shell.violationSink = { m -> appendLog(m) }
        HidNavigation.rawLogEnabled = DisplayPrefs.hidRawLog(appContext!!)
        TouchRouter.fullLogEnabled = DisplayPrefs.touchFullLog(appContext!!)
    }

    /* ---- Log buffer ---- */

    private val logLock = Any()
    /**
     * Holds at most about 40 000 characters. appendLog trims it from the front, so logText returns
     * the newest lines.
     */
    private val logBuilder = StringBuilder()
    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside the logLock section.
     */
    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * Receives each formatted line, timestamp and newline included, after the lock is released. It
     * is not called while logEnabled is false.
     */
    @Volatile var logListener: ((String) -> Unit)? = null
    /** Gates in-memory + listener writes for the UI log panel. File writes ALWAYS fire. */
    @Volatile var logEnabled: Boolean = true

    /**
     * Stamps with wall-clock time, unlike the interval timing elsewhere here, which uses
     * SystemClock.
     */
    fun appendLog(message: String) = appendLog(message, System.currentTimeMillis())

    /** Stamped variant: the line is logged with the given time [atMs]. */
    fun appendLog(message: String, atMs: Long) {
        // NUL 字符替换为可见的 ␀ 符号后再写入 logcat/文件/UI。
        val msg = if (message.indexOf('\u0000') >= 0) message.replace("\u0000", "\u2400") else message
        // Logcat and the debug file receive every line. logEnabled gates only the buffer and the
        // listener below.
        Log.i("CarPlaySender", msg)
        // File first — written even when the in-memory log is disabled.
        appContext?.let { DebugFileLog.append(it, msg, atMs) }
        if (!logEnabled) return
        val line = synchronized(logLock) {
            val ts = timestamp.format(Date(atMs))
            val line = "[$ts] $msg\n"
            logBuilder.append(line)
            // Trims once the buffer passes 40 000 characters and keeps the last 20 000. At a
            // length of 40 100, the first 20 100 characters are deleted. The cut may fall in the
            // middle of a line.
            if (logBuilder.length > 40_000) {
                logBuilder.delete(0, logBuilder.length - 20_000)
            }
            line
        }
        // Called outside the lock, so a slow listener does not hold up other threads that are
        // logging.
        logListener?.invoke(line)
    }

    /**
     * Returns a copy of the buffer taken under the lock.
     */
    fun logText(): String = synchronized(logLock) { logBuilder.toString() }

    /** Dispatch a media key via AudioManager (ACTION_DOWN + ACTION_UP). */
    fun dispatchMediaKey(keyCode: Int) {
        // Sends a key-down and key-up pair so receivers see a complete press. Without a context
        // the key is dropped.
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun injectNavigationKey(keyCode: Int) {
        // 目标 = 当前活跃应用屏；未就绪时回落 appDisplayId，仍 <=0 则忽略。
        val dId = VirtualLauncher.activeAppDisplayId().takeIf { it > 0 }
            ?: VirtualLauncher.appDisplayId
        // A value of 0 or less means neither the active app display nor appDisplayId is ready, so
        // there is no display to aim the key at.
        if (dId <= 0) {
            appendLog("HID: 应用屏未就绪（displayId=$dId）——导航键忽略")
            return
        }
        // 优先经 CarInputClient 注入，失败则回落 shell `input`（3s 超时）。
        if (CarInputClient.keyEvent(dId, keyCode)) return
        Shell.exec("input -d $dId keyevent $keyCode", 3_000L)
    }

    /** Wipe the buffer. */
    fun clearLog() {
        synchronized(logLock) { logBuilder.setLength(0) }
    }

    /** 该 SSID 是否在用户保留的 WLAN 名单（prefs 中的 user_kept）内。 */
    private fun isUserKept(ssid: String): Boolean {
        // Reads the same wifi_net preferences that markUserKept writes. A missing context counts
        // as not kept.
        val prefs = appContext?.getSharedPreferences("wifi_net", Context.MODE_PRIVATE) ?: return false
        return prefs.getStringSet("user_kept", emptySet())?.contains(ssid) == true
    }

    /** 将 SSID 加入/移出 user_kept 名单并持久化。 */
    private fun markUserKept(ssid: String, kept: Boolean) {
        val prefs = appContext?.getSharedPreferences("wifi_net", Context.MODE_PRIVATE) ?: return
        // Copies the stored set before editing it, because the set returned by getStringSet must
        // not be modified in place.
        val set = (prefs.getStringSet("user_kept", emptySet())?.toMutableSet() ?: mutableSetOf())
        if (kept) set.add(ssid) else set.remove(ssid)
        prefs.edit().putStringSet("user_kept", set).apply()
    }

    /* ---- 手机电池状态上报到车机 ---- */
    private var batteryReceiver: BroadcastReceiver? = null

    /** 注册电池广播；sticky 的 ACTION_BATTERY_CHANGED 会立即回填一次当前电量。 */
    @Synchronized private fun registerBatteryRelay() {
        val ctx = appContext ?: return
        // Unregisters any earlier receiver first, so repeated registration never leaves two
        // receivers reporting the same change.
        unregisterBatteryRelay()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                relayBatteryToCar(intent)
            }
        }
        ctx.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryReceiver = receiver
        appendLog("POWER: 电池广播已接线（AE01 注入，sticky 回填当前电量）")
    }

    @Synchronized private fun unregisterBatteryRelay() {
        val ctx = appContext ?: return
        // runCatching absorbs the exception that unregisterReceiver throws when the receiver is
        // already gone. The field is cleared either way.
        batteryReceiver?.let { receiver -> runCatching { ctx.unregisterReceiver(receiver) } }
        batteryReceiver = null
    }

    internal fun relayBatteryToCar(intent: Intent?) {
        // Needs a live client; without one the battery update is dropped.
        val client = currentClient ?: return
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level < 0 || scale <= 0) return
        // Integer percent, truncated: level 45 of scale 50 gives 90, and level 1 of scale 3 gives
        // 33. Missing extras read as -1, and a scale of 0 or less is rejected above, so the
        // division never divides by zero.
        val percent = level * 100 / scale
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging, both for this flag and for the external-charger
        // report.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // 充电状态段：0 = 未充电，1 = 充电中，2 = 已充满。
        val chargingState = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> 1
            BatteryManager.BATTERY_STATUS_FULL -> 2
            else -> 0
        }
        Bg.run("power-relay") {
            // The four send results are summed, and the log line appears only when the sum exceeds
            // zero.
            val sent = listOf(
                client.sendPowerBatteryCharging(charging),
                client.sendPowerExternalCharger(charging),
                client.sendPowerChargingState(chargingState),
                client.sendPowerChargeLevel(percent),
            ).sum()
            if (sent > 0) {
                appendLog("POWER: AE01 已上报（充电=$charging 电量=$percent%，发出 $sent 帧——车机订阅域内）")
            }
        }
    }

    /* ---- 正在播放信息上报到车机 ---- */
    private var nowPlayingListener: (() -> Unit)? = null
    /**
     * Dedup key of the last relayed track. It is cleared on unregister, so the first relay after
     * registering always sends.
     */
    private var lastNowPlayingKey: String? = null

    @Synchronized private fun registerNowPlayingRelay() {
        unregisterNowPlayingRelay()
        val listener: () -> Unit = { relayNowPlayingToCar() }
        MediaSessionsState.addListener(listener)
        nowPlayingListener = listener
        // Relays once right away, so the car gets the current track without waiting for the next
        // media change.
        relayNowPlayingToCar()
    }

    @Synchronized private fun unregisterNowPlayingRelay() {
        nowPlayingListener?.let { MediaSessionsState.removeListener(it) }
        nowPlayingListener = null
        lastNowPlayingKey = null
    }

    /** 只在标题/艺人/时长/播放态变化时上报。 */
    private fun relayNowPlayingToCar() {
        val client = currentClient ?: return
        val playing = MediaSessionsState.nowPlaying ?: return
        // Example key: Song|Artist|180000|true. Album art is not part of it and is sent as null,
        // so art changes alone trigger nothing.
        val key = "${playing.title}|${playing.artist}|${playing.durationMs}|${playing.playing}"
        if (key == lastNowPlayingKey) return
        // The key is stored before the send is attempted. A send that fails is therefore not
        // repeated until the track or play state changes.
        lastNowPlayingKey = key
        Bg.run("nowplaying-relay") {
            if (client.sendNowPlaying(playing.title, playing.artist, null, playing.durationMs, playing.playing)) {
                appendLog("MEDIA: NowPlaying 已上报（${playing.title ?: "?"} / ${playing.artist ?: "?"}）")
            }
        }
    }

    /** 向车机请求 UI；屏归 iPhone 时再发 modes screen→Car。无会话时记日志忽略。 */
    fun requestCarUi() {
        // Captured once, so the block below keeps talking to this client even if currentClient
        // changes meanwhile.
        val client = currentClient
        if (client == null) {
            appendLog("TOUCH: 无活动会话——OEM 块忽略")
            return
        }
        // 在后台执行：requestUI 之后，屏归 iPhone 则追加 modes screen→Car，否则仅发 requestUI。
        Bg.run("request-car-ui") {
            client.requestCarUi()
            // The extra modes call goes out only when the screen is owned by the phone side;
            // otherwise requestCarUi is sent alone.
            if (client.screenOwnedByIos) {
                client.modesScreen(false)
                appendLog("OEM: 退出序列（requestUI + modes screen→Car [2,2]+[2,1]）")
            } else appendLog("OEM: requestUI 单发（屏未归 iPhone——台架形）")
        }
    }

    /** 发送 OEM 返回序列（modes screen→iOS）。无会话时记日志忽略。 */
    fun oemReturn() {
        val client = currentClient
        if (client == null) {
            appendLog("OEMRETURN: 无活动会话——忽略")
            return
        }
        Bg.run("oem-return") {
            client.oemReturn()
            appendLog("OEM: 返回/激活序列（modes screen→iOS [1,1]，屏流全程未断）")
        }
    }


    /**
     * The flag goes up first so the Wi-Fi wait loops polling it stop. The cooldown is set here and
     * again by disconnect with userInitiated true. sessionStarting is released last, so a new
     * endpoint can be accepted.
     */
    fun cancelConnecting(context: Context) {
        connectCancelled = true
        autoConnectSuppressedUntil = SystemClock.uptimeMillis() + AUTO_CONNECT_COOLDOWN_MS
        appendLog("SESSION: 用户取消连接——正在停止蓝牙/WiFi 链路（自动重连冷却 10 分钟）")
        disconnect(context, true)
        sessionStarting.set(false)
        phaseHint = "已取消连接"
    }

    /**
     * Acts only when no video is running and a start was in progress. The compareAndSet lets one
     * caller release sessionStarting, and raising connectCancelled makes this round's join loops
     * and pairing checks give up.
     */
    fun onSenderLinkClosed() {
        if (videoSender?.isRunning == true) return
        if (!sessionStarting.compareAndSet(true, false)) return
        connectCancelled = true
        appendLog(">>> 本轮蓝牙链路断开——释放「会话处理中」，等待车机重连端点接手")
    }

    /**
     * Double-checked creation keyed on the volatile bluetoothServer. The first check skips the
     * lock once everything is built; the second, under the lock, stops a thread that waited while
     * another built everything.
     */
    private fun ensureSessionObjects(context: Context) {
        if (bluetoothServer != null) return
        synchronized(SessionController) {
            if (bluetoothServer != null) return
            // WiFi 断网 → 立即对外发"已断开，请重连"事件
            wifiConnector = WifiCarPlayConnector(context) { line -> appendLog(line) }.apply {
                // When the bound network is lost, the record is dropped so the next join rebinds,
                // and the user is told the session needs a new connect.
                onNetworkLost = { ssid ->
                    boundCarSsid = null
                    phaseHint = "车机热点已断开（$ssid）"
                    uiHintSink?.invoke("车机热点 \"$ssid\" 已断开——请重新启动连接")
                    appendLog(">>> 车机热点 \"$ssid\" 已断开——本次会话需重新连接")
                }
            }
            // server 与 client 共用的回调
            val onWifi: (Iap2SenderSession.WifiConfiguration) -> Unit = { onWifiCredentials(it) }
            // Reads the target device preferences at call time, so changes saved after
            // construction are seen by both Bluetooth sides.
            val prefsProvider: () -> TargetDevicePrefs.Target? =
                { appContext?.let { TargetDevicePrefs.get(it) } }
            // Server and client differ only in the source label they pass to onCarPlayEndpoint.
            // They share the credential callback and the link-closed callback.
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
            // Invites from the car come back through onCarInvite, which turns the peer address
            // into an endpoint.
            ctrlAdvertiser = CarPlayCtrlAdvertiser(context) { appendLog(it) }.apply {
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
            // Reached only by the call that built the objects, since both checks above return on
            // later calls. Without a ready Shizuku the screen power is left as it is.
            if (ShizukuGate.state(context) != ShizukuGate.State.READY) return@run
            // Polls for the input service for up to 3 s in 150 ms steps, about 20 attempts,
            // calling CarInputClient.ensure each time. The power call is made only if the service
            // appeared.
            val deadline = SystemClock.uptimeMillis() + 3000
            while (SystemClock.uptimeMillis() < deadline) {
                if (CarInputClient.service != null) break
                CarInputClient.ensure(context)
                Thread.sleep(150)
            }
            if (CarInputClient.service != null &&
                !CarInputClient.setPhysicalScreenPower(true)
            ) {
                appendLog("SCREEN: 启动恢复物理屏失败（ROM 未授权 shell 电源控制）")
            }
        }
    }

    /**
     * True while video streams or the Bluetooth client reports running; the server side is not
     * consulted.
     */
    fun isSessionRunning(): Boolean =
        videoSender?.isRunning == true || bluetoothClient?.isRunning == true

    enum class State { IDLE, CONNECTING, CONNECTED }

    /** CONNECTED while video streams, CONNECTING while a link or a start is in progress. */
    val state: State
        get() = when {
            // Order matters: streaming video wins over a running link, so a session that both
            // streams and links reports CONNECTED.
            videoSender?.isRunning == true -> State.CONNECTED
            isSessionRunning() || sessionStarting.get() -> State.CONNECTING
            else -> State.IDLE
        }

    /**
     * Resets the cancel flag for a manual start, then starts the keep-alive service, the ctrl
     * advertiser and both Bluetooth sides. Endpoints then arrive by callback.
     */
    fun startConnection(context: Context) {
        // 用户手动连接时清零取消 flag
        connectCancelled = false
        ConnectingBanner.maybeShow(context)
        phaseHint = "蓝牙就绪，等待车机回连…"
        // ── 1. 检查 ShizukuGate 状态 ──
        when (ShizukuGate.state(context)) {
            // Each Shizuku state is only logged, except that UNAUTHORIZED also requests
            // permission. The connection proceeds in every state.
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
        // The invite count is reset just before publishing, so the count shown in retry logs
        // covers this connection only.
        Bg.run("ctrl-publish") { ctrlAdvertiser?.start() }
        bluetoothClient?.start()
        bluetoothServer?.start()
        // 蓝牙配置文件诊断快照在后台跑
        Bg.run("bt-profile-diag") {
            val ctx = appContext ?: return@run
            // Diagnostic only: logs which Bluetooth profiles the saved target has connected, and
            // logs nothing when no target is saved.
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
        // Read before CarPlayService.stop, because the final log line reports whether a projection
        // grant was lost with the service.
        val hadProjectionBeforeDisconnect = CarPlayService.mediaProjection != null
        ConnectingBanner.dismiss()
        // A manual disconnect cancels any running retention timer and resets its bookkeeping. It
        // also marks the next video end so that callback skips retention.
        if (userInitiated) {
            autoConnectSuppressedUntil = SystemClock.uptimeMillis() + AUTO_CONNECT_COOLDOWN_MS
            appendLog("SESSION: 手动断开——自动重连冷却 10 分钟（ACL 抖动不再自动拉起）")
            suppressRetentionOnce.set(true)
            cancelRetentionTimer()
            displayRetentionActive.set(false)
            retentionFailures = 0
            orientationRestorePending.set(false)
        }
        // Decides whether retireSession keeps the virtual displays. It is false when the
        // preference is off or either display id is negative.
        val retainDisplay = enterDisplayRetention()
        // The session is retired first: relays and senders are stopped before the Bluetooth
        // sessions are detached and the services stopped.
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
        // Orientations are reset only for a manual disconnect that kept no displays. Retained
        // displays keep their apps as they are.
        if (userInitiated && !retainDisplay) {
            appContext?.let {
                AppOrientationCompat.resetAllAsync(it, ::appendLog)
            }
        }
        // Forgets a system network that a connect-network fallback saved during this session, if
        // one was registered.
        cleanupShellFallbackNetwork()
        if (hadProjectionBeforeDisconnect) {
            appendLog("已手动断开并停止保活服务（常亮已恢复）；投屏授权已随服务停止失效，下次连接如需声音请重新申请")
        } else {
            appendLog("已手动断开并停止保活服务（常亮已恢复）")
        }
    }

    /**
     * Does nothing unless video is running. The check is repeated under screenPowerLock because
     * the session may end before the block runs.
     */
    private fun enterPhoneScreenOff() {
        val ctx = appContext ?: return
        if (videoSender?.isRunning != true) return
        Bg.run("screen-power-off") {
            synchronized(screenPowerLock) {
                // Already off, so repeated calls from the preference and from the start of
                // streaming do nothing.
                if (phoneScreenOff) return@run
                if (videoSender?.isRunning != true) {
                    appendLog("SCREEN: 会话已结束——跳过物理息屏")
                    return@run
                }
                // If isInteractive cannot be read, the phone counts as awake and the wake-up is
                // skipped.
                val interactive = runCatching {
                    (ctx.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager).isInteractive
                }.getOrDefault(true)
                // A sleeping phone is woken and its keyguard dismissed before the panel is
                // switched off, with a 400 ms pause between the two commands.
                if (!interactive) {
                    appendLog("SCREEN: 手机处于休眠——先唤醒再物理息屏（避免框架把面板重新点亮）")
                    Shell.exec("input keyevent KEYCODE_WAKEUP", timeoutMs = 4000)
                    Thread.sleep(400)
                    Shell.exec("wm dismiss-keyguard", timeoutMs = 3000)
                }
                when {
                    // The dimmer is preferred and always counts as off. Cutting panel power is the
                    // fallback, and phoneScreenOff then mirrors whether that call succeeded, so a
                    // failed cut can be tried again.
                    ScreenDimmer.isAttached -> {
                        ScreenDimmer.enterDimNow()
                        phoneScreenOff = true
                        appendLog("SCREEN: 真息屏已进入（暗幕承载触摸检测——点暗幕唤醒，无需按电源键）")
                    }
                    else -> {
                        val ok = CarInputClient.setPhysicalScreenPower(false)
                        phoneScreenOff = ok
                        appendLog(if (ok) "SCREEN: 物理屏已断电（暗幕不可用——无触摸唤醒手段，按电源键两次可恢复）" else "SCREEN: 物理屏断电失败（ROM 未给 shell 权限 / 取不到 display token）")
                    }
                }
            }
        }
    }

    /**
     * Applies a settings change at once. Enabling switches the panel off only during streaming;
     * disabling restores it.
     */
    fun applyScreenOffPreference(enabled: Boolean) {
        if (enabled) {
            enterPhoneScreenOff()
        } else {
            restorePhoneScreen(sleepIfCarSide = false)
        }
    }

    /**
     * No-op unless the panel was switched off by enterPhoneScreenOff. The flag is cleared before
     * the commands, so a repeat call cannot restore twice.
     */
    private fun restorePhoneScreen(sleepIfCarSide: Boolean) {
        Bg.run("screen-power-restore") {
            synchronized(screenPowerLock) {
                if (!phoneScreenOff) return@run
                phoneScreenOff = false
                // Only the video onEnded callback passes true. The phone is then sent to sleep
                // instead of having its panel lit.
                if (sleepIfCarSide) {
                    // 车机侧触发的断开：让手机休眠，面板保持黑
                    Shell.exec("input keyevent KEYCODE_SLEEP", timeoutMs = 4000)
                    appendLog("SCREEN: 车机侧断开——已让手机休眠（面板保持黑）")
                } else {
                    ScreenDimmer.exitPanelOff()
                    val ok = CarInputClient.setPhysicalScreenPower(true)
                    appendLog("SCREEN: 物理屏已恢复点亮 ok=$ok")
                }
            }
        }
    }

    /** 失败次数达到重试上限（至少为 1）时返回 true。 */
    internal fun retentionShouldDestroy(failures: Int, maxRetries: Int): Boolean =
        failures >= maxRetries.coerceAtLeast(1)

    /**
     * Returns true when the displays are, or already were, retained. A repeat call finds the flag
     * set and returns true without resetting the count or restarting the timer.
     */
    private fun enterDisplayRetention(): Boolean {
        val ctx = appContext ?: return false
        if (!DisplayPrefs.keepDisplaysOnUnexpectedDisconnect(ctx)) return false
        if (VirtualLauncher.dockDisplayId < 0 || VirtualLauncher.appDisplayId < 0) return false
        if (!displayRetentionActive.compareAndSet(false, true)) return true
        // Marks the displays as retained, returns the launcher UI to its desktop and persists a
        // snapshot, which tryRestoreRetentionSnapshot can read back later.
        retentionFailures = 0
        VirtualLauncher.markRetained()
        VirtualLauncher.resetUiToDesktopForRetention()
        VirtualLauncher.persistRetentionSnapshot()
        appendLog("SESSION: 断开——虚拟屏进入保留态（屏上应用原样存活；重连复用零状态损失，${DisplayPrefs.displayRetentionRetries(ctx)} 个重试窗口未恢复则销毁并把应用挪回手机）")
        startRetentionTimer()
        return true
    }

    /**
     * The timer is always cancelled and the snapshot always cleared, even when retention was not
     * active, so a second call changes nothing further.
     */
    private fun exitDisplayRetention() {
        cancelRetentionTimer()
        if (displayRetentionActive.compareAndSet(true, false)) {
            retentionFailures = 0
            appendLog("SESSION: 保留虚拟屏已复用——退出保留态")
        }
        // 快照属于保留态：无论 CAS 成败都清除（幂等）
        appContext?.let { VirtualLauncher.clearRetentionSnapshot(it) }
    }

    /**
     * ensure runs first so bluetoothServer exists before it is started. On a restored snapshot,
     * retention restarts with a fresh count and a full set of windows.
     */
    fun tryRestoreRetentionSnapshot(context: Context): Boolean {
        ensure(context)
        val restored = VirtualLauncher.restoreRetentionSnapshotIfValid(context)
        if (restored) {
            displayRetentionActive.set(true)
            retentionFailures = 0
            startRetentionTimer()
            // 立即启动蓝牙回连监听；失败只跳过日志
            // A start failure is swallowed, and only success is logged.
            runCatching { bluetoothServer?.start() }
                .onSuccess { appendLog("SESSION: 保留态回连监听已就绪（bluetoothServer.start）") }
        }
        return restored
    }

    /**
     * Cancelling first keeps a single tick chain alive. The runnable reposts itself until the
     * window limit is reached.
     */
    private fun startRetentionTimer() {
        cancelRetentionTimer()
        // 每 60s 一个重试窗口；窗口用尽则退出保留态
        val tick = object : Runnable {
            override fun run() {
                // Stops the chain once retention ends elsewhere, for example when a reconnect
                // exits retention.
                if (!displayRetentionActive.get()) return
                val ctx = appContext ?: return
                // Counts the window that just ended. With displayRetentionRetries at 3, the ticks
                // at 60, 120 and 180 s raise the count to 1, 2 and 3, and the third tick destroys
                // the displays. A setting of 0 is raised to 1, so the first tick destroys them.
                retentionFailures++
                if (retentionShouldDestroy(retentionFailures, DisplayPrefs.displayRetentionRetries(ctx))) {
                    exitDisplayRetention()
                    // Windows used up: destroy the kept displays (apps move back to the phone).
                    VirtualLauncher.detach()
                    AppOrientationCompat.resetAllAsync(ctx, ::appendLog)
                } else {
                    retentionHandler.postDelayed(this, RETENTION_TICK_MS)
                }
            }
        }
        retentionTick = tick
        retentionHandler.postDelayed(tick, RETENTION_TICK_MS)
    }

    private fun cancelRetentionTimer() {
        retentionTick?.let { retentionHandler.removeCallbacks(it) }
        retentionTick = null
    }

    /**
     * Releases everything belonging to the current session. continueCarPlayEndpoint also calls it
     * before a new session, so no old sender survives. The relays go first, so they stop reporting
     * through the old client.
     */
    fun retireSession(keepDisplays: Boolean = false) {
        unregisterBatteryRelay()
        unregisterNowPlayingRelay()
        // The video sender stops before the screen is restored and before the audio sender stops.
        // Each field is nulled right after its stop.
        videoSender?.stop(); videoSender = null
        ScreenDimmer.setSessionActive(false)
        restorePhoneScreen(sleepIfCarSide = false)
        audioSender?.stop(); audioSender = null
        currentSharedSecret = null
        currentAudioHost = null
        // With keepDisplays, the hidden source is forgotten but not released, so the virtual
        // displays stay up for the retention state.
        if (keepDisplays) {
            appendLog("SESSION: 保留虚拟屏（保留态）——跳过销毁，等待重连复用")
        } else {
            currentHiddenSource?.release()
        }
        currentHiddenSource = null
        TouchRouter.reset()
        // cancelled is set before close, so callbacks that check it, such as the modes-assert
        // blocks, skip their sends.
        currentClient?.cancelled = true; currentClient?.close(); currentClient = null
        // 会话资源已全部释放
        BtSessionGate.sessionActive = false
        // Zeroes the audio route reclaim limits for the next session.
        audioRouteReclaimLastAtMs = 0
        audioRouteReclaimAttempts = 0
        VirtualLauncher.oemBlock = null
    }

    // 会话进行中时动态补启音频通道
    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun maybeStartAudioNow(context: Context) {
        // Adds audio to a running paired session without reconnecting. It needs a client and a
        // shared secret, and does nothing if audio already runs. Otherwise it repeats the session
        // setup steps: first audio candidate, an endpoint plan with the control port, then the
        // stream event matching the profile's stream type.
        val c = currentClient ?: run {
            appendLog("MODE: 投屏已就绪（当前无会话——下次连接时自动启用音频）"); return
        }
        if (currentSharedSecret == null) {
            appendLog("MODE: 明文会话（未配对）无共享密钥——不补启音频"); return
        }
        if (audioSender?.isRunning == true) return
        appendLog("MODE: 会话进行中，动态补启音频通道…")
        val profile = c.audioCandidates().firstOrNull()
        val planJson = c.endpointAudioPlanJsonFromInfo(audioControlPort = c.ensureAudioControlSocket())
        if (profile != null && planJson != null) {
            val info = c.runFirmwareSetupPlan(planJson)?.streams?.let { streams ->
                streams[profile.streamType.toInt()]?.let { c.audioStreamInfoFromEvent(it, profile) }
            }
            if (info == null) {
                appendLog("AUDIO: 动态音频 plan 无流密钥——跳过"); return
            }
            // paired is passed as true because the shared secret was checked above.
            startAudioChannel(context, c, true, currentAudioHost, profile to info)
            return
        }
        appendLog("AUDIO: 动态音频 plan 不可用——跳过（不再走旧 SETUP 编排）")
    }

    fun onWifiCredentials(wifi: Iap2SenderSession.WifiConfiguration) {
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

    /**
     * 后台自动加入车机热点：先确保 WLAN 已开启，再走 [joinCarWifiSpecifier]；未加入时按结果
     * 尝试静默加入（Shizuku 就绪时），再退回 [legacyJoinCarWifi] 或 [promptSpecifierFailed]。
     */
    private fun autoJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        Bg.run("wifi-auto-join") {
            // 表达前确保 WLAN 已开启
            val gateState = appContext?.let { ShizukuGate.state(it) }
            // shellReady is true only when Shizuku reports READY. It picks the silent shell paths
            // over ones that need the user.
            val shellReady = gateState == ShizukuGate.State.READY
            // The WLAN check is skipped once cancelled. Because shellWifiStatus reports enabled
            // when its command fails, a WLAN state that cannot be read also passes this check.
            if (!connectCancelled && shellWifiDisabled()) {
                if (shellReady) {
                    if (!ensureWifiEnabledSilently()) return@run
                } else {
                    if (!waitForWifiEnabled()) return@run
                }
            }
            // A cancel that arrived during the WLAN wait stops here, before any join starts.
            if (connectCancelled) return@run
            // The specifier join holds wifiBindLock for its whole attempt, up to its 40 s timeout.
            val specifierResult = joinCarWifiSpecifier(wifi)
            // 结果三分支：
            //   Joined → 已加入，直接结束
            //   Unsupported → 先试静默加入，再退回系统级加入
            //   Unavailable → 先试静默加入，再提示失败
            when (specifierResult) {
                is WifiCarPlayConnector.JoinResult.Joined -> {}
                WifiCarPlayConnector.JoinResult.Unsupported -> {
                    appendLog("WIFI: 热点安全类型 ${wifi.securityType} 无法用应用专属网络表达——退回系统级加入")
                    // The silent path is tried only when Shizuku is ready. If it joins, the legacy
                    // path and its dialog are skipped.
                    if (shellReady && !connectCancelled) {
                        val sr = joinCarWifiSilently(wifi)
                        if (sr is WifiCarPlayConnector.JoinResult.Joined) return@run
                    }
                    legacyJoinCarWifi(wifi, shellReady)
                }
                WifiCarPlayConnector.JoinResult.Unavailable -> {
                    if (connectCancelled) return@run
                    // 已连在车机热点却未能绑定网络：本轮中止，不再走会弹窗的路径。
                    if (shellWifiStatus().second == wifi.ssid) {
                        phaseHint = "已连上车机热点但未能绑定网络——请重新连接"
                        appendLog("WIFI: 已连在 \"${wifi.ssid}\" 但 requestNetwork 未回调——" +
                            "本轮中止（不退回会弹窗的 specifier 路径）")
                        return@run
                    }
                    if (shellReady && !connectCancelled) {
                        val sr = joinCarWifiSilently(wifi)
                        if (sr is WifiCarPlayConnector.JoinResult.Joined) return@run
                    }
                    promptSpecifierFailed(wifi, shellReady)
                }
            }
        }
    }

    /**
     * 加入车机热点：先走 [joinCarWifiSpecifier]；未加入且手机并未连在该热点上时，
     * Shizuku 就绪则再试 [joinCarWifiSilently]。
     */
    private fun joinCarWifi(
        wifi: Iap2SenderSession.WifiConfiguration,
        shellReady: Boolean
    ): WifiCarPlayConnector.JoinResult {
        // Tries the specifier first. Its result is returned unchanged unless the silent path
        // joins, so callers still see Unsupported or Unavailable and can pick their own fallback.
        var result = joinCarWifiSpecifier(wifi)
        if (result is WifiCarPlayConnector.JoinResult.Joined) return result
        if (!connectCancelled && shellWifiStatus().second == wifi.ssid) return result
        if (shellReady && !connectCancelled) {
            val silentResult = joinCarWifiSilently(wifi)
            if (silentResult is WifiCarPlayConnector.JoinResult.Joined) {
                result = silentResult
            }
        }
        return result
    }

    /**
     * Holds wifiBindLock around the whole silent join, including its waits of up to 10 s for WLAN
     * and 25 s for the SSID.
     */
    private fun joinCarWifiSilently(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult =
        synchronized(wifiBindLock) {
            joinCarWifiSilentlyLocked(wifi)
        }

    /**
     * 经 shell（cmd wifi connect-network）静默加入车机热点并绑定网络通道；须持有 [wifiBindLock]。
     */
    private fun joinCarWifiSilentlyLocked(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult {
        val connector = wifiConnector ?: return WifiCarPlayConnector.JoinResult.Unavailable
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        // A record whose network the connector reports dead is dropped, so the check below does
        // not skip a join on a stale binding.
        if (boundCarSsid == wifi.ssid && connector.currentNetwork != null && !connector.isBoundNetworkAlive) {
            appendLog("WIFI: 记录的车机热点网络已失效——重新建立网络通道")
            boundCarSsid = null
        }
        val boundNetwork = connector.currentNetwork
        // Already bound to this SSID on a live network, so Joined is returned at once without any
        // shell command.
        if (boundCarSsid == wifi.ssid && boundNetwork != null && connector.isBoundNetworkAlive) {
            appendLog("WIFI: 车机热点已就绪且网络通道已绑定——跳过重复加入")
            return WifiCarPlayConnector.JoinResult.Joined(boundNetwork)
        }
        if (!ensureWifiEnabledSilently()) return WifiCarPlayConnector.JoinResult.Unavailable
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        // If the phone is already on the hotspot, connect-network is skipped and only the bind
        // below runs.
        val currentSsid = shellWifiStatus().second
        if (currentSsid == wifi.ssid) {
            appendLog("WIFI: 手机已连在车机热点 \"${wifi.ssid}\"——直接建立网络通道并绑定")
        } else {
            phaseHint = "正在静默连接车机热点 ${wifi.ssid}…"
            appendLog(">>> 静默加入车机热点 \"${wifi.ssid}\"（cmd wifi connect-network，0 弹窗；当前 " +
                (currentSsid ?: "未连接") + "）")
            // connect-network 前先快照系统保存表，判断这条网络是否由本次新存
            val noSavedNetworks = savedNetworkIds(wifi.ssid).isEmpty()
            // WifiConnectCommand builds the command from the SSID, passphrase and security type.
            // The command gets 20 s to finish.
            val result = Shell.exec(
                WifiConnectCommand.build(wifi.ssid, wifi.passphrase, wifi.securityType),
                20000L
            )
            if (!result.ok) {
                appendLog("WIFI: connect-network 失败（exit=${result.exitCode} ${result.output.take(80)}）")
                return WifiCarPlayConnector.JoinResult.Unavailable
            }
            // Cleanup is registered only for a network this call newly saved; a user-kept SSID and
            // one saved before the command are left alone. savedNetworkIds returns an empty list
            // when list-networks fails, and that counts as not saved before.
            if (isUserKept(wifi.ssid)) {
                appendLog("WIFI: \"${wifi.ssid}\" 用户选过保留——不作会话末清除")
            } else if (!noSavedNetworks) {
                appendLog("WIFI: \"${wifi.ssid}\" 此前已保存但来历不明——保守不自动清除（连接弹窗里选「清除」可解除对 specifier 的毒化）")
            } else {
                shellFallbackCleanupSsid = wifi.ssid
                appendLog("WIFI: connect-network 已执行（新存系统网络，已登记会话末自动清除）")
            }
            // Waits up to 25 s for the phone to report the SSID. A timeout or cancel returns
            // Unavailable and leaves any cleanup registration in place.
            if (!waitForCarSsid(wifi.ssid, CAR_WIFI_JOIN_WAIT_MS)) return WifiCarPlayConnector.JoinResult.Unavailable
        }
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        // Binds and re-registers the advertiser. Joined needs both a successful bind and a network
        // object on the connector.
        val registered = bindCarWifiAndRegister(wifi.ssid)
        val carNetwork = connector.currentNetwork
        return if (registered && carNetwork != null) {
            WifiCarPlayConnector.JoinResult.Joined(carNetwork)
        } else {
            WifiCarPlayConnector.JoinResult.Unavailable
        }
    }

    /** WLAN 未开启时经 Shizuku 打开，并最多等 10 秒；返回 WLAN 是否已开启。 */
    private fun ensureWifiEnabledSilently(): Boolean {
        // Returns true at once when WLAN is on. Otherwise it enables WLAN through the shell and
        // polls every 500 ms for up to 10 s, about 20 checks. A cancel ends the wait early, and
        // the final check decides the result.
        if (!shellWifiDisabled()) return true
        appendLog("WIFI: WLAN 未开启——经 Shizuku 打开（cmd wifi set-wifi-enabled enabled，免手动）")
        val result = Shell.exec("cmd wifi set-wifi-enabled enabled", 8000L)
        if (!result.ok) {
            appendLog("WIFI: 打开 WLAN 失败（exit=${result.exitCode} ${result.output.take(60)}）")
            return false
        }
        val deadline = SystemClock.uptimeMillis() + WIFI_ENABLE_WAIT_MS
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            if (!shellWifiDisabled()) return true
            Thread.sleep(500L)
        }
        if (shellWifiDisabled()) {
            appendLog("WIFI: 等待 WLAN 开启超时（10s）")
            return false
        }
        return true
    }

    /** 轮询当前 Wi-Fi，直到连上 [ssid]、超时或连接被取消；每 3 秒记一次进度。 */
    private fun waitForCarSsid(ssid: String, timeoutMs: Long): Boolean {
        // Polls every 500 ms. lastProgressLogAt starts at 0, so the first miss logs at once and
        // later misses log at most every 3 s.
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        var lastProgressLogAt = 0L
        var currentSsid: String? = null
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return false
            currentSsid = shellWifiStatus().second
            if (currentSsid == ssid) {
                appendLog("WIFI: 已切到车机热点 \"$ssid\"")
                return true
            }
            val now = SystemClock.uptimeMillis()
            if (now - lastProgressLogAt >= 3000L) {
                phaseHint = "正在切换到车机热点 $ssid…"
                appendLog("WIFI: 等待切换到 \"$ssid\"（当前 ${currentSsid ?: "未连接"}）…")
                lastProgressLogAt = now
            }
            Thread.sleep(500L)
        }
        appendLog("WIFI: 等待切换到 \"$ssid\" 超时（当前 ${currentSsid ?: "未连接"}）")
        return false
    }

    /** 以应用专属网络加入车机热点；失败时尝试绑定系统现有连接，或用 connect-network 兜底。 */
    private fun joinCarWifiSpecifier(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult {
        // Joins through an app-scoped network request. Inside the lock, a stale record is dropped,
        // a live binding to the same SSID returns Joined, and a phone already on the SSID is bound
        // directly. Only after those checks does the connector request the network.
        val connector = wifiConnector ?: return WifiCarPlayConnector.JoinResult.Unavailable
        phaseHint = "正在加入车机热点 ${wifi.ssid}…（不影响移动数据）"
        appendLog(">>> 以应用专属网络加入 \"${wifi.ssid}\"（不保存为系统 WiFi，其它应用继续走 4G/5G）")
        val result = synchronized(wifiBindLock) {
            // 记录的网络已失效 → 清除记录，重新加入。
            if (boundCarSsid == wifi.ssid && connector.currentNetwork != null && !connector.isBoundNetworkAlive) {
                appendLog("WIFI: 记录的车机热点网络已失效（系统切回其它网络/网络被回收）——重新加入")
                boundCarSsid = null
            }
            val current = connector.currentNetwork
            // return@synchronized hands Joined to the code after the block, which records the SSID
            // and re-registers the advertiser again.
            if (boundCarSsid == wifi.ssid && current != null && connector.isBoundNetworkAlive) {
                appendLog("WIFI: 应用专属网络已在位——跳过重复加入")
                return@synchronized WifiCarPlayConnector.JoinResult.Joined(current)
            }
            // 系统已连着目标热点时直接绑定，不再发起 specifier 请求。
            specifierQuickFallback(wifi)?.let { quick ->
                ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
                appendLog(">>> WiFi 已绑定现有连接（系统已连着热点），ctrl 广播已重新注册")
                // A plain return leaves the whole function from inside the inline synchronized
                // block and skips the success handling below. The advertiser was re-registered on
                // the line above, and specifierQuickFallback already set boundCarSsid.
                return WifiCarPlayConnector.JoinResult.Joined(quick)
            }
            // The connector receives the 40 s timeout, the cancel check and both fallbacks as
            // callbacks. wifiBindLock stays held until it returns.
            connector.joinCarPlayNetwork(
                ssid = wifi.ssid,
                passphrase = wifi.passphrase,
                securityType = wifi.securityType,
                timeoutMillis = SPECIFIER_JOIN_TIMEOUT_MS,
                isCancelled = { connectCancelled },
                quickFallback = { specifierQuickFallback(wifi) },
                onPendingHint = {
                    // 提示用户在系统弹窗中确认连接。
                    phaseHint = "请在系统弹窗中确认连接车机热点"
                    appendLog(">>> 请在系统弹窗中点「连接」以加入 \"${wifi.ssid}\"（弹框等待中）")
                },
                deepFallback = { joinViaConnectNetwork(wifi) },
            )
        }
        // Success from any inner path records the SSID, updates the hint and re-registers the
        // advertiser on the connector's current network.
        if (result is WifiCarPlayConnector.JoinResult.Joined) {
            boundCarSsid = wifi.ssid
            phaseHint = "已加入车机热点"
            ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
            appendLog(">>> WiFi 已加入车机热点（应用专属网络），ctrl 广播已重新注册，等待车机 ctrl 邀请")
        } else if (!connectCancelled) {
            // After a failed, uncancelled join, the live SSID is checked once more outside the
            // lock. A successful bind here turns the result into Joined.
            appendLog("WIFI: 应用专属网络加入未成功（${result.javaClass.simpleName}）")
            // 加入未成功时，若系统当前已连着目标热点，直接绑定现有连接。
            val systemSsid = shellWifiStatus().second
            if (systemSsid == wifi.ssid) {
                appendLog("WIFI: 系统当前已连着 \"$systemSsid\"——直接绑定现有连接（保存网络自动连上的近路）")
                val current = bindExistingCarWifi(connector, wifi.ssid)
                if (current != null) {
                    boundCarSsid = wifi.ssid
                    phaseHint = "已加入车机热点"
                    ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
                    appendLog(">>> WiFi 已绑定现有 \"${wifi.ssid}\" 连接，ctrl 广播已重新注册")
                    return WifiCarPlayConnector.JoinResult.Joined(connector.currentNetwork!!)
                }
                appendLog("WIFI: 绑定现有连接未成功——按失败处理")
            }
        }
        return result
    }

    /** 系统当前已连着车机热点时直接绑定现有连接。 */
    private fun specifierQuickFallback(wifi: Iap2SenderSession.WifiConfiguration): Network? {
        // Needs a ready Shizuku shell and the phone already reporting the target SSID. Otherwise
        // it returns null, and callers go on to a real join.
        if (!shellWifiReady()) return null
        val connector = wifiConnector ?: return null
        val systemSsid = shellWifiStatus().second
        if (systemSsid != wifi.ssid) return null
        appendLog("WIFI: 系统已连着 \"${systemSsid}\"——直接绑定（快速兜底）")
        // Records the SSID only when binding produced a network.
        val net = bindExistingCarWifi(connector, wifi.ssid)
        if (net != null) boundCarSsid = wifi.ssid
        return net
    }

    /** specifier 无回调时的最后兜底：用 `cmd wifi connect-network` 让系统直连车机热点，再绑定该连接。 */
    private fun joinViaConnectNetwork(wifi: Iap2SenderSession.WifiConfiguration): Network? {
        // Runs only with a ready shell. This path distinguishes only open and WPA2 networks: an
        // empty passphrase selects open, and anything else selects WPA2 with the quoted
        // passphrase.
        if (!shellWifiReady()) return null
        val connector = wifiConnector ?: return null
        appendLog("WIFI: specifier 两窗均无回调——深度兜底 connect-network 直连 \"${wifi.ssid}\"（本轮窗口大概率已过，为下一轮占位）")
        // 执行前系统是否已保存过该 ssid：决定会话末是否清除。
        val wasPreKnown = savedNetworkIds(wifi.ssid).isNotEmpty()
        // For the passphrase abc'd, the argument becomes wpa2 'abc'\''d', so the quote survives
        // the shell.
        val sec = if (wifi.passphrase.isEmpty()) "open" else "wpa2 ${shellQuote(wifi.passphrase)}"
        val connectResult = Shell.exec("cmd wifi connect-network ${shellQuote(wifi.ssid)} $sec", timeoutMs = 10_000)
        if (!connectResult.ok) {
            appendLog("WIFI: connect-network 失败（${connectResult.output.take(80)}）")
            return null
        }
        // 仅本次新存的系统网络登记会话末清除；用户选过保留或此前已保存的不清除。
        if (isUserKept(wifi.ssid)) {
            appendLog("WIFI: \"${wifi.ssid}\" 用户选过保留——不作会话末清除")
        } else if (wasPreKnown) {
            appendLog("WIFI: \"${wifi.ssid}\" 此前已保存但来历不明——保守不自动清除（连接弹窗里选「清除」可解除对 specifier 的毒化）")
        } else {
            shellFallbackCleanupSsid = wifi.ssid
            appendLog("WIFI: connect-network 已执行（新存系统网络，已登记会话末自动清除）")
        }
        // 轮询系统当前连接（最多约 9s），连上目标热点即绑定。
        repeat(30) {
            // Polls 30 times with 300 ms sleeps, about 9 s. The first poll that sees the SSID ends
            // the loop and returns the bind result, even when that result is null.
            if (connectCancelled) return null
            Thread.sleep(300)
            if (shellWifiStatus().second == wifi.ssid) {
                val bound = bindExistingCarWifi(connector, wifi.ssid)
                if (bound != null) {
                    boundCarSsid = wifi.ssid
                    appendLog("WIFI: connect-network 已连上 \"${wifi.ssid}\"")
                }
                return bound
            }
        }
        appendLog("WIFI: connect-network 后 9s 未切到车机热点——按失败返回（系统网络已登记，会话末清除）")
        return null
    }

    /** 绑定系统当前已连着的车机热点连接，返回绑定后的网络（失败为 null）。 */
    private fun bindExistingCarWifi(connector: WifiCarPlayConnector, ssid: String): Network? {
        var bindOk = false
        // bindOk is written by the connector's callback. The wait below polls every 100 ms and
        // ends when that flag is set, when a network appears, after 3 s, or on cancel.
        connector.bindCurrentWifi(ssid) { bindOk = it }
        // 等待绑定回调成功或 currentNetwork 就绪，连接取消时中止，最多 3s。
        val deadline = SystemClock.uptimeMillis() + 3_000
        while (!bindOk && connector.currentNetwork == null && SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            Thread.sleep(100)
        }
        // The result is the connector's network, not bindOk, so a callback success that left no
        // network still returns null.
        return connector.currentNetwork
    }

    /** 会话末异步清除 connect-network 兜底新存的系统网络。 */
    private fun cleanupShellFallbackNetwork() {
        // The SSID is taken and cleared before the work is queued, so a second call made before it
        // runs does nothing.
        val ssid = shellFallbackCleanupSsid ?: return
        shellFallbackCleanupSsid = null
        Bg.run("wifi-fallback-cleanup") {
            val ids = savedNetworkIds(ssid)
            // 按 list-networks 列出的 network_id 逐个清除；查不到 id 时按 ssid 清除。
            val cleaned = if (ids.isNotEmpty()) {
                // Each listed id is forgotten with its own command. The combined result counts as
                // ok only if every command succeeded; for example, two ids with one failure give
                // exit code 1 and the joined outputs.
                val rs = ids.map { Shell.exec("cmd wifi forget-network $it", timeoutMs = 5_000) }
                Shell.Result(if (rs.all { it.ok }) 0 else 1, rs.joinToString(";") { it.output.take(40) })
            } else {
                // When no ids are found, the SSID itself, shell-quoted, is passed to
                // forget-network.
                Shell.exec("cmd wifi forget-network ${shellQuote(ssid)}", timeoutMs = 5_000)
            }
            appendLog("WIFI: 会话末清除 shell 兜底保存的 \"$ssid\" ok=${cleaned.ok}${if (!cleaned.ok) "（请到 系统设置>WLAN 手动删除）" else ""}")
        }
    }

    /** Shizuku 是否就绪（READY 时才可执行 shell 命令）。 */
    private fun shellWifiReady(): Boolean {
        val ctx = appContext ?: return false
        // Reads the live Shizuku state on each call rather than a cached value.
        return ShizukuGate.state(ctx) == ShizukuGate.State.READY
    }

    /**
     * 系统里已保存该 ssid 时询问用户是否清除；每个 ssid 只询问一次。
     * 保留也能正常连接，这里不替用户决定。
     */
    private fun promptForgetSavedNetworkIfAny(ssid: String) {
        // The SSID is marked as handled before the saved list is read, so an SSID with no saved
        // entry is not asked about later in this process either.
        if (!forgetPromptHandled.add(ssid)) return
        val netIds = savedNetworkIds(ssid)
        if (netIds.isEmpty()) return
        appendLog("WIFI: 系统里已保存热点 \"$ssid\"（netId=${netIds.joinToString(",")}）——询问用户是否清除（保留也能正常连接）")
        // Blocks this thread for up to 90 s on the dialog. true means forget, false means keep,
        // and null means no answer.
        val forget = askWifiJoinChoice(
            DialogSpec(
                title = "已保存该车机热点",
                message = "系统里保存过 \"$ssid\"。保留会让手机在进入范围时自动连接它，" +
                    "若该热点没有互联网，可能导致手机无法使用移动数据。\n\n" +
                    "「清除」只是不再自动连接，不影响本次使用；如果车机热点本身提供网络，选「保留」。",
                positive = "清除保存",
                negative = "保留",
            ),
        )
        // A cancel during the dialog discards the answer and leaves both the system networks and
        // the kept list untouched.
        if (connectCancelled) return
        when (forget) {
            true -> {
                // Every saved id is forgotten and the SSID leaves the kept list. Results are
                // logged per id.
                for (id in netIds) {
                    val removed = Shell.exec("cmd wifi forget-network $id", timeoutMs = 5_000)
                    appendLog("WIFI: 已按用户选择清除系统级保存的热点 \"${ssid}\"（netId=$id ok=${removed.ok}）")
                }
                markUserKept(ssid, false)
            }
            false -> {
                // Keeping marks the SSID as user-kept, which later stops the connect-network paths
                // from registering it for cleanup.
                markUserKept(ssid, true)
                appendLog("WIFI: 用户选择保留系统保存的 \"$ssid\"——继续以应用专属网络连接")
            }
            null -> { // 无人应答——按保留处理，不替用户清除
                markUserKept(ssid, true)
                appendLog("WIFI: 无人应答是否清除保存的网络——按保留处理（不改用户配置）")
            }
        }
    }

    /** 系统已保存该 ssid 的 network_id 列表（读取 list-networks）。 */
    private fun savedNetworkIds(ssid: String): List<Int> {
        // Reads the full list and lets WifiSavedNetworks pick the ids for this SSID. A failed read
        // returns an empty list, which callers treat as no saved entry.
        val listed = Shell.exec("cmd wifi list-networks", timeoutMs = 5_000)
        if (!listed.ok) {
            // 读取失败时按无记录处理，跳过检查。
            appendLog("WIFI: 无法读取系统已保存网络（exit=${listed.exitCode}）——跳过检查")
            return emptyList()
        }
        return WifiSavedNetworks.idsOf(listed.output, ssid)
    }

    /**
     * Asks the user to switch WiFi on, then polls for up to 120 s.
     * Returns true only once WiFi is enabled and the connect was not cancelled.
     */
    private fun waitForWifiEnabled(): Boolean {
        // The positive answer opens WLAN settings and then polls every 2 s for up to 120 s, at
        // most 60 checks. A negative answer or no answer aborts, and a cancel at any point returns
        // false.
        val choice = askWifiJoinChoice(
            DialogSpec(
                "WiFi 未开启",
                "连接车机热点需要打开手机 WLAN。是否打开 WLAN 设置？",
                "打开 WLAN 设置",
                "取消",
            ),
        )
        // A cancel during the dialog returns false whatever was chosen.
        if (connectCancelled) return false
        return when (choice) {
            true -> {
                openWlanSettings()
                uiHintSink?.invoke("请在 WLAN 设置中打开 WiFi 开关")
                var waitedMs = 0
                while (shellWifiDisabled() && waitedMs < WLAN_WAIT_TIMEOUT_MS && !connectCancelled) {
                    // waitedMs is still 0 only on the first pass, so the hint and log line are
                    // written once.
                    if (waitedMs == 0) {
                        phaseHint = "等待打开 WLAN（最长 120 秒，取消连接可中止）"
                        appendLog("WIFI: 等待用户打开 WLAN（最长 120 秒，取消连接可中止）")
                    }
                    Thread.sleep(2_000L)
                    waitedMs += 2_000
                }
                if (connectCancelled) {
                    phaseHint = "已取消连接"
                    return false
                }
                // Checked once more after the loop, because the loop also ends on the timeout.
                if (shellWifiDisabled()) {
                    phaseHint = "WiFi 未开启——无法连接车机热点"
                    appendLog("WIFI: 等待超时 WiFi 仍未开启——自动加入中止，请打开 WLAN 后重新连接")
                    return false
                }
                true
            }
            false -> {
                phaseHint = "已取消——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 用户取消——自动加入中止（WiFi 未开启）")
                false
            }
            null -> {
                phaseHint = "WiFi 未开启——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 弹窗无人应答——自动加入中止（WiFi 未开启）")
                false
            }
        }
    }

    /**
     * Specifier join failed. Offers the user a retry or a manual join through
     * the system WLAN settings.
     */
    private fun promptSpecifierFailed(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        if (connectCancelled) return
        // The forget prompt comes first, at most once per SSID. The retry dialog follows unless
        // the user cancelled meanwhile.
        promptForgetSavedNetworkIfAny(wifi.ssid)
        if (connectCancelled) return
        val choice = askWifiJoinChoice(
            DialogSpec(
                "未能加入车机热点",
                "自动加入 \"${wifi.ssid}\" 没有成功（热点可能不在范围内，或系统拒绝了连接）。\n\n" +
                    "「重试」会再自动加入一次（先走免弹窗的静默路径，仍不行才会弹系统确认框）；" +
                    "也可以到 WLAN 设置手动连接（密码已复制到剪贴板）。",
                "重试",
                "打开 WLAN 设置",
            ),
        )
        if (connectCancelled) return
        when (choice) {
            true -> {
                // Retry reuses joinCarWifi, so the specifier is tried first and then the silent
                // shell. Unsupported moves on to the legacy join and its own dialog.
                when (joinCarWifi(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> Unit
                    WifiCarPlayConnector.JoinResult.Unsupported -> legacyJoinCarWifi(wifi, shellReady)
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        phaseHint = "未能加入车机热点——请到 WLAN 设置手动连接"
                        appendLog("WIFI: 重试仍未加入 \"${wifi.ssid}\"——请到系统 WLAN 手动连接")
                    }
                }
            }
            false -> {
                // The negative button leads to the manual join: the passphrase is copied, WLAN
                // settings are opened, and the wait lasts up to 2 minutes.
                manualJoinCarWifi(wifi)
            }
            null -> {
                phaseHint = "未能加入车机热点——请重新连接"
                appendLog("WIFI: 弹窗无人应答——自动加入中止")
            }
        }
    }

    /**
     * Copies the passphrase, opens the system WLAN settings and polls
     * `shellWifiStatus()` every 5 s for up to 2 min until the phone is on the
     * car hotspot, then binds to it.
     */
    private fun manualJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        // Copying and opening settings are both posted to the main thread, and the wait below
        // starts right away.
        copyHotspotPsk(wifi.passphrase)
        openWlanSettings()
        phaseHint = "请在 WLAN 设置中连接 ${wifi.ssid}…"
        appendLog(
            "WIFI: 用户选择手动连接——等待 WLAN 连上 \"${wifi.ssid}\"（最长 120 秒）；" +
                "注意：手动连接会把该热点保存为系统网络，若它没有互联网可能影响移动数据",
        )
        val deadline = SystemClock.uptimeMillis() + WLAN_WAIT_TIMEOUT_MS
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return
            // Sleeps before each check, so the first check happens after 5 s. A match binds and
            // ends the wait whether or not binding succeeded.
            Thread.sleep(5_000L)
            if (shellWifiStatus().second == wifi.ssid) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
        }
        phaseHint = "尚未连接 ${wifi.ssid}——自动加入已中止"
        appendLog("WIFI: 手动连接等待超时——自动加入中止")
    }

    /**
     * Fallback join through the Shizuku shell `connect-network` command, used
     * when the specifier path is unsupported. Without a ready shell the user is
     * pointed to the system WLAN settings instead.
     */
    private fun legacyJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        // Without a ready shell nothing is attempted, and the user is only told to join by hand.
        if (!shellReady) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                ">>> 手机不在车机热点 \"${wifi.ssid}\" 且 Shizuku 未就绪（无法自动加入）——" +
                    "请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）",
            )
            return
        }
        // If the phone is already on the hotspot, it binds directly without a dialog.
        val current = shellWifiStatus().second
        if (current == wifi.ssid) {
            appendLog("WIFI: 手机已在车机热点 \"$current\"——直接绑定")
            bindCarWifiAndRegister(wifi.ssid)
            return
        }
        if (connectCancelled) return
        val choice = askWifiJoinChoice(
            DialogSpec(
                "连接车机热点",
                "将自动加入 \"${wifi.ssid}\" 热点。该热点无互联网，系统可能自动切回原 WiFi。\n\n" +
                    "出现断连时，请到 WLAN 设置中主动连接 \"${wifi.ssid}\"（手动连接不会被切回）。",
                "继续自动加入",
                "打开 WLAN 设置",
            ),
        )
        if (connectCancelled) return
        // false leads to the manual join, null aborts, and only true goes on to connect-network.
        if (choice == false) {
            manualJoinCarWifi(wifi)
            return
        }
        if (choice == null) {
            phaseHint = "未能加入车机热点——请重新连接"
            appendLog("WIFI: 弹窗无人应答——自动加入中止")
            return
        }
        phaseHint = "正在自动加入车机热点 ${wifi.ssid}…"
        appendLog(
            ">>> 手机当前 WiFi: ${current ?: "未连接"}（非车机热点）——经 Shizuku 自动切换到 \"${wifi.ssid}\"",
        )
        if (connectCancelled) return
        // The command gets 10 s to finish, half of the silent path's 20 s.
        val result = Shell.exec(
            WifiConnectCommand.build(wifi.ssid, wifi.passphrase, wifi.securityType),
            10_000L,
        )
        if (!result.ok) {
            phaseHint = "自动加入热点失败——请到 WLAN 设置加入 ${wifi.ssid}"
            val detail = result.output.take(80).ifEmpty { "exit=${result.exitCode}" }
            appendLog(
                "WIFI: connect-network 失败（$detail）——请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）",
            )
            return
        }
        phaseHint = "正在加入车机热点 ${wifi.ssid}…若被切回原 WiFi，请在 WLAN 中手动连接"
        appendLog("WIFI: connect-network 已发起（自动保存网络，等待切换…）")
        // Up to 20 checks 800 ms apart, about 16 s, before the user is told to join by hand.
        repeat(20) {
            if (connectCancelled) {
                appendLog("WIFI: 自动加入已取消（用户断开）")
                return
            }
            val active = shellWifiStatus().second
            // An unreadable SSID is treated as a possible join and handed to the binder.
            if (active == null) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
            if (active == wifi.ssid) {
                appendLog("WIFI: 已切到车机热点 ${wifi.ssid}")
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
            Thread.sleep(800L)
        }
        phaseHint = "未能在热点驻留——请到 WLAN 设置手动连接 ${wifi.ssid}"
        uiHintSink?.invoke("未能在热点驻留——请到 WLAN 设置中主动连接 ${wifi.ssid}")
        appendLog(
            ">>> WiFi 自动加入超时（可能被系统切回原 WiFi）——请到 系统设置>WLAN 手动连接 \"${wifi.ssid}\"" +
                "（手动连接不会被自动切回）",
        )
    }

    /**
     * Binds to the car hotspot's `Network` (waiting up to 15 s) and re-registers
     * the ctrl advertiser on it. Returns whether a network is bound.
     */
    private fun bindCarWifiAndRegister(ssid: String): Boolean {
        var bound = false
        // Under wifiBindLock, an existing record for this SSID with a network counts as bound.
        // Otherwise the connector is asked to bind, and the wait polls the latch every 200 ms for
        // up to 15 s, ending early on cancel.
        synchronized(wifiBindLock) {
            if (boundCarSsid == ssid && wifiConnector?.currentNetwork != null) {
                bound = true
            } else {
                val latch = CountDownLatch(1)
                wifiConnector?.bindCurrentWifi(ssid) { ok ->
                    bound = ok
                    latch.countDown()
                }
                val deadline = SystemClock.uptimeMillis() + 15_000L
                while (!connectCancelled && !bound && SystemClock.uptimeMillis() < deadline) {
                    if (latch.await(200, TimeUnit.MILLISECONDS)) break
                }
                // The SSID is recorded only on success, so a failed or cancelled bind leaves the
                // previous record in place.
                if (bound) boundCarSsid = ssid
            }
        }
        // Advertiser re-registration runs after the lock is released and is skipped after a
        // cancel. A cancelled bind logs nothing.
        if (bound && !connectCancelled) {
            phaseHint = "已加入车机热点"
            // Re-register the advertiser on the freshly bound network.
            ctrlAdvertiser?.ensureForNetwork(ssid, true, wifiConnector?.currentNetwork)
            appendLog(
                ">>> WiFi 已绑定车机热点，ctrl 广播已重新注册，" +
                    "等待车机 ctrl 邀请（随后才回 0x4301）"
            )
        } else if (!connectCancelled) {
            phaseHint = "未能绑定车机热点 $ssid 的网络通道"
            appendLog(
                ">>> 等待 15s 仍未拿到 \"$ssid\" 的 WiFi 网络句柄——" +
                    "请确认 WLAN 已连上该热点后重新连接"
            )
        }
        return bound
    }

    /**
     * 在主线程弹出对话框并阻塞等待用户选择（最多 90 秒）；
     * 没有对话框接收方或超时未选时返回 null。
     */
    private fun askWifiJoinChoice(spec: DialogSpec): Boolean? {
        // Blocks the caller and posts the dialog to the main thread, so it must be called from a
        // worker thread. On the main thread, the posted dialog could not run until the 90 s wait
        // expired.
        val latch = CountDownLatch(1)
        var result: Boolean? = null
        Handler(Looper.getMainLooper()).post {
            val sink = dialogSink
            // With no dialog sink nobody can answer, so the latch opens at once and the result is
            // null.
            if (sink == null) { latch.countDown(); return@post }
            sink(spec) { choice -> result = choice; latch.countDown() }
        }
        // The await result is ignored. After a timeout, result is still null, and an answer that
        // arrives later is never read.
        latch.await(JOIN_DIALOG_TIMEOUT_S, TimeUnit.SECONDS)
        return result
    }

    private fun openWlanSettings() {
        val ctx = appContext ?: return
        Handler(Looper.getMainLooper()).post {
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from an application
            // context. Any failure to start is swallowed.
            runCatching { ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /**
     * 在主线程把热点密码写入系统剪贴板，并提示用户粘贴到密码框。
     */
    private fun copyHotspotPsk(psk: String) {
        val ctx = appContext ?: return
        // Posted to the main thread. The hint reports only the passphrase length, never its text.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("carplay-wifi", psk))
                uiHintSink?.invoke("热点密码已复制（${psk.length} 位）——粘贴到密码框即可")
            }
        }
    }

    /**
     * 通过 shell 执行 `cmd wifi status` 判定 Wi-Fi 开关。
     * 返回 (enabled, currentSsid)；currentSsid 为当前连接的网络名，取不到时为 null。
     */
    private fun shellWifiStatus(): Pair<Boolean, String?> {
        // One shell call answers both questions. Output containing Wifi is enabled and connected
        // to "CarNet" gives (true, CarNet). A failed call gives (true, null), so failures read as
        // enabled and not connected.
        val r = Shell.exec("cmd wifi status", 5_000)
        if (!r.ok) return true to null               // shell 执行失败：按已开启处理
        val enabled = !r.output.contains("Wifi is disabled")
        // The greedy group ends at the last quote on that line. With no connected line, the SSID
        // is null.
        val cur = Regex("""connected to "(.*)"""").find(r.output)?.groupValues?.get(1)
        return enabled to cur
    }
        private fun shellWifiDisabled(): Boolean = !shellWifiStatus().first

    /**
     * Single-quotes the value for the shell and rewrites each ' as '\''; for example, it's becomes
     * 'it'\''s'.
     */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * 断开蓝牙 iAP2 服务端与客户端当前的会话。
     */
    private fun detachActiveBtSessions() {
        // Detaches the current Bluetooth sessions on both sides without stopping the server or
        // client; disconnect stops them right after.
        bluetoothServer?.detachCurrentSession()
        bluetoothClient?.detachCurrentSession()
    }

    /**
     * 媒体在播而采集疑似被抢占时（需开启「audio_route_reclaim」设置），
     * 断开已连接的蓝牙音频设备，让音频路由回落本地。
     */
    private fun maybeReclaimAudioRoute() {
        val ctx = appContext ?: return
        if (!DisplayPrefs.audioRouteReclaim(ctx)) return
        val np = MediaSessionsState.nowPlaying ?: return
        if (!np.playing) return
        // Rate limit: attempts are at least 30 s apart on elapsedRealtime, at most five per
        // session. The counters change before the work is queued, so an attempt that finds no
        // device still counts.
        val now = SystemClock.elapsedRealtime()
        // 限频：两次间隔至少 30 秒，累计最多 5 次。
        if (now - audioRouteReclaimLastAtMs < 30_000L) return
        if (audioRouteReclaimAttempts >= 5) return
        audioRouteReclaimLastAtMs = now
        audioRouteReclaimAttempts += 1

        Bg.run("audio-route-reclaim") {
            val appCtx = appContext ?: return@run
            val devices = BtProfiles.connectedAudioDevices(appCtx)
            if (devices.isEmpty()) {
                appendLog("AUDIO: 采集全零且媒体在播，但无蓝牙音频设备在线——非路由抢占（查捕获权限/媒体音量）")
                return@run
            }
            val name = devices.joinToString("、") { runCatching { it.name }.getOrNull() ?: "?" }
            appendLog("AUDIO: ⚠ 音频路由被蓝牙设备抢占（$name）——断开以恢复车机侧声音")
            // Every connected Bluetooth audio device is disconnected, not only the one holding the
            // route.
            devices.forEach { BtProfiles.disconnect(appCtx, it) }
            appendLog("AUDIO: 蓝牙音频设备已断开——路由回落本地，采集自动恢复")
        }
    }

    /**
     * 启动音频通道：按设置与投屏权限选用 REMOTE_SUBMIX 或 MediaProjection 播放捕获，
     * 建 AudioSender 向接收端推音频。通道未启动时返回 false。
     */
    fun startAudioChannel(
        context: Context,
        client: AirPlayLink,
        paired: Boolean,
        host: String?,
        preNegotiated: Pair<AudioProfile, AirPlayLink.AudioStreamInfo>? = null,
    ): Boolean {
        // Asks for the connecting banner only when no session is running yet.
        if (!isSessionRunning()) ConnectingBanner.maybeShow(context)
        // 本次会话未开启车机侧声音：不起音频通道，只推视频。
        if (!audioEnabledForSession) {
            appendLog("AUDIO: 本次连接未开启车机侧声音（「启动连接」弹窗选择）——仅推视频")
            return false
        }
        // Gates in order: audio switch, paired session, receiver host, then pre-negotiated stream.
        // Each failure logs its reason and returns false before any capture starts.
        if (!paired) {
            appendLog("AUDIO: 明文会话（未配对）——跳过音频通道")
            return false
        }
        if (host == null) {
            appendLog("AUDIO: 无接收端可用地址，跳过音频通道")
            return false
        }
        return try {
            val tuning = AudioTuning.RAW_SPF
            // Without a pre-negotiated profile and stream, nothing is negotiated here; the return
            // leaves the function with false.
            val (audioProfile, streamInfo) = preNegotiated ?: run {
                appendLog("AUDIO: 无预协商音频流——本次仅推视频")
                return false
            }
            // activeCapture is a submix descriptor, or null to mean playback capture through
            // MediaProjection below. With the submix preference, a failed submix falls back to
            // projection. Without it, projection is used when granted and submix only when it is
            // not.
            val activeCapture = if (DisplayPrefs.audioCapturePreferSubmix(context)) {
                startSubmixFd(streamInfo)?.also { appendLog("AUDIO: 采集走 REMOTE_SUBMIX（设置首选）") }
                    ?: run {
                        appendLog("AUDIO: REMOTE_SUBMIX 不可用——回退播放捕获（MediaProjection）")
                        null
                    }
            } else if (CarPlayService.mediaProjection != null) {
                appendLog("AUDIO: 采集走播放捕获（MediaProjection，默认首选）")
                null
            } else {
                appendLog("AUDIO: 无投屏权限——回退 REMOTE_SUBMIX")
                startSubmixFd(streamInfo)
            }
            // The sender gets the stream's port, key, sample rate and control port, plus the
            // profile's codec and stream type. The last argument supplies the client's audio phase
            // for that sample rate.
            val sender = AudioSender(
                host,
                streamInfo.dataPort,
                streamInfo.streamKey,
                { line -> appendLog(line) },
                context.applicationContext,
                streamInfo.sampleRate,
                audioProfile.codec,
                audioProfile.streamType,
                client.ntpEpochAnchorSecs,
                tuning.adts,
                streamInfo.controlPort,
                { client.audioPhaseTs(streamInfo.sampleRate) },
            )
            audioSender = sender
            // 重传请求转给当前的 AudioSender。
            client.setOnRetransmitRequest { seq -> audioSender?.resend(seq.toInt()) }
            // Retransmit requests go to whatever audioSender holds when they arrive, not to this
            // particular sender. The probe runs only when the stream event gave a control port.
            if (streamInfo.controlPort > 0) {
                client.startControlPortProbe(streamInfo.controlPort)
            }
            client.fetchVolume()
            sender.onRouteHijackSuspect = { maybeReclaimAudioRoute() }

            // Stopping the sender also stops submix capture on the input service, whichever
            // capture was in use.
            sender.onStopped = {
                runCatching { CarInputClient.service?.stopSubmixAudio() }
            }
            val ok = if (activeCapture != null) {
                sender.start(ParcelFileDescriptor.AutoCloseInputStream(activeCapture))
            } else {
                // The projection path needs a MediaProjection; without one the channel stays down
                // and ok is false.
                val mp = CarPlayService.mediaProjection
                if (mp == null) {
                    appendLog("AUDIO: REMOTE_SUBMIX 不可用且缺少投屏权限（播放捕获依赖 MediaProjection）——音频通道未启动。现在点「申请投屏权限」也可即时补启（无需重连）；注意「断开连接」会停服务并连带失效投屏授权")
                    false
                } else {
                    appendLog("AUDIO: REMOTE_SUBMIX 不可用——回退投影播放捕获（会话中静音手机媒体音量）")
                    sender.start(mp)
                }
            }
            onAudioSenderChanged?.invoke()
            // On failure the field is cleared and any submix capture already started is stopped.
            if (!ok) {
                audioSender = null
                // 启动失败：停掉可能已起的 REMOTE_SUBMIX 采集。
                runCatching { CarInputClient.service?.stopSubmixAudio() }
            }
            ok
        } catch (e: Exception) {
            // Any exception leaves no sender and no submix capture behind, and the method reports
            // false.
            appendLog("AUDIO: 通道启动异常 - ${e.message}")
            audioSender = null
            runCatching { CarInputClient.service?.stopSubmixAudio() }
            false
        }
    }

    /** 起 REMOTE_SUBMIX 采集；服务不可用或启动抛出时返回 null，异常记入日志。 */
    private fun startSubmixFd(streamInfo: AirPlayLink.AudioStreamInfo): ParcelFileDescriptor? {
        // Null when the input service is missing. An exception from starting submix is logged and
        // also yields null.
        return CarInputClient.service
            ?.runCatching { startSubmixAudio(streamInfo.sampleRate) }
            ?.onFailure { appendLog("AUDIO: REMOTE_SUBMIX 启动异常：${it.message}") }
            ?.getOrNull()
    }

    /**
     * 用 mDNS 浏览到的服务补全端点：缺失的地址、AirPlay 端口、pk / deviceid / srcvers / features。
     * 没有任何变化时返回 null。
     */
    private fun enrichEndpointFromBrowser(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
        source: String,
    ): Iap2SenderSession.CarPlayEndpoint? {
        val info = endpointBrowser?.awaitEndpoint(0L) ?: return null
        val hostAddress = info.host?.hostAddress
        var enriched = if (hostAddress != null &&
            EndpointHosts.candidates(listOf(hostAddress)).isNotEmpty() &&
            endpoint.ipAddresses.none { EndpointHosts.stripScope(it) == EndpointHosts.stripScope(hostAddress) }
        ) {
            // 浏览到的地址放在最前
            endpoint.copy(ipAddresses = listOf(hostAddress) + endpoint.ipAddresses)
        } else {
            endpoint
        }
        // Each field is filled only when missing (null, or empty as the iAP2 decoder leaves it).
        // Values already on the endpoint always win.
        if (enriched.airPlayPort <= 0 && info.port > 0) {
            enriched = enriched.copy(airPlayPort = info.port)
        }
        if (enriched.publicKey.isNullOrEmpty()) {
            txtValue(info, "pk")?.let { enriched = enriched.copy(publicKey = it) }
        }
        if (enriched.deviceIdentifier.isNullOrEmpty()) {
            txtValue(info, "deviceid")?.let { enriched = enriched.copy(deviceIdentifier = it) }
        }
        if (enriched.sourceVersion.isNullOrEmpty()) {
            txtValue(info, "srcvers")?.let { enriched = enriched.copy(sourceVersion = it) }
        }
        if (enriched.advertisedFeatures == null) {
            AirPlayFeatures.parse(txtValue(info, "features"))?.let { enriched = enriched.copy(advertisedFeatures = it) }
        }
        // Uses data-class equality: when nothing was added, null tells the caller there is nothing
        // new.
        if (enriched == endpoint) return null
        appendLog(
            ">>> [$source] \u914d\u5bf9\u671f\u95f4 mDNS \u5237\u65b0\u7aef\u70b9 \u2192 " +
                "${enriched.ipAddresses.firstOrNull()}:${enriched.airPlayPort}"
        )
        return enriched
    }

    /** 读取 TXT 记录值（去掉尾部 NUL），空值视为缺失。 */
    private fun txtValue(info: NsdServiceInfo, key: String): String? =
        info.attributes[key]?.toString(Charsets.UTF_8)?.trimEnd('\u0000')?.takeIf { it.isNotEmpty() }

    private fun onCarInvite(peerIp: String) {
        // An invite during streaming is ignored, like a duplicate endpoint.
        if (videoSender?.isRunning == true) {
            appendLog(">>> [\u8f66\u673a ctrl \u9080\u8bf7] \u63a8\u6d41\u4e2d\u2014\u2014\u5ffd\u7565\uff08\u540c 0x4301 \u5197\u4f59\u7aef\u70b9\u53e3\u5f84\uff09")
            return
        }
        // 邀请只带对端地址：热点信息沿用上次记下的，端口用默认 7000
        val endpoint = Iap2SenderSession.CarPlayEndpoint(
            lastCarWifiSsid ?: "",
            lastWifiPsk ?: "",
            0,
            0,
            7000,
            null,
            null,
            null,
            listOf(peerIp),
        )
        // With no remembered credentials the SSID is empty. onCarPlayEndpoint then uses the bound
        // hotspot or gives up the round.
        onCarPlayEndpoint(endpoint, "\u8f66\u673a ctrl \u9080\u8bf7")
    }

    /**
     * After the claim, the missing-SSID branch, a cancel, a failed join and onBound(false) each
     * release sessionStarting. onBound(true) keeps it and leaves the release to
     * continueCarPlayEndpoint's finally block.
     */
    private fun onCarPlayEndpoint(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        val context = appContext ?: return
        if (videoSender?.isRunning == true) {
            appendLog(">>> [$source] \u4f1a\u8bdd\u63a8\u6d41\u4e2d\u2014\u2014\u5ffd\u7565\u5197\u4f59\u7aef\u70b9\uff08\u63a5\u6536\u7aef\u5468\u671f\u91cd\u8fde\u7684\u91cd\u590d 0x4301\uff09")
            return
        }
        if (!sessionStarting.compareAndSet(false, true)) {
            appendLog(">>> [$source] \u5df2\u6709\u4f1a\u8bdd\u5728\u5904\u7406\u4e2d\uff0c\u5ffd\u7565\u672c\u6b21\u7aef\u70b9\uff08\u7b49\u5f85\u4e0a\u4e00\u8f6e\u7ed3\u675f\uff09")
            return
        }
        // Accepting an endpoint clears an earlier cancel, so the waits of this round run.
        connectCancelled = false
        var current = endpoint
        // An endpoint without Wi-Fi details reuses the bound hotspot only while the connector
        // still has a network. Otherwise this round ends.
        if (current.ssid.isEmpty()) {
            val boundSsid = boundCarSsid
            if (boundSsid != null && wifiConnector?.currentNetwork != null) {
                appendLog(">>> [$source] \u7aef\u70b9\u65e0 wifi \u57df\u2014\u2014\u6cbf\u7528\u5df2\u7ed1\u5b9a\u8f66\u673a\u7f51\u7edc $boundSsid \u76f4\u8fde")
                current = current.copy(ssid = boundSsid)
            } else {
                appendLog(">>> [$source] \u7aef\u70b9\u65e0 wifi \u57df\u4e14\u672a\u7ed1\u5b9a\u8f66\u673a\u7f51\u7edc\u2014\u2014\u65e0\u6cd5\u52a0\u5165\u70ed\u70b9\uff0c\u672c\u8f6e\u653e\u5f03\uff08\u7b49 0x5703/\u91cd\u53d1 0x4301\uff09")
                phaseHint = "\u8f66\u673a\u7aef\u70b9\u7f3a\u5c11\u70ed\u70b9\u4fe1\u606f\uff080x4301 \u7ec41\uff09\uff0c\u7b49\u5f85\u91cd\u53d1\u2026"
                sessionStarting.set(false)
                return
            }
        }
        appendLog(
            ">>> [$source] \u62ff\u5230\u63a5\u6536\u7aef\u70ed\u70b9\uff1aSSID=${current.ssid}\uff1b\u5bc6\u7801=" +
                if (current.passphrase.isEmpty()) "(\u7a7a)" else "\u5df2\u83b7\u53d6"
        )
        phaseHint = "\u84dd\u7259\u5df2\u8fde\u4e0a\u8f66\u673a\uff0c\u89e3\u6790\u70ed\u70b9\u5730\u5740\u2026"
        ssidSink?.invoke(current.ssid)
        // Only a non-blank SSID is remembered, and a passphrase only when non-empty, so an
        // invite's empty fields never erase known credentials.
        if (current.ssid.isNotBlank()) {
            lastCarWifiSsid = current.ssid
            if (current.passphrase.isNotEmpty()) {
                lastWifiPsk = current.passphrase
            }
        }

        // 端点诊断：地址族、features、HomeKit 配对声明
        val ipAddresses = current.ipAddresses
        val hasIpv4 = ipAddresses.any { EndpointHosts.isIpv4(it) }
        // supportsPairing returns true, false or null. The log treats null as unknown and as
        // needing pairing.
        val pairing = AirPlayFeatures.supportsPairing(current.advertisedFeatures)
        val shownAddresses = ipAddresses.ifEmpty { listOf("(\u65e0)") }
        // Address family: IPv4 if any address is IPv4, otherwise no address or IPv6 only.
        val family = if (hasIpv4) "IPv4" else if (ipAddresses.isEmpty()) "\u65e0\u5730\u5740" else "\u4ec5 IPv6"
        val features = current.advertisedFeatures?.let { "0x" + it.toString(16) } ?: "\u672a\u77e5"
        val pairingText = when (pairing) {
            true -> "\u58f0\u660e\u652f\u6301"
            false -> "\u672a\u58f0\u660e\uff08\u6309 pre-HomeKit \u660e\u6587\u4f1a\u8bdd\u5904\u7406\uff09"
            null -> "\u672a\u77e5\uff08\u6309\u9700\u914d\u5bf9\uff09"
        }
        appendLog(">>> [$source] \u7aef\u70b9\u8bca\u65ad\uff1a\u5730\u5740=$shownAddresses\uff08$family\uff09 features=$features HomeKit\u914d\u5bf9=$pairingText")

        // 手机已在车机热点上时继续：刷新 ctrl 广播与 mDNS 浏览，再后台配对
        val onBound: (Boolean) -> Unit = { bound ->
            if (!bound) {
                phaseHint = "\u624b\u673a\u4e0d\u5728\u8f66\u673a\u70ed\u70b9\u2014\u2014\u8bf7\u5230 WLAN \u8bbe\u7f6e\u52a0\u5165 " + current.ssid
                appendLog(">>> [$source] \u624b\u673a\u5f53\u524d\u4e0d\u5728\u8be5\u70ed\u70b9\u2014\u2014\u8bf7\u5230 \u8bbe\u7f6e>WLAN \u52a0\u5165 \"${current.ssid}\" \u540e\u65ad\u5f00\u91cd\u8fde")
                sessionStarting.set(false)
            } else {
                // Once bound, the advertiser moves onto the bound network and the browser cache is
                // reset and restarted before pairing starts.
                ctrlAdvertiser?.ensureForNetwork(current.ssid, true, wifiConnector?.currentNetwork)
                endpointBrowser?.resetCache()
                endpointBrowser?.start()
                Bg.run("airplay-pairing") { runAirPlaySession(context, current, source) }
            }
        }

        val wifi = Iap2SenderSession.WifiConfiguration(
            current.ssid,
            current.passphrase,
            current.channel,
            current.securityType,
        )
        // The join is skipped only when three things agree: the record names this SSID, the
        // connector has a network, and the live SSID matches.
        val currentSsid = shellWifiStatus().second
        if (boundCarSsid == current.ssid && wifiConnector?.currentNetwork != null && currentSsid == current.ssid) {
            appendLog(">>> [$source] \u5df2\u7ed1\u5b9a\u8f66\u673a\u70ed\u70b9 ${current.ssid}\uff08\u5f53\u524d SSID \u6821\u9a8c\u4e00\u81f4\uff09\uff0c\u8df3\u8fc7\u91cd\u590d\u7ed1\u5b9a")
            onBound(true)
            return
        }
        // A record that disagrees with the live SSID is logged, and the join below runs instead of
        // the skip.
        if (boundCarSsid == current.ssid && currentSsid != current.ssid) {
            appendLog(">>> [$source] \u7ed1\u5b9a\u8bb0\u5f55\u4e0e\u5f53\u524d\u7f51\u7edc\u4e0d\u7b26\uff08\u8bb0\u5f55=${current.ssid} \u5f53\u524d=$currentSsid\uff09\u2014\u2014\u4e0d\u8d70\u8df3\u8fc7\uff0c\u76f4\u63a5\u52a0\u5165")
        }
        Bg.run("wifi-join-on-endpoint") {
            if (connectCancelled) {
                sessionStarting.set(false)
            } else {
                // Shell readiness is read at join time, not when the endpoint arrived.
                val shellReady = appContext?.let { ShizukuGate.state(it) == ShizukuGate.State.READY } == true
                when (joinCarWifi(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> onBound(true)
                    WifiCarPlayConnector.JoinResult.Unsupported ->
                        waitForManualWifiThenContinue(wifi) { onBound(it) }
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        // The failure dialog may itself retry and join. Afterwards, a record for
                        // this SSID with a network still counts as bound.
                        promptSpecifierFailed(wifi, shellReady)
                        // 加入失败但仍绑定在同一车机网络上时照常继续
                        if (boundCarSsid == wifi.ssid && wifiConnector?.currentNetwork != null) {
                            onBound(true)
                        } else {
                            sessionStarting.set(false)
                        }
                    }
                }
            }
        }
    }

    /** Pairing and streaming for [endpoint] on the calling thread; [source] labels the log lines. */
    private fun runAirPlaySession(context: Context, endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        // Puts the endpoint into a Ref.ObjectRef, one holder shared with the retry and rejoin
        // callbacks built in newAirPlayClient.
        val endpointRef = Ref.ObjectRef<Iap2SenderSession.CarPlayEndpoint>()
        endpointRef.element = endpoint
        continueCarPlayEndpoint(context, endpointRef, source)
    }

    private fun continueCarPlayEndpoint(
        context: Context,
        endpointRef: Ref.ObjectRef<Iap2SenderSession.CarPlayEndpoint>,
        logSource: String?,
    ) {
        try {
            // A cancel before pairing starts ends here. sessionStarting is still released by the
            // finally block.
            if (connectCancelled) {
                appendLog("AIRPLAY: 用户已取消——中止配对")
                return
            }
            // Per-session flag that keeps at most one rejoin job queued or running at a time.
            val rejoinInFlight = AtomicBoolean(false)
            // Orientations are applied before pairing and marked pending, so the end of the stream
            // can reset them.
            orientationRestorePending.set(true)
            appContext?.let { AppOrientationCompat.applyAllAsync(it, ::appendLog) }
            // Any previous session is retired first. Displays are kept when retention is active,
            // so they can be reused.
            retireSession(keepDisplays = displayRetentionActive.get())
            // Held until the finally block, which releases it unless video ended up running.
            BtSessionGate.sessionActive = true
            phaseHint = "AirPlay 连接中…"

            val client = newAirPlayClient(endpointRef, context, logSource ?: "", rejoinInFlight)
            currentClient = client
            // Only an explicit false from supportsPairing marks pairing unsupported, so unknown
            // features still try pairing.
            val pairingUnsupported = AirPlayFeatures.supportsPairing(client.currentEndpoint.advertisedFeatures) == false
            // Blocks this thread for up to the 120 s connection window. A null session means setup
            // failed.
            val session = client.runFlow(CONNECTION_WINDOW_MS, pairingUnsupported)
            // A cancel during the flow retires everything, including the displays, since
            // keepDisplays defaults to false here.
            if (connectCancelled) {
                retireSession()
                appendLog("AIRPLAY: 用户已取消——中止连接")
                return
            }
            // lastKeys is null for a plaintext session, and the shared secret and both event keys
            // are then null too.
            val keys = client.lastKeys
            if (session != null) {
                phaseHint = "建立 CarPlay 会话…"
                if (keys != null) {
                    appendLog("AIRPLAY: ✓ 配对完成（flow 决策机）")
                } else {
                    appendLog("AIRPLAY: 明文会话建立（et=NONE + AES-CTR 屏幕流）")
                }
                val sharedSecret = keys?.sharedSecret
                // 明文会话时事件通道无密钥
                val eventsWriteKey = keys?.eventsWriteKey
                val eventsReadKey = keys?.eventsReadKey
                currentSharedSecret = sharedSecret
                // Recorded for later audio starts through maybeStartAudioNow.
                currentAudioHost = client.activeHost
                    ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                // Car commands on the event channel go to handleEndpointCommand together with this
                // session's setup info.
                client.connectEventChannel(
                    eventsWriteKey,
                    eventsReadKey,
                    session,
                    { command -> handleEndpointCommand(context, session, command) },
                )
                client.assertModes()
                // Each HID device that the session lists is sent input mode 0.
                for (hidUuid in session.hidDeviceUuids) client.sendHidSetInputMode(hidUuid, 0)
                appendLog("TUNNEL: 接收端 enabledFeatures=${session.enabledFeatures}")

                // No profile when audio is off, so the plan requests no audio stream.
                val audioProfile = if (audioEnabledForSession) client.audioCandidates().firstOrNull() else null
                val sinkCtrl = client.ensureAudioControlSocket()
                // The packet logger is attached only when a control socket port above 0 was
                // obtained.
                if (sinkCtrl > 0) {
                    client.onAudioControlPacket = { index, size, from ->
                        appendLog("AUDIO-CTRL: 车机→控制口 #$index ${size}B from $from")
                    }
                }
                val planJson = client.endpointPlanJsonFromInfo(
                    hasKeepAlive = true,
                    audioControlPort = sinkCtrl,
                )
                // An endpoint-derived plan is preferred. Without one, a plan is built from the
                // display UUID and the optional audio profile.
                val setupPlanResult = client.runFirmwareSetupPlan(
                    planJson ?: client.setupPlanJson(session.displayUuid, audioProfile),
                )
                // 流类型 110 为屏幕镜像流
                val mirrorStream = setupPlanResult?.streams?.get(110)
                val screenStreamInfo = mirrorStream?.let(client::screenStreamInfoFromEvent)
                // The audio stream event is looked up under the profile's stream type. The pair
                // exists only when a profile was chosen and its event arrived.
                val audioPair = audioProfile?.let { profile ->
                    setupPlanResult?.streams?.get(profile.streamType.toInt())?.let { streamEvent ->
                        client.audioStreamInfoFromEvent(streamEvent, profile)
                    }?.let { streamInfo -> profile to streamInfo }
                }
                // Keep-alive, video and audio start only when the plan yielded a screen stream.
                if (screenStreamInfo != null) {
                    // Host for video and audio: the client's active host, otherwise the first
                    // candidate address. With no host, neither keep-alive nor video starts.
                    val keepHost = client.activeHost ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                    if (keepHost != null && session.keepAlivePort != null) {
                        client.startKeepAlive(keepHost, session.keepAlivePort!!)
                    }
                    client.startFeedbackLoop()
                    // 缩放比例作用在流分辨率上
                    var displayW = 0
                    var displayH = 0
                    var densityDpi = 0
                    var targetFps = 30
                    if (keepHost != null) {
                        val percent = appContext?.let { DisplayPrefs.scalePercent(it) } ?: 100
                        val scale = percent / 100f
                        // Scaling example: a 1280x720 car display at 75% gives 960x540. A floor of
                        // 320x180 applies, and odd sizes drop to the even number below, so a
                        // scaled width of 641 becomes 640.
                        val scaledWidth = (session.displayWidth * scale).toInt().coerceAtLeast(320)
                        val scaledHeight = (session.displayHeight * scale).toInt().coerceAtLeast(180)
                        // 编码画布尺寸取偶数
                        displayW = scaledWidth / 2 * 2
                        displayH = scaledHeight / 2 * 2
                        targetFps = appContext?.let { DisplayPrefs.fps(it) } ?: 30
                        activeScalePercent = percent
                        activeTargetFps = targetFps
                        // Touch coordinates are rescaled between the car's display size and the
                        // encoded size.
                        TouchRouter.setCoordinateScale(session.displayWidth, session.displayHeight, displayW, displayH)
                        appendLog("DISPLAY: 流 ${session.displayWidth}x${session.displayHeight} → " +
                            "${displayW}x${displayH}（${percent}%）@${targetFps}fps")
                        // 接收端下发的安全区
                        session.safeArea?.let { safe ->
                            VirtualLauncher.setSafeAreaRect(Rect(
                                safe["x"] ?: 0,
                                safe["y"] ?: 0,
                                (safe["x"] ?: 0) + (safe["w"] ?: 0),
                                (safe["y"] ?: 0) + (safe["h"] ?: 0),
                            ))
                            // Safe-area keys x, y, w and h become a Rect with right = x + w and
                            // bottom = y + h; missing keys count as 0. Without a safe area, the
                            // launcher's rect is cleared.
                            VirtualLauncher.setSafeAreaDrawOutside(safe["drawOutside"] == 1)
                        } ?: VirtualLauncher.setSafeAreaRect(null)
                    }
                    // Density scales with the shorter side at 420 dpi per 540 px, clamped to
                    // 120..1680. 960x540 gives 420, 1920x1080 gives 840, and 320x180 gives 106,
                    // which is raised to 120.
                    if (keepHost != null) {
                        // 按流尺寸推算虚拟屏密度：短边 540 对应 420
                        densityDpi = (minOf(displayW, displayH) * 420f / 540f).toInt().coerceIn(120, 1680)
                        // onEnded releases the Bluetooth gate and restores the phone screen in its
                        // sleep variant. It then either enters retention, stopping only audio and
                        // the client while the displays stay, or resets orientations if they are
                        // still pending. The fallback network cleanup runs in both cases, and
                        // suppressRetentionOnce is consumed here.
                        videoSender = VideoSender(
                            host = keepHost,
                            dataPort = screenStreamInfo.dataPort,
                            sessionHandle = client.sessionHandle,
                            ntpEpochAnchorSecs = client.ntpEpochAnchorSecs,
                            width = displayW,
                            height = displayH,
                            targetFps = targetFps,
                            onEnded = {
                                appendLog(">>> CarPlay 会话结束（推流终止）——恢复蓝牙探测")
                                BtSessionGate.sessionActive = false
                                ScreenDimmer.setSessionActive(false)
                                restorePhoneScreen(sleepIfCarSide = true)
                                val retentionSuppressed = suppressRetentionOnce.getAndSet(false)
                                if (!retentionSuppressed && enterDisplayRetention()) {
                                    // 保留虚拟屏，只收掉音频与控制通道
                                    audioSender?.stop()
                                    audioSender = null
                                    currentClient?.cancelled = true
                                    currentClient?.close()
                                    currentClient = null
                                    appendLog("SESSION: 保留分支收口音频/控制通道（虚拟屏不动）")
                                } else if (orientationRestorePending.compareAndSet(true, false)) {
                                    appContext?.let { AppOrientationCompat.resetAllAsync(it, ::appendLog) }
                                }
                                cleanupShellFallbackNetwork()
                            },
                            log = { line -> appendLog(line) },
                            keepAliveWithStats = session.keepAliveSendStatsAsBody,
                        )
                        // The data port is opened before start is called.
                        videoSender?.openDataPort()
                    }
                    if (keepHost != null) {
                        // The hidden display is created only once the encoder's surface is ready.
                        // On success, retention is left so reused displays count as restored. The
                        // OEM tile, relays, dimmer and optional screen-off follow.
                        videoSender?.start(onSurfaceReady = { surface ->
                            val source = HiddenDisplaySource(
                                context.applicationContext,
                                { appendLog(it) },
                            )
                            currentHiddenSource = source
                            val opened = source.attach(surface, displayW, displayH, densityDpi)
                            appendLog("MODE: 隐形屏 ${if (opened) "已启动（高德车机版优先）" + "display=${source.displayId}" else "启动失败（Shizuku 就绪？）"}")
                            if (opened) {
                                exitDisplayRetention()
                                // The car's own UI gets its tile in the grid when the car gives it.
                                if (session.oemLabel != null || session.oemIcon != null) {
                                    // The OEM icon bytes are decoded into a bitmap; a missing
                                    // label or icon is passed as null.
                                    VirtualLauncher.oemBlock = VirtualLauncher.OemBlock(session.oemLabel,
                                        session.oemIcon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
                                }
                                ScreenDimmer.setSessionActive(true)
                                client.onStreamingStarted?.invoke()
                                // Battery and now-playing relays are registered only once the
                                // hidden display has opened.
                                registerBatteryRelay()
                                registerNowPlayingRelay()
                                if (DisplayPrefs.screenOffOnConnect(context)) enterPhoneScreenOff()
                                else appendLog("SCREEN: 「连接时真息屏」已关闭——本次仅用暗幕")
                            }
                        })
                    }
                    // When audio was requested but its stream event is missing, no audio starts.
                    // In every other case startAudioChannel decides, and it logs the audio-off or
                    // missing-pair reasons itself.
                    if (audioProfile != null && audioPair == null) {
                        appendLog("AUDIO: SetupPlan 音频流事件缺失——检查 plan 时序")
                    } else {
                        startAudioChannel(context, client, sharedSecret != null, keepHost, audioPair)
                    }
                }
            } else {
                // Setup was refused: the hint and UI sink tell the user, and the client is closed.
                phaseHint = "接收端拒绝了会话建立（SETUP 未通过）"
                appendLog("AIRPLAY: 会话建立失败——主动关闭控制通道，本轮结束")
                uiHintSink?.invoke("接收端拒绝了会话建立（SETUP）——请查看日志中的 deviceID 提示")
                runCatching { client.close() }
            }
        } catch (throwable: Throwable) {
            // Any throwable from pairing or setup is logged, not rethrown. Cleanup is left to the
            // finally block and to later disconnects.
            appendLog("AIRPLAY: 配对线程异常 - ${throwable.message ?: throwable.javaClass.simpleName}")
        } finally {
            // Runs on every exit, including the cancel returns, so a new endpoint can be accepted.
            sessionStarting.set(false)
            // 推流已起则保持会话锁，否则回蓝牙探测
            if (videoSender?.isRunning != true) BtSessionGate.sessionActive = false
        }
    }

    // 构建 AirPlay 连接，并挂接 WiFi 重新加入、连接失败、403、媒体键/导航键与 modes 回调。
    private fun newAirPlayClient(
        endpoint: Ref.ObjectRef<Iap2SenderSession.CarPlayEndpoint>,
        ctx: Context,
        logSource: String,
        rejoinInFlight: AtomicBoolean,
    ): AirPlayLink {
        // fetchMdnsTxt lets the client refresh the endpoint from the mDNS browser. onRetry checks
        // the network and re-announces the ctrl endpoint on every retry.
        val client = AirPlayLink(
            endpoint = endpoint.element,
            log = { appendLog(it) },
            androidContext = ctx.applicationContext,
            fetchMdnsTxt = { current -> enrichEndpointFromBrowser(current, logSource) },
            onRetry = { attemptCount ->
                // 绑定网络已失效或当前 SSID 与目标不符时，在重试回路内重新加入车机热点
                val wc = wifiConnector
                val currentSsid = if (wc != null && boundCarSsid != null) shellWifiStatus().second else null
                val wrongSsid = currentSsid != null && currentSsid != endpoint.element.ssid
                if (wc != null && boundCarSsid != null && (!wc.isBoundNetworkAlive || wrongSsid)) {
                    // The live SSID is read only while a connector and a record exist. A dead
                    // bound network, or a live SSID different from the target, clears the record
                    // and queues one specifier rejoin.
                    appendLog("WIFI: 检测到网络失效/不符（绑定网络存活=${wc.isBoundNetworkAlive} 当前 SSID=${shellWifiStatus().second ?: "null"} 目标=${endpoint.element.ssid}）——重试回路内重新加入")
                    boundCarSsid = null  // 清除绑定记录，强制重新加入
                    // rejoinInFlight admits one rejoin at a time across onRetry, onConnectFailed
                    // and both 403 callbacks. The finally clause clears it even if the join
                    // throws.
                    if (rejoinInFlight.compareAndSet(false, true)) {
                        wifiRejoinExecutor.execute {
                            try {
                                joinCarWifiSpecifier(
                                Iap2SenderSession.WifiConfiguration(
                                    ssid = endpoint.element.ssid,
                                    passphrase = endpoint.element.passphrase,
                                    channel = endpoint.element.channel,
                                    securityType = endpoint.element.securityType,
                                ),
                            )
                            } finally { rejoinInFlight.set(false) }
                        }
                    }
                }
                // 在当前网络上重新公告 ctrl 端点
                ctrlAdvertiser?.ensureForNetwork(endpoint.element.ssid, force = true, network = wifiConnector?.currentNetwork)
                appendLog(
                    "AIRPLAY: 重试 #$attemptCount —— 已重新公告 ctrl；车机邀请=${ctrlAdvertiser?.inviteCount ?: 0} 次，" +
                        "mDNS _airplay._tcp=${endpointBrowser?.awaitEndpoint(0L)?.let { "${it.host?.hostAddress ?: "null"}:${it.port}" } ?: "未发现"}",
                )
            },
        )
        // 连接失败原因指向网络不通或超时 ⇒ 清除绑定记录并重新加入车机热点；15s 冷却节流，
        // 节流时钟用 SystemClock.uptimeMillis()。
        var lastFailRejoinMs = 0L
        // Matches the error text against ENONET, ENETUNREACH, EHOSTUNREACH, ETIMEDOUT or "after ".
        // Rejoins are at least 15 s apart by uptime: failures at 100 s and 108 s give one rejoin,
        // and a third at 116 s gives another. lastFailRejoinMs belongs to this client only.
        client.onConnectFailed = { errors ->
            val staleCarSsid = errors.any { err ->
                "ENONET" in err || "ENETUNREACH" in err || "EHOSTUNREACH" in err ||
                    "ETIMEDOUT" in err || "after " in err
            }
            val now = SystemClock.uptimeMillis()
            if (staleCarSsid && now - lastFailRejoinMs >= 15_000L) {
                lastFailRejoinMs = now
                appendLog("WIFI: 连接失败=网络不对（系统可能已切回其它 WiFi）——清记录重新加入热点")
                boundCarSsid = null
                if (rejoinInFlight.compareAndSet(false, true)) {
                    wifiRejoinExecutor.execute {
                        try {
                            joinCarWifiSpecifier(
                            Iap2SenderSession.WifiConfiguration(
                                ssid = endpoint.element.ssid,
                                passphrase = endpoint.element.passphrase,
                                channel = endpoint.element.channel,
                                securityType = endpoint.element.securityType,
                            ),
                        )
                        } finally { rejoinInFlight.set(false) }
                    }
                }
            }
        }
        // 403 信号：系统当前网络与目标 SSID 不符时，清记录重新加入热点
        client.onForbiddenSignal = { error ->
            if ("403" in error && boundCarSsid != null) {
                // Acts only on a 403 with a bound record and a readable live SSID that differs
                // from the target.
                val currentSsid = shellWifiStatus().second
                if (currentSsid != null && currentSsid != endpoint.element.ssid) {
                    appendLog("WIFI: 403 且当前网络不符（$currentSsid ≠ ${endpoint.element.ssid}）——清记录重新加入热点")
                    boundCarSsid = null
                    if (rejoinInFlight.compareAndSet(false, true)) {
                        wifiRejoinExecutor.execute {
                            try {
                                joinCarWifiSpecifier(
                                Iap2SenderSession.WifiConfiguration(
                                    ssid = endpoint.element.ssid,
                                    passphrase = endpoint.element.passphrase,
                                    channel = endpoint.element.channel,
                                    securityType = endpoint.element.securityType,
                                ),
                            )
                            } finally { rejoinInFlight.set(false) }
                        }
                    }
                }
            }
        }
        // 连续 403：清记录重新加入热点
        client.onForbiddenStreak = {
            appendLog("WIFI: 连续 403=疑似网络不对（双网直连）——清记录重新加入热点")
            boundCarSsid = null
            if (rejoinInFlight.compareAndSet(false, true)) {
                // A streak of 403s rejoins without checking the SSID, limited only by the
                // one-at-a-time rule.
                wifiRejoinExecutor.execute {
                    try {
                        joinCarWifiSpecifier(
                        Iap2SenderSession.WifiConfiguration(
                            ssid = endpoint.element.ssid,
                            passphrase = endpoint.element.passphrase,
                            channel = endpoint.element.channel,
                            securityType = endpoint.element.securityType,
                        ),
                    )
                    } finally { rejoinInFlight.set(false) }
                }
            }
        }
        // Media keys from the car are dispatched and logged.
        client.onMediaKey = { keyCode ->
            dispatchMediaKey(keyCode)
            appendLog("EVENT: 车机媒体键（iAP2 0x6802）→ keyCode=$keyCode 已注入")
        }
        // 车机导航键 → 注入导航按键
        client.onNavKey = { keyCode -> injectNavigationKey(keyCode) }
        // 起流后在后台线程重申 modesChanged：先宣告 modes，再置 screen [1,1]
        client.onStreamingStarted = {
            Bg.run("modes-assert") {
                // Each send is skipped once the client is cancelled, so a retired session sends
                // nothing. Modes are asserted before the screen is claimed.
                if (!client.cancelled && client.assertModes()) {
                    appendLog("AIRPLAY: 起流——modesChanged 宣告完成（固件事件驱动）")
                }
                if (!client.cancelled && client.modesScreen(true)) {
                    appendLog("AIRPLAY: 起流重申——modesChanged screen→iOS [1,1]（起步×2 同构）")
                }
            }
        }
        // Re-asserts the modes only, without the screen claim that the start of streaming adds.
        client.onModesRestored = {
            Bg.run("modes-restored") {
                if (!client.cancelled && client.assertModes()) {
                    appendLog("AIRPLAY: 资源归还——modesChanged 补发完成（固件事件驱动）")
                }
            }
        }
        return client
    }

    /** Handles one command coming from the car-side endpoint: HID reports, UI requests, key-frame requests. */
    private fun handleEndpointCommand(ctx: Context, setup: AirPlayLink.SetupInfo, map: Map<String, Any?>) {
        // Dispatches on the command type. HID reports, UI requests and key-frame requests are
        // acted on, changeModes is dropped, and any other type is logged as a preview.
        when (map["type"]) {
            "hidSendReport" -> {
                val uuid = map["uuid"]?.toString()
                val report = map["hidReport"] as? ByteArray ?: return
                // The report is decoded together with the HID descriptor for its uuid, if the
                // setup listed one. The result is a JSON string or null, and null ends handling.
                val raw = NativeBridge.nativeAirplayHidDispatch(uuid?.let { setup.hidDescriptors[it] }, report)
                if (raw != null && HidNavigation.rawLogEnabled) appendLog("HID-RAW: uuid=$uuid bytes=" +
                    report.joinToString(" ") { String.format("%02X", it) } + " → $raw")
                raw ?: return
                val json = JSONObject(raw)
                when (json.getString("kind")) {
                    "nav" -> {
                        // delta and hat are optional. org.json's isNull is also true for an absent
                        // key, so a missing hat reads as null.
                        val mask   = json.getInt("mask")
                        val delta  = if (json.has("delta") && !json.isNull("delta")) json.getInt("delta") else null
                        val hat    = if (!json.isNull("hat")) json.getInt("hat") else null
                        // Each key code returned for the rotary or navigation event is injected in
                        // order.
                        val codes  = HidNavigation.handleRaw(uuid.orEmpty(), mask, delta, hat)
                        if (codes.isNotEmpty()) {
                            for (c in codes) injectNavigationKey(c)
                            appendLog("EVENT: 旋钮/导航键 " +
                                codes.joinToString("+") { HidNavigation.nameOf(it) } + "（uuid=$uuid）")
                        }
                    }
                    "media" -> {
                        val usages = json.getJSONArray("usages")
                        for (i in 0 until usages.length()) {
                            val usage = usages.getInt(i)
                            // Each usage maps to an Android key. KEYCODE_UNKNOWN means there is no
                            // mapping, so that usage is only logged.
                            val keyCode = ConsumerKeys.keyCodeFor(usage)
                            if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                                dispatchMediaKey(keyCode)
                                appendLog("EVENT: 车机媒体键 " + ConsumerKeys.nameOf(usage) +
                                    String.format("（uuid=$uuid usage=0x%02x → keyCode=$keyCode）", usage))
                            } else {
                                appendLog("EVENT: 车机媒体键 " + ConsumerKeys.nameOf(usage) +
                                    String.format("（uuid=$uuid usage=0x%02x）无对应 Android 键，忽略", usage))
                            }
                        }
                    }
                    else -> {
                        // Any other kind is treated as touch contacts.
                        val contacts = json.getJSONArray("contacts")
                        if (TouchRouter.fullLogEnabled) {
                            // Full logging prints the first 31 events, counts 0 to 30, and after
                            // that every 50th: 50, 100, 150 and so on.
                            if (touchLogCount <= 30 || touchLogCount % 50 == 0) {
                                appendLog("EVENT: 触摸 " + (0 until contacts.length()).joinToString {
                                    val c = contacts.getJSONObject(it)
                                    "#" + c.getInt("slot") + "(" + c.getInt("x") + "," + c.getInt("y") + ")" +
                                        if (c.getBoolean("down")) "↓" else "↑"
                                })
                            }
                            touchLogCount++
                        } else {
                            // Without full logging, touches are only counted and summarised every 5 s
                            touchSummaryPending++
                            val now = SystemClock.uptimeMillis()
                            // In summary mode, the first touch starts the window. A touch arriving
                            // 5 s or more later writes the count and starts a new window, so
                            // without further touches no summary is written.
                            if (touchSummaryAt == 0L) touchSummaryAt = now
                            if (now - touchSummaryAt >= 5_000L) {
                                appendLog("EVENT: 触摸 ×$touchSummaryPending（近5s 汇总；完整坐标日志可在 车机设置→杂项 开启）")
                                touchSummaryPending = 0
                                touchSummaryAt = now
                            }
                        }
                        for (i in 0 until contacts.length()) {
                            val c = contacts.getJSONObject(i)
                            // Every contact is forwarded with its slot, position and down state,
                            // whatever the logging mode.
                            TouchRouter.onContactAsync(ctx.applicationContext, Contact(
                                slot = c.getInt("slot"), xPixels = c.getInt("x"), yPixels = c.getInt("y"), down = c.getBoolean("down")))
                        }
                    }
                }
            }
            "requestUI" -> {
                // Answered with oemReturn, the same sequence as the manual return.
                appendLog("EVENT: 车机 Request UI 入站 → modes screen→iOS [1,1] + 屏流恢复")
                oemReturn()
            }
            "forceKeyFrame" -> {
                // ok is false both when the encoder refused and when no video sender exists.
                val ok = videoSender?.requestKeyFrame() == true
                appendLog("EVENT: 车机请求关键帧（forceKeyFrame）→ " +
                    if (ok) "已强制编码 I 帧" else "编码器未就绪，等周期 I 帧")
            }
            "changeModes" -> Unit // not logged
            else -> {
                // Preview format: ByteArray values as hex, other values cut to 240 characters, and
                // the whole line cut to 600.
                val preview = map.entries.filter { it.key != "type" }
                    .joinToString(" ") { (k, v) ->
                        val s = if (v is ByteArray) v.joinToString("") { b -> String.format("%02x", b) }
                                else v.toString().take(240)
                        "$k=$s"
                    }.take(600)
                appendLog("EVENT: 命令 type=${map["type"]} $preview")
            }
        }
    }

    /**
     * Texts for one blocking dialog. Callers read a true answer as the positive label, false as
     * the negative label and null as no answer.
     */
    data class DialogSpec(
        val title: String,
        val message: String,
        val positive: String,
        val negative: String
    )

    /**
     * Calls onBound exactly once: with the bind result when the SSID matches, or with false after
     * 45 s or a cancel. onCarPlayEndpoint relies on that false to release sessionStarting.
     */
    private fun waitForManualWifiThenContinue(cfg: Iap2SenderSession.WifiConfiguration, onBound: (Boolean) -> Unit) {
        // Waits up to 45 s for the user to join the car hotspot in the system WLAN settings,
        // polling the current SSID once a second and binding as soon as it matches.
        // Every 5 s the hint is refreshed and the WLAN settings are opened again.
        val deadline = SystemClock.uptimeMillis() + CAR_WIFI_BIND_WAIT_MS
        var lastNudge = SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            val cur = shellWifiStatus().second
            if (cur == cfg.ssid) { onBound(bindCarWifiAndRegister(cfg.ssid)); return }
            if (SystemClock.uptimeMillis() - lastNudge > 5000) {
                lastNudge = SystemClock.uptimeMillis()
                phaseHint = "等待手机加入车机热点 ${cfg.ssid}…"
                appendLog("WIFI: 等待用户在系统 WLAN 中加入车机热点（当前 ${cur ?: "未连接"}）…")
                openWlanSettings()
            }
            Thread.sleep(1000)
        }
        // Timed out without the user joining: tell the user how to join the hotspot manually
        if (!connectCancelled) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${cfg.ssid}"
            appendLog(">>> 等待车机热点超时——请到 设置>WLAN 加入 \"${cfg.ssid}\" 后重新连接")
            uiHintSink?.invoke("未连上车机热点 \"${cfg.ssid}\"——请到 WLAN 设置中主动连接")
        }
        onBound(false)
    }
}
