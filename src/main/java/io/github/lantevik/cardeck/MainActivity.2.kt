package io.github.lantevik.cardeck

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.legal.DisclaimerPrefs
import io.github.lantevik.cardeck.legal.needsDisclaimerAtLaunch
import io.github.lantevik.cardeck.media.NotificationAccess
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.ui.SignalWavesView
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.atomic.AtomicBoolean
import rikka.shizuku.Shizuku

class MainActivity : AppCompatActivity() {

    private lateinit var appVersionFooter: TextView
    private lateinit var deviceSubtitle: TextView

    private lateinit var shizukuChip: TextView
    private lateinit var shizukuDesc: TextView
    private lateinit var shizukuBadge: TextView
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
     * While null, tapping the cleanup button does nothing.
     */
    private var pendingResidualDisplays: List<Pair<Int, String>>? = null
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
    private val logAdapter = LogLineAdapter()

    private lateinit var snackbar: TextView

    /**
     * Each sink posts to the UI thread first, so SessionController may call it from any thread
     * before views are touched.
     */
    private val logListener: (String) -> Unit = { line: String ->
        runOnUiThread { log(line) }
    }
    private val ssidSink: (String) -> Unit = { ssid: String ->
        runOnUiThread { renderSsid(ssid) }
    }
    private val uiHintSinkRef: (String) -> Unit = { hint: String ->
        runOnUiThread { applyUiHint(hint) }
    }

