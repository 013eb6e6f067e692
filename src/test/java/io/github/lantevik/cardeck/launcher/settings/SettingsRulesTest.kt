/*
 * Robolectric tests that fix the rules of the settings helpers: defaults, clamping and tier
 * snapping of stored values, which installed app a map or card choice resolves to, the desktop app
 * selection, compat-failure classification, wallpaper decoding and canvas caching, and the screen
 * dimmer's timing. Each test reads and writes the same application's preferences, so every
 * assertion depends on the writes made earlier in that test. Helpers held in global objects, such
 * as the dock listener list and the dimmer's enabled flag, are restored in finally blocks so a
 * failed assertion does not leak state into other tests.
 */
package io.github.lantevik.cardeck.launcher.settings

import io.github.lantevik.cardeck.install
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import io.github.lantevik.cardeck.launcher.DashCardPrefs
import io.github.lantevik.cardeck.launcher.DashSplitPrefs
import io.github.lantevik.cardeck.launcher.DefaultMapPrefs
import io.github.lantevik.cardeck.launcher.DesktopApps
import io.github.lantevik.cardeck.launcher.DockPrefs
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.mapLaunchCandidates
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.ui.WallpaperStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration

/** The rules the settings jobs rest on: stored values, what they resolve to, the wallpaper and the dimmer. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    /**
     * Robolectric builds a fresh application for each test, so the defaults asserted at the start
     * of a test do not depend on writes from other tests.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs every task that falls due; with the default
     * 0 it runs only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))


    @Test
    fun displayPrefsDefaultAndStayInRange() {
        // The defaults when nothing has been stored yet.
        assertEquals(listOf(100, 30, 3, 160), listOf(DisplayPrefs.scalePercent(app), DisplayPrefs.fps(app),
            DisplayPrefs.displayRetentionRetries(app), DisplayPrefs.appDisplayBaseline(app)))
        // 200 is above the scale maximum and reads back as 160; fps 45 is not kept and still reads
        // 30; 25 retries reads back as the maximum of 10.
        DisplayPrefs.setScalePercent(app, 200)
        DisplayPrefs.setFps(app, 45)
        DisplayPrefs.setDisplayRetentionRetries(app, 25)
        // baselines snap to the nearest tier, a tie to the lower one
        DisplayPrefs.setAppDisplayBaseline(app, 200)
        // 200 lies midway between the 160 and 240 tiers and reads back 160; 1000 is above every
        // tier and reads back 480.
        DisplayPrefs.setMapDisplayBaseline(app, 1000)
        assertEquals(listOf(160, 30, 10, 160, 480), listOf(DisplayPrefs.scalePercent(app), DisplayPrefs.fps(app),
            DisplayPrefs.displayRetentionRetries(app), DisplayPrefs.appDisplayBaseline(app), DisplayPrefs.mapDisplayBaseline(app)))
        // values stored out of range come back in range
        app.getSharedPreferences("settings", 0).edit().putInt("display_scale_percent", 10)
            .putInt("display_retention_retries", 0).putInt("baseline_pinned", 300).commit()
        // These values were written straight into the "settings" file, bypassing the setters, so
        // the getters must clamp on read: scale 10 becomes 30, retries 0 becomes 1, and pinned 300
        // snaps to the nearer tier, 320.
        assertEquals(listOf(30, 1, 320), listOf(DisplayPrefs.scalePercent(app),
            DisplayPrefs.displayRetentionRetries(app), DisplayPrefs.pinnedDisplayBaseline(app)))
    }

    @Test
    fun dockAndSplitPrefsDefaultAndStayInRange() {
        var changes = 0
        // Counts each announcement; the explicit Unit makes the lambda match the listener type
        // DockPrefs expects.
        val listener = { changes++; Unit }
        DockPrefs.addListener(listener)
        try {
            assertEquals(listOf(20, 40, 100), listOf(DockPrefs.scrimOpacity(app), DockPrefs.blur(app), DockPrefs.widthPercent(app)))
            DockPrefs.setScrimOpacity(app, 150)
            DockPrefs.setBlur(app, -5)
            DockPrefs.setWidthPercent(app, 30)
            // 150 clamps to 100, -5 to 0 and 30 to the minimum width of 50.
            assertEquals(listOf(100, 0, 50), listOf(DockPrefs.scrimOpacity(app), DockPrefs.blur(app), DockPrefs.widthPercent(app)))
            // only the live looks are announced; the width waits for the next connection
            assertEquals(2, changes)
        } finally {
            // DockPrefs keeps its listeners beyond this test, so the counter is removed even when
            // an assertion fails.
            DockPrefs.removeListener(listener)
        }
        assertFalse(DashSplitPrefs.fixedMode(app))
        assertTrue(DashSplitPrefs.tapMapCardFullscreen(app))
        assertEquals(0.5f, DashSplitPrefs.fixedFraction(app))
        DashSplitPrefs.setFixedFraction(app, 0.1f)
        // 0.1 is below the lowest allowed split fraction, so it reads back as 0.2.
        assertEquals(0.2f, DashSplitPrefs.fixedFraction(app))
    }

    @Test
    fun mapAndCardResolveOnlyToLaunchableApps() {
        // With no map package present, resolution yields null rather than an uninstalled default.
        assertNull(DefaultMapPrefs.resolve(app))
        val tencent = install("com.tencent.map")
        val amap = install("com.autonavi.amapauto")
        // priority order, then a manual choice that is installed
        assertEquals(amap, DefaultMapPrefs.resolve(app))
        DefaultMapPrefs.set(app, "com.gone.map")
        // A manual choice naming an absent package is ignored and the priority order applies
        // again.
        assertEquals(amap, DefaultMapPrefs.resolve(app))
        DefaultMapPrefs.set(app, tencent.packageName)
        assertEquals(tencent, DefaultMapPrefs.resolve(app))
        // the car map's own main activity is tried before its launcher activity
        assertEquals(listOf("com.autonavi.amapauto/.MainMapActivity", "com.autonavi.amapauto/.Main"), mapLaunchCandidates(amap))

        DashCardPrefs.set(app, DashCardPrefs.MODE_MUSIC, tencent.packageName)
        // Music mode resolves to nothing even with an installed package saved; only app mode
        // resolves a package.
        assertNull(DashCardPrefs.resolve(app))
        DashCardPrefs.set(app, DashCardPrefs.MODE_APP, "com.gone.app")
        // App mode with an absent package also yields null, never a fallback.
        assertNull(DashCardPrefs.resolve(app))
        DashCardPrefs.set(app, DashCardPrefs.MODE_APP, tencent.packageName)
        assertEquals(tencent, DashCardPrefs.resolve(app))
    }

    @Test
    fun desktopShowsTheMapAppsUntilASelectionIsSaved() {
        // One map package and one other package, each with a launcher component named after it.
        val apps = listOf("com.tencent.map", "com.example.music").map {
            VirtualLauncher.AppEntry(ComponentName(it, "$it.Main"), it, ColorDrawable())
        }
        assertEquals(setOf("com.tencent.map/com.tencent.map.Main"), DesktopApps.selected(app, apps))
        DesktopApps.save(app, emptySet())
        // Saving an empty set is kept as a real choice; the map-app default applies only while no
        // selection has been saved.
        assertEquals(emptySet<String>(), DesktopApps.selected(app, apps))
    }

    @Test
    fun compatRejectionsThatRetriesCannotFixAreUnsupported() {
        // Rejections carrying these messages are classified UNSUPPORTED, since retrying cannot
        // change them; any other message, such as the one below, is FAILED.
        assertEquals(AppOrientationCompat.WriteResult.UNSUPPORTED,
            classifyCompatFailure("Cannot override 265451093 for a non-debuggable app and user build."))
        assertEquals(AppOrientationCompat.WriteResult.UNSUPPORTED, classifyCompatFailure("Change 265464455 is not known yet"))
        assertEquals(AppOrientationCompat.WriteResult.FAILED, classifyCompatFailure("Shizuku 未连接"))
    }

    @Test
    fun wallpaperFallsBackToTheBundledImageAndKeepsOneCanvasPerVersion() {
        // Three bytes that are not an image stand in the custom wallpaper file, so decoding has to
        // fall back to the bundled image.
        File(app.filesDir, "wallpaper.jpg").writeBytes(byteArrayOf(1, 2, 3))
        // the bundled 320x180 image, sampled down by 8 to fit 64
        assertEquals(40, WallpaperStore.decode(app, 64)!!.width)
        val version = WallpaperStore.version
        // A URI that cannot be read makes setFromUri return false and leaves the version
        // unchanged, so cached canvases stay valid.
        assertFalse(WallpaperStore.setFromUri(app, Uri.parse("content://media/picker/0/404")))
        assertEquals(version, WallpaperStore.version)

        val canvas = WallpaperStore.aspectFillCanvas(app, 40, 20)!!
        assertEquals(40 to 20, canvas.width to canvas.height)
        // The same size at the same version returns the cached canvas object itself.
        assertSame(canvas, WallpaperStore.aspectFillCanvas(app, 40, 20))
        WallpaperStore.markChanged()
        // markChanged bumps the version, so the next call builds a new canvas even at the same
        // size.
        assertNotSame(canvas, WallpaperStore.aspectFillCanvas(app, 40, 20))
    }

    @Test
    fun aCanvasDecodedWhileTheWallpaperChangesIsRebuiltAtTheNextCall() {
        // Without the custom file, the canvas is built from the bundled image, which is read
        // through getAssets.
        File(app.filesDir, "wallpaper.jpg").delete()
        var changed = false
        // the wallpaper changes while the bundled image is being read for the canvas
        val changing = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager {
                if (!changed) { changed = true; WallpaperStore.markChanged() }
                return super.getAssets()
            }
        }
        val canvas = WallpaperStore.aspectFillCanvas(changing, 48, 27)!!
        assertTrue(changed)
        // The canvas from the raced build must not be cached under the new version; the next call
        // rebuilds it.
        assertNotSame(canvas, WallpaperStore.aspectFillCanvas(app, 48, 27))
    }

    @Test
    fun dimComesAfter45IdleSecondsOfASessionAndATouchLiftsIt() {
        // Overlay permission lets the dimmer add its windows; the shadow window manager then
        // counts them.
        ShadowSettings.setCanDrawOverlays(true)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        try {
            ScreenDimmer.enabled = true
            ScreenDimmer.attach(app)
            idle()
            // the touch watcher only
            assertEquals(1, windows.views.size)
            // With no session active, a minute of idling adds no dim overlay.
            idle(60_000)
            assertEquals(1, windows.views.size)
            ScreenDimmer.setSessionActive(true)
            idle(44_000)
            assertEquals(1, windows.views.size)
            // 44 s plus 2 s crosses the 45 s idle limit after the session starts, so the dim
            // overlay is added as a second view.
            idle(2_000)
            assertEquals(2, windows.views.size)
            ScreenDimmer.onUserInteraction()
            // The touch removes the overlay at once, with no looper idling needed.
            assertEquals(1, windows.views.size)
        } finally {
            // The dimmer is a global object, so it is detached and disabled even when an assertion
            // fails.
            ScreenDimmer.detach()
            ScreenDimmer.enabled = false
        }
    }
}
