package io.github.lantevik.cardeck

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.audio.AudioSender
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import io.github.lantevik.cardeck.capture.HiddenDisplaySource
import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.media.MediaSessionsState
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.DebugFileLog
import io.github.lantevik.cardeck.video.VideoSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-lifetime holder for the live AirPlay session, its captured display
 * and the shared debug log.
 */
object SessionController {

    private const val AUTO_CONNECT_COOLDOWN_MS = 10 * 60 * 1000L
    private const val CAR_WIFI_BIND_WAIT_MS = 45 * 1000L
    private const val CAR_WIFI_JOIN_WAIT_MS = 25 * 1000L
    private const val CONNECTION_WINDOW_MS = 120 * 1000L
    private const val JOIN_DIALOG_TIMEOUT_S = 90L
    private const val RETENTION_TICK_MS = 60 * 1000L
    private const val SPECIFIER_JOIN_TIMEOUT_MS = 40 * 1000L
    private const val WIFI_BIND_WAIT_S = 15L
    private const val WIFI_ENABLE_WAIT_MS = 10 * 1000L
    private const val WLAN_WAIT_TIMEOUT_MS = 120 * 1000L

    @Volatile internal var appContext: Context? = null

    @Volatile var audioEnabledForSession: Boolean = false
    private var audioRouteReclaimAttempts: Int = 0
    private var audioRouteReclaimLastAtMs: Long = 0L
    @Volatile var audioSender: AudioSender? = null
    @Volatile private var autoConnectSuppressedUntil: Long = 0L
    private var bluetoothClient: Iap2BluetoothClient? = null
    @Volatile private var bluetoothServer: Iap2BluetoothServer? = null
    @Volatile private var boundCarSsid: String? = null
    @Volatile var connectCancelled: Boolean = false
        private set
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    @Volatile var currentAudioHost: String? = null
    @Volatile var currentClient: AirPlayLink? = null
    @Volatile var currentHiddenSource: HiddenDisplaySource? = null
    @Volatile var currentSharedSecret: ByteArray? = null
    @Volatile private var dialogSink: ((DialogSpec, (Boolean) -> Unit) -> Unit)? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    @Volatile private var lastCarWifiSsid: String? = null
    @Volatile private var lastWifiPsk: String? = null
    var onAudioSenderChanged: (() -> Unit)? = null

    /** 启动阶段提示文字。 */
    @Volatile private var phaseHint: String? = null
    @Volatile private var phoneScreenOff: Boolean = false
    @Volatile internal var retentionFailures: Int = 0
    private var retentionTick: Runnable? = null
    @Volatile private var shellFallbackCleanupSsid: String? = null
    @Volatile private var ssidSink: ((String) -> Unit)? = null
    @Volatile private var touchLogCount: Int = 0
    @Volatile private var touchSummaryAt: Long = 0L
    @Volatile private var touchSummaryPending: Int = 0
    @Volatile private var uiHintSink: ((String) -> Unit)? = null
    @Volatile var videoSender: VideoSender? = null
    private var wifiConnector: WifiCarPlayConnector? = null

