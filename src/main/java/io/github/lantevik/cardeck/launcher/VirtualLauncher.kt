/*
 * Runs the car screen as virtual displays: dock, grid, app, and optional map and pinned card. It
 * lays them out in stream pixels and gives a DualDisplayComposer a scene of their layers. attach
 * builds the layout and displays under lock, then starts activities outside it. Mode setters
 * change volatile flags, resize displays through repoint and rebuild the scene with recompose.
 * Touch and UI code read those flags through hit tests, scale getters and display ids. detach ends
 * a session; markRetained keeps the displays for a snapshot that a later process can adopt.
 */
package io.github.lantevik.cardeck.launcher

import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.icu.text.Transliterator
import android.view.Display
import android.view.Surface
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.render.CARD_MARGIN_PX
import io.github.lantevik.cardeck.render.DASH_GAP_PX
import io.github.lantevik.cardeck.render.DASH_HANDLE_TOUCH_PX
import io.github.lantevik.cardeck.render.DualDisplayComposer
import io.github.lantevik.cardeck.render.OverlayCard
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.VirtualDeviceRoute
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.math.min

/**
 * De-dupe launcher candidates: keeps first-seen order and removes our own launcher package.
 */
fun dedupeLauncherPackages(candidates: List<String>, selfPackage: String): List<String> {
    // HashSet.add returns false for a repeat, so only the first occurrence survives. For example,
    // ["a", self, "b", "a"] gives ["a", "b"].
    val seen = HashSet<String>(candidates.size)
    val out = ArrayList<String>()
    for (pkg in candidates) {
        if (pkg == selfPackage) continue
        if (seen.add(pkg)) out.add(pkg)
    }
    return out
}

/**
 * The car-side launcher: the dock, grid, app, map and pinned virtual displays, the compositor that
 * draws them into the stream, and the launcher state that the car activities and TouchRouter read.
 * Geometry is in stream pixels; the app area is right of a side dock or above a bottom dock.
 */
object VirtualLauncher {
    data class AppEntry(val component: ComponentName, val label: String, val icon: Drawable)

    /** The car maker's tile on the grid. */
    data class OemBlock(val label: String?, val icon: Bitmap?)

    /** Map apps in priority order (car editions first). */
    val MAP_PACKAGES_PRIORITY = listOf(
        "com.autonavi.amapauto", "com.baidu.naviauto", "com.autonavi.minimap",
        "com.baidu.BaiduMap", "com.tencent.map",
    )

    /**
     * Fallback log target, used whenever no session log from attach is set.
     */
    @Volatile var logSink: ((String) -> Unit)? = null

    /** One virtual display: app-side when [local] is set, else owned by the Shizuku user service. */
    private class CarDisplay(val id: Int, val local: VirtualDisplay?, var width: Int, var height: Int, var dpi: Int) {
        /**
         * Layer whose surface the display renders into. It is null after unhook or release, and
         * repoint treats null as needing a new layer.
         */
        var layer: DualDisplayComposer.Layer? = null
    }

    /**
     * Guards display creation, resizing and scene rebuilds in createDisplays, detach, setSplit,
     * applyDashCardChanged and markRetained.
     */
    private val lock = Any()
    @Volatile private var context: Context? = null
    @Volatile private var sessionLog: ((String) -> Unit)? = null
    @Volatile private var composer: DualDisplayComposer? = null
    @Volatile private var dock: CarDisplay? = null
    @Volatile private var grid: CarDisplay? = null
    @Volatile private var app: CarDisplay? = null
    @Volatile private var map: CarDisplay? = null
    @Volatile private var pinned: CarDisplay? = null

    /**
     * Each id is -1 while that display does not exist.
     */
    val appDisplayId: Int get() = app?.id ?: -1
    val dockDisplayId: Int get() = dock?.id ?: -1
    val mapDisplayId: Int get() = map?.id ?: -1
    val gridDisplayId: Int get() = grid?.id ?: -1
    val pinnedDisplayId: Int get() = pinned?.id ?: -1

    // ---- geometry ----
    @Volatile var streamWidthPx = 0; private set
    @Volatile var streamHeightPx = 0; private set
    @Volatile var dockAtBottom = false; private set
    @Volatile var dockWidthPx = 0; private set
    @Volatile var dockHeightPx = 0; private set
    @Volatile var appHeightPx = 0; private set
    @Volatile var appAreaWidth = 0; private set
    @Volatile var appAreaHeight = 0; private set
    @Volatile var mapTileWidth = 0; private set
    @Volatile var mapTileHeight = 0; private set
    /**
     * Left edge of the app area in stream px; it equals the dock thickness with a side dock and 0
     * with a bottom dock.
     */
    @Volatile private var appLeft = 0
    /**
     * Size laid out into: the safe area's right/bottom edge scaled to the stream, or the whole
     * stream.
     */
    @Volatile private var layoutWidth = 0
    @Volatile private var layoutHeight = 0
    @Volatile private var densityDpi = 0
    // Card content rects (stream px): map left/top of the divider, pinned card after it.
    @Volatile private var mapTile = RectF()
    @Volatile private var pinnedCard = RectF()
    @Volatile private var safeArea: Rect? = null
    @Volatile private var safeAreaDrawOutside = false
    @Volatile private var streamFps = DisplayPrefs.FPS_DEFAULT
    /**
     * Where the divider sits along the split axis, as a fraction of the app area; setSplit clamps
     * it to 0.2..0.8.
     */
    @Volatile private var splitFraction = DashSplitPrefs.FIXED_FRACTION_DEFAULT
    @Volatile private var fixedSplit = false

