package io.github.lantevik.cardeck

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.SettingsActivity
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.legal.DisclaimerDialog
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.util.LogExporter

class MainActivity : AppCompatActivity() {
    // heroState：英雄区状态机，状态变才重绘，避免心跳tick反复setText
    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    private var heroState: HeroState? = null
    private var connectedAt: Long = 0L
    private var startupCheckRunning: Boolean = false

    // disclaimerDeadlineAt：免责声明需阅读满10s的截止时刻
    private var disclaimerDeadlineAt: Long = 0L

    private var wifiJoinDialog: AlertDialog? = null

    private var activeDisclaimer: AlertDialog? = null

    private lateinit var ctaButton: LinearLayout
    private lateinit var btnPickTarget: TextView
    private lateinit var switchAudio: SwitchCompat
    private lateinit var switchLog: SwitchCompat
    private lateinit var advBody: View
    private lateinit var advChevron: ImageView
    private lateinit var logBody: View
    private lateinit var logChevron: ImageView
    private lateinit var heroProgress: View
    private lateinit var heroStateText: TextView
    private lateinit var heroSubline: TextView

    private val permissionLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // 加入车机热点提示：结果回调 true=已连上，false=去WLAN设置，null=未作选择
    private fun showWifiJoinDialog(spec: SessionController.DialogSpec, onResult: (Boolean?) -> Unit) {
        // A finishing or destroyed activity cannot host a dialog, so the caller gets null ("no
        // choice") straight away instead.
        if (isFinishing || isDestroyed) {
            onResult(null)
            return
        }
        // The trailing callback reports null only when neither button ran first, so each showing
        // delivers exactly one result.
        var handled = false
        wifiJoinDialog =
                DarkMessageDialog.show(
                    this,
                    spec.title,
                    spec.message,
                    listOf(
                        DarkMessageDialog.Action(spec.negative) {
                            handled = true
                            runCatching { startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) }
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
        // Prevents stacking a second disclaimer over one already on screen.
        if (activeDisclaimer?.isShowing == true) return
        // A zero deadline means the timer has not started. It is set only once, so reopening does
        // not restart the 10 s wait: first shown at elapsedRealtime 5000 gives 15000, and
        // reopening at 12000 still ends at 15000.
        if (requireAcceptance && disclaimerDeadlineAt == 0L) {
            disclaimerDeadlineAt = SystemClock.elapsedRealtime() + 10_000L
        }
        activeDisclaimer =
                DisclaimerDialog.show(
                    this,
                    requireAcceptance,
                    disclaimerDeadlineAt,
                    {
                        // Declining tears down any session, ignoring its errors, before the task
                        // is removed.
                        runCatching { SessionController.disconnect(this, true) }
                        finishAndRemoveTask()
                    },
                    { activeDisclaimer = null },
                )
    }

    private fun setUpUiControls() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        if (prefs.contains("mode")) prefs.edit().remove("mode").apply() // 清除不再使用的 mode 键
        findViewById<LinearLayout>(R.id.btnDisclaimer)
            .setOnClickListener { showDisclaimer(false) }
        val bridgeIntent =
                Intent().setClassName(packageName, "io.github.lantevik.cardeck.bridge.BridgeSetupActivity")
        // The bridge button is shown only when that activity resolves inside this package;
        // otherwise it keeps its layout visibility.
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
        ctaButton.setOnClickListener {
            // heroState stays null until the first tickHero, so taps before then do nothing.
            when (heroState) {
                HeroState.CONNECTED -> promptDisconnect()
                HeroState.IDLE ->
                        ensureShizukuReady {
                            // Shizuku is checked before Bluetooth, and beginConnect runs only
                            // after both gates pass.
                            ensureBluetoothReady { beginConnect() }
                        }
                HeroState.CONNECTING -> promptCancelConnecting()
                null -> {}
            }
        }
        findViewById<TextView>(R.id.btnWifi).setOnClickListener {
            val ssid = currentSsid()
            val psk = SessionController.lastWifiPsk // 蓝牙会话 0x5703 取得的热点密码
            // With no password yet, WLAN settings still open below so the user can pick the
            // network by hand.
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
                // Guarded because the device may have no activity for this settings action;
                // failure is only logged.
                startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            } catch (e: Exception) {
                log("WiFi: 无法打开WLAN设置，请手动前往 设置 > WLAN")
            }
        }
        btnPickTarget.setOnClickListener { showTargetPicker() }
        switchAudio.setOnCheckedChangeListener { _, checked ->
            AudioPref.set(this, checked)
            refreshAudioSwitch()
        }
        refreshAudioSwitch()
        findViewById<LinearLayout>(R.id.rowDim).setOnClickListener {
            // 手动假息屏：需暗屏已 attach
            if (!ScreenDimmer.isAttached()) {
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
        refreshShellState(startupCheck = true)
        var logOn = prefs.getBoolean("logEnabled", true) // 默认开
        // Applies the saved choice, default on, before any log is written below.
        SessionController.setLogEnabled(logOn)
        switchLog.isChecked = logOn
        switchLog.setOnCheckedChangeListener { _, v ->
            logOn = v
            SessionController.setLogEnabled(v)
            prefs.edit().putBoolean("logEnabled", v).apply()
            renderConsole(SessionController.logText())
        }
        findViewById<ImageView>(R.id.btnClearLog).setOnClickListener {
            SessionController.clearLog()
            renderConsole(SessionController.logText())
        }
        findViewById<ImageView>(R.id.btnCopyLog).setOnClickListener {
            val text = SessionController.logText()
            if (text.isEmpty()) {
                snack("日志为空")
                return@setOnClickListener
            }
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("CarDeck 日志", text))
            snack("已复制 ${text.length} 字符日志")
        }
        findViewById<ImageView>(R.id.btnExportLog).setOnClickListener { exportLogFile() }
        // Long press exports with the ALL scope. Returning true consumes the press so the plain
        // click export does not also run.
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

        if (ScreenDimmer.enabled) {
            // The dimmer is attached only with overlay permission; without it the user is prompted
            // and nothing is attached.
            if (!Settings.canDrawOverlays(this)) {
                promptOverlayPermission("「常亮+暗屏」已开启。")
            } else {
                ScreenDimmer.attach(this)
            }
        }
        // Sinks are installed before the startup lines below, so those modules' messages land in
        // the same console.
        TouchRouter.setLogSink { log(it) }
        VirtualLauncher.setLogSink { log(it) }
        CarInputClient.setLogSink { log(it) }
        log("CarDeck Phase 0 就绪")
        log("真车：与车机蓝牙配对 + 手机加入车机热点 -> 点「启动连接」（自动主动连入车机）")
        log("测试台：两台手机蓝牙配对 -> 备用机跑 xcertplay 无线模式 -> 点「启动连接」等待回连")
    }

    private fun bindExpandable(headerId: Int, body: View, chevron: ImageView) {
        findViewById<View>(headerId).setOnClickListener {
            // Open state comes from the body's current visibility; the chevron turns to 180° when
            // open and back to 0° when closed.
            val open = body.visibility != View.VISIBLE
            body.visibility = if (open) View.VISIBLE else View.GONE
            chevron.animate().rotation(if (open) 180f else 0f).setDuration(250).start()
        }
    }

    private fun tickHero() {
        // 状态机：已连接 = videoSender 在跑；连接中 = 会话在跑或正在启动
        val state =
                when {
                    // CONNECTED is tested first, so a running video sender wins even while the
                    // session flags are also set.
                    SessionController.videoSender?.isRunning() == true -> HeroState.CONNECTED
                    SessionController.isSessionRunning() ||
                            SessionController.sessionStarting.get() ->
                            HeroState.CONNECTING
                    else -> HeroState.IDLE
                }
        // Views are redrawn only on a state change. connectedAt is stamped on each entry into
        // CONNECTED.
        if (state != heroState) {
            if (state == HeroState.CONNECTED) connectedAt = SystemClock.elapsedRealtime()
            heroState = state
            applyHeroState(state)
        }
        // 连接中副标签跟随阶段提示
        if (state == HeroState.CONNECTING) {
            // Rewritten every tick so the subline follows the current phase hint, falling back to
            // the fixed step list when there is none.
            heroSubline.text =
                    SessionController.phaseHint
                            ?: "蓝牙 iAP2 握手 → 加入车机热点 → 建立 CarPlay 会话"
        }
        // 残留检查期间覆盖副标签
        if (state == HeroState.IDLE && startupCheckRunning) {
            // Overrides the IDLE text that applyHeroState set, for as long as the startup check
            // runs.
            heroStateText.text = "检查中"
            heroSubline.text = "正在检查残留屏…"
            heroProgress.visibility = View.VISIBLE
        }
        // Shizuku 未就绪时副标签给出引导
        if (state == HeroState.IDLE && !startupCheckRunning) {
            val gate = ShizukuGate.state(this)
            // Replaces the IDLE subline only when Shizuku is not READY, naming the current gate
            // state.
            if (gate != ShizukuGate.State.READY) {
                heroSubline.text =
                        "Shizuku 未就绪（${ShizukuGate.guidanceOf(gate).title}）——无法连接，点下方「Shizuku」查看怎么处理"
            }
        }
        updateConnectedSubline()
        updateHeroStats()
        SessionController.setOnAudioSenderChanged {
            // 回调可能在后台线程，切主线程再动 View
            runOnUiThread {
                // Skips view updates once the activity is finishing or destroyed, since the posted
                // runnable can arrive late.
                if (!isFinishing && !isDestroyed) updateAudioTag()
            }
        }
        updateAudioTag()
        updateReadyRow()
        updateShizukuChip()
    }

    private companion object
}
