/*
 * Drives the phone-side main screen for connecting to a car head unit. A connect tap passes
 * through chained gates before SessionController.startConnection runs: Shizuku ready, then
 * BLUETOOTH_CONNECT, then location on Android 12 and below, then Bluetooth on, then the audio
 * choice with its projection grant. Permission callbacks resume the chain through AtomicBoolean
 * pending flags. A one-second heroTick polls SessionController, CarPlayService and ShizukuGate to
 * redraw the status card and the readiness row. The same screen hosts a Bluetooth target picker, a
 * bounded log console fed back from SessionController, and shell diagnostics that find and release
 * leftover virtual displays.
 */
package io.github.lantevik.cardeck

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.location.LocationManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.location.LocationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.bt.BtProfiles
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.SettingsActivity
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.legal.DisclaimerDialog
import io.github.lantevik.cardeck.legal.DisclaimerPrefs
import io.github.lantevik.cardeck.legal.needsDisclaimerAtLaunch
import io.github.lantevik.cardeck.media.NotificationAccess
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.ui.PanelWindow
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.ui.SignalWavesView
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.LogExporter
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import rikka.shizuku.Shizuku

/**
 * Session state lives in SessionController, VirtualLauncher and CarPlayService, and this activity
 * only reads it. Recreating the activity therefore loses only its views, its dialogs and the
 * pending-resume flags. The lambdas it registers on SessionController are fields, so onDestroy can
 * recognise them by identity.
 */
class MainActivity : AppCompatActivity() {

    // 主状态卡的三种状态
    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    // heroState：英雄区状态机，状态变才重绘，避免心跳tick反复setText
    private var heroState: HeroState? = null
    private lateinit var appVersionFooter: TextView
    private lateinit var deviceSubtitle: TextView

    private lateinit var shizukuChip: TextView
    private lateinit var shizukuDesc: TextView
    private lateinit var shizukuBadge: TextView
    /**
     * Kept so onDestroy can remove exactly the listener instance that onCreate registered with
     * Shizuku.
     */
    private var shizukuPermissionListener: rikka.shizuku.Shizuku.OnRequestPermissionResultListener? = null

    private lateinit var signalWaves: SignalWavesView
    private lateinit var hubPlate: android.widget.FrameLayout
    private lateinit var hubCar: android.widget.ImageView
    private lateinit var hubCaption: TextView
    private lateinit var heroStateText: TextView
    private lateinit var heroSubline: TextView
    private lateinit var heroStats: TextView
    private lateinit var heroProgress: View
    /** 残留虚拟显示清理入口；点击后由 promptResidualDisplays 处理待清理列表。 */
    private lateinit var btnResidualCleanup: TextView
    /**
     * Null means nothing is waiting for cleanup. Otherwise it holds (displayId, kind) pairs left
     * over after the startup check. It drives the cleanup chip's visibility and the idle subline,
     * and it is set back to null as soon as the user picks cleanup.
     */
    private var pendingResidualDisplays: List<Pair<Int, String>>? = null
    /**
     * Measured on the elapsedRealtime clock. showDisclaimer sets it only while it is still 0, so a
     * rotation during the countdown restores the same deadline and does not restart the full wait.
     */
    private var disclaimerDeadlineAt: Long = 0L  // 免责倒计时截止时间，0=无倒计时；重建时从 savedInstanceState 恢复
    private lateinit var ctaButton: LinearLayout
    private lateinit var ctaIcon: android.widget.ImageView
    private lateinit var ctaLabel: TextView
    private lateinit var audioTag: TextView

    private lateinit var readyCount: TextView

    /** 车机 Wi-Fi 行的 SSID 显示；renderSsid 写。 */
    private lateinit var ssidValue: TextView

    private lateinit var btDesc: TextView
    private lateinit var btBadge: TextView
    private lateinit var btnPickTarget: TextView

    private lateinit var audioDesc: TextView
    private lateinit var rowAudio: View
    private lateinit var switchAudio: androidx.appcompat.widget.SwitchCompat

    private lateinit var advBody: View
    private lateinit var advChevron: android.widget.ImageView
    private lateinit var shellStateText: TextView

    private lateinit var logBody: View
    private lateinit var logChevron: android.widget.ImageView
    private lateinit var switchLog: androidx.appcompat.widget.SwitchCompat
    private lateinit var logList: RecyclerView
    /**
     * The adapter reads logLines directly by position. Every change to logLines must therefore be
     * paired with the matching notify call on the main thread, or the RecyclerView and the deque
     * drift apart.
     */
    private val logAdapter = LogLineAdapter()

    private lateinit var snackbar: TextView

    private var activeDisclaimer: AlertDialog? = null
    /**
     * The elapsedRealtime value taken on the first tick that sees CONNECTED. It is the base for
     * the mm:ss counter in updateConnectedSubline.
     */
    private var connectedAt: Long = 0L
    /**
     * Runs only in CONNECTING. applyHeroState cancels it on every state change.
     */
    private var hubBlink: ObjectAnimator? = null
    /**
     * The framesSentTotal value from the previous tick. The tick runs once a second, so the
     * difference between ticks is shown as frames per second.
     */
    private var lastSentFrames: Long = 0L
    /** Shizuku 授权结果回调中据此决定是否自动继续连接。 */
    private var pendingShizukuThenConnect = false
    /** snack 的 postDelayed 句柄：新 snack 前先移除旧句柄，防止旧 runnable 提前收起新消息 */
    private var snackRunnable: Runnable? = null
    /**
     * True from refreshShellState(startupCheck = true) until that check posts its result back.
     * While it is true, an idle tick shows the "checking" texts instead of the normal idle ones.
     */
    private var startupCheckRunning = false
    /**
     * Non-null only while the picker's scan receiver is registered. This lets stopTargetScan
     * unregister it once and then forget it.
     */
    private var targetPickerReceiver: BroadcastReceiver? = null
    /**
     * Held so that cancelling a connection can close a Wi-Fi join prompt that is still open.
     */
    private var wifiJoinDialog: AlertDialog? = null

    // 挂起：CTA 连接流程里动态申权回来后，自动继续接下去的那一步
    private val pendingStartAfterBtPermission = java.util.concurrent.atomic.AtomicBoolean(false)

    // ── 调试控制台：日志缓冲（有上限）
    private val maxLogLines = 50_000
    /**
     * Backing list for the console. renderConsole trims it to maxLogLines after a rebuild, and
     * appendConsole drops the oldest line before adding one at the cap. The extra 16 slots of
     * initial capacity only avoid regrowing at the limit.
     */
    private val logLines = ArrayDeque<String>(maxLogLines + 16)