    // ===================== 权限 / 投屏授权启动器 =====================

    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            log("PERMISSION: 权限申请已回执")
        }
    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            log("PERMISSION: 音频权限权限回执 granted=$granted")
        }
    private val projectionLauncher: ActivityResultLauncher<android.content.Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK || result.data == null) {
                pendingStartAfterProjection.set(false)
                log("PROJECTION: 用户取消屏幕捕获授权，本次仅推视频")
                startConnectionNow()
                return@registerForActivityResult
            }
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as android.media.projection.MediaProjectionManager
            // Stored on CarPlayService so later calls to beginWithAudio find it non-null and skip
            // the consent screen.
            CarPlayService.mediaProjection = mpm.getMediaProjection(result.resultCode, result.data!!)
            if (CarPlayService.mediaProjection == null) {
                pendingStartAfterProjection.set(false)
                log("PROJECTION: 屏幕捕获授权 MediaProjection 失败，本次仅推视频")
                startConnectionNow()
                return@registerForActivityResult
            }
            // The connection starts here only if beginWithAudio armed the flag. A result that
            // arrives without it only stores the projection.
            if (pendingStartAfterProjection.getAndSet(false)) {
                log("MODE: 屏幕捕获授权就绪，开始连接")
                startConnectionNow()
            }
        }
    /**
     * Set true only just before the projection consent screen is launched. The result callback
     * uses getAndSet(false) on it, so one consent result starts the connection at most once.
     */
    private val pendingStartAfterProjection = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Shizuku 授权结果回调中据此决定是否自动继续连接。 */
    private var pendingShizukuThenConnect = false

    private companion object

    /** Shizuku 就绪后在后台线程确保通知使用权已授予；未就绪时只记日志。 */
    private fun ensureNotificationAccessAsync() {
        Bg.run("notification-access") {
            // Runs on a background thread. When Shizuku is not ready it gives up here, and the
            // permission listener calls this again after a grant.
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
        val state = ShizukuGate.state(this)
        // Notification access is granted in the background. onReady runs at once without waiting
        // for it.
        if (state == ShizukuGate.State.READY) { ensureNotificationAccessAsync(); onReady(); return }
        log("SHIZUKU: 未就绪（$state）——已阻止本次连接")
        promptShizukuNotReady(state)
    }

    /** 按 Shizuku 状态弹出引导对话框（文案来自 ShizukuGate.guidanceOf）。 */
    private fun promptShizukuNotReady(state: ShizukuGate.State) {
        val g = ShizukuGate.guidanceOf(state)
        // Cancel and retry are always offered. A primary action is added only for NOT_RUNNING and
        // UNAUTHORIZED.
        val actions = mutableListOf<DarkMessageDialog.Action>(
            DarkMessageDialog.Action("取消") {},
            DarkMessageDialog.Action("重试检查") {
                // If Shizuku is still not ready, the gate shows this dialog again.
                ensureShizukuReady { beginConnect() }
            },
        )
        when (state) {
            // 未运行：提供手动打开 Shizuku 的入口。
            ShizukuGate.State.NOT_RUNNING -> actions.add(
                DarkMessageDialog.Action("打开 Shizuku", DarkMessageDialog.Emphasis.PRIMARY) {
                    val pm = packageManager
                    // Null when the package is not installed or has no launch activity.
                    // startActivity can still throw, so both cases show the same hint.
                    val launch = pm.getLaunchIntentForPackage("moe.shizuku.privileged.api")
                    if (launch == null) { snack("无法打开 Shizuku App——请手动打开") }
                    else if (runCatching { startActivity(launch) }.isFailure) snack("无法打开 Shizuku App——请手动打开")
                }
            )
            ShizukuGate.State.UNAUTHORIZED -> actions.add(
                DarkMessageDialog.Action("请求授权", DarkMessageDialog.Emphasis.PRIMARY) {
                    // Consumed by the Shizuku permission listener set up in onCreate. It is
                    // cleared only on a grant.
                    pendingShizukuThenConnect = true   // 授权回调中授予后自动继续连接
                    ShizukuGate.requestPermission()
                    snack("请在 Shizuku 的授权窗口点「允许」——允许后会自动继续")
                }
            )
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
        SessionController.setAudioEnabledForSession(audio)
        AudioPref.set(this, audio)
        if (!audio) {
            log("MODE: 本次连接仅推视频（未开启车机侧声音）")
            startConnectionNow()
            return
        }
        if (CarPlayService.mediaProjection != null) {
            log("MODE: 已选择开启声音（投屏权限已就绪）")
            startConnectionNow()
            return
        }
        // With submix capture preferred, no projection is requested, so audio may run without one.
        if (DisplayPrefs.audioCapturePreferSubmix(this)) {
            log("MODE: 采集首选 REMOTE_SUBMIX——跳过投屏授权申请（投影仅播放捕获兜底需要）")
            startConnectionNow()
            return
        }
        log("MODE: 开启声音需要投屏权限——先后申请（音频捕获依赖），授权后自动开始连接")
        // Must be armed before the consent screen opens, or the result callback will not start the
        // connection.
        pendingStartAfterProjection.set(true)
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // This request is not awaited. The consent screen is launched straight after, and its
            // result callback only logs the outcome, so the connection goes ahead whether or not
            // the permission is granted.
            audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        }
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as android.media.projection.MediaProjectionManager
        projectionLauncher.launch(mpm.createScreenCaptureIntent())
    }

    /**
     * 在主线程开始连接：Shizuku 未就绪则阻止并引导；否则按需申请蓝牙连接与通知权限后交给 SessionController。
     */
    private fun startConnectionNow() = runOnUiThread {
        val state = ShizukuGate.state(this)
        if (state != ShizukuGate.State.READY) {
            log("SHIZUKU: 未就绪（$state）——已阻止本次连接")
            promptShizukuNotReady(state)
            return@runOnUiThread
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The permission requests below are fire-and-forget. startConnection runs at once,
            // while the dialogs are still open, and the result callback only logs.
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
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
        // Read back on recreation so the countdown continues instead of restarting. When there is
        // no saved state, 0 means no countdown.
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
        // Shows the last SSID SessionController held before this activity was created. Later
        // values arrive through ssidSink.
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

        deviceSubtitle.text = deviceName()

        logList.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = false }
        logList.adapter = logAdapter
        logList.itemAnimator = null
        logList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { updateLogBottomButton() }
        })
        // 按下时阻止外层拦截触摸；抬起/移动时刷新「回到底部」按钮。不消费事件。
        logList.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> updateLogBottomButton()
            }
            false
        }
        logList.setOnScrollChangeListener { _, _, _, _, _ -> }
        findViewById<ImageView>(R.id.btnLogBottom).setOnClickListener { scrollConsoleToBottom() }

        // 存在熄屏超时备份且当前没有虚拟显示时：清除备份并在后台恢复原熄屏超时。
        val sharedPreferences: SharedPreferences = getSharedPreferences("settings", 0)
        if (sharedPreferences.contains("screen_off_timeout_backup") && VirtualLauncher.appDisplayId < 0) {
            val timeout = sharedPreferences.getInt("screen_off_timeout_backup", 60000)
            // The backup is removed before the shell command runs, so a failed restore is not
            // retried on the next launch.
            sharedPreferences.edit().remove("screen_off_timeout_backup").apply()
            Bg.run("screen-timeout-restore") {
                Shell.exec("settings put system screen_off_timeout $timeout")
            }
        }

        val listener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
            if (requestCode != 101) return@OnRequestPermissionResultListener
            runOnUiThread {
                // The result can arrive after the activity is finishing or destroyed. In that case
                // no views are touched and no dialog is shown.
                if (isFinishing || isDestroyed) return@runOnUiThread
                val granted = grantResult == PackageManager.PERMISSION_GRANTED
                log("SHIZUKU: 授权结果 granted=$granted")
                updateReadyRow()
                updateShizukuChip()
                if (granted) ensureNotificationAccessAsync()
                when {
                    // The flag is cleared before the gate runs again, so a repeated grant cannot
                    // start a second connect. A grant without the flag only refreshes the status
                    // rows.
                    granted && pendingShizukuThenConnect -> {
                        pendingShizukuThenConnect = false
                        ensureShizukuReady { beginConnect() }
                    }
                    !granted -> snack("未获得 Shizuku 授权——连接仍不可用")
                }
            }
        }
        // A failed registration is swallowed. The listener is still kept in the field either way.
        runCatching { Shizuku.addRequestPermissionResultListener(listener) }
        shizukuPermissionListener = listener

        SessionController.ensure(this)
        SessionController.setLogListener(logListener)
        SessionController.setUiHintSink(uiHintSinkRef)

        SessionController.setDialogSink { spec, onChoice ->
            runOnUiThread { showSessionDialog(this, onChoice, spec) }
        }

        SessionController.setSsidSink(ssidSink)

        renderConsole(SessionController.logText())

        setUpUiControls()
        // 先按当前方向同步布局，视图树就绪后再用同一方向补一次。
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        applyContentLayout(landscape)
        // The posted pass may run after the activity is gone, hence the check. It reuses the
        // orientation captured before posting.
        findViewById<FrameLayout>(R.id.contentArea).post {
            if (!isFinishing && !isDestroyed) applyContentLayout(landscape)
        }

        // 仅冷启动（无 savedInstanceState）且需要时弹出必须接受的免责声明。
        if (savedInstanceState == null && needsDisclaimerAtLaunch(DisclaimerPrefs.acceptedVersion(this), 2)) {
            showDisclaimer(requireAcceptance = true)
        }
    }

}
