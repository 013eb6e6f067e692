/*
 * Builds the launcher's paged home screen. Page 0 is a dashboard panel with now-playing controls,
 * a cropped wallpaper and a draggable split handle; later pages are fixed-size app grids. reload
 * turns the app list into pages of Cell values, and PageAdapter binds them through DashboardHolder
 * or PageHolder. When the scaled stream canvas has a positive size, onCreate registers listeners
 * with VirtualLauncher, WallpaperStore, DockPrefs and MediaSessionsState that re-render parts on
 * the UI thread, and onDestroy removes them. Paging and the launcher's dashboard mode are kept in
 * step in both directions. Wallpaper decoding and app scans run through Bg.run and post their
 * results back with runOnUiThread.
 */
package io.github.lantevik.cardeck.launcher

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.media.MediaSessionsState
import io.github.lantevik.cardeck.ui.WallpaperStore
import io.github.lantevik.cardeck.util.Bg

import java.util.Locale

/**
 * The launcher grid.
 *
 * Page 0 is the dashboard with the media card and its split handle. The
 * following pages hold the pinned settings tile, the OEM block when one is
 * present, then the selected apps.
 */
class GridActivity : AppCompatActivity() {

    /**
     * Assigned near the end of onCreate, after the first applyDashboardMode call, which is why
     * applyDashboardMode looks the pager up by id instead of reading this field.
     */
    private var pager: ViewPager2? = null
    private var dotsRow: LinearLayout? = null
    /**
     * The panel of the most recently bound DashboardHolder. It stays null until page 0 binds, so
     * every card-updating method returns early before then.
     */
    private var dashboardView: View? = null
    /**
     * Cell and icon sizes in pixels, written by computeCellMetrics. All three are zero when the
     * display leaves no usable area after the margins.
     */
    private var cellWidthPx = 0
    private var cellHeightPx = 0
    private var iconSizePx = 0

    // Overlay wallpaper behind the grid
    private var wallpaperView: ImageView? = null
    /**
     * Compared with WallpaperStore.version so an unchanged wallpaper is not decoded again. It
     * starts at -1, so any other version triggers the first load.
     */
    private var wallpaperShownVersion = -1L

    // ---- pages ------------------------------------------------------------
    private sealed interface Cell {
        /** The dashboard page marker at the head of page 0. */
        object Dashboard : Cell

        /** Home-screen "Settings" tile launching our [SettingsActivity]. */
        object Pinned : Cell

        /** The OEM block; tapping hands the panel over to the car's UI. */
        object Oem : Cell
        /**
         * Data class, so two App cells are equal when their entries are equal.
         */
        data class App(val entry: VirtualLauncher.AppEntry) : Cell
    }

    /**
     * After reload, element 0 is always the single-cell dashboard page, followed by at least one
     * grid page. It stays empty until the first reload, so the adapter shows nothing before then.
     */
    private var pages: List<List<Cell>> = emptyList()

    /**
     * Rows per grid page, clamped by computeCellMetrics to ROWS_MIN..ROWS_MAX. Each grid page
     * holds rows × COLUMNS cells.
     */
    private var rows = ROWS_MIN
    /**
     * Once set, reload keeps using this list and no longer asks VirtualLauncher for a published
     * cache.
     */
    private var appsCache: List<VirtualLauncher.AppEntry>? = null
    /** True while [VirtualLauncher.cachedApps] is scanning off the main thread. */
    private var appsScanInFlight = false

    /**
     * The version argument is ignored; refreshWallpaperIfChanged rereads WallpaperStore.version
     * itself.
     */
    private val wallpaperListener: (Long) -> Unit = {
        refreshWallpaperIfChanged()
    }

    // Keeps the pager on the dashboard page while dashboard mode is on.
    private val dashboardListener: (Boolean) -> Unit = { dashboard ->
        runOnUiThread { applyDashboardMode(dashboard) }
    }

    /** The divider moved: re-place the live panel. */
    private val dashSplitListener: () -> Unit = {
        runOnUiThread { dashSplitRelayout?.invoke() }
    }

    /** The ViewHolder's split-panel layout lambda, for live re-placing. */
    private var dashSplitRelayout: (() -> Unit)? = null

    /**
     * Rendering the card also restarts or cancels the one-second tick, depending on whether media
     * is playing.
     */
    private val mediaStateListener: () -> Unit = {
        runOnUiThread { renderMediaCard() }
    }

    // A new canvas is ready: the music card re-crops its region.
    private val canvasReadyListener: (Long) -> Unit = {
        runOnUiThread { refreshDashWallpaper() }
    }

    /** Dock appearance changed from settings: re-skin the card + re-crop. */
    private val dockPrefsListener: () -> Unit = {
        runOnUiThread {
            // Re-skins first, then re-crops; refreshDashWallpaper applies the chrome again once
            // its new bitmap is set.
            applyDashCardChrome()
            refreshDashWallpaper()
        }
    }