    /**
     * One daemon thread runs rejoin work in order and does not keep the process alive.
     */
    private val wifiRejoinExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "wifi-rejoin").apply { isDaemon = true }
    }
    private val forgetPromptHandled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val wifiBindLock = Any()
    @Volatile var activeScalePercent: Int = 100
    @Volatile var activeTargetFps: Int = 30
    val sessionStarting = AtomicBoolean(false)
    private val orientationRestorePending = AtomicBoolean(false)
    private val screenPowerLock = Any()
    internal val displayRetentionActive = AtomicBoolean(false)
    private val suppressRetentionOnce = AtomicBoolean(false)
    internal val retentionHandler = Handler(Looper.getMainLooper())

    fun ensure(context: Context) {
        // The application context is kept so the holder never pins an Activity for the life of the
        // process.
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
    private val logBuilder = StringBuilder()
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside logLock.
     */
    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    @Volatile var logListener: ((String) -> Unit)? = null
    /** Gates in-memory + listener writes for the UI log panel. File writes ALWAYS fire. */
    @Volatile var logEnabled: Boolean = true

    fun appendLog(message: String) = appendLog(message, System.currentTimeMillis())

    /** Stamped variant: the line is logged with the given time [atMs]. */
    fun appendLog(message: String, atMs: Long) {
        // NUL 字符替换为可见的 ␀ 符号后再写入 logcat/文件/UI。
        val msg = if (message.indexOf('\u0000') >= 0) message.replace("\u0000", "\u2400") else message
        Log.i("CarPlaySender", msg)
        // File first — written even when the in-memory log is disabled.
        appContext?.let { DebugFileLog.append(it, msg, atMs) }
        if (!logEnabled) return
        val line = synchronized(logLock) {
            val ts = timestamp.format(Date(atMs))
            val line = "[$ts] $msg\n"
            logBuilder.append(line)
            // Once the buffer passes 40,000 chars, the oldest text is cut so only the last 20,000
            // remain; e.g. at 40,050 chars the first 20,050 are deleted. The gap between the two
            // limits keeps trimming from running on every append.
            if (logBuilder.length > 40_000) {
                logBuilder.delete(0, logBuilder.length - 20_000)
            }
            line
        }
        // The listener is called outside logLock so a slow or re-entrant listener cannot block
        // other writers.
        logListener?.invoke(line)
    }

    fun logText(): String = synchronized(logLock) { logBuilder.toString() }

    /** Dispatch a media key via AudioManager (ACTION_DOWN + ACTION_UP). */
    fun dispatchMediaKey(keyCode: Int) {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A media key needs both DOWN and UP; sending only DOWN can leave the key looking held.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun injectNavigationKey(keyCode: Int) {
        // 目标 = 当前活跃应用屏；未就绪时回落 appDisplayId，仍 <=0 则忽略。
        val dId = VirtualLauncher.activeAppDisplayId().takeIf { it > 0 }
            ?: VirtualLauncher.appDisplayId
        // A display id of zero or below means no app display is ready, so the key is dropped
        // rather than sent to the default display.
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
        val prefs = appContext?.getSharedPreferences("wifi_net", Context.MODE_PRIVATE) ?: return false
        return prefs.getStringSet("user_kept", emptySet())?.contains(ssid) == true
    }

    /** 将 SSID 加入/移出 user_kept 名单并持久化。 */
    private fun markUserKept(ssid: String, kept: Boolean) {
        val prefs = appContext?.getSharedPreferences("wifi_net", Context.MODE_PRIVATE) ?: return
        // The set from getStringSet must not be changed in place, so a copy is edited and written
        // back.
        val set = (prefs.getStringSet("user_kept", emptySet())?.toMutableSet() ?: mutableSetOf())
        if (kept) set.add(ssid) else set.remove(ssid)
        prefs.edit().putStringSet("user_kept", set).apply()
    }

    /* ---- 手机电池状态上报到车机 ---- */
    private var batteryReceiver: BroadcastReceiver? = null

    /** 注册电池广播；sticky 的 ACTION_BATTERY_CHANGED 会立即回填一次当前电量。 */
    @Synchronized private fun registerBatteryRelay() {
        val ctx = appContext ?: return
        // Any earlier receiver is removed first, so calling this twice never leaves two receivers
        // relaying.
        unregisterBatteryRelay()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                relayBatteryToCar(intent)
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
        ctx.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        batteryReceiver = receiver
        appendLog("POWER: 电池广播已接线（AE01 注入，sticky 回填当前电量）")
    }

    @Synchronized private fun unregisterBatteryRelay() {
        val ctx = appContext ?: return
        // Unregistering a receiver the system no longer holds throws; runCatching keeps teardown
        // going.
        batteryReceiver?.let { receiver -> runCatching { ctx.unregisterReceiver(receiver) } }
        batteryReceiver = null
    }

    internal fun relayBatteryToCar(intent: Intent?) {
        // The client is read once and captured, so the background send goes to the session that
        // was live when the broadcast arrived.
        val client = currentClient ?: return
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Missing extras default to -1, and a zero scale would divide by zero; either case drops
        // the update.
        if (level < 0 || scale <= 0) return
        // Integer percent, truncated: level 45 of scale 50 gives 90, and level 1 of scale 3 gives
        // 33.
        val percent = level * 100 / scale
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery still counts as charging for the boolean frames; only chargingState tells
        // the two apart.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        // 充电状态段：0 = 未充电，1 = 充电中，2 = 已充满。
        val chargingState = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> 1
            BatteryManager.BATTERY_STATUS_FULL -> 2
            else -> 0
        }
        Bg.run("power-relay") {
            // Each send returns a count that is summed; the log line is written only when at least
            // one frame went out.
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
    private var lastNowPlayingKey: String? = null

    @Synchronized private fun registerNowPlayingRelay() {
        unregisterNowPlayingRelay()
        val listener: () -> Unit = { relayNowPlayingToCar() }
        MediaSessionsState.addListener(listener)
        nowPlayingListener = listener
        // Sends the current track right away instead of waiting for the next media change.
        relayNowPlayingToCar()
    }

    @Synchronized private fun unregisterNowPlayingRelay() {
        nowPlayingListener?.let { MediaSessionsState.removeListener(it) }
        nowPlayingListener = null
        // Clearing the key makes the next registration report the track again, even if it did not
        // change.
        lastNowPlayingKey = null
    }

    /** 只在标题/艺人/时长/播放态变化时上报。 */
    private fun relayNowPlayingToCar() {
        val client = currentClient ?: return
        val playing = MediaSessionsState.nowPlaying ?: return
        // The key covers only title, artist, duration and play state; changes to other fields are
        // not reported.
        val key = "${playing.title}|${playing.artist}|${playing.durationMs}|${playing.playing}"
        if (key == lastNowPlayingKey) return
        lastNowPlayingKey = key
        Bg.run("nowplaying-relay") {
            if (client.sendNowPlaying(playing.title, playing.artist, null, playing.durationMs, playing.playing)) {
                appendLog("MEDIA: NowPlaying 已上报（${playing.title ?: "?"} / ${playing.artist ?: "?"}）")
            }
        }
    }

    /** 向车机请求 UI；屏归 iPhone 时再发 modes screen→Car。无会话时记日志忽略。 */
    fun requestCarUi() {
        // currentClient is read once so the null check and the background call use the same
        // session.
        val client = currentClient
        if (client == null) {
            appendLog("TOUCH: 无活动会话——OEM 块忽略")
            return
        }
        // 在后台执行：requestUI 之后，屏归 iPhone 则追加 modes screen→Car，否则仅发 requestUI。
        Bg.run("request-car-ui") {
            client.requestCarUi()
            // screenOwnedByIos is read on the background thread after requestCarUi returns, not
            // when the request was made.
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

}
