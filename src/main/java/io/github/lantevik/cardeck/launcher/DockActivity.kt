/*
 * Shows a dock with a minute clock, battery level, a home button and a row of app icons over a
 * dimmed, blurred wallpaper. It is laid out as a bottom bar when the display is wider than tall,
 * and as a sidebar otherwise. onCreate picks the layout, binds the views, registers listeners on
 * VirtualLauncher, WallpaperStore, DockPrefs and the battery broadcast, and starts the clock and a
 * 3-second poll; onDestroy removes each of them. The icon row is rebuilt only when its inputs
 * change, tracked through lastRendered and iconsPending, and the wallpaper bitmap likewise through
 * wallpaperShownVersion.
 */
package io.github.lantevik.cardeck.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.ui.WallpaperStore
import io.github.lantevik.cardeck.util.Bg

/**
 * 停靠条：时钟、电量、主页按钮和在运应用图标；横向显示时是底栏，竖向时是侧栏。
 */
class DockActivity : AppCompatActivity() {
    private var appsContainer: LinearLayout? = null
    private var clockView: TextView? = null
    private var batteryText: TextView? = null
    private var batteryBar: View? = null
    private var batteryFill: View? = null
    private var wallpaperView: ImageView? = null

    // 有图标退回了默认图标时为 true：下一轮 refresh 即使列表没变也重画。
    private var iconsPending = false

    // 上一轮画出的组件 id 列表；没变就不重排。
    private var lastRendered: List<String> = emptyList()

    /** 相对 420dpi 设计稿的缩放系数。 */
    private fun designScale(): Float = resources.displayMetrics.densityDpi / 420f

    /**
     * True for the bottom-bar layout. It is fixed in onCreate and read by setupWallpaper for
     * margins and by refresh for icon size.
     */
    private var barForm = false

    /** 分钟时钟。 */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself on clockHandler after each run. For example, if the time is 59,500 ms
     * into the minute, the next delay is 500 + 80 = 580 ms, so each tick lands just after the
     * minute turns.
     */
    private val clockTicker = object : Runnable {
        override fun run() {
            clockView?.text = DateFormat.format("HH:mm", System.currentTimeMillis())
            clockView?.let { fitClockText(it) }
            // 对齐到下一分钟（多留 80ms）。
            val now = System.currentTimeMillis()
            clockHandler.postDelayed(this, 60_000L - now % 60_000L + 80L)
        }
    }