    // The map layout changed: the wallpaper region follows the new panel size.
    private val mapLayoutListener: (Boolean) -> Unit = { _ ->
        runOnUiThread { refreshDashWallpaper() }
    }

    /** Pinned card toggled: collapse or restore our own dashboard. */
    private val pinnedCardListener: () -> Unit = {
        runOnUiThread { applyPinnedCardMode() }
    }

    /** The OEM block changed: rebuild the pages. */
    private val oemListener: () -> Unit = {
        runOnUiThread { reload() }
    }

    /**
     * Self-rescheduling refresh: each run calls renderMediaCard, which posts this runnable again
     * while media is playing.
     */
    private val mediaTick = object : Runnable {
        override fun run() = renderMediaCard()
    }
    /**
     * Bound to the main looper, so every tick renders on the UI thread.
     */
    private val tickHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published for other code to reach the live activity. onDestroy clears it only if no
        // newer instance has replaced it.
        current = this
        setContentView(R.layout.activity_grid)
        // Must run before any page is chunked or cell is sized, because it sets rows and the pixel
        // sizes that reload and PageHolder use.
        computeCellMetrics()
        if (iconSizePx <= 0) {
            // No usable metrics yet: retry after the pager lays out.
            iconSizePx = 48
            // Posted to the pager so it runs after the first layout pass. The pages are rebuilt
            // only once a positive cell width exists.
            findViewById<ViewPager2>(R.id.gridPager).post {
                computeCellMetrics()
                iconSizePx = iconSizePx.coerceAtLeast(48)
                if (cellWidthPx > 0) reload()
            }
        }

        // Overlay wallpaper behind the panel, sized to the scaled stream canvas.
        val scale = VirtualLauncher.gridScale()
        val cw = (VirtualLauncher.streamWidthPx * scale).toInt()
        val ch = (VirtualLauncher.streamHeightPx * scale).toInt()
        // The wallpaper overlay, every listener registration and the initial mode sync happen only
        // in this branch, when the scaled canvas has a positive size.
        if (cw > 0 && ch > 0) {
            val root = findViewById<ViewGroup>(android.R.id.content)
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                layoutParams = FrameLayout.LayoutParams(cw, ch).apply {
                    if (VirtualLauncher.dockAtBottom) {
                        leftMargin = 0
                        topMargin = 0
                    } else {
                        // Side dock: the canvas starts under the dock strip.
                        leftMargin = -(VirtualLauncher.dockWidthPx * scale).toInt()
                        topMargin = 0
                    }
                }
            }
            wallpaperView = iv
            // Index 0 puts the wallpaper beneath the content inflated by setContentView.
            root.addView(iv, 0)
            WallpaperStore.addListener(wallpaperListener)
            VirtualLauncher.addOemListener(oemListener)
            // Called after wallpaperView is set, because the method returns early while the view
            // is null.
            refreshWallpaperIfChanged()
            DockPrefs.addListener(dockPrefsListener)
            MediaSessionsState.addListener(mediaStateListener)
            WallpaperStore.addCanvasReadyListener(canvasReadyListener)
            VirtualLauncher.addDashboardListener(dashboardListener)
            VirtualLauncher.addMapLayoutListener(mapLayoutListener)
            VirtualLauncher.addPinnedCardListener(pinnedCardListener)
            VirtualLauncher.addDashSplitListener(dashSplitListener)