    // ---- modes ----
    @Volatile var dashboardMode = false; private set
    /**
     * Pager offset, 0 to 1. recompose shifts the tiles left by this fraction of the app area
     * width.
     */
    @Volatile var tileSlideFraction = 0f; private set
    /**
     * Keeps the tiles drawn even when dashboardMode is off; setDashboard sets it to match.
     */
    @Volatile private var mapTileShown = false
    // An app launched on the app display is in front (else the grid is).
    @Volatile private var appInFront = false
    /**
     * Set by refreshFrozen when the map app is no longer on top of its display; pullBackMapApp and
     * launchApp clear it.
     */
    @Volatile var mapFrozen = false; private set
    @Volatile var pinnedFrozen = false; private set
    @Volatile var pinnedFullscreen = false; private set
    @Volatile var pinnedComponent: ComponentName? = null; private set
    @Volatile private var mapComponent: ComponentName? = null
    /**
     * A configured pinned app only counts once its display exists.
     */
    val pinnedCardActive: Boolean get() = pinnedComponent != null && pinned != null

    /** Map over the whole app area; the map display is resized to match. */
    @Volatile var mapFullscreen = false
        set(value) {
            if (field == value) return
            field = value
            // recompose draws a fullscreen map before anything else, so the front app is dropped
            // and pinned fullscreen is turned off.
            if (value) { appInFront = false; setPinnedFullscreen(false) }
            // Resizes the map display to the app area or back to the tile, but only while a
            // composer is running.
            synchronized(lock) { fitMapDisplay(); recompose() }
            fire1(mapLayoutListeners, value)
            // Only switching to fullscreen schedules a letterbox probe.
            if (value) probeLetterbox("地图全屏")
        }

    @Volatile var oemBlock: OemBlock? = null
        set(value) { field = value; fire(oemListeners) }

    /** Drawn by the compositor on top of everything (the letterbox hint card). */
    @Volatile var overlayCard: OverlayCard? = null

    // ---- listeners ----
    private val dashboardListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val mapLayoutListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val oemListeners = CopyOnWriteArrayList<() -> Unit>()
    private val dashSplitListeners = CopyOnWriteArrayList<() -> Unit>()
    private val pinnedCardListeners = CopyOnWriteArrayList<() -> Unit>()
    private val runningAppsListeners = CopyOnWriteArrayList<() -> Unit>()
    fun addDashboardListener(l: (Boolean) -> Unit) { dashboardListeners.add(l) }
    fun removeDashboardListener(l: (Boolean) -> Unit) { dashboardListeners.remove(l) }
    fun addMapLayoutListener(l: (Boolean) -> Unit) { mapLayoutListeners.add(l) }
    fun removeMapLayoutListener(l: (Boolean) -> Unit) { mapLayoutListeners.remove(l) }
    fun addOemListener(l: () -> Unit) { oemListeners.add(l) }
    fun removeOemListener(l: () -> Unit) { oemListeners.remove(l) }
    fun addDashSplitListener(l: () -> Unit) { dashSplitListeners.add(l) }
    fun removeDashSplitListener(l: () -> Unit) { dashSplitListeners.remove(l) }
    fun addPinnedCardListener(l: () -> Unit) { pinnedCardListeners.add(l) }
    fun removePinnedCardListener(l: () -> Unit) { pinnedCardListeners.remove(l) }
    fun addRunningAppsListener(l: () -> Unit) { runningAppsListeners.add(l) }
    fun removeRunningAppsListener(l: () -> Unit) { runningAppsListeners.remove(l) }
    /**
     * Each listener runs in runCatching, so one that throws does not stop the rest. The
     * copy-on-write lists also allow adding or removing listeners during a fire.
     */
    private fun fire(list: List<() -> Unit>) = list.forEach { runCatching { it() } }
    private fun fire1(list: List<(Boolean) -> Unit>, value: Boolean) = list.forEach { runCatching { it(value) } }

    /**
     * The session log given to attach takes priority over logSink.
     */
    private fun log(msg: String) { (sessionLog ?: logSink)?.invoke(msg) }

    fun appContext(): Context? = context

    // ---- session ----
    fun setSafeAreaRect(rect: Rect?) { safeArea = rect }
    fun setSafeAreaDrawOutside(b: Boolean) { safeAreaDrawOutside = b }

    fun setStreamFps(fps: Int) {
        // Applied to the running composer at once. The next attach reads the rate from
        // DisplayPrefs again and overrides this value.
        streamFps = fps
        composer?.fps = fps
    }

    /**
     * Lays out the car screen on a [width]×[height] stream, creates (or re-points retained)
     * displays, composes them into [surface] and starts the dock, grid, map and pinned card.
     */
    fun attach(context: Context, surface: Surface, width: Int, height: Int, densityDpi: Int, log: (String) -> Unit): Boolean {
        // Only the application context is stored, so the kept reference does not tie this object
        // to any one activity.
        val ctx = context.applicationContext
        if (!createDisplays(ctx, surface, width, height, densityDpi, log)) return false
        // Launches run outside the lock: shell starts may take seconds.
        startOn(ctx, ComponentName(ctx, DockActivity::class.java), dock)
        // Without a grid display, the grid activity goes onto the app display.
        startOn(ctx, ComponentName(ctx, GridActivity::class.java), grid ?: app)
        startMap(ctx)
        // pinnedComponent stays null unless the pinned display exists and the start succeeds, so
        // recompose and pinnedCardRouteOrigin ignore the card otherwise.
        pinnedComponent = DashCardPrefs.resolve(ctx)?.takeIf { pinned != null && startOn(ctx, it, pinned) }
        recompose()
        LetterboxHintController.resetSession()
        // Runs in the background with a 4 s shell timeout, so attach does not wait for it.
        Bg.run("letterbox-style") { Shell.exec("cmd window set-letterbox-style --aspectRatio 1.05", 4000L) }
        // Takes a new sequence number, which ends any freeze-watch loop left from an earlier
        // session.
        startFreezeWatch()
        log("LAUNCHER: 挂接 ${width}x$height dock=$dockDisplayId grid=$gridDisplayId app=$appDisplayId " +
            "map=$mapDisplayId pinned=$pinnedDisplayId（${if (dock?.local == null) "Shizuku" else "应用侧"}）")
        // createDisplays set dashboardMode without firing listeners, so they are told here.
        fire1(dashboardListeners, true)
        fire(pinnedCardListeners)
        fire(runningAppsListeners)
        return true
    }