    /**
     * Posts to the UI thread so refresh always touches views there, whichever thread fires the
     * launcher callbacks.
     */
    private val refreshListener: () -> Unit = { runOnUiThread { refresh() } }

    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Polls the app list every 3 s as well as reacting to listeners; refresh returns early when
     * nothing changed, so a redundant poll only rebuilds the id list.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            refresh()
            pollHandler.postDelayed(this, 3000L)
        }
    }

    // 已显示的墙纸版本；-1 表示还没显示过。
    private var wallpaperShownVersion = -1L
    /**
     * The version argument is ignored; refreshWallpaperIfChanged reads WallpaperStore.version
     * itself.
     */
    private val wallpaperListener: (Long) -> Unit = { refreshWallpaperIfChanged() }

    private val dockPrefsListener: () -> Unit = { runOnUiThread { applyDockPrefs() } }

    private var dashboardListener: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published through the companion object; onDestroy clears it only if it still points at
        // this instance, so an older instance cannot wipe a newer one.
        current = this
        // 形态由显示宽高定：横向为底栏，否则为侧栏。
        val metrics = resources.displayMetrics
        // A square display gives false and so the sidebar.
        barForm = metrics.widthPixels > metrics.heightPixels
        setContentView(
            if (barForm) R.layout.activity_dock_bar
            else R.layout.activity_dock_sidebar,
        )
        clockView = findViewById(R.id.dockClock)
        batteryText = findViewById(R.id.dockBatteryText)
        batteryBar = findViewById(R.id.dockBatteryBar)
        batteryFill = findViewById(R.id.dockBatteryFill)
        appsContainer = findViewById(R.id.dockApps)
        wallpaperView = findViewById(R.id.dockWallpaper)

        val homeBtn = findViewById<ImageView>(R.id.dockHome)
        homeBtn.setOnClickListener {
            Bg.run("dock-home") { VirtualLauncher.onHomePressed() }
        }
        // 仪表盘模式变化时切换主页按钮的图标。
        dashboardListener = { active: Boolean ->
            runOnUiThread {
                homeBtn.setImageResource(
                    if (active) R.drawable.ic_dock_home
                    else R.drawable.ic_dock_dashboard,
                )
            }
        }.also { VirtualLauncher.addDashboardListener(it) }
        // Sets the icon from the current mode, since the listener above only covers changes.
        homeBtn.setImageResource(
            if (VirtualLauncher.dashboardMode) R.drawable.ic_dock_home
            else R.drawable.ic_dock_dashboard,
        )

        VirtualLauncher.addRunningAppsListener(refreshListener)
        VirtualLauncher.addPinnedCardListener(refreshListener)
        pollHandler.postDelayed(pollRunnable, 3000L)
        clockHandler.post(clockTicker)
        // 字号按设计密度缩放。
        clockView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * designScale())
        batteryText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * designScale())
        // Posted because fitClockText needs a measured width and returns early while the width is
        // 0.
        clockView?.post { fitClockText(clockView!!) }
        setupWallpaper()
        WallpaperStore.addListener(wallpaperListener)
        // Usually a no-op here, because setupWallpaper already recorded the version; it matters
        // when setupWallpaper returned early because the stream size was unknown.
        refreshWallpaperIfChanged()
        DockPrefs.addListener(dockPrefsListener)
        applyDockPrefs()
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBattery(intent)
        }
    }

    /**
     * Converts level and scale to a whole percent, e.g. level 45 of scale 100 gives 45; missing or
     * negative extras skip the update. Charging or full status adds a bolt prefix.
     */
    private fun updateBattery(intent: Intent?) {
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level < 0 || scale <= 0) return
        val pct = level * 100 / scale
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        runOnUiThread {
            batteryText?.text = "${if (charging) "⚡" else ""}$pct%"
            val bar = batteryBar
            val fill = batteryFill
            if (bar != null && fill != null) {
                // Posted so the bar has been laid out, and w > 0 guards against a zero width. For
                // example, a 300 px bar at 45% gives a 135 px fill; at density 2.625 the 3 dp
                // floor is 7 px, so a nearly empty battery still shows a sliver.
                bar.post {
                    val w = bar.width
                    if (w > 0) {
                        // fill 宽度按电量推，最少 3dp。
                        val lp = fill.layoutParams as FrameLayout.LayoutParams
                        lp.width = (w * pct / 100).coerceAtLeast((3 * resources.displayMetrics.density).toInt())
                        fill.layoutParams = lp
                    }
                }
                // Red at 20% and below, green above.
                fill.setBackgroundColor(if (pct <= 20) 0xFFFF6B6B.toInt() else 0xFF34C759.toInt())
            }
        }
    }

    override fun onDestroy() {
        if (current === this) current = null
        dashboardListener?.let { VirtualLauncher.removeDashboardListener(it) }
        VirtualLauncher.removeRunningAppsListener(refreshListener)
        VirtualLauncher.removePinnedCardListener(refreshListener)
        // Removes every pending callback on pollHandler, not just pollRunnable.
        pollHandler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacks(clockTicker)
        WallpaperStore.removeListener(wallpaperListener)
        DockPrefs.removeListener(dockPrefsListener)
        // unregisterReceiver throws if the receiver is not registered; the catch lets onDestroy
        // still reach super.
        try { unregisterReceiver(batteryReceiver) } catch (_: Throwable) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Keeps the row current whenever the dock returns to the foreground.
        refresh()
    }

    // 墙纸视图铺满整个投屏尺寸；底栏形态下上移，只露出底部停靠条那一段。
    private fun setupWallpaper() {
        val streamW = VirtualLauncher.streamWidthPx
        val streamH = VirtualLauncher.streamHeightPx
        // Without a known stream size, the layout's own wallpaper size is kept.
        if (streamW <= 0 || streamH <= 0) return
        val view = wallpaperView ?: return
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        if (barForm) {
            // Example: a 1080 px stream with a 120 px dock gives topMargin −960, so only the
            // bottom 120 px of the wallpaper falls inside the bar.
            lp.topMargin = -(streamH - VirtualLauncher.dockHeightPx)
        } else {
            lp.leftMargin = 0
            lp.topMargin = 0
        }
        lp.width = streamW
        lp.height = streamH
        view.layoutParams = lp
        refreshWallpaperIfChanged()
    }

    // 压暗层透明度与墙纸模糊半径。
    private fun applyDockPrefs() {
        val scrim = findViewById<View>(R.id.dockScrim) ?: return
        // Maps 0–100 to alpha 0–255; the default of 20 gives 51.
        val alpha = (DockPrefs.scrimOpacity(this) * 255 / 100).coerceIn(0, 255)
        scrim.background = ColorDrawable(Color.argb(alpha, 0, 0, 0))
        val view = wallpaperView ?: return
        val blur = DockPrefs.blur(this)
        if (blur <= 0) {
            view.setRenderEffect(null)
        } else {
            // Full blur is 40 px at 420 dpi, scaled by density; the default of 40 gives 16 px ×
            // designScale.
            val radius = blur / 100f * 40f * designScale()
            view.setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
        }
    }

    // 墙纸版本变了才在后台重新解码。
    private fun refreshWallpaperIfChanged() {
        val view = wallpaperView ?: return
        val version = WallpaperStore.version
        if (version == wallpaperShownVersion) return
        // Recorded before decoding, so a failed decode is not attempted again until the version
        // changes.
        wallpaperShownVersion = version
        // Decodes at the layout-param size set by setupWallpaper, i.e. the full stream size, so
        // the bitmap covers the shifted view.
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        Bg.run("wallpaper-dock") {
            val bitmap = runCatching {
                // runCatching turns any decode exception into null, which is handled by the else
                // branch below.
                WallpaperStore.aspectFillCanvas(this@DockActivity, lp.width, lp.height)
            }.getOrNull()
            if (bitmap != null) {
                VirtualLauncher.logSink?.invoke(
                    "WALLPAPER-DOCK: bitmap=${bitmap.width}x${bitmap.height} view=${lp.width}x${lp.height} top=${lp.topMargin}",
                )
                runOnUiThread { view.setImageBitmap(bitmap) }
            } else {
                VirtualLauncher.logSink?.invoke("WALLPAPER-DOCK: 解码失败")
            }
        }
    }

    /**
     * Empty override, so Back does nothing on the dock.
     */
    override fun onBackPressed() { }

    // 文字放不下时逐步缩小字号，下限为设计字号 12。
    private fun fitClockText(view: TextView) {
        // Returns early before layout; the clock ticker and the posted call in onCreate run it
        // again later.
        val avail = view.width - view.paddingLeft - view.paddingRight
        if (avail <= 0) return
        val s = designScale()
        var size = 22f * s
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        val paint = view.paint
        // Shrinks by 0.5 design units per step from 22 toward 12, so at most 20 steps; text that
        // still does not fit stays at the floor.
        while (size > 12f * s && paint.measureText(view.text.toString()) > avail) {
            size -= 0.5f * s
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    private fun refresh() {
        val row = appsContainer ?: return
        // Copies runningApps while holding its lock, so the loop below works on a snapshot
        // unaffected by changes made under the same lock.
        val running = synchronized(VirtualLauncher.runningApps) {
            VirtualLauncher.runningApps.toList()
        }
        val defaultMap = if (VirtualLauncher.mapDisplayId >= 0)
            VirtualLauncher.defaultMapComponent(this) else null
        val pinned = VirtualLauncher.pinnedComponent
        // 次序：默认地图 → 置顶卡 → 其余在运，去重。
        val apps = buildList {
            defaultMap?.let { add(it) }
            if (pinned != null && pinned != defaultMap) add(pinned)
            for (c in running) {
                if (c == defaultMap || c == pinned) continue
                add(c)
            }
        }
        val ids = apps.map { it.flattenToString() }
        // Compares flattened component names; an identical list skips the rebuild unless the last
        // pass fell back to a default icon.
        if (ids == lastRendered && !iconsPending) return
        lastRendered = ids
        row.removeAllViews()
        val density = resources.displayMetrics.density
        val iconSize = ((if (barForm) 32 else 30) * density).toInt()
        val pad = (6 * density).toInt()
        val cache = VirtualLauncher.iconCache
        var anyMissing = false
        apps.forEach { component ->
            val raw = cache[component]
                ?: runCatching { packageManager.getActivityIcon(component) }.getOrNull()
                ?: packageManager.defaultActivityIcon.also { anyMissing = true }
            val bmp = AppIcons.rounded(raw, iconSize)
            val iv = ImageView(this)
            iv.setImageBitmap(bmp)
            iv.setPadding(pad, pad, pad, pad)
            iv.contentDescription = component.shortClassName
            iv.setOnClickListener {
                Bg.run("launch-app") { VirtualLauncher.launchApp(component) }
            }
            // Each cell is the icon plus 6 dp padding per side, e.g. 32 + 12 = 44 dp in bar form.
            row.addView(iv, LinearLayout.LayoutParams(iconSize + pad * 2, iconSize + pad * 2))
        }
        iconsPending = anyMissing
    }

    companion object {
        /**
         * Volatile so reads from other threads see the latest assignment.
         */
        @Volatile var current: DockActivity? = null
    }
}