    /**
     * Main-looper handler used for the status tick and for the snack's delayed hide.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // 主状态卡：每秒刷新一次，页面结束后停止
    private val heroTick: Runnable = object : Runnable {
        // Reschedules itself only while the activity is alive. onResume posts it and onPause
        // removes it, so the status card is polled only while the screen is in the foreground.
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                tickHero()
                mainHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * A field rather than an inline lambda so onDestroy can check by identity whether
     * SessionController still holds this instance. It may be called from any thread, so it hops to
     * the UI thread before touching views.
     */
    private val uiHintSinkRef: (String) -> Unit = { message ->
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                snack(message, 6000L)
            }
        }
    }

    /**
     * Receives each new log line from SessionController and appends it to the console on the UI
     * thread. It is registered and unregistered by identity, just like the hint sink.
     */
    private val logListener: (String) -> Unit = { line ->
        runOnUiThread { if (!isFinishing && !isDestroyed) appendConsole(line) }
    }

    /**
     * Lets SessionController push a newly learned hotspot SSID into the Wi-Fi row.
     */
    private val ssidSink: (String) -> Unit = { ssid ->
        runOnUiThread { renderSsid(ssid) }
    }

    /**
     * SessionController calls this to ask whether to join the hotspot. onChoice later receives
     * true, false or null, as described at showWifiJoinDialog.
     */
    private val dialogSink: (SessionController.DialogSpec, (Boolean?) -> Unit) -> Unit = { spec, onChoice ->
        runOnUiThread { showWifiJoinDialog(spec, onChoice) }
    }

    /**
     * The connect chain resumes only if pendingStartAfterBtPermission was set by
     * ensureBluetoothReady. compareAndSet makes sure a single grant resumes it at most once. The
     * resume goes back through the Shizuku gate and then straight to beginConnect.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log("BLUETOOTH_CONNECT 授权: $granted")
        // 挂起的 CTA 连接：授权回来后继续接流程（拒绝则停在原地）
        if (granted && pendingStartAfterBtPermission.compareAndSet(true, false)) {
            ensureShizukuReady {
                beginConnect()
            }
        }
    }

    // RECORD_AUDIO 授权结果：只记录日志（音频通道需要该权限）
    private val audioPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log("MODE: RECORD_AUDIO 授权: $granted（音频通道需要）")
    }

    // 投屏授权结果：交给 CarPlayService 并启动服务；拒绝时车机侧没有声音。
    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // A denied or empty result clears the pending flag, so the late-start block never fires,
        // and connects right away without a projection.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            log("MODE: 投屏权限被拒绝（车机侧声音不可用）")
            pendingStartAfterProjection.set(false)
            startConnectionNow()
            return@registerForActivityResult
        }

        // The grant is stored on CarPlayService before start() is called, so it is already in
        // place when the service is asked to start.
        CarPlayService.pendingProjectionResult = result.resultCode to data
        CarPlayService.start(this)
        log("MODE: ✓ 投屏权限已授予（重启手机后需重新授权）")

        // 后台等待投影就绪（最多 5 秒），就绪后启动音频；若有挂起的连接则在此补起
        Bg.run("audio-late-start") {
            // Polls every 200 ms for up to 5 s, about 25 checks, waiting for
            // CarPlayService.mediaProjection to appear.
            val deadline = SystemClock.uptimeMillis() + 5_000L
            while (SystemClock.uptimeMillis() < deadline && CarPlayService.mediaProjection == null) {
                Thread.sleep(200L)
            }
            // If the projection never appears, neither audio nor the pending connection is started
            // from here.
            if (CarPlayService.mediaProjection == null) {
                log("MODE: 投影 5 秒未就绪（服务异常？），音频通道本次未启动")
                return@run
            }
            SessionController.maybeStartAudioNow(applicationContext)
            // compareAndSet hands the deferred connect to this path exactly once, after audio has
            // been started.
            if (pendingStartAfterProjection.compareAndSet(true, false)) startConnectionNow()
        }
    }

    // 挂起：投屏授权并就绪后再发起连接
    private val pendingStartAfterProjection = java.util.concurrent.atomic.AtomicBoolean(false)

    // ── State ──────────────────────────────────────────────────────────────
    /** 已打开的蓝牙目标设备选择对话框 */
    private var targetPicker: AlertDialog? = null

    /** 正在等待配对结果的设备地址 */
    private var pendingBondAddress: String? = null
    /** 缺少扫描权限时记下的待启动扫描 */
    private var pendingTargetScan = false

    // 目标选择弹窗里扫描到的候选设备
    private val scannedTargets = LinkedHashMap<String, TargetPickerEntry>()

    private companion object {
        /** 连接中的默认提示文案。 */
        const val DEFAULT_CONNECTING_HINT = "蓝牙 iAP2 握手 → 加入车机热点 → 建立 CarPlay 会话"

        const val KEY_DISCLAIMER_DEADLINE = "disclaimer_deadline"
    }

    /**
     * The saved audio preference decides the mode, so the idle-screen audio switch controls what
     * the next connect does.
     */
    private fun beginConnect() {
        beginWithAudio(AudioPref.enabled(this))
    }

    // 连接中：确认是否取消本次连接尝试
    private fun promptCancelConnecting() {
        // The Wi-Fi join prompt is closed and cleared first, so it does not stay on screen after
        // SessionController.cancelConnecting tears down the links.
        DarkMessageDialog.show(
            this, "取消连接？",
            "将停止当前连接尝试：蓝牙与 WiFi 链路都会断开，需重新点「启动连接」。",
            listOf(
                DarkMessageDialog.Action("继续连接") {},
                DarkMessageDialog.Action("取消连接", DarkMessageDialog.Emphasis.DANGER) {
                    wifiJoinDialog?.cancel()
                    wifiJoinDialog = null
                    SessionController.cancelConnecting(this)
                }
            )
        )
    }

    /** 位置预检：Android 12 及以下加入车机热点需要定位权限且位置服务开启，满足后才继续。 */
    private fun ensureWifiLocationReady(onReady: () -> Unit) {
        // Android 13+ 不需要位置服务
        if (Build.VERSION.SDK_INT >= 33) { onReady(); return }
        // Fine location is granted here. What remains is whether the location service itself is
        // switched on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 拿不到状态就按已开启处理
            val enabled = try {
                LocationManagerCompat.isLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            } catch (_: Exception) {
                // If the location state cannot be read, it is treated as on, and the real Wi-Fi
                // join decides the outcome.
                true
            }
            if (enabled) { onReady(); return }
            // No pending flag is set on this path. After enabling location, the user has to press
            // connect again.
            DarkMessageDialog.show(
                this, "需要开启位置服务",
                "Android 12 加入车机热点（应用专属 WiFi）要求位置服务开启——系统用它判定可连接的 WiFi，不会记录你的位置。\n\n请打开位置服务后重试；也可以到WLAN 设置手动连接热点。",
                listOf(
                    DarkMessageDialog.Action("取消") {},
                    DarkMessageDialog.Action("去开启", DarkMessageDialog.Emphasis.PRIMARY) {
                        runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                            .onFailure { log("WIFI: 无法打开位置服务设置，请手动开启") }
                    }
                )
            )
            log("WIFI: 位置服务未开启——Android 12 下应用专属网络不可用，本次连接未发起")
            return
        }
        // Location is not granted yet. The flag lets locationPermissionLauncher resume the chain
        // through the Shizuku gate to beginConnect once the user grants it.
        pendingStartAfterLocationPermission.set(true)
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private val pendingStartAfterLocationPermission = java.util.concurrent.atomic.AtomicBoolean(false)

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log("ACCESS_FINE_LOCATION 授权: $granted")
        // Only a grant that arrives while a connect was pending resumes the chain. A denial just
        // stays logged.
        if (granted && pendingStartAfterLocationPermission.compareAndSet(true, false)) {
            // 授权回来后重新确保 shizuku（保持链式语义）
            ensureShizukuReady {
                beginConnect()
            }
        }
    }

    // BLUETOOTH_SCAN 授权结果：授予则继续扫描，拒绝则在目标选择弹窗里提示
    private val targetScanPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log("BT-SCAN: BLUETOOTH_SCAN 授权: $granted")
        // The scan resumes only if it was deferred for this permission and the picker is still
        // open. A denial drops the pending scan and tells the user only while the picker is
        // showing.
        if (granted && pendingTargetScan) {
            pendingTargetScan = false
            targetPicker?.let { startTargetScan(it) }
        } else if (!granted) {
            pendingTargetScan = false
            if (targetPicker != null) {
                updatePickerStatus("未授予「附近的设备」权限——无法扫描；可到系统设置授权后重开本弹窗", true)
                pickerToast("未授予「附近的设备」权限——无法扫描附近设备")
            }
        }
    }

    /**
     * Checks run in order: BLUETOOTH_CONNECT, then location (below API 33 only), then whether the
     * adapter is enabled, and only then onReady. A missing permission leaves the chain here, and
     * permissionLauncher picks it up later.
     */
    private fun ensureBluetoothReady(onReady: () -> Unit) {
        // BLUETOOTH_CONNECT 未授予时先申请，授权回来后继续连接流程
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            pendingStartAfterBtPermission.set(true)
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }

        // 位置预检通过后再确认手机蓝牙已开启
        ensureWifiLocationReady {
            // A null adapter counts as off. A SecurityException counts as on, so the check blocks
            // the connect only when it positively sees Bluetooth disabled.
            var enabled = true
            try {
                val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                enabled = adapter != null && adapter.isEnabled
            } catch (_: SecurityException) { enabled = true }  // 拿不到状态就不误拦，交给真实连接判定
            if (!enabled) {
                DarkMessageDialog.show(
                    this, "蓝牙未开启",
                    "与车机的无线配对通信依赖蓝牙。请先开启手机蓝牙，并确认已与车机配对。",
                    listOf(
                        DarkMessageDialog.Action("取消") {},
                        DarkMessageDialog.Action("去开启蓝牙", DarkMessageDialog.Emphasis.PRIMARY) {
                            runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                                .onFailure { log("BT: 无法打开蓝牙设置，请手动开启") }
                        }
                    )
                )
                log("BT: 蓝牙未开启——本次连接未发起")
                return@ensureWifiLocationReady
            }
            onReady()
        }
    }

    /** 已连接时确认是否断开。 */
    private fun promptDisconnect() {
        DarkMessageDialog.show(
            this, "断开连接？",
            "将停止车机推流并关闭保活服务，车机画面会立即中断。\n\n注意：投屏授权会随服务停止失效，下次如需车机侧声音请重新授权。",
            listOf(
                DarkMessageDialog.Action("取消") {},
                DarkMessageDialog.Action("断开", DarkMessageDialog.Emphasis.DANGER) {
                    // The second argument is passed as true, just as the disclaimer's exit path
                    // does, when the user confirms the disconnect.
                    SessionController.disconnect(this, true)
                }
            )
        )
    }

    /** Shizuku 就绪后在后台线程确保通知使用权已授予；未就绪时只记日志。 */
    private fun ensureNotificationAccessAsync() {
        // If Shizuku is not ready, this returns with only a log line. The Shizuku permission
        // listener in onCreate calls it again once a grant arrives.
        Bg.run("notification-access") {
            if (ShizukuGate.state(this) != ShizukuGate.State.READY) {
                log("MEDIA: Shizuku 未就绪——暂无法自动授予通知使用权（就绪后会补）")
                return@run
            }
            NotificationAccess.ensureGranted(this@MainActivity, this@MainActivity::log)
        }
    }

    /**
     * 就绪门控：Shizuku 未就绪时阻止本次连接并弹出引导；就绪后补通知使用权并放行。
     */
    private fun ensureShizukuReady(onReady: () -> Unit) {
        // READY is the only state that lets the connect proceed. Every other state stops here and
        // shows the matching guidance dialog instead.
        val state = ShizukuGate.state(this)
        if (state == ShizukuGate.State.READY) { ensureNotificationAccessAsync(); onReady(); return }
        log("SHIZUKU: 未就绪（$state）——已阻止本次连接")
        promptShizukuNotReady(state)
    }

    /** 按 Shizuku 状态弹出引导对话框（文案来自 ShizukuGate.guidanceOf）。 */
    private fun promptShizukuNotReady(state: ShizukuGate.State) {
        // Every dialog gets Cancel and Recheck buttons. Recheck runs this same gate again and
        // connects if it now passes.
        val g = ShizukuGate.guidanceOf(state)
        val actions = mutableListOf<DarkMessageDialog.Action>(
            DarkMessageDialog.Action("取消") {},
            DarkMessageDialog.Action("重试检查") {
                ensureShizukuReady { beginConnect() }
            },
        )
        when (state) {
            // 未运行：提供手动打开 Shizuku 的入口。
            ShizukuGate.State.NOT_RUNNING -> actions.add(
                DarkMessageDialog.Action("打开 Shizuku", DarkMessageDialog.Emphasis.PRIMARY) {
                    // Opens the Shizuku package through its launch intent. A missing intent and a
                    // failed start both end in the same snack.
                    val launch = packageManager.getLaunchIntentForPackage(ShizukuGate.PACKAGE_NAME)
                    if (launch == null) { snack("无法打开 Shizuku App——请手动打开") }
                    else if (runCatching { startActivity(launch) }.isFailure) snack("无法打开 Shizuku App——请手动打开")
                }
            )
            ShizukuGate.State.UNAUTHORIZED -> actions.add(
                DarkMessageDialog.Action("请求授权", DarkMessageDialog.Emphasis.PRIMARY) {
                    // The flag is consumed by the Shizuku permission listener registered in
                    // onCreate. That listener reruns the gate and connects only if the grant comes
                    // back positive.
                    pendingShizukuThenConnect = true   // 授权回调中授予后自动继续连接
                    ShizukuGate.requestPermission()
                    snack("请在 Shizuku 的授权窗口点「允许」——允许后会自动继续")
                }
            )
            // Callers only reach here with a non-READY state. READY is listed just to keep the
            // when exhaustive, and NOT_INSTALLED gets no extra button.
            ShizukuGate.State.NOT_INSTALLED, ShizukuGate.State.READY -> {}
        }
        DarkMessageDialog.show(this, g.title, g.message, actions)
    }

    /**
     * 用户选定本次是否开启声音后的落地：
     *  - 关：直接开始连接（仅推视频）。
     *  - 开：投屏已就绪或采集首选 REMOTE_SUBMIX 时直接连接；否则先申请 RECORD_AUDIO 与投屏授权，授权后再连接。
     */
    private fun beginWithAudio(audio: Boolean) {
        // The session flag is set before any branch, so a video-only connect records that choice
        // too. The preference is saved so the next beginConnect reuses it.
        SessionController.audioEnabledForSession = audio
        AudioPref.set(this, audio)
        if (!audio) {
            log("MODE: 本次连接仅推视频（未开启车机侧声音）")
            startConnectionNow()
            return
        }
        // An existing projection from an earlier grant is reused, so no new system prompt is
        // shown.
        if (CarPlayService.mediaProjection != null) {
            log("MODE: 已选择开启声音（投屏权限已就绪）")
            startConnectionNow()
            return
        }
        // With REMOTE_SUBMIX preferred, the projection request is skipped and the connect goes
        // ahead straight away.
        if (DisplayPrefs.audioCapturePreferSubmix(this)) {
            log("MODE: 采集首选 REMOTE_SUBMIX——跳过投屏授权申请（投影仅播放捕获兜底需要）")
            startConnectionNow()
            return
        }
        log("MODE: 开启声音需要投屏权限——先后申请（音频捕获依赖），授权后自动开始连接")
        // The flag is set before either request is launched, so projectionLauncher's callback
        // knows it must start the connection once the projection is ready.
        pendingStartAfterProjection.set(true)
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Requested alongside the projection prompt. Its callback only logs, so the connect
            // does not wait on this grant.
            audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
        // The system screen-capture consent intent. Its result arrives in projectionLauncher.
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as android.media.projection.MediaProjectionManager
        projectionLauncher.launch(mpm.createScreenCaptureIntent())
    }

    /**
     * 在主线程开始连接：Shizuku 未就绪则阻止并引导；否则按需申请蓝牙连接与通知权限后交给 SessionController。
     */
    private fun startConnectionNow() = runOnUiThread {
        // Runs on the UI thread because projectionLauncher's late-start block can call it from a
        // worker. Shizuku is checked again here since the earlier gate may have passed long
        // before.
        val state = ShizukuGate.state(this)
        if (state != ShizukuGate.State.READY) {
            log("SHIZUKU: 未就绪（$state）——已阻止本次连接")
            promptShizukuNotReady(state)
            return@runOnUiThread
        }
        // These permission requests do not block. SessionController.startConnection is called
        // whatever their outcome will be.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        SessionController.startConnection(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Reads the countdown deadline back under the same literal key that onSaveInstanceState
        // writes. A cold start gets 0, which means no countdown is running.
        disclaimerDeadlineAt = savedInstanceState?.getLong("disclaimer_deadline", 0L) ?: 0L

        appVersionFooter = findViewById(R.id.appVersionFooter)
        appVersionFooter.text = "CarDeck v0.1.30"

        deviceSubtitle = findViewById(R.id.deviceSubtitle)

        shizukuChip = findViewById(R.id.shizukuChip)
        shizukuDesc = findViewById(R.id.shizukuDesc)

        shizukuBadge = findViewById(R.id.shizukuBadge)

        signalWaves = findViewById(R.id.signalWaves)

        // 居中信号枢纽：车标 + 状态文案。
        hubPlate = findViewById(R.id.hubPlate)
        hubCar = findViewById(R.id.hubCar)
        hubCaption = findViewById(R.id.hubCaption)

        heroStateText = findViewById(R.id.heroStateText)
        btnResidualCleanup = findViewById(R.id.btnResidualCleanup)
        // The chip reopens the cleanup prompt only while a residual list is pending. Otherwise the
        // tap does nothing.
        btnResidualCleanup.setOnClickListener { pendingResidualDisplays?.let { promptResidualDisplays(it) } }
        heroSubline = findViewById(R.id.heroSubline)
        heroStats = findViewById(R.id.heroStats)
        heroProgress = findViewById(R.id.heroProgress)

        ctaButton = findViewById(R.id.ctaButton)
        ctaIcon = findViewById(R.id.ctaIcon)
        ctaLabel = findViewById(R.id.ctaLabel)

        audioTag = findViewById(R.id.audioTag)

        readyCount = findViewById(R.id.readyCount)
        ssidValue = findViewById(R.id.ssidValue)
        // Seeds the Wi-Fi row from the last SSID SessionController knows. A recreated activity
        // then shows it without waiting for ssidSink to fire.
        renderSsid(SessionController.lastCarWifiSsid)

        btDesc = findViewById(R.id.btDesc)

        btBadge = findViewById(R.id.btBadge)
        btnPickTarget = findViewById(R.id.btnPickTarget)

        audioDesc = findViewById(R.id.audioDesc)
        rowAudio = findViewById(R.id.rowAudio)
        switchAudio = findViewById(R.id.switchAudio)

        advBody = findViewById(R.id.advBody)
        advChevron = findViewById(R.id.advChevron)
        shellStateText = findViewById(R.id.shellStateText)

        logBody = findViewById(R.id.logBody)
        logChevron = findViewById(R.id.logChevron)
        switchLog = findViewById(R.id.switchLog)
        logList = findViewById(R.id.logList)

        snackbar = findViewById(R.id.snackbar)

        // Only an initial value. updateShizukuChip replaces it on every tick with the name plus
        // the Shizuku state.
        deviceSubtitle.text = deviceName()

        logList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = false }
        logList.adapter = logAdapter
        // Without an item animator, the head removal and tail insert in appendConsole apply
        // instantly instead of animating every log line.
        logList.itemAnimator = null
        logList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { updateLogBottomButton() }
        })
        // 按下时阻止外层拦截触摸；抬起/移动时刷新「回到底部」按钮。不消费事件。
        logList.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                // On press, the parent is asked not to intercept, so vertical drags scroll the log
                // list rather than the outer page. Returning false leaves the event to the
                // RecyclerView itself.
                MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> updateLogBottomButton()
            }
            false
        }
        logList.setOnScrollChangeListener { _, _, _, _, _ -> }
        findViewById<ImageView>(R.id.btnLogBottom).setOnClickListener { scrollConsoleToBottom() }

        // 存在熄屏超时备份且当前没有虚拟显示时：清除备份并在后台恢复原熄屏超时。
        val sharedPreferences: SharedPreferences = getSharedPreferences("settings", MODE_PRIVATE)
        // The backup is restored only when VirtualLauncher holds no app display, meaning no
        // session is using the keep-awake timeout. The key is removed before the shell command
        // runs, so a failed restore is not retried on the next launch.
        if (sharedPreferences.contains("screen_off_timeout_backup") && VirtualLauncher.appDisplayId < 0) {
            val timeout = sharedPreferences.getInt("screen_off_timeout_backup", 60000)
            sharedPreferences.edit().remove("screen_off_timeout_backup").apply()
            Bg.run("screen-timeout-restore") {
                Shell.exec("settings put system screen_off_timeout $timeout")
            }
        }

        // Shizuku results for other request codes are ignored. Matching results are handled on the
        // UI thread, and dropped if the activity is already going away.
        val listener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            if (requestCode != ShizukuGate.PERMISSION_REQUEST_CODE) return@OnRequestPermissionResultListener
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                val granted = grantResult == PackageManager.PERMISSION_GRANTED
                log("SHIZUKU: 授权结果 granted=$granted")
                updateReadyRow()
                updateShizukuChip()
                if (granted) ensureNotificationAccessAsync()
                when {
                    // On a grant after "request authorization", the gate is rerun rather than
                    // connecting directly. If Shizuku still is not READY, the guidance dialog
                    // appears again.
                    granted && pendingShizukuThenConnect -> {
                        pendingShizukuThenConnect = false
                        ensureShizukuReady { beginConnect() }
                    }
                    !granted -> snack("未获得 Shizuku 授权——连接仍不可用")
                }
            }
        }
        // Registration failures are swallowed. The listener is stored either way, and onDestroy's
        // removal is also wrapped in runCatching.
        runCatching { Shizuku.addRequestPermissionResultListener(listener) }
        shizukuPermissionListener = listener

        // The sinks are installed right after ensure, so messages SessionController produces from
        // here on reach this activity's views.
        SessionController.ensure(this)
        SessionController.logListener = logListener
        SessionController.uiHintSink = uiHintSinkRef

        SessionController.dialogSink = dialogSink

        SessionController.ssidSink = ssidSink

        // Loads the whole existing log into the console once. After that, lines arrive one by one
        // through logListener.
        renderConsole(SessionController.logText())

        setUpUiControls()
        // 先按当前方向同步布局，视图树就绪后再用同一方向补一次。
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Applied once now and once more after the content area has been laid out, both times with
        // the orientation read at creation.
        applyContentLayout(landscape)
        findViewById<FrameLayout>(R.id.contentArea).post {
            if (!isFinishing && !isDestroyed) applyContentLayout(landscape)
        }

        // 仅冷启动（无 savedInstanceState）且需要时弹出必须接受的免责声明。
        if (savedInstanceState == null && needsDisclaimerAtLaunch(DisclaimerPrefs.acceptedVersion(this), 2)) {
            showDisclaimer(requireAcceptance = true)
        }
    }


    // 加入车机热点提示：结果回调 true=肯定按钮，false=否定按钮（由会话决定是否去WLAN设置），null=未作选择
    private fun showWifiJoinDialog(spec: SessionController.DialogSpec, onResult: (Boolean?) -> Unit) {
        // A dying activity answers null at once, so the session is not left waiting for a prompt
        // that will never appear.
        if (isFinishing || isDestroyed) {
            onResult(null)
            return
        }
        // Tracks whether a button was pressed. The trailing callback passed to
        // DarkMessageDialog.show reports null only when neither button set it.
        var handled = false
        wifiJoinDialog =
                DarkMessageDialog.show(
                    this,
                    spec.title,
                    spec.message,
                    listOf(
                        DarkMessageDialog.Action(spec.negative) {
                            handled = true
                            onResult(false)
                        },
                        DarkMessageDialog.Action(spec.positive, DarkMessageDialog.Emphasis.PRIMARY) {
                            handled = true
                            onResult(true)
                        },
                    ),
                ) {
                    if (!handled) onResult(null)
                }
    }

    private fun showDisclaimer(requireAcceptance: Boolean) {
        // A disclaimer that is already showing is left alone, so onResume and the header button
        // cannot stack a second one.
        if (activeDisclaimer?.isShowing == true) return
        if (requireAcceptance && disclaimerDeadlineAt == 0L) {
            // For example, a first show at elapsedRealtime 1000 sets the deadline to 11000. A
            // rotation at 4000 restores 11000 from the bundle, so 7 s of the countdown remain.
            disclaimerDeadlineAt = SystemClock.elapsedRealtime() + 10_000L
        }
        activeDisclaimer =
                DisclaimerDialog.show(
                    this,
                    requireAcceptance,
                    disclaimerDeadlineAt,
                    {
                        // The first callback tears down the session and removes the task. The
                        // second only clears activeDisclaimer, so a later showDisclaimer is not
                        // blocked by a stale reference.
                        runCatching { SessionController.disconnect(this, true) }
                        finishAndRemoveTask()
                    },
                    { activeDisclaimer = null },
                )
    }

    private fun setUpUiControls() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        // Deletes an obsolete "mode" key from the shared settings, if it is present.
        if (prefs.contains("mode")) prefs.edit().remove("mode").apply() // 清除不再使用的 mode 键
        findViewById<LinearLayout>(R.id.btnDisclaimer)
            .setOnClickListener { showDisclaimer(false) }
        // The bridge screen is looked up by class name. Its button is shown and wired only if the
        // package manager resolves that activity.
        val bridgeIntent =
                Intent().setClassName(packageName, "io.github.lantevik.cardeck.bridge.BridgeSetupActivity")
        if (packageManager.resolveActivity(bridgeIntent, 0) != null) {
            findViewById<LinearLayout>(R.id.btnBridgeSetup).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.btnBridgeSetup)
                .setOnClickListener { startActivity(bridgeIntent) }
        }
        findViewById<LinearLayout>(R.id.rowShizuku).setOnClickListener {
            // 已就绪弹提示；未就绪弹引导
            val state = ShizukuGate.state(this)
            if (state == ShizukuGate.State.READY) {
                snack("Shizuku 已就绪——虚拟屏与触摸注入可用")
            } else {
                promptShizukuNotReady(state)
            }
        }
        ScreenDimmer.enabled = DisplayPrefs.alwaysOnDim(this) // 暗屏开关跟随设置页偏好
        // What the main button does depends on the last state applied by tickHero. Before the
        // first tick, heroState is null and the tap does nothing.
        ctaButton.setOnClickListener {
            when (heroState) {
                HeroState.CONNECTED -> promptDisconnect()
                HeroState.IDLE ->
                        ensureShizukuReady {
                            ensureBluetoothReady { beginConnect() }
                        }
                HeroState.CONNECTING -> promptCancelConnecting()
                null -> {}
            }
        }
        findViewById<TextView>(R.id.btnWifi).setOnClickListener {
            // The hotspot password is copied when one is known, and its length is shown in the
            // snack. WLAN settings are opened either way so the user can pick the network.
            val ssid = currentSsid()
            val psk = SessionController.lastWifiPsk // 蓝牙会话 0x5703 取得的热点密码
            if (psk != null) {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("carplay-wifi", psk))
                snack("热点密码已复制（${psk.length} 位）——粘贴到密码框即可")
                log(
                    "WiFi: 热点密码已复制到剪贴板，选择 \"$ssid\" 粘贴密码；若提示\"无法访问互联网\"请选择保持连接",
                )
            } else {
                snack("暂无热点密码——蓝牙连上后自动获取")
                log("WiFi: 尚未拿到热点密码（需蓝牙会话 0x5703）——打开 WLAN 设置手动选择 \"$ssid\"")
            }
            try {
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (e: Exception) {
                log("WiFi: 无法打开WLAN设置，请手动前往 设置 > WLAN")
            }
        }
        btnPickTarget.setOnClickListener { showTargetPicker() }
        // Each toggle is saved immediately and then read back from AudioPref, so the switch shows
        // what was actually stored.
        switchAudio.setOnCheckedChangeListener { _, checked ->
            AudioPref.set(this, checked)
            refreshAudioSwitch()
        }
        refreshAudioSwitch()
        findViewById<LinearLayout>(R.id.rowDim).setOnClickListener {
            // 手动假息屏：需暗屏已 attach
            if (!ScreenDimmer.isAttached) {
                snack("暗屏未就绪（连接成功后自动启用）")
                return@setOnClickListener
            }
            ScreenDimmer.enterDimNow()
            log("DIMMER: 手动假息屏（点击屏幕恢复）")
        }
        bindExpandable(R.id.advHeader, advBody, advChevron)
        bindExpandable(R.id.logHeader, logBody, logChevron)
        findViewById<View>(R.id.btnShellRefresh).setOnClickListener { refreshShellState() }
        findViewById<View>(R.id.btnShellReset).setOnClickListener { resetShellState() }
        // Runs the residual-display check on every onCreate, including recreations. While it runs,
        // the idle card shows the "checking" state.
        refreshShellState(startupCheck = true)
        // Logging is on by default. A local var captured by the switch listener keeps the current
        // value, and the same value is saved under "logEnabled".
        var logOn = prefs.getBoolean("logEnabled", true) // 默认开
        SessionController.logEnabled = logOn
        switchLog.isChecked = logOn
        switchLog.setOnCheckedChangeListener { _, v ->
            logOn = v
            SessionController.logEnabled = v
            prefs.edit().putBoolean("logEnabled", v).apply()
            // The console is rebuilt after each toggle. When logging is off, renderConsole shows
            // only a placeholder line.
            renderConsole(SessionController.logText())
        }
        findViewById<ImageView>(R.id.btnClearLog).setOnClickListener {
            SessionController.clearLog()
            renderConsole(SessionController.logText())
        }
        findViewById<ImageView>(R.id.btnCopyLog).setOnClickListener {
            val text = SessionController.logText()
            // An empty log gives a snack and does not touch the clipboard.
            if (text.isEmpty()) {
                snack("日志为空")
                return@setOnClickListener
            }
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("CarDeck 日志", text))
            snack("已复制 ${text.length} 字符日志")
        }
        // A tap exports only the logs since this app start. A long press exports everything, and
        // returning true consumes the long press so the tap handler does not also run.
        findViewById<ImageView>(R.id.btnExportLog).setOnClickListener { exportLogFile() }
        findViewById<ImageView>(R.id.btnExportLog).setOnLongClickListener {
            exportLogFile(LogExporter.Scope.ALL)
            true
        }
        // BLUETOOTH_CONNECT 为运行时权限，需动态请求
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        ensureNotificationAccessAsync()
        findViewById<LinearLayout>(R.id.btnCarSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // With always-on dimming enabled, the dimmer is attached only if overlay permission is
        // already held. Otherwise the user is asked to grant it.
        if (ScreenDimmer.enabled) {
            if (!Settings.canDrawOverlays(this)) {
                promptOverlayPermission("「常亮+暗屏」已开启。")
            } else {
                ScreenDimmer.attach(this)
            }
        }
        // Sends log output from these components into SessionController's log, and from there into
        // this console.
        TouchRouter.logSink = { log(it) }
        VirtualLauncher.logSink = { log(it) }
        CarInputClient.logSink = { log(it) }
        log("CarDeck Phase 0 就绪")
        log("真车：与车机蓝牙配对 + 手机加入车机热点 -> 点「启动连接」（自动主动连入车机）")
        log("测试台：两台手机蓝牙配对 -> 备用机跑 xcertplay 无线模式 -> 点「启动连接」等待回连")
    }

    /**
     * Each header tap toggles its body between VISIBLE and GONE. The chevron turns to 180° when
     * open and back to 0° when closed.
     */
    private fun bindExpandable(headerId: Int, body: View, chevron: ImageView) {
        findViewById<View>(headerId).setOnClickListener {
            val open = body.visibility != View.VISIBLE
            body.visibility = if (open) View.VISIBLE else View.GONE
            chevron.animate().rotation(if (open) 180f else 0f).setDuration(250).start()
        }
    }

    private fun tickHero() {
        // 状态机：已连接 = videoSender 在跑；连接中 = 会话在跑或正在启动
        val state =
                when {
                    // A running video sender counts as CONNECTED even while the session flags are
                    // also set. Starting up or running without video counts as CONNECTING.
                    SessionController.videoSender?.isRunning == true -> HeroState.CONNECTED
                    SessionController.isSessionRunning() ||
                            SessionController.sessionStarting.get() ->
                            HeroState.CONNECTING
                    else -> HeroState.IDLE
                }
        // The card is restyled only when the state changes. Entering CONNECTED also resets
        // connectedAt, so the elapsed counter starts from 00:00.
        if (state != heroState) {
            if (state == HeroState.CONNECTED) connectedAt = SystemClock.elapsedRealtime()
            heroState = state
            applyHeroState(state)
        }
        // 连接中副标签跟随阶段提示
        if (state == HeroState.CONNECTING) {
            // The phase hint is refreshed every second while connecting, falling back to the
            // default text when SessionController has none.
            heroSubline.text =
                    SessionController.phaseHint
                            ?: DEFAULT_CONNECTING_HINT
        }
        // 残留检查期间覆盖副标签
        if (state == HeroState.IDLE && startupCheckRunning) {
            // This overrides the idle texts set by applyHeroState. When the startup check
            // finishes, refreshShellState applies IDLE again to put them back.
            heroStateText.text = "检查中"
            heroSubline.text = "正在检查残留屏…"
            heroProgress.visibility = View.VISIBLE
        }
        // Shizuku 未就绪时副标签给出引导
        if (state == HeroState.IDLE && !startupCheckRunning) {
            // While Shizuku is not ready, this guidance replaces the idle subline on every tick,
            // including the residual-display text.
            val gate = ShizukuGate.state(this)
            if (gate != ShizukuGate.State.READY) {
                heroSubline.text =
                        "Shizuku 未就绪（${ShizukuGate.guidanceOf(gate).title}）——无法连接，点下方「Shizuku」查看怎么处理"
            }
        }
        // Each of these helpers checks the state itself, so calling them on every tick is harmless
        // when they do not apply.
        updateConnectedSubline()
        updateHeroStats()
        // Reassigned every second, and each assignment replaces the last. The callback may fire
        // off the main thread, so it hops over before touching views.
        SessionController.onAudioSenderChanged = {
            // 回调可能在后台线程，切主线程再动 View
            runOnUiThread {
                if (!isFinishing && !isDestroyed) updateAudioTag()
            }
        }
        updateAudioTag()
        updateReadyRow()
        updateShizukuChip()
    }

    private fun updateHeroStats() {
        // The statistics line is only updated while connected.
        if (heroState != HeroState.CONNECTED) return
        val total = SessionController.videoSender?.framesSentTotal ?: 0L
        // If the counter went backwards, the baseline is reset. For example, total 100 against a
        // baseline of 5000 shows 0 for this tick and then counts normally from 100.
        if (total < lastSentFrames) lastSentFrames = total // counter went backwards
        // With a target of 60, totals of 2970 and then 3000 one tick later display "30/60 fps".
        val delta = total - lastSentFrames
        lastSentFrames = total
        heroStats.text = "分辨率 ${SessionController.activeScalePercent}% · " +
            "$delta/${SessionController.activeTargetFps} fps"
    }

    private fun refreshAudioSwitch() {
        switchAudio.isChecked = AudioPref.enabled(this)
    }

    private fun applyHeroState(s: HeroState) {
        // The audio choice row is visible only while idle, because the choice applies to the next
        // connect.
        rowAudio.visibility = if (s == HeroState.IDLE) View.VISIBLE else View.GONE
        signalWaves.state = when (s) {
            HeroState.CONNECTED -> SignalWavesView.State.CONNECTED
            HeroState.IDLE -> SignalWavesView.State.IDLE
            HeroState.CONNECTING -> SignalWavesView.State.CONNECTING
        }

        // Hub plate tint and car icon color per state.
        val plate: Int
        val car: Int
        when (s) {
            HeroState.CONNECTED -> {
                plate = getColor(R.color.m3_primary)
                car = getColor(R.color.m3_on_primary)
            }
            HeroState.IDLE -> {
                plate = getColor(R.color.m3_surface_high)
                car = getColor(R.color.m3_on_var)
            }
            HeroState.CONNECTING -> {
                plate = getColor(R.color.m3_pri_container)
                car = getColor(R.color.m3_on_pri_container)
            }
        }
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // users of the same background.
        hubPlate.background.mutate().setTint(plate)
        hubCar.setColorFilter(car)
        hubCaption.setTextColor(if (s == HeroState.IDLE) getColor(R.color.m3_mono_dim) else -10712170)
        // The old blink is stopped and alpha set back to 1, so leaving CONNECTING does not leave
        // the car icon half faded.
        hubBlink?.cancel()
        hubBlink = null
        hubCar.alpha = 1f
        if (s == HeroState.CONNECTING) {
            // Fades from 1 to 0.45 over 1200 ms and then reverses, forever, giving a 2.4 s pulse
            // until the next state change cancels it.
            hubBlink = ObjectAnimator.ofFloat(hubCar, View.ALPHA, 1f, 0.45f).apply {
                duration = 1200
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        }

        heroStateText.text = when (s) {
            HeroState.CONNECTED -> "已连接"
            HeroState.IDLE -> "未连接"
            HeroState.CONNECTING -> "正在连接"
        }
        heroProgress.visibility = if (s == HeroState.CONNECTING) View.VISIBLE else View.GONE
        heroStats.visibility = if (s == HeroState.CONNECTED) View.VISIBLE else View.GONE

        when (s) {
            HeroState.CONNECTED -> {
                styleCta(R.drawable.bg_cta_outline_err, R.color.m3_error,
                    R.drawable.ic_power, "断开连接")
                audioTag.visibility = View.VISIBLE
            }
            HeroState.IDLE -> {
                // A pending residual list takes priority in the idle subline and shows how many
                // displays still need cleanup.
                val residual = pendingResidualDisplays
                heroSubline.text = if (residual != null)
                    "上次会话异常退出，遗留 ${residual.size} 个虚拟屏待清理"
                else "与车机蓝牙完成配对后，点击下方按钮发起无线连接"
                styleCta(R.drawable.bg_cta_fill, R.color.m3_on_primary,
                    R.drawable.ic_play, "启动连接")
                audioTag.visibility = View.GONE
            }
            HeroState.CONNECTING -> {
                heroSubline.text = SessionController.phaseHint
                    ?: DEFAULT_CONNECTING_HINT
                styleCta(R.drawable.bg_cta_fill, R.color.m3_on_primary,
                    R.drawable.ic_close, "取消连接")
                audioTag.visibility = View.GONE
            }
        }
        ctaIcon.rotation = 0f
    }

    /**
     * Restyles the single main button for each state and re-enables it. Icon tint and label colour
     * come from the same colour resource.
     */
    private fun styleCta(bgRes: Int, colorRes: Int, iconRes: Int, label: String) {
        ctaButton.setBackgroundResource(bgRes)
        val c = getColor(colorRes)
        ctaLabel.setTextColor(c)
        ctaIcon.imageTintList = ColorStateList.valueOf(c)
        ctaIcon.setImageResource(iconRes)
        ctaLabel.text = label
        ctaButton.isEnabled = true
    }

    private fun renderSsid(ssid: String?) {
        // Null, empty and whitespace-only values all show the waiting text. Otherwise the trimmed
        // SSID is displayed.
        val s = ssid?.trim().orEmpty()
        if (s.isEmpty()) {
            ssidValue.text = "等待车机下发（蓝牙连上后自动获取）"
            ssidValue.setTextColor(-10851462)
        } else {
            ssidValue.text = s
            ssidValue.setTextColor(-3878191)
        }
    }

    /**
     * Trimmed, and empty when no SSID is known. Callers test for emptiness instead of null.
     */
    private fun currentSsid(): String = SessionController.lastCarWifiSsid?.trim().orEmpty()

    private fun updateConnectedSubline() {
        if (heroState != HeroState.CONNECTED) return
        // For example, 125 s shows "02:05". Minutes are not wrapped into hours, so 3700 s shows
        // "61:40".
        val sec = (SystemClock.elapsedRealtime() - connectedAt) / 1000
        val wifi = currentSsid().ifEmpty { "车机热点" }
        heroSubline.text = String.format(
            Locale.US, "已连接 · %s · %02d:%02d · 视频推流中",
            wifi, sec / 60, sec % 60
        )
    }

    private fun updateAudioTag() {
        if (heroState != HeroState.CONNECTED) return
        // Audio counts as on only when this session chose audio and the audio sender is actually
        // running.
        val on = SessionController.audioEnabledForSession &&
            SessionController.audioSender?.isRunning == true
        val icon = ContextCompat.getDrawable(
            this, if (on) R.drawable.ic_music_small else R.drawable.ic_volume_off_small
        )!!.mutate()
        DrawableCompat.setTint(icon, getColor(if (on) R.color.m3_ok else R.color.m3_outline))
        audioTag.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        audioTag.text = if (on) "车机侧声音 · 开启" else "车机侧声音 · 关闭"
    }

    // ════════════════════════════════════════════════════════════════════════
    // 就绪自检：4 项，蓝牙这项查真实配对数
    // ════════════════════════════════════════════════════════════════════════

    private fun updateReadyRow() {
        // Four checks each add one point: Shizuku ready, SSID known, at least one paired device,
        // projection granted. The total is fixed at 4.
        var ready = 0
        val total = 4

        // ① Shizuku
        val shz = ShizukuGate.state(this)
        if (shz == ShizukuGate.State.READY) ready++
        updateShizukuRow(shz)

        // ② Wi-Fi SSID
        if (currentSsid().isNotEmpty()) ready++

        // ③ 蓝牙 — 真实配对设备数；无权限或出错时为 -1
        val btGranted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
        // -1 means the count is unknown (no permission, no adapter, or a SecurityException), and
        // in that case the badge and picker button are hidden. 0 means Bluetooth works but nothing
        // is paired.
        val pairedCount: Int = if (btGranted) {
            try {
                @Suppress("MissingPermission")
                (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
                    .adapter?.bondedDevices?.size ?: -1
            } catch (e: SecurityException) {
                -1
            }
        } else -1
        if (pairedCount > 0) ready++

        // ④ 投屏授权
        if (CarPlayService.mediaProjection != null) ready++

        // ── 刷新蓝牙行 ──
        btBadge.visibility = if (pairedCount >= 0) View.VISIBLE else View.GONE
        if (pairedCount >= 0) {
            val target = TargetDevicePrefs.get(this)
            when {
                pairedCount > 0 -> {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_ok_dot))
                    btBadge.text = "就绪"
                    // A stored target takes priority in the description. Without one, more than
                    // one paired device means they will be tried one by one.
                    btDesc.text = if (target != null)
                        "目标「${target.name}」· 只向该设备发请求"
                    else if (pairedCount > 1)
                        "已配对 $pairedCount 台 · 未指定目标将逐个尝试"
                    else
                        "已与 $pairedCount 台设备配对 · 连接自动回连"
                }
                else -> {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_amber))
                    btBadge.text = "未配对"
                    btDesc.text = "尚未配对——点「选择设备」扫描并配对车机"
                }
            }
            // 目标失效检测：指定的设备已不在配对列表
            if (target != null && pairedCount > 0) {
                // A SecurityException here counts as still paired, so the re-pick warning appears
                // only when the bonded list was read and clearly lacks the target. This overrides
                // the "ready" badge set just above.
                val stillPaired = try {
                    @Suppress("MissingPermission")
                    val bonded = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
                        .adapter?.bondedDevices
                    bonded?.any { TargetDevicePrefs.matches(target, it.address) } == true
                } catch (e: SecurityException) { true }
                if (!stillPaired) {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_amber))
                    btBadge.text = "需重选"
                    btDesc.text = "目标「${target.name}」已不在配对列表——请重新选择设备"
                }
            }
            btnPickTarget.visibility = View.VISIBLE
        } else {
            btnPickTarget.visibility = View.GONE
        }

        // The audio switch is read again from AudioPref on each refresh, so a change made
        // elsewhere shows up here.
        refreshAudioSwitch()
        readyCount.text = "$ready/$total"
    }

    private fun updateShizukuRow(state: ShizukuGate.State) {
        val ready = state == ShizukuGate.State.READY
        // The badge fill and text colours switch together between the ready and not-ready
        // palettes.
        shizukuBadge.background.mutate()
            .setTint(getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        shizukuBadge.setTextColor(getColor(if (ready) R.color.m3_ok else R.color.m3_on_sec_container))
        shizukuBadge.text = if (ready) "就绪" else "未就绪"
        shizukuDesc.text = when (state) {
            ShizukuGate.State.NOT_RUNNING -> "服务未运行——点此查看怎么启动"
            ShizukuGate.State.UNAUTHORIZED -> "未授权本应用——点此请求授权"
            ShizukuGate.State.NOT_INSTALLED -> "未安装 Shizuku——点此查看说明"
            ShizukuGate.State.READY -> "shell 权限已就绪 · 虚拟屏与触摸可用"
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 蓝牙目标设备选择
    // ════════════════════════════════════════════════════════════════════════

    /** 弹出蓝牙设备选择对话框 */
    private fun showTargetPicker() {
        // Any failure to get the adapter is treated like Bluetooth being off. In that case only a
        // snack is shown and no dialog is created.
        val adapter = try {
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } catch (e: Exception) {
            null
        }
        if (adapter == null || !adapter.isEnabled) {
            snack("蓝牙未开启——请先开启蓝牙")
            return
        }
        val view = layoutInflater.inflate(R.layout.dialog_target_picker, null)
        val dlg = AlertDialog.Builder(this).setView(view).create()
        // Each opening starts fresh: found devices are cleared and no bond is pending.
        targetPicker = dlg
        scannedTargets.clear()
        pendingBondAddress = null

        view.findViewById<TextView>(R.id.btnCancelPicker).setOnClickListener { dlg.dismiss() }
        view.findViewById<TextView>(R.id.btnRescan).setOnClickListener { startTargetScan(dlg) }

        renderBondedGroup(view)

        // Dismissing the picker, by button, by the bond result or by the system, stops discovery,
        // unregisters the receiver, forgets the picker and refreshes the readiness row.
        dlg.setOnDismissListener {
            stopTargetScan()
            targetPicker = null
            pendingBondAddress = null
            updateReadyRow()
        }
        dlg.setOnShowListener {
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog takes 92% of screen width, for example 993 px on a 1080 px screen.
            // onConfigurationChanged repeats this after a rotation.
            val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dlg.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dlg.show()
        // The scan starts as soon as the dialog is shown. The Rescan button calls the same method
        // again.
        startTargetScan(dlg)
    }

    /** 渲染「已配对的设备」组 */
    private fun renderBondedGroup(view: View) {
        val bondedList = view.findViewById<LinearLayout>(R.id.bondedList)
        val bondedEmpty = view.findViewById<TextView>(R.id.bondedEmpty)
        // Rebuilt from scratch on each call, so the rows show the current target highlight.
        bondedList.removeAllViews()

        val current = TargetDevicePrefs.get(this)

        // 自动行（不指定目标）
        val autoRowContainer = view.findViewById<LinearLayout>(R.id.autoRowContainer)
        autoRowContainer.removeAllViews()
        autoRowContainer.addView(inflateTargetRow(
            name = "自动（不指定目标）",
            address = "逐个尝试 · 接受任一设备连入",
            actionLabel = if (current == null) "当前" else "选择",
            highlighted = current == null,
            iconTintRes = R.color.m3_outline,
        ) {
            // Storing null switches to automatic mode, meaning no specific target is set.
            TargetDevicePrefs.set(this, null)
            log("TARGET: 已取消目标指定——出站逐个尝试已配对设备，入站接受任一设备")
            targetPicker?.dismiss()
            snack("已切换为自动（不指定目标）")
        })

        val bonded = bondedDevices()
        bondedEmpty.visibility = if (bonded.isEmpty()) View.VISIBLE else View.GONE
        for (dev in bonded) {
            val addr = dev.address
            val name = deviceDisplayName(dev)
            // The row that matches the stored target according to TargetDevicePrefs.matches is
            // highlighted and labelled as current.
            val isCurrent = current != null && TargetDevicePrefs.matches(current, addr)
            bondedList.addView(inflateTargetRow(
                name = name,
                address = addr,
                actionLabel = if (isCurrent) "当前" else "选择",
                highlighted = isCurrent,
                iconTintRes = R.color.m3_primary,
                onClick = { setTarget(dev, name, true) },
            ))
        }
    }

    /** 填充一行目标设备视图 */
    private fun inflateTargetRow(
        name: String, address: String, actionLabel: String,
        highlighted: Boolean, @ColorRes iconTintRes: Int,
        onClick: () -> Unit,
    ): View {
        // Builds one device row. The highlighted style marks the current target and swaps the row
        // background, the name colour and the action pill.
        val v = layoutInflater.inflate(R.layout.item_target_device, null)
        val ctx = this
        v.background = ContextCompat.getDrawable(
            ctx,
            if (highlighted) R.drawable.bg_bt_device_row_current else R.drawable.bg_bt_device_row,
        )
        val devName = v.findViewById<TextView>(R.id.devName).apply {
            text = name
            setTextColor(getColor(if (highlighted) R.color.m3_primary else R.color.m3_on_surface))
        }
        v.findViewById<TextView>(R.id.devAddr).text = address
        val action = v.findViewById<TextView>(R.id.devAction).apply {
            if (highlighted) {
                text = "✓ $actionLabel"
                setTextColor(getColor(R.color.m3_surface))
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_pill_current)
            } else {
                text = actionLabel
                setTextColor(getColor(R.color.m3_primary))
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_tbtn)
            }
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        }
        v.findViewById<ImageView>(R.id.devIcon).setColorFilter(getColor(iconTintRes))
        v.setOnClickListener { onClick() }
        return v
    }

    /** 启动蓝牙扫描 */
    private fun startTargetScan(dialog: AlertDialog) {
        // No adapter means no scan. A missing BLUETOOTH_SCAN permission defers the scan through
        // targetScanPermissionLauncher and the pendingTargetScan flag.
        val adapter = try {
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } catch (e: Exception) { null } ?: return

        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            pendingTargetScan = true
            updatePickerStatus("需要「附近的设备」权限才能扫描…", warn = true)
            targetScanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN)
            return
        }

        // If the dialog no longer has its list view, nothing is set up.
        val scannedList = dialog.findViewById<LinearLayout>(R.id.scannedList) ?: return
        // Paired addresses are captured once per scan, so devices that are already bonded never
        // appear in the found list.
        val bondedSet = bondedDevices().map { it.address }.toSet()
        scannedTargets.clear()
        scannedList.removeAllViews()
        updatePickerStatus("正在扫描附近的蓝牙设备…")

        // Any earlier receiver is unregistered first, so a rescan never leaves two receivers
        // registered.
        stopTargetScan()
        targetPickerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // RSSI falls back to 0 when the broadcast does not carry it.
                        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0).toInt()
                        onTargetFound(dialog, dev, rssi, bondedSet)
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE)
                        onBondStateChanged(dialog, dev, state)
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(this, targetPickerReceiver, filter, ContextCompat.RECEIVER_EXPORTED)

        // If startDiscovery returns false or throws a SecurityException, the status line asks the
        // user to check Bluetooth and rescan.
        val started = try {
            @Suppress("MissingPermission")
            adapter.startDiscovery()
        } catch (e: SecurityException) { false }
        if (!started) {
            updatePickerStatus("扫描启动失败——请确认蓝牙已开启后点「重新扫描」", warn = true)
        } else {
            log("BT-SCAN: 开始扫描附近蓝牙设备")
        }
    }

    /**
     * A device found by the scan: unless it is already bonded or already
     * listed, it is added to "发现的设备" with a「配对」button and the scan
     * status line shows how many unpaired devices were found so far.
     */
    @SuppressLint("MissingPermission")
    private fun onTargetFound(
        dialog: AlertDialog,
        device: BluetoothDevice,
        rssi: Int,
        bondedAddresses: Set<String>,
    ) {
        // The address check skips repeated ACTION_FOUND broadcasts for a device that is already
        // listed, so each device gets one row per scan.
        val address = try { device.address } catch (e: SecurityException) { return }
        if (address in bondedAddresses || address in scannedTargets) return
        val name = deviceDisplayName(device)
        // The entry is recorded before the view lookup, so the found count includes it even if the
        // list view is missing.
        scannedTargets[address] = TargetPickerEntry(address, name, rssi, false)

        val list = dialog.findViewById<LinearLayout>(R.id.scannedList) ?: return
        val status = dialog.findViewById<TextView>(R.id.scanStatus)
        status?.apply {
            text = "继续扫描中…已发现 ${scannedTargets.size} 台未配对设备"
            setTextColor(getColor(R.color.m3_mono_dim))
            visibility = View.VISIBLE
        }
        list.addView(inflateTargetRow(
            name = name,
            address = "$address · ${rssi}dBm",
            actionLabel = "配对",
            highlighted = false,
            iconTintRes = R.color.m3_amber,
        ) { beginBond(device) })
    }

    @SuppressLint("MissingPermission")
    private fun beginBond(device: BluetoothDevice) {
        // Only discovery is stopped here. The receiver stays registered, because the bond result
        // arrives as ACTION_BOND_STATE_CHANGED through it.
        val address = try { device.address } catch (e: SecurityException) { return }
        // Stop discovery before bonding; the picker stays open so the result
        // can be shown there.
        stopDiscoveryOnly()
        pendingBondAddress = address
        val name = deviceDisplayName(device)
        // createBond returning false, or throwing, clears the pending address so later bond
        // broadcasts for it are ignored.
        val initiated = try {
            device.createBond()
        } catch (e: SecurityException) {
            log("BT-PAIR: 配对「$name」失败 - 缺少权限：${e.message}")
            false
        }
        if (initiated) {
            log("BT-PAIR: 已发起与「$name」($address) 的配对——请在系统弹窗确认")
            pickerNotice("正在配对「$name」：请在系统弹窗确认")
        } else {
            pendingBondAddress = null
            log("BT-PAIR: 配对「$name」($address) 发起失败（设备可能已配对或蓝牙忙）")
            pickerNotice("无法发起配对——请在系统蓝牙设置中手动配对")
        }
    }

    /** Shows a notice both as a Toast and in the picker's inline status line. */
    private fun pickerNotice(message: String) {
        pickerToast(message)
        updatePickerStatus(message, warn = true)
    }

    /** Show a short Toast. */
    private fun pickerToast(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Write the given message into the picker's inline status line, amber
     *  when [warn] is set, mono otherwise, and scroll it into view if it is
     *  outside the visible part of the picker. */
    private fun updatePickerStatus(message: String, warn: Boolean = false) {
        // Does nothing when no picker is open or its status view is missing.
        val dialog = targetPicker ?: return
        val status = dialog.findViewById<TextView>(R.id.scanStatus) ?: return
        status.text = message
        status.setTextColor(getColor(if (warn) R.color.m3_amber else R.color.m3_mono_dim))
        status.visibility = View.VISIBLE
        // Defer one frame so the new text has laid out, then scroll the row
        // into view if it's outside the visible ScrollView window.
        status.post {
            val scroll = dialog.findViewById<android.widget.ScrollView>(R.id.pickerScroll) ?: return@post
            val root = scroll.getChildAt(0) ?: return@post
            // For example, status top 40 inside a section whose top is 300 in the scroll content
            // gives y = 340.
            val y = offsetWithin(status, root)
            val visibleTop = scroll.scrollY
            val visibleBottom = scroll.scrollY + scroll.height
            if (y < visibleTop || y + status.height > visibleBottom) {
                val pad = (12 * resources.displayMetrics.density).toInt()
                // The 12 dp margin is 36 px at density 3, so y = 340 scrolls to 304. The value is
                // clamped so it never goes below 0.
                scroll.smoothScrollTo(0, (y - pad).coerceAtLeast(0))
            }
        }
    }

    /** Sum offsetTop walking parents until we reach [ancestor]. */
    private fun offsetWithin(child: View?, ancestor: View): Int {
        var sum = 0
        var v: View? = child
        // Identity comparison stops at the ancestor itself. If the ancestor is never reached, the
        // sum runs up to the top of the view tree.
        while (v != null && v !== ancestor) { sum += v.top; v = v.parent as? View }
        return sum
    }

    /** Bond result of the pending pairing. On success the picker closes, the
     *  device becomes the target and the profile connections the bond brought
     *  up are dropped, so the car stays paired only. A failed or cancelled
     *  bond is reported and the picker stays open for a retry. */
    @SuppressLint("MissingPermission")
    private fun onBondStateChanged(dialog: AlertDialog, device: BluetoothDevice, state: Int) {
        val address = try { device.address } catch (e: SecurityException) { return }
        // Only the device this screen asked to bond is handled. BOND_BONDING has no branch, so
        // intermediate states are ignored.
        if (address != pendingBondAddress) return
        when (state) {
            BluetoothDevice.BOND_BONDED -> {
                pendingBondAddress = null
                val name = deviceDisplayName(device)
                log("BT-PAIR: ✓ 已与「$name」($address) 完成配对——自动设为目标")
                // Dismissing first lets the dismiss listener stop the scan and clear picker state.
                // setTarget then runs without needing to close the picker itself.
                dialog.dismiss()
                setTarget(device, name)
                val appContext = applicationContext
                // Drop whatever the bond auto-connected, in two passes 1.5 s apart.
                Bg.run("bt-pair-only") {
                    // Two disconnect passes run, with a 1.5 s sleep only after the first. An
                    // interrupt during the sleep ends the block without the second pass.
                    repeat(2) { i ->
                        val still = BtProfiles.disconnect(appContext, device)
                        // A non-empty result from BtProfiles.disconnect is logged as the profile
                        // names joined by "/".
                        if (still.isNotEmpty()) log("BT-PAIR: 已断开配对后自动建立的 ${still.joinToString("/")} 连接（保持仅配对，避免车机拒绝 CarPlay）")
                        if (i == 0) {
                            try {
                                Thread.sleep(1500)
                            } catch (_: InterruptedException) {
                                return@run
                            }
                        }
                    }
                }
            }
            BluetoothDevice.BOND_NONE -> {
                pendingBondAddress = null
                log("BT-PAIR: 与 $address 配对未完成（用户取消或失败）")
                pickerNotice("配对未完成——可再点「配对」重试，或到系统蓝牙设置手动配对")
            }
        }
    }
    /** Set [device] as the target, log the change, confirm it with a snack
     *  and refresh the Ready screen. */
    private fun setTarget(device: BluetoothDevice, name: String, closePicker: Boolean = false) {
        // Only the tap on a bonded row passes true. The bond-success path has already dismissed
        // the picker.
        if (closePicker) targetPicker?.dismiss()
        val previous = TargetDevicePrefs.get(this)
        TargetDevicePrefs.set(this, TargetDevicePrefs.Target(device.address, name))
        // The previous target is named in the log only when a different address replaced it.
        log("TARGET: 目标车机已设为「$name」(${device.address})" +
            "——出站只连该设备、入站拒绝其它设备" +
            if (previous != null && previous.address != device.address) "（原目标「${previous.name}」）" else "")
        snack("目标已设为「$name」——只向该设备发请求")
        updateReadyRow()
    }

    /** Cancel discovery and unregister the picker's receiver. */
    private fun stopTargetScan() {
        // Both helpers are wrapped so they can run during onDestroy when the adapter or receiver
        // is already gone.
        stopDiscoveryOnly()
        targetPickerReceiver?.let {
            runCatching { unregisterReceiver(it) }
            targetPickerReceiver = null
        }
    }

    /** Cancel discovery only; the picker's receiver stays registered. */
    private fun stopDiscoveryOnly() {
        try {
            // A missing service, a missing adapter or any exception all end silently.
            val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return
            adapter.cancelDiscovery()
        } catch (_: Exception) { }
    }

    /** Currently bonded (paired) devices, empty if BT is off / permission denied. */
    private fun bondedDevices(): List<BluetoothDevice> {
        // A null adapter or a SecurityException both give an empty list. Callers treat that as
        // "nothing paired".
        return try {
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) { emptyList() }
    }

    @SuppressLint("MissingPermission")
    private fun deviceDisplayName(device: BluetoothDevice): String =
        try {
            // Falls back from a blank name to the address. If even the address is refused, a fixed
            // "unknown device" text is returned.
            device.name?.takeIf { it.isNotBlank() } ?: device.address
        } catch (e: SecurityException) {
            try { device.address } catch (_: SecurityException) { "未知设备" }
        }

    /** The "ro.product.marketname" system property when set, Build.MODEL otherwise. */
    private fun deviceName(): String = try {
        // Reads the hidden SystemProperties class through reflection. Any failure, or a blank
        // value, falls back to Build.MODEL.
        val cls = Class.forName("android.os.SystemProperties")
        val get = cls.getMethod("get", String::class.java)
        (get.invoke(null, "ro.product.marketname") as? String)?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null } ?: Build.MODEL

    private fun updateShizukuChip() {
        // Called on every tick. It rewrites the chip, the subtitle and both status dot tints from
        // a single READY check.
        val ready = ShizukuGate.state(this) == ShizukuGate.State.READY
        shizukuChip.text = if (ready) "车机服务在线" else "Shizuku 未就绪"
        shizukuChip.compoundDrawables.getOrNull(0)?.let {
            DrawableCompat.setTint(it.mutate(), getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        }
        deviceSubtitle.text = "${deviceName()} · " +
            if (ready) "Shizuku 就绪" else "Shizuku 未就绪"
        deviceSubtitle.compoundDrawables.getOrNull(0)?.let {
            DrawableCompat.setTint(it.mutate(), getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        }
    }

    /**
     * Every log line goes through SessionController.appendLog. The console receives it back
     * through logListener, so this method never touches the list directly.
     */
    fun log(message: String) = SessionController.appendLog(message)

    // ── Shell execution ──────────────────────────────────────────────────────────────

    private fun shExec(cmd: String, timeoutMs: Long = 4000): Shell.Result =
        Shell.exec(cmd, timeoutMs)

    /**
     * Returns only the command output, using the 4 s timeout from shExec.
     */
    private fun sh(cmd: String): String = shExec(cmd).output

    // ── 日志导出 ────────────────────────────────────────────────────────

    /** 把本次启动的日志（仅 App 启动后）或近期完整日志落盘导出给开发者分析（子线程做文件 IO） */
    private fun exportLogFile(scope: LogExporter.Scope = LogExporter.Scope.CURRENT_SESSION) {
        snack(if (scope == LogExporter.Scope.ALL) "正在导出全部日志…" else "正在导出本次启动的日志…")
        // 在当前线程取日志文本，再交后台线程写盘
        val log = SessionController.logText()
        Bg.run("export-log") {
            val r = LogExporter.export(applicationContext, log, scope)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // A null export result means failure. The failure snack stays for 4 s.
                if (r == null) {
                    snack("导出失败——请检查存储空间后重试", 4000)
                    return@runOnUiThread
                }
                log("日志已导出（${scope.label}）: ${r.displayPath}（${r.bytes} 字节）")
                val note = if (scope == LogExporter.Scope.CURRENT_SESSION)
                    "仅含本次 App 启动之后的日志。需要更早的历史，请长按导出按钮。"
                else
                    "包含历史日志（文件上限 2MB，超出时只保留最近一段）。"
                DarkMessageDialog.show(
                    this,
                    title = "日志已导出",
                    message = "文件位置：\n${r.displayPath}\n\n大小：${formatBytes(r.bytes)}\n$note" +
                        "\n\n可在「文件管理 → 下载 → CarDeck」中找到，也可直接分享给开发者排查问题。",
                    actions = listOf(
                        DarkMessageDialog.Action("打开文件", DarkMessageDialog.Emphasis.PRIMARY) {
                            openExportedFile(r.uri, r.displayPath)
                        },
                        DarkMessageDialog.Action("打开文件夹") {
                            openExportFolder(r.displayPath)
                        },
                        DarkMessageDialog.Action("分享文件") {
                            shareExportedFile(r.uri)
                        },
                        DarkMessageDialog.Action("关闭") { }
                    )
                )
            }
        }
    }

    /** 字节数格式化：字节 / KB / MB（日志文件体积提示用） */
    private fun formatBytes(bytes: Long): String = when {
        // For example, 1023 gives "1023 字节", 2048 gives "2 KB" (whole kilobytes only), and 3 670
        // 016 gives "3.5 MB".
        bytes < 1024 -> "$bytes 字节"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }

    /** 打开导出文件所在目录（用 SAF content:// 定位）：依次试 DocumentsUI 直跳该目录、
     *  任意应用打开该目录、打开主存储根，都失败则 snack 提示自行查找 */
    private fun openExportFolder(displayPath: String) {
        // For example, "/storage/emulated/0/Download/CarDeck/log.txt" gives dir
        // "/storage/emulated/0/Download/CarDeck" and rel "Download%2FCarDeck", because Uri.encode
        // already escapes "/". The replace that follows then finds nothing left to change.
        val dir = displayPath.substringBeforeLast('/')
        val rel = Uri.encode(dir.removePrefix("/storage/emulated/0/"))
        val docUri = Uri.parse(
            "content://com.android.externalstorage.documents/document/primary%3A" +
                rel.replace("/", "%2F")
        )
        val intents = listOf(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
                component = ComponentName(
                    "com.android.documentsui",
                    "com.android.documentsui.files.FilesActivity"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    Uri.parse("content://com.android.externalstorage.documents/root/primary"),
                    DocumentsContract.Document.MIME_TYPE_DIR
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        // Intents are tried in order: DocumentsUI at the folder, any handler of the folder, then
        // the storage root. Whenever a fallback opens, the snack shows the folder path to browse
        // to.
        for (intent in intents) {
            if (runCatching { startActivity(intent) }.isSuccess) {
                if (intent !== intents.first())
                    snack("请按路径打开：$dir", 5000)
                return
            }
        }
        snack("请到「文件管理 → 下载 → CarDeck」查看", 5000)
    }

    /** 打开已导出的日志文件（交给能查看 text/plain 的应用），失败则退而打开主存储根 */
    private fun openExportedFile(uri: Uri, displayPath: String) {
        // Read access to the exported URI is granted to the viewer app. If no viewer starts, the
        // storage root is opened and the path is shown.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/plain")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (runCatching { startActivity(intent) }.isSuccess) return
        // 退而打开主存储根目录
        val root = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/root/primary"),
                "vnd.android.document/root"
            )
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (runCatching { startActivity(root) }.isSuccess) {
            snack("请按路径打开：$displayPath", 5000)
        } else {
            snack("没有可打开文件的应用——请到文件管理器中按上述路径查找", 5000)
        }
    }

    /** 分享导出的日志文件（系统分享面板） */
    private fun shareExportedFile(uri: Uri) {
        // The chooser shows all share targets. If even the chooser cannot start, a snack says no
        // app can share.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (runCatching { startActivity(Intent.createChooser(intent, "分享日志文件")) }.isFailure)
            snack("没有可分享的应用")
    }

    /** 未贴底时显示「回到底部」按钮，贴底时隐藏（保留占位） */
    private fun updateLogBottomButton() {
        // INVISIBLE keeps the button's space, so the toolbar does not shift as it appears and
        // disappears.
        findViewById<ImageView>(R.id.btnLogBottom)?.visibility =
            if (consoleAtBottom()) View.INVISIBLE else View.VISIBLE
    }

    /** 控制台是否已贴底（无线性布局管理器时视作贴底） */
    private fun consoleAtBottom(): Boolean {
        // For example, with 100 items, a last visible position of 99 counts as at the bottom and
        // 98 does not. An empty list, where the position is -1, also counts as at the bottom.
        val lm = logList.layoutManager as? LinearLayoutManager ?: return true
        val last = lm.findLastVisibleItemPosition()
        return last < 0 || last >= logAdapter.itemCount - 1  // 无可见条目或末条可见 → 视作贴底
    }

    /** 滚到底，下一帧再刷新回底按钮（等列表完成本轮布局）*/
    private fun scrollConsoleToBottom() {
        // An empty list is not scrolled. The button is refreshed after the next layout pass.
        if (logAdapter.itemCount == 0) return
        logList.scrollToPosition(logAdapter.itemCount - 1)
        logList.post { updateLogBottomButton() }
    }

    /** 整体重绘控制台；重绘前已贴底则重绘后继续贴底 */
    private fun renderConsole(text: String) {
        // Whether the view was at the bottom is measured before clearing, so the rebuild can keep
        // following the tail.
        val atBottom = consoleAtBottom()
        logLines.clear()
        if (!SessionController.logEnabled) {
            // 日志已关：控制台只留占位提示
            logLines.addLast("日志采集已关闭（打开「监听日志」开关恢复）")
        } else {
            // Blank lines are dropped. Past 50 000 lines, the oldest are removed from the front
            // until the cap is met.
            for (raw in text.lineSequence()) {
                if (raw.isNotEmpty()) logLines.addLast(raw)
            }
            while (logLines.size > maxLogLines) logLines.removeFirst()
        }
        logAdapter.notifyDataSetChanged()
        // Posted so the scroll happens after the list has laid out the new data.
        logList.post { if (atBottom) scrollConsoleToBottom() else updateLogBottomButton() }
    }

    /** 单行追加：达到上限时先淘汰最早一行；追加前已贴底则继续贴底 */
    private fun appendConsole(line: String) {
        // Whether the view was at the bottom is measured before the change. Trailing newlines are
        // removed, and a line that ends up empty is dropped.
        val atBottom = consoleAtBottom()
        val clean = line.trimEnd('\n')
        if (clean.isEmpty()) return
        // At the cap, the head is removed and notified before the append, so adapter positions
        // match logLines at each notify.
        if (logLines.size >= maxLogLines) {
            logLines.removeFirst()
            logAdapter.notifyItemRemoved(0)
        }
        logLines.addLast(clean)
        logAdapter.notifyItemInserted(logLines.size - 1)
        logList.post { if (atBottom) scrollConsoleToBottom() else updateLogBottomButton() }
    }

    // dp → px
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 肉眼可见的轻量通知：从底部滑入、自动消失 */
    private fun snack(text: String, ms: Long = 2400) {
        snackbar.text = text
        snackbar.visibility = View.VISIBLE
        // 自底滑入：按实测高度把它推出视窗再弹起
        snackbar.translationY = snackbar.height + 60f
        snackbar.animate().translationY(0f).setDuration(260).start()
        // 移除上一条未执行的收起任务，防其提前收起新消息
        snackRunnable?.let { mainHandler.removeCallbacks(it) }
        // The hide runs after ms milliseconds, 2400 by default, and sets the snack to GONE once
        // the slide-out ends.
        val r = Runnable {
            snackbar.animate().translationY(snackbar.height + 60f).setDuration(260)
                .withEndAction { snackbar.visibility = View.GONE }.start()
        }
        snackRunnable = r
        mainHandler.postDelayed(r, ms)
    }

    /** 从 dump 文本解析 CarPlay 显示：返回 [(displayId, 种类名)]。
     *  匹配 uniqueId 含 CarPlayDock / CarPlayAppHi / CarPlayApp / CarPlayMap 的条目，
     *  按 displayId 去重（先出现者保留） */
    private fun parseCarPlayDisplays(dump: String): List<Pair<Int, String>> {
        // For example, "displayId=5, uniqueId='virtual:x:CarPlayAppHi'" gives (5, "CarPlayAppHi").
        // AppHi comes before App in the pattern, so it is captured whole. The number must be
        // followed directly by ", uniqueId='".
        val re = Regex("displayId=(\\d+), uniqueId='[^']*CarPlay(Dock|AppHi|App|Map)")
        return re.findAll(dump)
            .map { it.groupValues[1].toInt() to "CarPlay${it.groupValues[2]}" }
            .distinctBy { it.first }
            .toList()
    }

    /** 读取并展示 shell 状态；启动检测时顺带清理残留虚拟屏。 */
    private fun refreshShellState(startupCheck: Boolean = false) {
        if (startupCheck) {
            // The startup flag is set and one tick runs right away, so the card shows the checking
            // state before the shell work begins.
            startupCheckRunning = true
            tickHero()
        }
        shellStateText.text = "读取中…"
        Bg.run("shell-state") {
            // Shizuku 未就绪时无法读取 shell 状态，提前返回。
            if (ShizukuGate.state(this@MainActivity) != ShizukuGate.State.READY) {
                runOnUiThread {
                    startupCheckRunning = false
                    if (heroState == HeroState.IDLE) applyHeroState(HeroState.IDLE)
                    shellStateText.text = "Shizuku 未就绪——shell 状态读取需要 Shizuku"
                }
                return@run
            }
            // The first "Aspect ratio:" number in the letterbox output, or "?" if there is none.
            val letterbox = Regex("Aspect ratio:\\s*([0-9.]+)").find(sh("cmd window get-letterbox-style"))?.groupValues?.get(1) ?: "?"
            val forceResizable = sh("settings get global force_resizable_activities").ifBlank { "null" }
            val overlayDevices = sh("settings get global overlay_display_devices").ifBlank { "null" }
            val wmSize = sh("wm size").replace("\n", " / ").ifBlank { "?" }
            val wmDensity = sh("wm density").replace("\n", " / ").ifBlank { "?" }
            // Displays found in dumpsys display are used both for the summary line and for the
            // residual check below.
            val carPlayDisplays = parseCarPlayDisplays(sh("dumpsys display"))
            val displayHint = carPlayDisplays.joinToString(", ") { "${it.second}(${it.first})" }
            val screenOffTimeout = sh("settings get system screen_off_timeout").ifBlank { "?" }
            val summary = buildString {
                appendLine("letterbox 宽高比: $letterbox  （1.05=会话调优生效；0.0=系统默认）")
                appendLine("force_resizable: $forceResizable  （平板模式实验；默认 null/0）")
                appendLine("overlay_display_devices: $overlayDevices  （叠加屏实验残留；应为 null）")
                appendLine("wm size: $wmSize")
                appendLine("wm density: $wmDensity")
                appendLine("CarPlay 虚拟屏: ${displayHint.trim().replace("\n", ", ").ifEmpty { "无" }}")
                appendLine("screen_off_timeout: $screenOffTimeout  （App 常亮功能管理）")
            }
            runOnUiThread { shellStateText.text = summary.trim() }
            if (startupCheck) {
                // 保留快照仍有效时，那些虚拟屏可复用而非残留。
                var residuals = carPlayDisplays.filter { (id, _) ->
                    id !in currentSessionDisplayIds()
                }
                if (residuals.isNotEmpty()) {
                    // A valid retention snapshot means these displays are meant for reuse on
                    // reconnect, so none of them count as residual.
                    if (SessionController.tryRestoreRetentionSnapshot(applicationContext)) {
                        log("SHELL: 保留虚拟屏快照有效——跳过残留清理，等待重连复用")
                        residuals = emptyList()
                    } else {
                        log("SHELL: 启动检测到 ${residuals.size} 个残留虚拟屏: ${residuals.joinToString(", ") { "${it.second}(${it.first})" }}")
                        // 先复原残留会话的横屏覆盖，再释放虚拟屏。
                        runCatching {
                            // Orientation overrides are reset before the displays are released. A
                            // failure is ignored.
                            val reset = AppOrientationCompat.resetAll(applicationContext)
                            if (reset > 0) log("ORIENTATION: 残留会话的横屏覆盖已复原 ${reset} 个")
                        }
                        // 逐显示释放。启动检测不弹提示，只把结果写进日志。
                        val released = releaseDisplays(residuals.map { it.first })
                        log("SHELL: 启动残留自动清理（释放 $released/${residuals.size}）")
                        // After any release, the display list is read again. Only displays still
                        // present and not owned by the session are kept as residual.
                        if (released > 0) residuals = parseCarPlayDisplays(sh("dumpsys display"))
                            .filter { (id, _) -> id !in currentSessionDisplayIds() }
                    }
                }
                runOnUiThread {
                    startupCheckRunning = false
                    if (residuals.isNotEmpty()) {
                        // Leftovers that survived the automatic release become the pending list.
                        // The user is prompted, and the log card is expanded.
                        pendingResidualDisplays = residuals
                        updateResidualChip()
                        if (heroState == HeroState.IDLE) applyHeroState(HeroState.IDLE)
                        promptResidualDisplays(residuals)
                        // 仍有残留虚拟屏时展开日志卡片。
                        findViewById<View>(R.id.logBody).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.logChevron).animate().rotation(180f).setDuration(250).start()
                    } else {
                        if (heroState == HeroState.IDLE) applyHeroState(HeroState.IDLE)
                    }
                }
            }
            // CarInputClient.ensure runs at the end of every ready-state readout, not only during
            // the startup check.
            CarInputClient.ensure(this@MainActivity)
        }
    }

    /** 当前 CarDeck 会话持有的虚拟屏 displayId 集合；不在其中的 CarPlay 虚拟屏才算残留。 */
    private fun currentSessionDisplayIds(): Set<Int> = buildSet {
        val vl = VirtualLauncher
        // A negative id means that display slot is unset and is left out of the set.
        listOf(vl.dockDisplayId, vl.appDisplayId, vl.mapDisplayId, vl.gridDisplayId, vl.pinnedDisplayId).forEach { if (it >= 0) add(it) }
    }

    /** 发现残留虚拟屏时，提示用户是否清理。 */
    private fun promptResidualDisplays(residuals: List<Pair<Int, String>>) {
        if (isFinishing || isDestroyed) return
        val list = residuals.joinToString("\n") { (id, name) -> "· $name（displayId=$id）" }
        DarkMessageDialog.show(this, "检测到残留虚拟屏",
            "发现 ${residuals.size} 个上次会话遗留的 CarPlay 虚拟屏：\n" +
            "$list\n\n" +
            "残留屏会持续占用显示资源，" +
            "并可能影响下次连接。" +
            "是否立即清理？",
            listOf(
                DarkMessageDialog.Action("暂不") { /* 用户选择暂不，不执行任何操作 */ },
                DarkMessageDialog.Action("清理", DarkMessageDialog.Emphasis.PRIMARY) {
                    // The pending list is cleared before the release starts, so the chip hides and
                    // the idle text resets right away. refreshShellState runs afterwards without
                    // startupCheck, so it never fills the list again.
                    pendingResidualDisplays = null
                    updateResidualChip()
                    if (heroState == HeroState.IDLE) applyHeroState(HeroState.IDLE)
                    Bg.run("residual-cleanup") {
                        val freed = releaseDisplays(residuals.map { it.first })
                        log("SHELL: 残留虚拟屏清理完成（释放 $freed/${residuals.size}）")
                        runOnUiThread {
                            snack("已释放 $freed/${residuals.size} 个残留屏")
                            refreshShellState()
                        }
                    }
                },
            )
        ) {
            // When the dialog closes, the chip visibility is recomputed. After "not now", the list
            // is still pending and the chip stays.
            updateResidualChip()
        }
    }

    /** 残留清理入口芯片的显隐：有待清理的残留快照就常驻，否则隐藏。 */
    private fun updateResidualChip() {
        btnResidualCleanup.visibility = if (pendingResidualDisplays != null) View.VISIBLE else View.GONE
    }

    /**
     * 逐个释放虚拟屏并核实：返回实际释放的数量。单个释放失败不影响其余。
     */
    private fun releaseDisplays(displayIds: List<Int>): Int {
        // Blocks with Thread.sleep while waiting for the service and while verifying, so callers
        // run it inside Bg.run blocks. Waiting for the service polls every 150 ms for up to 3 s,
        // about 20 checks.
        if (displayIds.isEmpty()) return 0
        var svc = CarInputClient.service
        if (svc == null) {
            // 服务未连接时先拉起，最多等待 3 秒。
            CarInputClient.ensure(this)
            val deadline = android.os.SystemClock.uptimeMillis() + 3_000
            while (svc == null && android.os.SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(150)
                svc = CarInputClient.service
            }
        }
        // Without the service, nothing is released and 0 is reported.
        if (svc == null) return 0
        // 逐个释放，单个失败不影响其余。
        for (id in displayIds) runCatching { svc.releaseDisplay(id) }
        // Runs once after all release calls, whether or not each one succeeded.
        CarInputClient.reapStaleUserServices()
        // 最多 2 秒内轮询核实已释放的数量。
        val deadline = android.os.SystemClock.uptimeMillis() + 2_000
        // For example, with ids [7, 9] and 9 still listed, freed is 1, and polling continues every
        // 200 ms until both are gone or 2 s pass.
        while (true) {
            val stillAlive = parseCarPlayDisplays(sh("dumpsys display")).map { it.first }.toSet()
            val freed = displayIds.count { it !in stillAlive }
            if (freed >= displayIds.size ||
                android.os.SystemClock.uptimeMillis() >= deadline) return freed
            Thread.sleep(200)
        }
    }

    /** 复位 shell 调优项并释放非当前会话的残留虚拟屏。 */
    private fun resetShellState() {
        shellStateText.text = "复位中…"
        Bg.run("shell-reset") {
            // This local sh has a 5 s timeout and returns the whole Shell.Result. Inside this
            // block it shadows the class-level sh, which returns only output.
            fun sh(cmd: String): Shell.Result = Shell.exec(cmd, 5000L)

            if (ShizukuGate.state(this@MainActivity) != ShizukuGate.State.READY) {
                runOnUiThread { shellStateText.text = "Shizuku 未就绪——shell 复位需要 Shizuku" }
                return@run
            }
            val results = listOf(
                "letterbox 宽高比" to "cmd window reset-letterbox-style aspectRatio",
                "overlay 叠加屏" to "settings delete global overlay_display_devices",
                "force_resizable" to "settings delete global force_resizable_activities",
                "wm size" to "wm size reset",
                "wm density" to "wm density reset"
            ).map { (label, cmd) ->
                val result = sh(cmd)
                // A failed command shows its first 40 output characters next to the ✗.
                if (result.ok) "✓ $label" else "✗ $label（${result.output.take(40)}）"
            }
            // Displays owned by the current session are excluded, so a reset never releases the
            // live session's screens.
            val leftover = parseCarPlayDisplays(sh("dumpsys display").output)
                .map { it.first }
                .filter { it !in currentSessionDisplayIds() }
                .toList()
            val released = releaseDisplays(leftover)
            val summary = results.joinToString("；") + "；残留屏释放 " + released + "/" + leftover.size
            log("SHELL-RESET: $summary")
            runOnUiThread {
                shellStateText.text = "复位结果：\n" + results.joinToString("\n") +
                    "\n残留虚拟屏: 释放 " + released + "/" + leftover.size +
                    "（保留当前会话屏）\n提示：letterbox 调优会在下次连接时自动重新应用"
                // The shell readout runs again right away. It first sets "读取中…" and then replaces
                // this result text with the new summary.
                refreshShellState()
            }
        }
    }

    private fun promptOverlayPermission(reason: String) {
        // Nothing is shown if overlay permission is already granted.
        if (Settings.canDrawOverlays(this)) return
        DarkMessageDialog.show(
            this,
            "需要「显示在其他应用上层」权限",
            reason + "\n\n用途：无操作时真息屏（屏幕断电但不锁屏，防止手机锁屏后车机触摸失效）。不会读取或遮挡其他应用内容，点击屏幕立即恢复。",
            listOf(
                DarkMessageDialog.Action("暂不") {
                    log("DIMMER: 用户暂未授权悬浮窗（暗幕不可用，常亮仍生效）")
                },
                DarkMessageDialog.Action("去授权", DarkMessageDialog.Emphasis.PRIMARY) {
                    try {
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    } catch (e: Exception) {
                        log("DIMMER: 无法打开授权页，请手动前往 设置>应用>特殊权限>显示在其他应用上层")
                    }
                }
            )
        )
    }

    override fun onResume() {
        super.onResume()
        // Starts the one-second tick. onPause removes it again.
        mainHandler.post(heroTick)
        // Same check as the cold start. It covers a recreated activity or a return from the
        // background, and the isShowing guard avoids a duplicate dialog.
        if (needsDisclaimerAtLaunch(DisclaimerPrefs.acceptedVersion(this), 2)) {
            if (activeDisclaimer?.isShowing != true) {
                showDisclaimer(true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the countdown deadline so a rotation mid-countdown keeps the remaining wait
        // instead of starting a new 10 s one.
        outState.putLong("disclaimer_deadline", disclaimerDeadlineAt)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isFinishing && !isDestroyed) {
            // Re-lays out the card, resizes any open PanelWindow and resizes the target picker to
            // 92% of the new width.
            applyContentLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            PanelWindow.resizeShowing(this)
            targetPicker?.window?.setLayout(
                (resources.displayMetrics.widthPixels * 0.92f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /** 横屏时 Hero 卡片移到左侧固定列，竖屏时放回内容行顶部。 */
    private fun applyContentLayout(landscape: Boolean) {
        val contentArea = findViewById<FrameLayout>(R.id.contentArea)
        val mainScroll = findViewById<ScrollView>(R.id.mainScroll)
        val contentRow = findViewById<LinearLayout>(R.id.contentRow)
        val heroCard = findViewById<LinearLayout>(R.id.heroCard)
        val detailColumn = findViewById<LinearLayout>(R.id.detailColumn)
        val density = resources.displayMetrics.density
        val gap = (12 * density).toInt()
        // The wave area is 70 dp tall in landscape and 176 dp in portrait, applied to both the
        // frame and the waves view.
        val waveHeight = ((if (landscape) 70 else 176) * density).toInt()
        for (id in intArrayOf(R.id.heroWaveFrame, R.id.signalWaves)) {
            findViewById<View>(id).layoutParams = findViewById<View>(id).layoutParams.apply {
                height = waveHeight
            }
        }
        val heroPadTop = ((if (landscape) 12 else 24) * density).toInt()
        val heroPadBottom = ((if (landscape) 12 else 20) * density).toInt()
        heroCard.setPadding(heroCard.paddingStart, heroPadTop, heroCard.paddingEnd, heroPadBottom)
        val hubSize = ((if (landscape) 44 else 74) * density).toInt()
        val carSize = ((if (landscape) 24 else 38) * density).toInt()
        findViewById<View>(R.id.hubPlate).layoutParams = findViewById<View>(R.id.hubPlate).layoutParams.apply {
            width = hubSize
            height = hubSize
        }
        findViewById<View>(R.id.hubCar).layoutParams = findViewById<View>(R.id.hubCar).layoutParams.apply {
            width = carSize
            height = carSize
        }
        findViewById<View>(R.id.hubCaption).visibility = if (landscape) View.GONE else View.VISIBLE
        // The content row always stacks vertically. Landscape moves the card out of the row rather
        // than placing it beside the other content.
        contentRow.orientation = LinearLayout.VERTICAL
        if (landscape) {
            // The card moves only if it is still in the row, so repeated calls with the same
            // orientation change nothing.
            if (heroCard.parent == contentRow) {
                contentRow.removeView(heroCard)
                contentArea.addView(heroCard)
            }
            val horizontalPadding = (16 * resources.displayMetrics.density * 2).toInt()
            // For example, 2400 px wide at density 3: padding is 96, hero width is 2304 × 0.46 =
            // 1059 px, and the scroll's left padding becomes 1059 + 36 = 1095.
            val heroWidth = ((resources.displayMetrics.widthPixels - horizontalPadding)
                .coerceAtLeast(1) * 0.46f).toInt().coerceAtLeast(1)
            heroCard.layoutParams = FrameLayout.LayoutParams(heroWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
            }
            mainScroll.setPadding(heroWidth + gap, mainScroll.paddingTop, mainScroll.paddingEnd, mainScroll.paddingBottom)
            (detailColumn.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
            }
        } else {
            // In portrait, the card is put back as the row's first child with full width.
            if (heroCard.parent == contentArea) {
                contentArea.removeView(heroCard)
                contentRow.addView(
                    heroCard, 0,
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
            }
            (heroCard.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
                topMargin = gap
                marginEnd = 0
            }
            mainScroll.setPadding(0, mainScroll.paddingTop, mainScroll.paddingEnd, mainScroll.paddingBottom)
            (detailColumn.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(heroTick)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The disclaimer and the Shizuku listener are released first. Clearing
        // pendingShizukuThenConnect stops a late grant from starting a connect.
        runCatching { activeDisclaimer?.dismiss() }
        activeDisclaimer = null
        shizukuPermissionListener?.let { listener ->
            runCatching { Shizuku.removeRequestPermissionResultListener(listener) }
        }
        shizukuPermissionListener = null
        pendingShizukuThenConnect = false
        // Stops any picker scan and unregisters its receiver, so the broadcast receiver does not
        // outlive this activity.
        runCatching { stopTargetScan() }
        targetPicker = null
        // 只清除仍指向本 Activity 的回调，避免误清新实例注册的监听
        if (SessionController.logListener === logListener) {
            SessionController.logListener = null
        }
        if (SessionController.uiHintSink === uiHintSinkRef) {
            SessionController.uiHintSink = null
        }
        if (SessionController.dialogSink === dialogSink) {
            SessionController.dialogSink = null
        }
        if (SessionController.ssidSink === ssidSink) {
            SessionController.ssidSink = null
        }
    }

/** 日志行适配器：等宽字体逐行显示日志缓冲。 */
    private inner class LogLineAdapter : RecyclerView.Adapter<LogLineAdapter.Holder>() {
        inner class Holder(val view: TextView) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            /**
             * Rows are plain monospace TextViews built in code at 10.5 sp, with 3 dp of extra line
             * spacing, and long lines wrap.
             */
            val tv = TextView(this@MainActivity).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                typeface = Typeface.MONOSPACE
                textSize = 10.5f
                setTextColor(ContextCompat.getColor(this@MainActivity, R.color.m3_console_text))
                setLineSpacing(dp(3).toFloat(), 1.0f)
                setSingleLine(false)
            }
            return Holder(tv)
        }
        override fun onBindViewHolder(holder: Holder, position: Int) {
            // A position outside the deque binds an empty string instead of throwing.
            holder.view.text = logLines.getOrNull(position) ?: ""
        }
        /**
         * The item count comes straight from logLines, so it is only correct when the matching
         * notify calls are made.
         */
        override fun getItemCount(): Int = logLines.size
    }

    // One row in the target-picker list.
    private data class TargetPickerEntry(
        val address: String,
        val name: String,
        val rssi: Int,
        val bonded: Boolean,
    )
}
