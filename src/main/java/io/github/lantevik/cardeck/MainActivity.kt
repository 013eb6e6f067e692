package io.github.lantevik.cardeck

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.ui.SignalWavesView
import io.github.lantevik.cardeck.util.Bg
import rikka.shizuku.Shizuku

class MainActivity : AppCompatActivity() {

    // 主状态卡的三种状态
    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    /**
     * lateinit: reading before the first assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var heroState: HeroState
    private var heroSubline: TextView? = null
    private var heroStateText: TextView? = null
    private var heroStats: TextView? = null
    private var heroProgress: View? = null
    private var ctaButton: android.widget.LinearLayout? = null
    private var ctaIcon: ImageView? = null
    private var ctaLabel: TextView? = null

    private var readyCount: TextView? = null

    private var switchAudio: androidx.appcompat.widget.SwitchCompat? = null
    private var switchLog: SwitchCompat? = null

    private var activeDisclaimer: AlertDialog? = null
    private var advBody: View? = null
    private var advChevron: ImageView? = null
    private var appVersionFooter: TextView? = null
    private var audioDesc: TextView? = null
    private var audioTag: TextView? = null
    private var btBadge: TextView? = null
    private var btDesc: TextView? = null
    private var btnPickTarget: TextView? = null
    private var btnResidualCleanup: TextView? = null
    private var connectedAt: Long = 0L
    private var deviceSubtitle: TextView? = null
    private var disclaimerDeadlineAt: Long = 0L
    private var hubBlink: ObjectAnimator? = null
    private var hubCaption: TextView? = null
    private var hubCar: ImageView? = null
    private var hubPlate: FrameLayout? = null
    private var lastSentFrames: Long = 0L
    private var logBody: View? = null
    private var pendingResidualDisplays: List<Pair<Int, String>>? = null
    private var pendingShizukuThenConnect = false
    private var rowAudio: View? = null
    private var shellStateText: TextView? = null
    private var shizukuBadge: TextView? = null
    private var shizukuChip: TextView? = null
    private var shizukuDesc: TextView? = null
    private var shizukuPermissionListener: Shizuku.OnRequestPermissionResultListener? = null
    private var signalWaves: SignalWavesView? = null
    private var snackRunnable: Runnable? = null
    private var snackbar: TextView? = null
    private var ssidValue: TextView? = null
    private var startupCheckRunning = false
    private var targetPickerReceiver: BroadcastReceiver? = null
    private var wifiJoinDialog: AlertDialog? = null

    // 挂起：CTA 连接流程里动态申权回来后，自动继续接下去的那一步
    private val pendingStartAfterBtPermission = java.util.concurrent.atomic.AtomicBoolean(false)

    private var logChevron: ImageView? = null

    // ── 调试控制台：日志缓冲（有上限）
    private val maxLogLines = 4_000
    /**
     * 16 slots of headroom over the limit, so trimming after an append doesn't force the deque to
     * grow.
     */
    private val logLines = ArrayDeque<String>(maxLogLines + 16)

    private val logAdapter = LogLineAdapter()
    private var logList: androidx.recyclerview.widget.RecyclerView? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    // 主状态卡：每秒刷新一次，页面结束后停止
    private val heroTick: Runnable = object : Runnable {
        override fun run() {
            // The tick reposts itself every 1000 ms and stops rescheduling once the activity is
            // finishing or destroyed.
            if (!isFinishing && !isDestroyed) {
                tickHero()
                mainHandler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Callers may be on any thread; work is moved to the UI thread and dropped if the activity is
     * gone.
     */
    private val uiHintSinkRef: (String) -> Unit = { message ->
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                snack(message, 6000L)
            }
        }
    }

    private val logListener: (String) -> Unit = { line ->
        runOnUiThread { if (!isFinishing && !isDestroyed) appendConsole(line) }
    }

    private val ssidSink: (String) -> Unit = { ssid ->
        runOnUiThread { renderSsid(ssid) }
    }

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity is started.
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
        // Both RESULT_OK and non-null data are needed; the data Intent is what gets passed on to
        // the service.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            log("MODE: 投屏权限被拒绝（车机侧声音不可用）")
            return@registerForActivityResult
        }