    private fun createDisplays(ctx: Context, surface: Surface, width: Int, height: Int, densityDpi: Int, log: (String) -> Unit): Boolean = synchronized(lock) {
        this.context = ctx
        sessionLog = log
        // A second attach stops the previous composer before anything else is rebuilt.
        composer?.stop()
        composer = null
        streamWidthPx = width
        streamHeightPx = height
        this.densityDpi = densityDpi
        streamFps = DisplayPrefs.fps(ctx)
        // The safe area comes in receiver px; the stream is the receiver × scalePercent.
        val scale = DisplayPrefs.scalePercent(ctx) / 100f
        val safe = safeArea?.takeIf { !safeAreaDrawOutside }
        layoutWidth = safe?.let { (it.right * scale).toInt().coerceIn(1, width) } ?: width
        layoutHeight = safe?.let { (it.bottom * scale).toInt().coerceIn(1, height) } ?: height
        // A portrait layout puts the dock at the bottom; a square or landscape layout puts it at
        // the side.
        dockAtBottom = layoutHeight > layoutWidth
        // 22% of the short side, scaled by the dock preference. For example, 1920x720 at 100%
        // gives 158 px and at 50% gives 79 px, never below 1.
        val dockThickness = (min(layoutWidth, layoutHeight) * 0.22f * DockPrefs.widthPercent(ctx) / 100f).toInt().coerceAtLeast(1)
        fixedSplit = DashSplitPrefs.fixedMode(ctx)
        splitFraction = if (fixedSplit) DashSplitPrefs.fixedFraction(ctx) else DashSplitPrefs.freeFraction(ctx)
        // Bottom dock: the app area is full width and shorter by the dock. Side dock: the app area
        // starts after the dock and is full height.
        if (dockAtBottom) {
            dockWidthPx = layoutWidth; dockHeightPx = dockThickness; appLeft = 0
            appAreaWidth = layoutWidth; appHeightPx = layoutHeight - dockThickness
        } else {
            dockWidthPx = dockThickness; dockHeightPx = layoutHeight; appLeft = dockThickness
            appAreaWidth = layoutWidth - dockThickness; appHeightPx = layoutHeight
        }
        appAreaHeight = appHeightPx
        // layoutTiles needs the app area size and splitFraction, which are set just above.
        layoutTiles()
        dashboardMode = true
        appInFront = false
        mapTileShown = false
        tileSlideFraction = 0f
        // The setter's resize and recompose do nothing here because composer is null, but its
        // listeners still fire if the value was true.
        mapFullscreen = false
        pinnedFullscreen = false
        mapFrozen = false
        pinnedFrozen = false

        // The map display only exists when a default map resolves; otherwise any retained one is
        // released.
        mapComponent = DefaultMapPrefs.resolve(ctx)
        val candidate = DashCardPrefs.resolve(ctx)
        // Cleared until attach has actually started the pinned app.
        pinnedComponent = null
        val trusted = VirtualDeviceRoute.trustedFlagCandidates
        // Retained displays are repointed to the new size; only the dock uses its own flag
        // candidates.
        dock = ensureDisplay(ctx, dock, "CarPlayDock", dockRect(), densityDpi, VirtualDeviceRoute.dockFlagCandidates)
        grid = ensureDisplay(ctx, grid, "CarPlayAppHi", appRect(), densityDpi, trusted)
        // Grid and app share the app area size, but the grid uses the stream density and the app
        // uses the density from DisplayPrefs.
        app = ensureDisplay(ctx, app, "CarPlayApp", appRect(), DisplayPrefs.appDisplayBaseline(ctx), trusted)
        map = if (mapComponent != null) ensureDisplay(ctx, map, "CarPlayMap", mapRect(), DisplayPrefs.mapDisplayBaseline(ctx), trusted)
            else { map?.let { release(it) }; null }
        pinned = if (candidate != null) ensureDisplay(ctx, pinned, "CarPlayAppPinned", pinnedRect(), DisplayPrefs.pinnedDisplayBaseline(ctx), trusted)
            else { pinned?.let { release(it) }; null }
        // Dock and app are required, while grid, map and pinned are optional. A failure releases
        // whatever was made and leaves every display field null.
        if (dock == null || app == null) {
            log("LAUNCHER: 虚拟屏创建失败（dock=$dockDisplayId app=$appDisplayId）")
            releaseAll(listOfNotNull(dock, grid, app, map, pinned))
            dock = null; grid = null; app = null; map = null; pinned = null
            return false
        }
        // overlayCard is passed as a lambda, so the composer reads whatever the field holds each
        // time it calls it.
        composer = DualDisplayComposer(surface, streamFps, log) { overlayCard }
        // The scene is set before start, so it exists before drawing begins.
        recompose()
        composer?.start()
        true
    }

    /** Ends the session: the car's apps go back to the phone and the displays are released. */
    fun detach() = synchronized(lock) {
        composer?.stop()
        composer = null
        // The fields are cleared first, so the id getters report -1 while release is still
        // running.
        val displays = listOfNotNull(dock, grid, app, map, pinned)
        dock = null; grid = null; app = null; map = null; pinned = null
        // runningApps is copied and cleared under its own lock, then the map and pinned apps are
        // added to the list to move back.
        val apps = synchronized(runningApps) { runningApps.toList().also { runningApps.clear() } } +
            listOfNotNull(mapComponent, pinnedComponent)
        mapComponent = null
        pinnedComponent = null
        overlayCard = null
        dashboardMode = false
        appInFront = false
        pinnedFullscreen = false
        mapFullscreen = false
        mapFrozen = false
        pinnedFrozen = false
        tileSlideFraction = 0f
        // Bumping the sequence ends the freeze-watch loop after its current sleep.
        watchSeq++
        LetterboxHintController.resetSession()
        // No displays means no session was attached, so car activities and listeners are left
        // alone.
        if (displays.isEmpty()) return@synchronized
        // The car's own activities must not follow their displays' content to the phone.
        listOfNotNull<Activity>(GridActivity.current, DockActivity.current,
            SettingsActivity.current?.takeIf { runCatching { it.display?.displayId }.getOrNull() != Display.DEFAULT_DISPLAY },
        ).forEach { a -> a.runOnUiThread { a.finishAndRemoveTask() } }
        fire1(dashboardListeners, false)
        fire(pinnedCardListeners)
        fire(runningAppsListeners)
        // With any service display, the apps are started on the default display in the background,
        // each at most once. Only then are the displays released. App-side-only sessions release
        // at once.
        if (displays.any { it.local == null }) {
            // Service displays may destroy their content on release: start the apps on the phone first.
            Bg.run("launcher-detach") {
                apps.distinct().forEach { Shell.exec(amStart(it, Display.DEFAULT_DISPLAY), 8000L) }
                releaseAll(displays)
            }
        } else {
            releaseAll(displays)
        }
    }

