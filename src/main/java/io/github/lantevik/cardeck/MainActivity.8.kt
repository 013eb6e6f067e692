package io.github.lantevik.cardeck

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.util.Bg

class MainActivity : AppCompatActivity() {

    private companion object

    private lateinit var btnResidualCleanup: TextView
    /** 当前待清理的残留虚拟屏快照；非空时残留清理入口常驻显示。 */
    private var pendingResidualDisplays: List<Pair<Int, String>>? = null
    private lateinit var shellStateText: TextView
    private var logBody: View? = null
    private var logChevron: ImageView? = null

    private var startupCheckRunning = false

    private enum class HeroState { IDLE, CONNECTING, CONNECTED }
    private var heroState: HeroState? = null

    /** 读取并展示 shell 状态；启动检测时顺带清理残留虚拟屏。 */
    private fun refreshShellState(startupCheck: Boolean = false) {
        if (startupCheck) {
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
            // This falls back to "?" when the output has no aspect ratio line.
            val letterbox = Regex("Aspect ratio:\\s*([0-9.]+)").find(sh("cmd window get-letterbox-style"))?.groupValues?.get(1) ?: "?"
            val forceResizable = sh("settings get global force_resizable_activities").ifBlank { "null" }
            val overlayDevices = sh("settings get global overlay_display_devices").ifBlank { "null" }
            val wmSize = sh("wm size").replace("\n", " / ").ifBlank { "?" }
            val wmDensity = sh("wm density").replace("\n", " / ").ifBlank { "?" }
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
                    // When this returns true, every residual is dropped, so no prompt and no chip
                    // appear even though the displays still exist.
                    if (SessionController.tryRestoreRetentionSnapshot(applicationContext)) {
                        log("SHELL: 保留虚拟屏快照有效——跳过残留清理，等待重连复用")
                        residuals = emptyList()
                    } else {
                        log("SHELL: 启动检测到 ${residuals.size} 个残留虚拟屏: ${residuals.joinToString(", ") { "${it.second}(${it.first})" }}")
                        // 先复原残留会话的横屏覆盖，再释放虚拟屏。
                        runCatching {
                            val reset = AppOrientationCompat.resetAll(applicationContext)
                            if (reset > 0) log("ORIENTATION: 残留会话的横屏覆盖已复原 ${reset} 个")
                        }
                        // 逐显示释放。启动检测不弹提示，只把结果写进日志。
                        val released = releaseDisplays(residuals.map { it.first })
                        log("SHELL: 启动残留自动清理（释放 $released/${residuals.size}）")
                        // Re-read the display list only when something was released; otherwise the
                        // list filtered before release still stands, and the chip and prompt use
                        // this re-read list.
                        if (released > 0) residuals = parseCarPlayDisplays(sh("dumpsys display"))
                            .filter { (id, _) -> id !in currentSessionDisplayIds() }
                    }
                }
                runOnUiThread {
                    startupCheckRunning = false
                    if (residuals.isNotEmpty()) {
                        pendingResidualDisplays = residuals
                        updateResidualChip()
                        // IDLE is re-applied only while idle, after the flag above is cleared, so
                        // a CONNECTING or CONNECTED state is never overwritten.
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
            // This is reached on every path except the early return when Shizuku is not ready.
            CarInputClient.ensure(this@MainActivity)
        }
    }

    /** 当前 CarDeck 会话持有的虚拟屏 displayId 集合；不在其中的 CarPlay 虚拟屏才算残留。 */
    private fun currentSessionDisplayIds(): Set<Int> = buildSet {
        val vl = VirtualLauncher
        // Negative ids mark unused slots and are left out, so they can never match a real display.
        listOf(vl.dockDisplayId, vl.appDisplayId, vl.mapDisplayId, vl.gridDisplayId).forEach { if (it >= 0) add(it) }
    }

    /** 发现残留虚拟屏时，提示用户是否清理。 */
    private fun promptResidualDisplays(residuals: List<Pair<Int, String>>) {
        // This is reached from a posted UI callback after background work, and the activity may
        // already be closing by then.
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
                    // The snapshot is cleared before the background release, so the chip hides at
                    // once. The refresh afterwards runs without startupCheck and does not rebuild
                    // the snapshot.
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
            // This runs on dismiss. Choosing "暂不" keeps the snapshot, so the chip stays visible as
            // a later entry point.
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
        // An empty list returns at once without starting the service or calling dumpsys.
        if (displayIds.isEmpty()) return 0
        var svc = CarInputClient.service
        if (svc == null) {
            // 服务未连接时先拉起，最多等待 3 秒。
            CarInputClient.ensure(this)
            val deadline = android.os.SystemClock.uptimeMillis() + 3_000
            // The service is polled every 150 ms, so there are about 20 checks before giving up.
            while (svc == null && android.os.SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(150)
                svc = CarInputClient.service
            }
        }
        // If the service is still missing after the 3 s wait, nothing is released and callers log
        // and show 0 of N.
        if (svc == null) return 0
        // 逐个释放，单个失败不影响其余。
        for (id in displayIds) runCatching { svc.releaseDisplay(id) }
        CarInputClient.reapStaleUserServices()
        // 最多 2 秒内轮询核实已释放的数量。
        val deadline = android.os.SystemClock.uptimeMillis() + 2_000
        while (true) {
            val stillAlive = parseCarPlayDisplays(sh("dumpsys display")).map { it.first }.toSet()
            val freed = displayIds.count { it !in stillAlive }
            // The count is how many requested ids no longer appear in dumpsys. With 3 ids and 2
            // gone when the 2 s deadline passes, the result is 2. The loop ends early once all are
            // gone.
            if (freed >= displayIds.size ||
                android.os.SystemClock.uptimeMillis() >= deadline) return freed
            Thread.sleep(200)
        }
    }

}