        // The result is handed over before the service starts, so it is already in place when
        // start runs.
        CarPlayService.setPendingProjectionResult(result.resultCode to data)
        CarPlayService.start(this)
        log("MODE: ✓ 投屏权限已授予（重启手机后需重新授权）")

        // 后台等待投影就绪（最多 5 秒），就绪后启动音频；若有挂起的连接则在此补起
        Bg.run("audio-late-start") {
            // Polls every 200 ms for up to 5 s, about 25 checks, on a background thread so the UI
            // thread never sleeps.
            val deadline = SystemClock.uptimeMillis() + 5_000L
            while (SystemClock.uptimeMillis() < deadline && CarPlayService.mediaProjection == null) {
                Thread.sleep(200L)
            }
            if (CarPlayService.mediaProjection == null) {
                log("MODE: 投影 5 秒未就绪（服务异常？），音频通道本次未启动")
                return@run
            }
            SessionController.maybeStartAudioNow(applicationContext)
            // The flag is cleared only once the projection is ready, so a connection waiting on
            // projection starts here at most once; compareAndSet keeps it from starting twice.
            if (pendingStartAfterProjection.compareAndSet(true, false)) startConnectionNow()
        }
    }

    // 挂起：投屏授权并就绪后再发起连接
    private val pendingStartAfterProjection = java.util.concurrent.atomic.AtomicBoolean(false)

    private var pendingBondAddress: String? = null

    private var targetPicker: AlertDialog? = null
    private var pendingTargetScan = false

    // 目标选择弹窗里扫描到的候选设备
    private val scannedTargets = LinkedHashMap<String, TargetPickerEntry>()

    private companion object {
        /** 连接中的默认提示文案。 */
        const val DEFAULT_CONNECTING_HINT = "蓝牙 iAP2 握手 → 加入车机热点 → 建立 CarPlay 会话"

        const val KEY_DISCLAIMER_DEADLINE = "disclaimer_deadline"
    }

    private fun beginConnect() {
        beginWithAudio(AudioPref.enabled(this))
    }

    // 连接中：确认是否取消本次连接尝试
    private fun promptCancelConnecting() {
        DarkMessageDialog.show(
            this, "取消连接？",
            "将停止当前连接尝试：蓝牙与 WiFi 链路都会断开，需重新点「启动连接」。",
            listOf(
                DarkMessageDialog.Action("继续连接") {},
                DarkMessageDialog.Action("取消连接", DarkMessageDialog.Emphasis.DANGER) {
                    // The WiFi join dialog is closed before the session is cancelled, so it
                    // doesn't stay on screen for a dead attempt.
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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // 拿不到状态就按已开启处理
            val enabled = try {
                // If the state can't be read, it is treated as on, so this check never blocks a
                // connection by itself.
                LocationManagerCompat.isLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            } catch (_: Exception) {
                true
            }
            if (enabled) { onReady(); return }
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
            // onReady is skipped; the user has to start the connection again after turning on
            // location.
            log("WIFI: 位置服务未开启——Android 12 下应用专属网络不可用，本次连接未发起")
            return
        }
        // Without the permission, the connection resumes from locationPermissionLauncher once it
        // is granted; onReady is not called here.
        pendingStartAfterLocationPermission.set(true)
        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private val pendingStartAfterLocationPermission = java.util.concurrent.atomic.AtomicBoolean(false)

    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        log("ACCESS_FINE_LOCATION 授权: $granted")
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
        // A grant with no scan pending does nothing; a denial clears the pending scan and tells
        // the user only while the picker is still open.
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

    private fun ensureBluetoothReady(onReady: () -> Unit) {
        // BLUETOOTH_CONNECT 未授予时先申请，授权回来后继续连接流程
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before launching, so the result callback can tell this request came
            // from a connect attempt.
            pendingStartAfterBtPermission.set(true)
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
            return
        }

        // 位置预检通过后再确认手机蓝牙已开启
        ensureWifiLocationReady {
            var enabled = true
            try {
                val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                // A null adapter means no Bluetooth, which counts as off; a SecurityException
                // counts as on.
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
                // onReady is not called, so the connection chain stops here.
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
                    SessionController.disconnect(this, true)
                }
            )
        )
    }
}