    private fun releaseAll(displays: List<CarDisplay>) {
        displays.forEach { release(it) }
        // The log line reports how many displays were passed in.
        if (displays.isNotEmpty()) log("LAUNCHER: 已释放 ${displays.size} 个虚拟屏")
    }

    // ---- displays ----
    private fun ensureDisplay(ctx: Context, existing: CarDisplay?, name: String, rect: RectF, dpi: Int, flags: List<Int>): CarDisplay? {
        // Sizes are floored to whole pixels, with a minimum of 1.
        val w = rect.width().toInt().coerceAtLeast(1)
        val h = rect.height().toInt().coerceAtLeast(1)
        if (existing != null) {
            // An existing display is reused when repoint succeeds; otherwise it is released and a
            // new one is made.
            if (repoint(existing, w, h, dpi)) return existing
            release(existing)
        }
        val layer = DualDisplayComposer.Layer(w, h)
        // Service path: each flag set is tried in order and the first id of 0 or more wins; a
        // throwing call counts as -1. If all fail, an app-side display is tried next.
        CarInputClient.service?.let { svc ->
            for (f in flags) {
                val id = runCatching { svc.createDisplay(name, w, h, dpi, layer.surface, f) }.getOrDefault(-1)
                if (id >= 0) return CarDisplay(id, null, w, h, dpi).also { it.layer = layer }
            }
            log("LAUNCHER: UserService 创建 $name 失败——回退应用侧 PUBLIC 屏")
        }
        val vd = runCatching {
            ctx.getSystemService(DisplayManager::class.java).createVirtualDisplay(
                name, w, h, dpi, layer.surface, VirtualDeviceRoute.FLAG_PUBLIC or VirtualDeviceRoute.FLAG_OWN_CONTENT_ONLY,
            )
        }.onFailure { log("LAUNCHER: 创建 $name 失败 ${it.message}") }.getOrNull()
        // Closing the layer keeps a failed creation from leaving its surface behind.
        if (vd == null) { layer.close(); return null }
        return CarDisplay(vd.display.displayId, vd, w, h, dpi).also { it.layer = layer }
    }

    /** Gives [d] a new w×h layer: a resize, or a retained display's new session. */
    private fun repoint(d: CarDisplay, w: Int, h: Int, dpi: Int): Boolean {
        // An unchanged size and dpi with a live layer needs no work. Displays adopted from a
        // snapshot have size 0 and no layer, so they are always repointed.
        if (d.layer != null && d.width == w && d.height == h && d.dpi == dpi) return true
        // The new layer is built before the switch, and the old one is closed only after success.
        // A failed resize therefore leaves the display on its old layer.
        val layer = DualDisplayComposer.Layer(w, h)
        val ok = runCatching {
            val local = d.local
            if (local != null) {
                local.surface = layer.surface
                local.resize(w, h, dpi)
            } else {
                // error() throws inside runCatching, so a missing service counts as a failed
                // repoint.
                val svc = CarInputClient.service ?: error("UserService 未就绪")
                svc.setDisplaySurface(d.id, layer.surface)
                svc.resizeDisplay(d.id, w, h, dpi)
            }
        }.onFailure { log("LAUNCHER: display ${d.id} 调整失败 ${it.message}") }.isSuccess
        if (!ok) { layer.close(); return false }
        d.layer?.close()
        d.layer = layer
        d.width = w; d.height = h; d.dpi = dpi
        return true
    }

    /**
     * Detaches the surface but keeps the display, so its apps stay running for retention.
     */
    private fun unhook(d: CarDisplay) {
        runCatching {
            val local = d.local
            if (local != null) local.surface = null else CarInputClient.service?.setDisplaySurface(d.id, null)
        }
        d.layer?.close()
        d.layer = null
    }

    /**
     * Destroys the display itself, unlike unhook.
     */
    private fun release(d: CarDisplay) {
        runCatching {
            val local = d.local
            if (local != null) local.release() else CarInputClient.service?.releaseDisplay(d.id)
        }
        d.layer?.close()
        d.layer = null
    }

    private fun amStart(component: ComponentName, displayId: Int) =
        "am start -a android.intent.action.MAIN -c android.intent.category.LAUNCHER " +
            "-n ${component.flattenToShortString()} --display $displayId -f 0x10000000"

