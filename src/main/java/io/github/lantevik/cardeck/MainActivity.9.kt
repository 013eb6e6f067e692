package io.github.lantevik.cardeck

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.legal.DisclaimerPrefs
import io.github.lantevik.cardeck.legal.needsDisclaimerAtLaunch
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.ui.PanelWindow
import io.github.lantevik.cardeck.util.Bg
import rikka.shizuku.Shizuku

class MainActivity : AppCompatActivity() {

    private companion object

    private enum class HeroState { IDLE, CONNECTING, CONNECTED }

    // ===== 变更区（可变状态）=====
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingShizukuThenConnect = false
    private var disclaimerDeadlineAt = 0L
    private lateinit var shellStateText: TextView

    private var shizukuPermissionListener: Shizuku.OnRequestPermissionResultListener? = null
    private val logLines = ArrayDeque<String>()
    private lateinit var uiHintSinkRef: (String) -> Unit
    private lateinit var ssidSink: (String) -> Unit
    private lateinit var logListener: (String) -> Unit

    // ===== Hero / 任务瓦片 / 通组件 =====
    private var activeDisclaimer: androidx.appcompat.app.AlertDialog? = null
    /**
     * Reposts itself every 1000 ms only while the session is CONNECTING or CONNECTED. Once the
     * state leaves both, the chain stops until the next onResume posts it again.
     */
    private val heroTick = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed) {
                if (SessionController.state == SessionController.State.CONNECTED ||
                    SessionController.state == SessionController.State.CONNECTING) {
                    mainHandler.postDelayed(this, 1000L)
                }
            }
        }
    }
    private var targetPicker: androidx.appcompat.app.AlertDialog? = null

    /** 复位 shell 调优项并释放非当前会话的残留虚拟屏。 */
    private fun resetShellState() {
        shellStateText.text = "复位中…"
        Bg.run("shell-reset") {
            fun sh(cmd: String): Shell.Result = Shell.exec(cmd, 5000L)

            // Readiness is checked on the background thread before any command runs. The early
            // return only updates the status text on the UI thread.
            if (ShizukuGate.state(this@MainActivity) != ShizukuGate.State.READY) {
                runOnUiThread { shellStateText.text = "Shizuku 未就绪——shell 复位需要 Shizuku" }
                return@run
            }
            // The commands run in list order with a 5 s timeout each. A failed command does not
            // stop the rest, because map runs every entry.
            val results = listOf(
                "letterbox 宽高比" to "cmd window reset-letterbox-style aspectRatio",
                "overlay 叠加屏" to "settings delete global overlay_display_devices",
                "force_resizable" to "settings delete global force_resizable_activities",
                "wm size" to "wm size reset",
                "wm density" to "wm density reset"
            ).map { (label, cmd) ->
                val result = sh(cmd)
                // Failure output is cut to 40 characters so one noisy command cannot flood the
                // status text.
                if (result.ok) "✓ $label" else "✗ $label（${result.output.take(40)}）"
            }
            // Displays used by the current session are filtered out, so the reset never releases
            // the screen in use. The summary reports released/found, e.g. 2/3.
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
                refreshShellState()
            }
        }
    }

    private fun promptOverlayPermission(reason: String) {
        // Returns without a dialog when overlay permission is already granted.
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
                    // If the settings page cannot be started, the manual path is logged instead of
                    // letting the exception escape.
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
        // Paired with removeCallbacks in onPause, so the tick never runs while paused and repeated
        // resumes do not stack duplicate chains.
        mainHandler.post(heroTick)
        if (needsDisclaimerAtLaunch(DisclaimerPrefs.acceptedVersion(this), 2)) {
            // Skips a second dialog when the activity resumes while the disclaimer is still
            // showing. Otherwise the check repeats on every resume until the accepted version
            // satisfies it.
            if (activeDisclaimer?.isShowing != true) {
                showDisclaimer(true)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("disclaimer_deadline", disclaimerDeadlineAt)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isFinishing && !isDestroyed) {
            applyContentLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            PanelWindow.resizeShowing(this)
            // Keeps the picker at 92% of the current screen width after rotation, e.g. 1080 px
            // gives 993 px.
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
        // The row is always vertical. In landscape the hero leaves the row and sits in contentArea
        // as a fixed left column.
        contentRow.orientation = LinearLayout.VERTICAL
        if (landscape) {
            // The parent check makes the move idempotent, so repeated configuration changes never
            // remove or add the card twice.
            if (heroCard.parent == contentRow) {
                contentRow.removeView(heroCard)
                contentArea.addView(heroCard)
            }
            val horizontalPadding = (16 * resources.displayMetrics.density * 2).toInt()
            // Example: density 2.75 and width 2400 px give padding 88 and hero width (2400 − 88) ×
            // 0.46 = 1063 px. Both coerceAtLeast(1) calls keep the width positive on very narrow
            // screens.
            val heroWidth = ((resources.displayMetrics.widthPixels - horizontalPadding)
                .coerceAtLeast(1) * 0.46f).toInt().coerceAtLeast(1)
            heroCard.layoutParams = FrameLayout.LayoutParams(heroWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.START
            }
            // The left padding equals the hero width plus the gap, so scrolled content starts to
            // the right of the hero card layered over it.
            mainScroll.setPadding(heroWidth + gap, mainScroll.paddingTop, mainScroll.paddingEnd, mainScroll.paddingBottom)
            (detailColumn.layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = 0f
            }
        } else {
            if (heroCard.parent == contentArea) {
                contentArea.removeView(heroCard)
                // Re-inserted at index 0 so the hero is back at the top of the row in portrait.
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
        // Dismissal is wrapped because the dialog's window may already be gone while the activity
        // is being destroyed.
        runCatching { activeDisclaimer?.dismiss() }
        activeDisclaimer = null
        shizukuPermissionListener?.let { listener ->
            runCatching { Shizuku.removeRequestPermissionResultListener(listener) }
        }
        shizukuPermissionListener = null
        pendingShizukuThenConnect = false
        runCatching { stopTargetScan() }
        targetPicker = null
        // 只清除仍指向本 Activity 的回调，避免误清新实例注册的监听
        if (SessionController.logListener === logListener) {
            SessionController.logListener = null
        }
        if (SessionController.uiHintSink === uiHintSinkRef) {
            SessionController.uiHintSink = null
        }
        SessionController.dialogSink = null
        if (SessionController.ssidSink === ssidSink) {
            SessionController.ssidSink = null
        }
    }

/** 日志行适配器：等宽字体逐行显示日志缓冲。 */
    private inner class LogLineAdapter : RecyclerView.Adapter<LogLineAdapter.Holder>() {
        inner class Holder(val view: TextView) : RecyclerView.ViewHolder(view)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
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
            // getOrNull yields a blank line instead of throwing if the buffer shrank before this
            // bind.
            holder.view.text = logLines.getOrNull(position) ?: ""
        }
        override fun getItemCount(): Int = logLines.size
    }
}