            // Runs before the adapter is attached; applyDashboardMode finds the pager by id
            // because the pager field is still null here.
            applyDashboardMode(VirtualLauncher.dashboardMode)
        }

        pager = findViewById<ViewPager2>(R.id.gridPager).apply {
            // Neighbouring pages pre-bind during a drag.
            offscreenPageLimit = 2
            adapter = PageAdapter()
        }
        dotsRow = findViewById(R.id.dotsRow)

        // The page listener and the dashboardListener drive each other, so each mode call below is
        // guarded by the current mode to avoid repeating a change.
        pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                // Paging also switches the launcher's mode.
                if (position == 0 && !VirtualLauncher.dashboardMode) {
                    VirtualLauncher.showDashboard()
                }
                if (position != 0 && VirtualLauncher.dashboardMode) {
                    VirtualLauncher.showDesktop()
                }
            }

            // The tile slide follows the pager offset while leaving page 0.
            override fun onPageScrolled(position: Int, positionOffset: Float, offsetPixels: Int) {
                // While page 0 is the left page of a drag, positionOffset runs from 0 to 1 toward
                // page 1. For example, halfway gives setTileSlide(0.5).
                if (position == 0) {
                    VirtualLauncher.setTileSlide(positionOffset)
                    // The map tile stays shown as long as any part of page 0 is still visible.
                    if (positionOffset < 1f) {
                        VirtualLauncher.showMapTile()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // When a scroll settles, the slide resets and the dashboard is synced to whether
                // the pager rests on page 0.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    VirtualLauncher.setTileSlide(0f)
                    VirtualLauncher.syncDashboard(pager?.currentItem == 0)
                }
            }
        })
    }

    /**
     * Loads the full-canvas wallpaper into the overlay when the store's version changed. The
     * version is marked as shown before the background decode, so a failed decode is not retried
     * until the version changes again.
     */
    private fun refreshWallpaperIfChanged() {
        val view = wallpaperView ?: return
        val version = WallpaperStore.version
        if (version == wallpaperShownVersion) return
        wallpaperShownVersion = version
        // Read on the UI thread before the background job. If the params are not FrameLayout
        // params, the canvas is requested at 0×0.
        val lp = view.layoutParams as? FrameLayout.LayoutParams
        Bg.run("wallpaper-grid") {
            // Aspect-filled canvas at this view's size.
            val bmp = runCatching {
                // runCatching turns any exception from decoding into null, which takes the
                // failure-logging branch.
                WallpaperStore.aspectFillCanvas(this, lp?.width ?: 0, lp?.height ?: 0)
            }.getOrNull()
            if (bmp != null) {
                // Logs three pixels on the middle row, at 25%, 50% and 75% of the width. getPixel
                // returns an ARGB int, so an opaque pixel 0xFF102030 prints as ff102030.
                val samples = listOf(0.25f, 0.5f, 0.75f).joinToString(",") { f ->
                    "%06x".format(bmp.getPixel((bmp.width * f).toInt(), bmp.height / 2))
                }
                VirtualLauncher.logSink?.invoke(
                    "WALLPAPER-GRID: bitmap=${bmp.width}x${bmp.height} " +
                        "view=${lp?.width}x${lp?.height} left=${lp?.leftMargin} " +
                        "samples=[$samples]")
                // The bitmap is built off the main thread, but it is set on the view back on the
                // UI thread.
                runOnUiThread { view.setImageBitmap(bmp) }
            } else {
                VirtualLauncher.logSink?.invoke("WALLPAPER-GRID: 解码失败")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on every resume picks up a changed desktop selection or OEM block, and keeps
        // the pager in line with the current mode.
        reload()
        refreshWallpaperIfChanged()
    }

    /**
     * [COLUMNS] columns and as many rows as [CELL_HEIGHT_RATIO] allows
     * (between [ROWS_MIN] and [ROWS_MAX]) in the display area left after the
     * margins; the icon box is a fraction of the cell.
     */
    private fun computeCellMetrics() {
        val dm = resources.displayMetrics
        // Reserves 20 dp of width and 50 dp of height. At 1280×720 and density 1, this leaves
        // 1260×670.
        val availWidth = dm.widthPixels - (20 * dm.density).toInt()
        val availHeight = dm.heightPixels - (50 * dm.density).toInt()
        if (availWidth <= 0 || availHeight <= 0) {
            cellWidthPx = 0
            cellHeightPx = 0
            iconSizePx = 0
            return
        }
        // Continuing the example: the cell width is 1260 / 4 = 315. rows = 670 / (315 × 1.25) =
        // 1.7, truncated to 1 and raised to ROWS_MIN = 3.
        cellWidthPx = availWidth / COLUMNS
        rows = if (cellWidthPx > 0) {
            (availHeight / (cellWidthPx * CELL_HEIGHT_RATIO)).toInt()
                .coerceIn(ROWS_MIN, ROWS_MAX)
        } else {
            // Only reached when availWidth is below COLUMNS, which makes the integer cell width 0.
            ROWS_MIN
        }
        // rows is at least ROWS_MIN, so this division never divides by zero. In the example, 670 /
        // 3 = 223.
        cellHeightPx = availHeight / rows
        val byHeight = (cellHeightPx * 0.63f).toInt()
        val byWidth = (cellWidthPx * 0.72f).toInt()
        // The icon is bounded by both cell dimensions. In the example, min(223 × 0.63 = 140, 315 ×
        // 0.72 = 226) = 140.
        iconSizePx = minOf(byHeight, byWidth)
    }

    /**
     * Rebuilds pages from the cached app list, refreshes the adapter and dots, and moves the pager
     * to match the dashboard mode. Without a cache it still builds pages (pinned and OEM tiles
     * only), and the background scan calls it again when it finishes.
     */
    private fun reload() {
        // Never scan on the main thread: adopt whatever cache is published,
        // otherwise start a single background scan and rebuild when it ends.
        val cache = appsCache ?: VirtualLauncher.peekCachedApps()?.also { appsCache = it }
        // appsScanInFlight lets only one scan start at a time. It is set and cleared on the UI
        // thread.
        if (cache == null && !appsScanInFlight) {
            appsScanInFlight = true
            Bg.run("apps-scan") {
                val scanned = VirtualLauncher.cachedApps(this)
                // The scan result is handed to VirtualLauncher from the background thread. The
                // local fields and the icon cache are updated only on the UI thread.
                VirtualLauncher.adoptAppsCache(scanned)
                runOnUiThread {
                    // The icon cache is keyed by component, so a duplicate component keeps the
                    // icon of its last entry.
                    VirtualLauncher.replaceIconCache(scanned.associate { it.component to it.icon })
                    appsCache = scanned
                    appsScanInFlight = false
                    // This second call finds appsCache set, so it cannot start another scan.
                    reload()  // cache non-null now; builds + shows the pages
                }
            }
        }
        // Empty while a scan runs, so the grid shows only the pinned and OEM tiles until the scan
        // finishes.
        val apps: List<VirtualLauncher.AppEntry> = cache ?: emptyList()

        val selected = DesktopApps.selected(this, apps)

        // Pinned settings tile first, then the OEM block if any, then the
        // selected apps; split into pages of 4×rows after the dashboard page.
        val head = mutableListOf<Cell>()
        head.add(Cell.Pinned)
        if (VirtualLauncher.oemBlock != null) {
            head.add(Cell.Oem)
        }
        // Apps keep the order of the scanned list, not the order of the selection. They are
        // matched by the flattened component string.
        head.addAll(
            apps.filter { selected.contains(it.component.flattenToString()) }
                .map { Cell.App(it) }
        )
        // head always holds at least Pinned, so there are never fewer than two pages. For example,
        // with rows 3 (12 cells per page), Pinned plus Oem plus 15 apps is 17 cells, giving
        // [Dashboard], 12 cells, then 5 cells.
        pages = listOf(listOf<Cell>(Cell.Dashboard)) + head.chunked(rows * COLUMNS)

        // Captured before notifyDataSetChanged so the mode checks below compare against the page
        // that was showing.
        val priorPage = pager?.currentItem ?: 0
        pager?.adapter?.notifyDataSetChanged()
        rebuildDots()
        // Keep the page in line with the current mode.
        if (VirtualLauncher.dashboardMode && priorPage != 0) {
            pager?.setCurrentItem(0, /* smoothScroll= */ false)
        }
        // Page 1 always exists after the rebuild above, so this jump is in range.
        if (!VirtualLauncher.dashboardMode && priorPage == 0) {
            pager?.setCurrentItem(1, /* smoothScroll= */ false)
        }
        // Clamps the position when the page count shrank below the current item.
        if ((pager?.currentItem ?: 0) >= pages.size) {
            pager?.setCurrentItem(pages.size - 1, false)
        }
        // rebuildDots highlighted dot 0. This moves the highlight to the page actually shown.
        updateDots(pager?.currentItem ?: 0)
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * Creates one 6 dp dot with 3 dp side margins per page. The row stays empty with fewer than
     * two pages.
     */
    private fun rebuildDots() {
        val row = dotsRow ?: return
        row.removeAllViews()
        if (pages.size < 2) return
        val dp = resources.displayMetrics.density
        for (i in pages.indices) {
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // Translucent white marks an unselected page; updateDots paints the selected
                    // one opaque white.
                    setColor(0x66FFFFFF)
                }
            }
            val lp = LinearLayout.LayoutParams((6 * dp).toInt(), (6 * dp).toInt())
                .apply { marginStart = (3 * dp).toInt(); marginEnd = (3 * dp).toInt() }
            row.addView(dot, lp)
        }
        // Always highlights page 0 here; reload then corrects the highlight with the real current
        // page.
        updateDots(0)
    }

    /**
     * Matches dots to pages by child index, so it relies on rebuildDots adding exactly one dot per
     * page in page order.
     */
    private fun updateDots(selected: Int) {
        val row = dotsRow ?: return
        for (i in 0 until row.childCount) {
            val bg = row.getChildAt(i).background as? GradientDrawable
            bg?.setColor(if (i == selected) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
        }
    }

    /**
     * Applies the dock preferences to the dashboard panel.
     */
    private fun applyDashCardChrome() {
        val card = dashboardView ?: return
        // Scrim opacity from the dock preferences (percent → alpha).
        val scrim = card.findViewById<View>(R.id.dashScrim)
        // The percentage becomes an alpha from 0 to 255. For example, 60% gives 60 × 255 / 100 =
        // 153.
        val alpha = (DockPrefs.scrimOpacity(this) * 255 / 100).coerceIn(0, 255)
        scrim.background = ColorDrawable(Color.argb(alpha, 0, 0, 0))
        // Blur as a live render effect; radius scales with the preference.
        val dashWallpaper = card.findViewById<ImageView>(R.id.dashWallpaper)
        val blurPercent = DockPrefs.blur(this)
        dashWallpaper.setRenderEffect(
            if (blurPercent <= 0) null
            else {
                // 100% gives 40 dp of blur. For example, 50% at density 2 gives 0.5 × 40 × 2 = 40
                // px.
                val radius = blurPercent / 100f * 40f * resources.displayMetrics.density
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            })
    }

    /** Hides the dashboard panel while a pinned card is active. */
    private fun applyPinnedCardMode() {
        val card = dashboardView ?: return
        if (VirtualLauncher.pinnedCardActive) {
            card.visibility = View.GONE
            // Hiding the panel also stops the one-second tick, so no refresh runs while it is
            // hidden.
            tickHandler.removeCallbacks(mediaTick)
        } else {
            card.visibility = View.VISIBLE
            // Re-rendering restarts the tick if something is playing.
            renderMediaCard()
        }
    }

    /**
     * Crops the aspect-filled canvas to the panel's rectangle, so the card's background lines up
     * with the full-screen wallpaper behind it. The decode and crop math run on a background
     * thread, and the result is set on the UI thread.
     */
    private fun refreshDashWallpaper() {
        val card = dashboardView ?: return
        val view = card.findViewById<ImageView>(R.id.dashWallpaper) ?: return
        if (view.layoutParams == null) return
        val scale = VirtualLauncher.gridScale()
        val cw = (VirtualLauncher.streamWidthPx * scale).toInt()
        val ch = (VirtualLauncher.streamHeightPx * scale).toInt()
        if (cw <= 0 || ch <= 0) return
        Bg.run("wallpaper-dash") {
            val bmp = runCatching { WallpaperStore.aspectFillCanvas(this, cw, ch) }
                .getOrNull() ?: return@run
            // Scaled 16 px inset, the same margin that DashboardHolder.bind gives the panel.
            val padInset = (16 * scale).toInt()
            // Crop window = the panel's rect in bitmap coordinates.
            val musicStart = VirtualLauncher.dashMusicStartScreen()
            val (left, top) = if (VirtualLauncher.dockAtBottom) {
                // Dock at bottom: the panel starts below the map tile. For example, at scale 0.5
                // with no music start and mapTileHeight 300, top = 8 × 2 + 150 = 166 and left = 8.
                padInset to
                    (if (musicStart < 0) padInset * 2 + (VirtualLauncher.mapTileHeight * scale).toInt()
                    else musicStart)
                        .coerceAtMost(bmp.height - 2)
            } else {
                (if (musicStart >= 0) musicStart + (VirtualLauncher.dockWidthPx * scale).toInt()
                else ((VirtualLauncher.dockWidthPx + VirtualLauncher.appAreaWidth / 2 + 8) * scale).toInt())
                    .coerceAtMost(bmp.width - 2) to
                    padInset.coerceAtMost(bmp.height - 2)
            }
            // The right and bottom insets are removed too. The size is kept at least 2, so with a
            // start capped at size - 2 the crop still fits inside the bitmap.
            val w = (bmp.width - left - padInset).coerceAtLeast(2)
            val h = (bmp.height - top - padInset).coerceAtLeast(2)
            runOnUiThread {
                // The crop is made on the UI thread, then the blur and scrim are reapplied to the
                // view.
                view.setImageBitmap(Bitmap.createBitmap(bmp, left, top, w, h))
                applyDashCardChrome()
            }
        }
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on. */
    private fun formatTime(ms: Long): String {
        // Integer division drops the milliseconds. For example, 3 725 000 ms gives 1 h 2 m 5 s,
        // shown as "1:02:05", and 65 000 ms gives "1:05".
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // Locale.US keeps the digits ASCII whatever the device locale.
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s)
        else "%d:%02d".format(Locale.US, m, s)
    }

    /**
     * Fills the now-playing card from MediaSessionsState and schedules the next refresh. It does
     * nothing while a pinned card is active or before page 0 binds, and then no tick is posted.
     */
    private fun renderMediaCard() {
        if (VirtualLauncher.pinnedCardActive) return
        val card = dashboardView ?: return
        val np = MediaSessionsState.nowPlaying
        // Blank titles and artists count as missing, so the fallback texts are shown instead.
        val title = np?.title?.takeIf { it.isNotBlank() }
        val artist = np?.artist?.takeIf { it.isNotBlank() }
        // A session exists but nothing is readable without notification
        // access: say so instead of "未在播放".
        val accessDenied = np != null && title == null && !MediaSessionsState.accessGranted
        card.findViewById<TextView>(R.id.dashMediaTitle).text = title
            ?: if (accessDenied) "无法读取播放信息" else "未在播放"
        card.findViewById<TextView>(R.id.dashMediaArtist).text = artist
            ?: when {
                accessDenied -> "未授予「通知使用权」——请在系统设置中开启"
                np?.playing == true -> "正在播放"
                else -> ""
            }
        card.findViewById<ImageView>(R.id.dashPlayPause).setImageResource(
            if (np?.playing == true) R.drawable.ic_media_pause
            else R.drawable.ic_media_play)

        // Elapsed / total, hidden when the source publishes no duration.
        val timeView = card.findViewById<TextView>(R.id.dashMediaTime)
        if (timeView != null) {
            if (np != null && np.durationMs > 0) {
                timeView.visibility = View.VISIBLE
                // Both texts use the position at the current elapsedRealtime, so each tick
                // advances the display.
                timeView.text = formatTime(np.displayPositionAt(SystemClock.elapsedRealtime())) +
                    " / " + formatTime(np.durationMs)
            } else {
                timeView.visibility = View.GONE
            }
        }

        // Progress in per-mille, hidden when there is no duration.
        val progress = card.findViewById<ProgressBar>(R.id.dashMediaProgress)
        if (progress != null) {
            if (np != null && np.durationMs > 0) {
                progress.visibility = View.VISIBLE
                // Per-mille of the duration. For example, 90 000 ms of 240 000 ms gives 375. The
                // result is clamped to 0..1000 in case the position runs past the duration.
                progress.progress = ((np.displayPositionAt(SystemClock.elapsedRealtime()) *
                    1000) / np.durationMs).toInt().coerceIn(0, 1000)
            } else {
                progress.visibility = View.GONE
            }
        }
        // Cover art + tap to open the playing app.
        val cover = card.findViewById<ImageView>(R.id.dashCover)
        if (cover != null) {
            val art = np?.art
            if (art != null) {
                cover.setImageBitmap(art)
                cover.visibility = View.VISIBLE
                // Rounded corners via the view outline.
                if (!cover.clipToOutline) {
                    cover.clipToOutline = true
                    val density = resources.displayMetrics.density
                    cover.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, 8f * density)
                        }
                    }
                }
                // Replaced on every render. The listener captures this render's np, so a tap opens
                // the package that was playing when the card last rendered.
                cover.setOnClickListener {
                    val pkg = np?.pkg ?: return@setOnClickListener
                    val launch = packageManager.getLaunchIntentForPackage(pkg)
                    val component = launch?.component
                    if (component != null) {
                        // The launch runs off the main thread, like the grid tiles.
                        Bg.run("launch-app") { VirtualLauncher.launchApp(component) }
                    } else {
                        VirtualLauncher.logSink?.invoke(
                            "MEDIA: $pkg 无可启动入口，忽略封面点击")
                    }
                }
            } else {
                // INVISIBLE, not GONE: keeps the layout from reflowing.
                cover.visibility = View.INVISIBLE
                // Clearing the listener keeps a tap on the blank cover from launching anything.
                cover.setOnClickListener(null)
            }
        }
        // Self-refresh once a second while playing; cancel before reposting so
        // ticks don't stack.
        if (MediaSessionsState.nowPlaying?.playing == true) {
            tickHandler.removeCallbacks(mediaTick)
            tickHandler.postDelayed(mediaTick, 1000)
        } else {
            tickHandler.removeCallbacks(mediaTick)
        }
    }

    /**
     * Looks the pager up by id because it can run before the pager field is assigned.
     */
    private fun applyDashboardMode(dashboard: Boolean) {
        val pager = findViewById<ViewPager2>(R.id.gridPager)
        if (dashboard && pager.currentItem != 0) {
            pager.setCurrentItem(0, false)
        }
        if (!dashboard && pager.currentItem == 0) {
            // Page 1 exists once reload has built the pages.
            pager.setCurrentItem(1, false)
        }
    }

    /** Sends a media key as down + up. */
    private fun dispatchMediaKey(keyCode: Int) {
        // Sends the key through AudioManager, which routes it to the active media session.
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * Undoes the onCreate registrations and stops the media tick before the activity goes away.
     */
    override fun onDestroy() {
        if (current === this) current = null
        tickHandler.removeCallbacks(mediaTick)
        WallpaperStore.removeListener(wallpaperListener)
        VirtualLauncher.removeDashboardListener(dashboardListener)
        VirtualLauncher.removeMapLayoutListener(mapLayoutListener)
        VirtualLauncher.removePinnedCardListener(pinnedCardListener)
        VirtualLauncher.removeDashSplitListener(dashSplitListener)
        VirtualLauncher.removeOemListener(oemListener)
        MediaSessionsState.removeListener(mediaStateListener)
        DockPrefs.removeListener(dockPrefsListener)
        WallpaperStore.removeCanvasReadyListener(canvasReadyListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // No-op by design.
    }

    // ---- adapter ----------------------------------------------------------
    private inner class PageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every page, including page 0, is one adapter item.
         */
        override fun getItemCount() = pages.size

        // 0 = dashboard page, 1 = app grid page.
        override fun getItemViewType(position: Int): Int =
            if (pages.getOrNull(position)?.firstOrNull() is Cell.Dashboard) 0
            else 1

        /**
         * The dashboard container holds the panel at child 0 and the split handle at child 1;
         * bindSplitHandle finds the handle by that index.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == 0) {
                // Dashboard panel plus its split handle.
                val container = FrameLayout(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                val card = layoutInflater.inflate(R.layout.view_dashboard, container, false)
                container.addView(card)
                container.addView(DashSplitHandle(parent.context))
                return DashboardHolder(container, card)
            }
            // rowCount is taken from rows when the holder is created.
            val view = layoutInflater.inflate(R.layout.item_grid_page, parent, false) as GridLayout
            view.columnCount = COLUMNS
            view.rowCount = rows
            return PageHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is DashboardHolder -> holder.bind()
                is PageHolder -> holder.bind(position)
            }
        }
    }

    /**
     * Holds the dashboard container as its item view, with the inflated panel kept separately in
     * panel.
     */
    inner class DashboardHolder(container: View, val panel: View) :
        RecyclerView.ViewHolder(container) {

        private var handle: DashSplitHandle? = null

        fun bind() {
            // Points the activity's card-updating methods at this holder's panel.
            dashboardView = panel
            panel.visibility = if (VirtualLauncher.pinnedCardActive) View.GONE else View.VISIBLE
            val sc = VirtualLauncher.gridScale()
            val padPx = (16 * sc).toInt()
            // The margin along the split axis is only a starting value; layoutSplit overwrites
            // topMargin (dock at bottom) or leftMargin (side dock).
            panel.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                if (VirtualLauncher.dockAtBottom) {
                    leftMargin = padPx; rightMargin = padPx; topMargin = padPx; bottomMargin = padPx
                } else {
                    topMargin = padPx; rightMargin = padPx; bottomMargin = padPx
                }
            }
            // The panel clips to its rounded corners.
            panel.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    // The corner radius equals the scaled padding, for example 8 px at scale 0.5.
                    outline.setRoundRect(0, 0, view.width, view.height, padPx.toFloat())
                }
            }
            panel.clipToOutline = true

            panel.findViewById<ImageView>(R.id.dashPrev)
                .setOnClickListener { dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS) }
            panel.findViewById<ImageView>(R.id.dashNext)
                .setOnClickListener { dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT) }
            // Sends play or pause according to the last known state, not a toggle key.
            panel.findViewById<ImageView>(R.id.dashPlayPause).setOnClickListener {
                // Optimistic flip, then resync with the session after 400 ms.
                val np = MediaSessionsState.nowPlaying
                val playing = np?.playing == true
                dispatchMediaKey(if (playing) KeyEvent.KEYCODE_MEDIA_PAUSE
                else KeyEvent.KEYCODE_MEDIA_PLAY)
                MediaSessionsState.publish(
                    np?.copy(playing = !playing)
                        ?: MediaSessionsState.NowPlaying(null, null, !playing))
                panel.postDelayed({ MediaSessionsState.requestResync() }, 400)
            }
            // The split is placed before the content is rendered. refreshDashWallpaper then reads
            // the music start for its crop window.
            bindSplitHandle(sc)
            applyDashCardChrome()
            renderMediaCard()
            refreshDashWallpaper()
        }

        /** Wires the split handle (the container's second child) to the
         *  divider and places panel and handle for the current split. */
        private fun bindSplitHandle(sc: Float) {
            // Returns without wiring anything if the container does not have a DashSplitHandle at
            // index 1.
            val container = itemView as? FrameLayout
            val hostHandle = container?.getChildAt(1) as? DashSplitHandle
                ?: return
            handle = hostHandle
            // In fixed mode the handle is hidden and not draggable.
            val fixed = DashSplitPrefs.fixedMode(this@GridActivity)
            hostHandle.visibility = if (fixed) View.GONE else View.VISIBLE
            // Only the most recently bound holder answers the dashSplitListener.
            dashSplitRelayout = { layoutSplit(VirtualLauncher.dashHandleCenterScreen(), sc) }
            val atBottom = VirtualLauncher.dockAtBottom
            // The band is 60 × sc thick: a full-width strip with the dock at bottom, otherwise a
            // full-height column. For example, sc 0.5 gives 30 px.
            val bandPx = (60f * sc).toInt()
            hostHandle.layoutParams = FrameLayout.LayoutParams(
                if (atBottom) ViewGroup.LayoutParams.MATCH_PARENT else bandPx,
                if (atBottom) bandPx else ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // While dragging, the layout follows the raw edge and VirtualLauncher gets a preview.
            // On release, the layout uses the edge returned by the commit call, which may differ
            // from the dragged one.
            if (!fixed) hostHandle.configure(atBottom) { edge, released ->
                if (released) {
                    layoutSplit(VirtualLauncher.commitDashSplitScreen(edge), sc)
                } else {
                    layoutSplit(edge, sc)
                    VirtualLauncher.previewDashSplitScreen(edge)
                }
            }
            // Initial placement from the divider position stored in VirtualLauncher.
            layoutSplit(VirtualLauncher.dashHandleCenterScreen(), sc)
        }

        /** Panel + handle placement for divider [edgeScreen]: the panel starts
         *  half a gap past it, the handle band is centered on it. A negative
         *  value means the middle of the app area. */
        private fun layoutSplit(edgeScreen: Float, sc: Float) {
            // With the dock at bottom the split runs top to bottom, so it moves top margins;
            // otherwise it moves left margins.
            val vertical = VirtualLauncher.dockAtBottom
            val edge = if (edgeScreen >= 0f) edgeScreen
                else (if (vertical) VirtualLauncher.appAreaHeight else VirtualLauncher.appAreaWidth) / 2f * sc
            // Example with the dock at bottom: edge 300, gap 20 and sc 0.5 give halfPx 5 and a
            // band of 30, so the panel topMargin is 305 and the handle topMargin is 285. A
            // negative edge with appAreaHeight 600 becomes 600 / 2 × 0.5 = 150.
            val halfPx = VirtualLauncher.dashMiddleGapPx() / 2f * sc
            val bandPx = 60f * sc
            (panel.layoutParams as? FrameLayout.LayoutParams)?.apply {
                if (vertical) topMargin = (edge + halfPx).toInt() else leftMargin = (edge + halfPx).toInt()
            }
            (handle?.layoutParams as? FrameLayout.LayoutParams)?.apply {
                if (vertical) topMargin = (edge - bandPx / 2).toInt() else leftMargin = (edge - bandPx / 2).toInt()
            }
            // The margins were changed in place, so both views must ask for a new layout.
            handle?.requestLayout()
            panel.requestLayout()
        }
    }

    private inner class PageHolder(private val grid: GridLayout) :
        RecyclerView.ViewHolder(grid) {

        /**
         * Rebuilds the tiles from scratch on each bind, so a recycled grid keeps no stale cells.
         */
        fun bind(page: Int) {
            grid.removeAllViews()
            for (cell in pages[page]) {
                val tile = layoutInflater.inflate(R.layout.item_app_cell, grid, false)
                val icon = tile.findViewById<ImageView>(R.id.cellIcon)
                icon.layoutParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
                val label = tile.findViewById<TextView>(R.id.cellLabel)

                when (cell) {
                    // A dashboard cell never appears on a grid page, so there is nothing to draw.
                    Cell.Dashboard -> Unit
                    Cell.Pinned -> {
                        icon.setImageResource(R.drawable.ic_app_settings)
                        label.text = getString(R.string.car_settings)
                        tile.setOnClickListener { openSettings() }
                    }
                    Cell.Oem -> {
                        val block = VirtualLauncher.oemBlock
                        // Uses the rounded OEM icon when one is present, otherwise a generic grid
                        // icon. The label is empty when there is no OEM block.
                        block?.icon?.let {
                            icon.setImageBitmap(
                                AppIcons.rounded(BitmapDrawable(resources, it), iconSizePx))
                        } ?: run { icon.setImageResource(R.drawable.ic_menu_grid) }
                        label.text = block?.label ?: ""
                        tile.setOnClickListener {
                            SessionController.requestCarUi()
                        }
                    }
                    is Cell.App -> {
                        // AppIcons.rounded scales the icon to the same square size as the icon
                        // view.
                        icon.setImageBitmap(AppIcons.rounded(cell.entry.icon, iconSizePx))
                        label.text = cell.entry.label
                        tile.setOnClickListener {
                            Bg.run("launch-app") { VirtualLauncher.launchApp(cell.entry.component) }
                        }
                    }
                }

                // Focusable for key navigation, but touch does not move focus, so tapping leaves
                // no ring behind.
                tile.isFocusable = true
                tile.isFocusableInTouchMode = false
                // Foreground, so the focus ring draws over the icon.
                tile.foreground = ContextCompat.getDrawable(
                    this@GridActivity, R.drawable.focus_ring)

                // Every tile takes the full computed cell size, so a page fills the same grid
                // whatever its label lengths.
                val lp = GridLayout.LayoutParams().apply {
                    width = cellWidthPx
                    height = cellHeightPx
                }
                grid.addView(tile, lp)
            }
        }
    }

    companion object {
        /** The live grid activity, or null. */
        @Volatile
        var current: GridActivity? = null

        const val COLUMNS = 4
        const val ROWS_MIN = 3
        const val ROWS_MAX = 6

        /** Cell height:width. */
        const val CELL_HEIGHT_RATIO = 1.25f
    }
}