    /** Starts [component] on [display]: over the shell for service displays, else directly. */
    private fun startOn(ctx: Context, component: ComponentName, display: CarDisplay?): Boolean {
        // Service displays are started through the shell, and success needs ok output without
        // "Error". A failed shell start, and any app-side display, use startActivity with the
        // launch display id.
        val d = display ?: return false
        if (d.local == null) {
            val r = Shell.exec(amStart(component, d.id), 8000L)
            if (r.ok && !r.output.contains("Error")) return true
            log("LAUNCHER: am start ${component.flattenToShortString()} 失败 ${r.output.take(120)}")
        }
        return runCatching {
            ctx.startActivity(
                Intent.makeMainActivity(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ActivityOptions.makeBasic().setLaunchDisplayId(d.id).toBundle(),
            )
        }.onFailure { log("LAUNCHER: 启动 ${component.flattenToShortString()} 失败 ${it.message}") }.isSuccess
    }

    /** The default map on the map display: its car main activity first, then the launcher one. */
    private fun startMap(ctx: Context): Boolean {
        val c = mapComponent ?: return false
        // any stops at the first candidate that parses and starts.
        return mapLaunchCandidates(c).any { cand -> ComponentName.unflattenFromString(cand)?.let { startOn(ctx, it, map) } == true }
    }

    private fun probeLetterbox(reason: String) {
        // Nothing happens before attach has stored a context; the probe targets the display
        // currently shown in the app area.
        context?.let { LetterboxHintController.scheduleProbe(it, reason, activeAppDisplayId()) }
    }

    // ---- layout and composition ----
    private fun appRect() = RectF(appLeft.toFloat(), 0f, (appLeft + appAreaWidth).toFloat(), appAreaHeight.toFloat())
    /**
     * A bottom dock sits below the app area; a side dock sits at the origin, left of it.
     */
    private fun dockRect() = if (dockAtBottom) RectF(0f, appHeightPx.toFloat(), dockWidthPx.toFloat(), (appHeightPx + dockHeightPx).toFloat())
        else RectF(0f, 0f, dockWidthPx.toFloat(), dockHeightPx.toFloat())
    private fun mapRect() = if (mapFullscreen) appRect() else mapTile
    private fun pinnedRect() = if (pinnedFullscreen) appRect() else pinnedCard

    /**
     * The split runs along the height with a bottom dock and along the width with a side dock.
     */
    private fun splitAxis() = (if (dockAtBottom) appAreaHeight else appAreaWidth).toFloat()
    /**
     * Truncated to whole pixels and measured from the app area's start. For example, an axis of
     * 1500 at 0.5 gives 750.
     */
    private fun splitEdge() = (splitAxis() * splitFraction).toInt().toFloat()

    /** Map card up to half a gap before the divider, pinned card from half a gap after it. */
    private fun layoutTiles() {
        // For example, a side dock with appLeft 300, edge 810 and gap g: the map spans 300+m to
        // 1110-g/2, and the pinned card spans 1110+g/2 to the right edge minus m.
        val m = CARD_MARGIN_PX.toFloat()
        val half = DASH_GAP_PX / 2
        val edge = splitEdge()
        val left = appLeft.toFloat()
        val right = (appLeft + appAreaWidth).toFloat()
        val bottom = appAreaHeight.toFloat()
        if (dockAtBottom) {
            mapTile = RectF(m, m, right - m, edge - half)
            pinnedCard = RectF(m, edge + half, right - m, bottom - m)
            // With a bottom dock appLeft is 0, so the tiles start at m without adding left.
            mapTileWidth = mapTile.width().toInt()
        } else {
            mapTile = RectF(left + m, m, left + edge - half, bottom - m)
            pinnedCard = RectF(left + edge + half, m, right - m, bottom - m)
            // Side dock: the map's touch band starts at the app area's edge.
            mapTileWidth = edge.toInt()
        }
        // The tile height is used by the bottom-dock branch of mapTileHit.
        mapTileHeight = mapTile.height().toInt()
    }

    private fun fitMapDisplay() {
        val d = map ?: return
        // Only while a composer runs; the dpi is kept and only the size follows mapRect.
        if (composer != null) mapRect().let { repoint(d, it.width().toInt().coerceAtLeast(1), it.height().toInt().coerceAtLeast(1), d.dpi) }
    }

    private fun fitPinnedDisplay() {
        val d = pinned ?: return
        if (composer != null) pinnedRect().let { repoint(d, it.width().toInt().coerceAtLeast(1), it.height().toInt().coerceAtLeast(1), d.dpi) }
    }

    private fun setPinnedFullscreen(value: Boolean) {
        // Unchanged values skip the resize and recompose.
        if (pinnedFullscreen == value) return
        pinnedFullscreen = value
        synchronized(lock) { fitPinnedDisplay(); recompose() }
    }

    /** Hands the compositor the current draw list. */
    private fun recompose() {
        // Without a composer, for example before attach or after detach or markRetained, the scene
        // is not rebuilt.
        val c = composer ?: return
        val pieces = ArrayList<DualDisplayComposer.Piece>()
        val area = appRect()
        fun add(d: CarDisplay?, dst: RectF, clip: RectF? = null) {
            // Displays with no layer (unhooked or adopted) are skipped rather than drawn.
            d?.layer?.let { pieces.add(DualDisplayComposer.Piece(it, dst, clip)) }
        }
        when {
            mapFullscreen && map != null -> add(map, area)
            pinnedFullscreen && pinned != null -> add(pinned, area)
            appInFront -> add(app, area)
            else -> {
                add(grid ?: app, area)
                if (dashboardMode || mapTileShown) {
                    // The tiles ride along with the pager while it leaves page 0.
                    val dx = -tileSlideFraction * appAreaWidth
                    add(map, RectF(mapTile).apply { offset(dx, 0f) }, area)
                    if (pinnedComponent != null) add(pinned, RectF(pinnedCard).apply { offset(dx, 0f) }, area)
                }
            }
        }
        // The dock is added in every case, last in the list.
        add(dock, dockRect())
        // The composer receives a new list each time rather than an edited one.
        c.scene = pieces
    }

    // ---- what the car activities and TouchRouter read ----
    /** The display shown in the app area: a fullscreen card, the front app, else the grid. */
    fun activeAppDisplayId(): Int {
        val m = map
        val p = pinned
        return when {
            // The map only counts as fullscreen while its display exists; the same holds for
            // pinned.
            mapFullscreen && m != null -> m.id
            pinnedFullscreen && p != null -> p.id
            appInFront -> appDisplayId
            else -> grid?.id ?: appDisplayId
        }
    }

    /**
     * Null while there is no app display.
     */
    fun appAreaRect(): RectF? = if (app != null) appRect() else null

    fun hintDisplaySize(displayId: Int): Pair<Int, Int>? =
        listOfNotNull(dock, grid, app, map, pinned).firstOrNull { it.id == displayId }?.let { it.width to it.height }

    /**
     * Falls back to 160 dpi, so a scale of 1.0, before any attach.
     */
    fun uiDensity(): Float = (if (densityDpi > 0) densityDpi else 160) / 160f

    private fun scaleOf(d: CarDisplay?, regionWidth: Float): Float =
        if (d == null || regionWidth <= 0f) 1f else d.width / regionWidth

    fun gridScale(): Float = scaleOf(grid ?: app, appAreaWidth.toFloat())
    fun activeAppScale(): Float {
        val id = activeAppDisplayId()
        // The divisor is always the app area width, which matches the map and pinned displays only
        // when they are fullscreen.
        return scaleOf(listOfNotNull(grid, app, map, pinned).firstOrNull { it.id == id }, appAreaWidth.toFloat())
    }
    fun mapDisplayScale(): Float = scaleOf(map, mapRect().width())
    fun pinnedDisplayScale(): Float = scaleOf(pinned, pinnedRect().width())

    /** The dashboard cards are on screen and at rest. */
    private fun tilesLive() = dashboardMode && !appInFront && !mapFullscreen && !pinnedFullscreen && tileSlideFraction <= 0.01f

    fun mapTileHit(x: Float, y: Float): Boolean = when {
        // In fullscreen the whole app rect is the map, whatever the tile state.
        mapFullscreen -> appRect().contains(x, y)
        !tilesLive() -> false
        // Bottom dock: a band across the area width, from the top margin down through the tile
        // height. Side dock: from the dock edge across mapTileWidth, full height.
        dockAtBottom -> x < appAreaWidth && y >= CARD_MARGIN_PX && y < mapTileHeight + CARD_MARGIN_PX
        else -> x >= dockWidthPx && x < dockWidthPx + mapTileWidth && y < appAreaHeight
    }

    fun dashHandleHit(x: Float, y: Float): Boolean {
        // There is no handle in fixed-split mode, before attach, or while tiles are hidden or
        // sliding.
        if (fixedSplit || app == null || !tilesLive()) return false
        val half = DASH_HANDLE_TOUCH_PX / 2
        // A touch within half the handle's touch width of the divider hits it. For example, a 48
        // px width accepts ±24 px.
        return if (dockAtBottom) x < appAreaWidth && abs(y - splitEdge()) < half
        else y < appAreaHeight && abs(x - appLeft - splitEdge()) < half
    }

    /**
     * Tests the stored card rect only, whatever the current mode.
     */
    fun pinnedCardHit(x: Int, y: Int): Boolean = pinnedCard.contains(x.toFloat(), y.toFloat())

    /**
     * Returns the card's top-left in stream px, so callers can translate a touch into display
     * coordinates; null means it does not route to the pinned display.
     */
    fun pinnedCardRouteOrigin(x: Int, y: Int): Pair<Int, Int>? {
        // A frozen card takes no touches.
        if (pinned == null || pinnedFrozen) return null
        val fx = x.toFloat()
        val fy = y.toFloat()
        // Fullscreen pinned gets any touch in the app area, with the origin at the area's left
        // edge.
        if (pinnedFullscreen) return if (appRect().contains(fx, fy)) appLeft to 0 else null
        if (pinnedComponent == null || !tilesLive()) return null
        val r = pinnedCard
        return if (r.contains(fx, fy)) r.left.toInt() to r.top.toInt() else null
    }

    // ---- modes ----
    private fun setDashboard(on: Boolean) {
        mapTileShown = on
        // recompose always runs, but listeners fire only on a real change.
        val changed = dashboardMode != on
        dashboardMode = on
        recompose()
        if (changed) fire1(dashboardListeners, on)
    }

    fun showDashboard() = setDashboard(true)
    fun showDesktop() = setDashboard(false)
    fun syncDashboard(dashboard: Boolean) = setDashboard(dashboard)

    fun setTileSlide(fraction: Float) {
        // Out-of-range values are clamped to 0..1.
        tileSlideFraction = fraction.coerceIn(0f, 1f)
        recompose()
    }

    fun showMapTile() {
        // Draws the tiles without entering dashboard mode or firing listeners.
        mapTileShown = true
        recompose()
    }

    /** Dock home: back to the launcher, toggling dashboard and desktop. */
    fun onHomePressed() {
        // Read before the flags below are cleared. If the dashboard is visible with nothing over
        // it, home goes to the desktop; from any other state it goes to the dashboard.
        val onDashboard = dashboardMode && !appInFront && !mapFullscreen && !pinnedFullscreen
        appInFront = false
        setPinnedFullscreen(false)
        mapFullscreen = false
        setDashboard(!onDashboard)
        probeLetterbox("主页")
    }

    fun launchApp(component: ComponentName) {
        val ctx = context ?: return
        // Waits for pending orientation work before starting anything.
        AppOrientationCompat.awaitPending()
        val pkg = component.packageName
        when {
            // Matching is by package, so any activity of the map package opens the map fullscreen
            // instead of the app display. The map setter schedules its own probe, so this branch
            // returns early.
            map != null && pkg == mapComponent?.packageName -> {
                startMap(ctx)
                mapFrozen = false
                mapFullscreen = true
                return
            }
            pinned != null && pkg == pinnedComponent?.packageName -> {
                startOn(ctx, component, pinned)
                pinnedFrozen = false
                mapFullscreen = false
                appInFront = false
                setPinnedFullscreen(true)
            }
            else -> {
                // A failed start leaves every mode flag unchanged.
                if (!startOn(ctx, component, app)) return
                // Each component is listed once, in first-launch order.
                synchronized(runningApps) { if (component !in runningApps) runningApps.add(component) }
                fire(runningAppsListeners)
                appInFront = true
                setPinnedFullscreen(false)
                mapFullscreen = false
                setDashboard(false)
            }
        }
        probeLetterbox("启动 $pkg")
    }

    fun pullBackMapApp() {
        val ctx = context ?: return
        // The frozen flag clears only after a successful restart.
        if (startMap(ctx)) mapFrozen = false
    }

    fun pullBackPinnedApp() {
        val ctx = context ?: return
        val c = pinnedComponent ?: return
        if (startOn(ctx, c, pinned)) pinnedFrozen = false
    }

    fun defaultMapComponent(context: Context): ComponentName? = DefaultMapPrefs.resolve(context)

    fun isMapPackage(context: Context, pkg: String): Boolean =
        pkg in MAP_PACKAGES_PRIORITY || pkg == DefaultMapPrefs.manualPackage(context)

    @Volatile private var watchSeq = 0

    /** Every 10 s while cards show: a card whose app left its display is frozen (stale frame). */
    private fun startFreezeWatch() {
        // Each loop keeps its own sequence number. Bumping watchSeq in startFreezeWatch, detach or
        // markRetained ends it after its current 10 s sleep.
        val seq = ++watchSeq
        Bg.run("launcher-freeze") {
            while (seq == watchSeq) {
                Thread.sleep(10_000L)
                // Checks only while a card is on screen, either as tiles or fullscreen.
                if (seq == watchSeq && (dashboardMode || mapFullscreen || pinnedFullscreen)) refreshFrozen()
            }
        }
    }

    private fun refreshFrozen() {
        val r = Shell.exec("dumpsys activity activities", 4000L)
        if (!r.ok || r.output.isBlank()) return
        fun away(d: CarDisplay?, c: ComponentName?) = d != null && c != null &&
            parseTopLetterboxActivity(d.id, r.output, d.width, d.height)?.packageName != c.packageName
        val mapAway = away(map, mapComponent)
        val pinnedAway = away(pinned, pinnedComponent)
        // Log only on a change; both flags are written together.
        if (mapAway != mapFrozen || pinnedAway != pinnedFrozen) {
            mapFrozen = mapAway
            pinnedFrozen = pinnedAway
            log("LAUNCHER: 卡片冻结 地图=$mapAway 右卡=$pinnedAway（点按拉回）")
        }
    }

    // ---- dash split ----
    fun clampDashSplitFraction(f: Float): Float = f.coerceIn(0.2f, 0.8f)

    fun applyDashSplitMode(ctx: Context) {
        // Mode and fraction are both read again from preferences.
        fixedSplit = DashSplitPrefs.fixedMode(ctx)
        setSplit(if (fixedSplit) DashSplitPrefs.fixedFraction(ctx) else DashSplitPrefs.freeFraction(ctx))
    }

    fun applyFixedDashSplitFraction(ctx: Context, f: Float) {
        // Ignored unless preferences are in fixed mode.
        if (DashSplitPrefs.fixedMode(ctx)) setSplit(f)
    }

    private fun setSplit(f: Float) {
        // For example, 0.9 is stored as 0.8.
        splitFraction = clampDashSplitFraction(f)
        synchronized(lock) {
            // Layout, both display resizes and the scene change together under the lock, so a
            // concurrent recompose does not see half of them.
            layoutTiles()
            fitMapDisplay()
            fitPinnedDisplay()
            recompose()
        }
        fire(dashSplitListeners)
        // Map listeners are told the current fullscreen state, so they can relayout to the new
        // tile.
        fire1(mapLayoutListeners, mapFullscreen)
    }

    /** The divider in grid-display px along the split axis; negative when there is none. */
    fun dashHandleCenterScreen(): Float = if (app == null) -1f else splitEdge() * gridScale()

    fun previewDashSplitScreen(edge: Float) {
        if (app == null) return
        // Converts from grid px back to a fraction; for example, edge 800 with scale 1 over a 1600
        // px axis gives 0.5. Only the layout and scene update; displays are not resized during the
        // drag.
        splitFraction = clampDashSplitFraction(edge / gridScale() / splitAxis())
        layoutTiles()
        recompose()
    }

    /** Drag released: clamp, remember as the free fraction, resize the cards; returns the edge. */
    fun commitDashSplitScreen(edge: Float): Float {
        val ctx = context
        if (app == null || ctx == null) return edge
        val f = clampDashSplitFraction(edge / gridScale() / splitAxis())
        // Only free mode remembers a dragged fraction; fixed mode keeps its stored value.
        if (!fixedSplit) DashSplitPrefs.setFreeFraction(ctx, f)
        setSplit(f)
        // Returns the clamped edge, which may differ from the edge passed in.
        return dashHandleCenterScreen()
    }

    fun dashMiddleGapPx(): Float = DASH_GAP_PX

    /**
     * Start of the pinned area: the divider plus half the gap, in grid px; -1 without an app
     * display.
     */
    fun dashMusicStartScreen(): Int = if (app == null) -1 else ((splitEdge() + DASH_GAP_PX / 2) * gridScale()).toInt()

    // ---- pinned card ----
    /** Re-reads the card setting: an app goes onto the pinned display, none brings back music. */
    fun applyDashCardChanged() {
        val ctx = context ?: return
        // Runs in the background because the start below may go through the shell.
        Bg.run("dash-card") {
            val c = DashCardPrefs.resolve(ctx)
            synchronized(lock) {
                // A configured app with a running composer gets a display, created or resized.
                // With no composer, the display is left as it is.
                if (c != null && composer != null) {
                    pinned = ensureDisplay(ctx, pinned, "CarPlayAppPinned", pinnedRect(),
                        DisplayPrefs.pinnedDisplayBaseline(ctx), VirtualDeviceRoute.trustedFlagCandidates)
                } else if (c == null) {
                    // With no configured app, the display is released and fullscreen pinned is
                    // cleared.
                    pinned?.let { release(it) }
                    pinned = null
                    pinnedFullscreen = false
                }
            }
            // Started outside the lock; a failed start or a missing display leaves pinnedComponent
            // null.
            pinnedComponent = c?.takeIf { startOn(ctx, it, pinned) }
            pinnedFrozen = false
            recompose()
            fire(pinnedCardListeners)
        }
    }

    // ---- apps ----
    @Volatile private var appsCache: List<AppEntry>? = null
    /**
     * Replaced as a whole map, never edited, so readers always see one complete version.
     */
    @Volatile var iconCache: Map<ComponentName, Drawable> = emptyMap(); private set
    /** Apps launched on the car; also its own lock. */
    val runningApps: MutableList<ComponentName> = ArrayList()
    /**
     * Null if ICU cannot build the transform; labels are then indexed as written.
     */
    private val transliterator by lazy { runCatching { Transliterator.getInstance("Han-Latin; Latin-ASCII") }.getOrNull() }

    private fun latin(label: String): String =
        transliterator?.let { t -> synchronized(t) { t.transliterate(label) } } ?: label

    private fun letterOfLatin(latin: String): String {
        // Only the first non-blank character counts. For example, "camera" gives "C", while "123"
        // or an empty label gives "#".
        val c = latin.trim().firstOrNull()?.uppercaseChar() ?: return "#"
        return if (c in 'A'..'Z') c.toString() else "#"
    }

    /** A–Z from the label (Chinese through pinyin), else "#". */
    fun indexLetterOf(label: String): String = letterOfLatin(latin(label))

    /** Scans the launchable apps (not this one), grouped by index letter, then by name. */
    fun cachedApps(ctx: Context): List<AppEntry> {
        // Builds a new list on each call without storing it; adoptAppsCache stores it. The sort
        // key is the letter plus the lowercased Latin label, so "#" entries come before A.
        val pm = ctx.packageManager
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .filter { it.activityInfo.packageName != ctx.packageName }
            .map { info ->
                val label = info.loadLabel(pm).toString()
                val key = latin(label).let { letterOfLatin(it) + it.lowercase() }
                // distinctBy keeps the first entry for each component.
                AppEntry(ComponentName(info.activityInfo.packageName, info.activityInfo.name), label, info.loadIcon(pm)) to key
            }
            .distinctBy { it.first.component }
            .sortedBy { it.second }
            .map { it.first }
    }

    fun peekCachedApps(): List<AppEntry>? = appsCache

    fun adoptAppsCache(list: List<AppEntry>) {
        appsCache = list
        // The icon map is rebuilt from the same list.
        iconCache = list.associate { it.component to it.icon }
    }

    fun warmUpAppsCache(ctx: Context) {
        // The second check inside the task skips the scan if the cache was filled while the task
        // waited.
        if (appsCache == null) Bg.run("apps-warmup") { if (appsCache == null) adoptAppsCache(cachedApps(ctx)) }
    }

    fun replaceIconCache(map: Map<ComponentName, Drawable>) { iconCache = map }

    // ---- retention ----
    private val retentionKeys = listOf("dock", "grid", "app", "map", "pinned")
    private fun retentionPrefs(ctx: Context) = ctx.getSharedPreferences("display_retention", Context.MODE_PRIVATE)

    /** Keeps the displays and their apps while the stream is gone; attach re-points them. */
    fun markRetained() = synchronized(lock) {
        // Stops drawing and the freeze watch, but unhook keeps every display and its apps alive.
        composer?.stop()
        composer = null
        watchSeq++
        listOfNotNull(dock, grid, app, map, pinned).forEach { unhook(it) }
    }

    fun resetUiToDesktopForRetention() {
        // Clears every overlay mode and ends on the desktop with the tiles unslid.
        appInFront = false
        setPinnedFullscreen(false)
        mapFullscreen = false
        tileSlideFraction = 0f
        overlayCard = null
        setDashboard(false)
    }

    /** Display ids, owner service pid and time, so a restarted app can still reuse them. */
    fun persistRetentionSnapshot() {
        // Does nothing before attach.
        val ctx = context ?: return
        val ids = listOf(dockDisplayId, gridDisplayId, appDisplayId, mapDisplayId, pinnedDisplayId)
        // The old snapshot is cleared first; ids are written in retentionKeys order, -1 for a
        // missing display. The pid is -1 without a service.
        val edit = retentionPrefs(ctx).edit().clear()
        retentionKeys.zip(ids).forEach { (k, id) -> edit.putInt(k, id) }
        edit.putInt("pid", runCatching { CarInputClient.service?.pid() }.getOrNull() ?: -1)
            .putLong("at", System.currentTimeMillis()).apply()
    }

    fun clearRetentionSnapshot(ctx: Context) {
        retentionPrefs(ctx).edit().clear().apply()
    }

    /** Adopts the snapshot's displays when they still exist under the same service, in time. */
    fun restoreRetentionSnapshotIfValid(ctx: Context): Boolean {
        val p = retentionPrefs(ctx)
        val ids = retentionKeys.map { p.getInt(it, -1) }
        // Dock and app ids are required, and an app display already held means a session is live,
        // so nothing is adopted.
        if (ids[0] < 0 || ids[2] < 0 || app != null) return false
        // Waits up to 3 s for the service; no service gives pid -1, which never validates.
        val pid = runCatching { CarInputClient.awaitReady(ctx, 3_000L)?.pid() }.getOrNull() ?: -1
        val dump = Shell.exec("dumpsys display", 4000L).output
        // For example, 2 retries allow (2+1) × 60 s = 180000 ms.
        val maxAge = (DisplayPrefs.displayRetentionRetries(ctx) + 1) * 60_000L
        // Valid only with the same service pid, within the age limit, and with every saved id
        // still listed in dumpsys display under a uniqueId with the expected name.
        val valid = pid >= 0 && pid == p.getInt("pid", -1) &&
            System.currentTimeMillis() - p.getLong("at", 0L) <= maxAge &&
            ids.all { it < 0 || Regex("displayId=$it, uniqueId='[^']*CarPlay").containsMatchIn(dump) }
        if (!valid) {
            // A stale or mismatched snapshot is deleted, so it is not checked again.
            clearRetentionSnapshot(ctx)
            return false
        }
        synchronized(lock) {
            context = ctx.applicationContext
            // Adopted displays have size 0 and no layer, so attach's ensureDisplay repoints each
            // of them.
            fun adopt(id: Int) = if (id >= 0) CarDisplay(id, null, 0, 0, 0) else null
            dock = adopt(ids[0]); grid = adopt(ids[1]); app = adopt(ids[2]); map = adopt(ids[3]); pinned = adopt(ids[4])
        }
        log("LAUNCHER: 已采用保留快照 ${ids.joinToString("/")}")
        return true
    }
}
