/*
 * Runs the settings panels of SettingsActivity under Robolectric and checks the saved preference,
 * the toast text and, where a setting acts live, the launcher, dock or dimmer state. open builds
 * the activity and reaches a panel through the sidebar in the wide qualifier or the menu list in
 * the narrow one; drag, option and texts then act on the panel's views. await and idle advance the
 * main looper while background work finishes. State held in shared objects (VirtualLauncher,
 * TouchRouter, ScreenDimmer, CarInputClient and cached fields set by reflection) is reset before
 * and after each test.
 */
package io.github.lantevik.cardeck.launcher.settings

import io.github.lantevik.cardeck.install
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Looper
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.input.Contact
import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.DashCardPrefs
import io.github.lantevik.cardeck.launcher.DesktopApps
import io.github.lantevik.cardeck.launcher.DockActivity
import io.github.lantevik.cardeck.launcher.DockPrefs
import io.github.lantevik.cardeck.launcher.SettingsActivity
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.CarInputServiceImpl
import io.github.lantevik.cardeck.shizuku.ICarInput
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.ui.WallpaperStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import java.io.ByteArrayInputStream
import java.time.Duration

/** Each settings job through SettingsActivity, in the wide (sidebar) and the narrow (list → detail) layout. */
@RunWith(RobolectricTestRunner::class)
class SettingsPanelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = VirtualLauncher
    /**
     * Set by open; tearDown destroys it only when a test has opened Settings.
     */
    private lateinit var controller: ActivityController<SettingsActivity>
    private lateinit var activity: SettingsActivity

    @Before fun setUp() {
        setService(null)
        TouchRouter.reset()
        forgetApps()
    }

    /**
     * These settings live in shared objects, so the launcher's displays, the app cache, the
     * router, the input service, the dimmer, both log switches and the cached orientation-id flag
     * are undone after each test.
     */
    @After fun tearDown() {
        if (::controller.isInitialized) controller.destroy()
        launcher.detach()
        forgetApps()
        TouchRouter.reset()
        setService(null)
        ScreenDimmer.detach()
        ScreenDimmer.enabled = false
        TouchRouter.fullLogEnabled = false
        HidNavigation.rawLogEnabled = false
        orientationIdsRegistered(null)
    }

    // ---- Desktop ----

    @Test @Config(qualifiers = WIDE)
    fun desktopCheckPutsTheAppOnTheCarDesktop() {
        val nav = install("com.example.nav")
        val list = open(SettingsMenus.DESKTOP).findViewById<RecyclerView>(R.id.appList)
        // The app scan runs in the background, so the row appears only after the looper has been
        // advanced.
        await { appRow(list) != null }
        appRow(list)!!.findViewById<View>(R.id.manageDesktopCheck).performClick()
        idle(100)
        // The saved set holds the flattened component, here com.example.nav/com.example.nav.Main.
        assertEquals(setOf(nav.flattenToString()), DesktopApps.selected(app, emptyList()))
        assertEquals("已选 1 个", activity.findViewById<TextView>(R.id.settingsCount).text)
        // The list's first child is a header whose count must follow the check.
        assertEquals("在桌面的应用（1）", (list.getChildAt(0) as TextView).text)
    }

    @Test
    fun landscapeCheckKeepsTheChoiceAndRollsBackWhenTheShellFails() {
        // a ROM that registers the compat change ids, and a shell whose commands fail
        orientationIdsRegistered(true)
        // The lambda passed to install returns null, which makes the shell commands fail.
        ShizukuStandIn.install(app) { null }
        val nav = install("com.example.nav")
        val list = open(SettingsMenus.DESKTOP).findViewById<RecyclerView>(R.id.appList)
        await { appRow(list) != null }
        appRow(list)!!.findViewById<View>(R.id.manageOriCheck).performClick()
        await { toast() == "写入失败（Shizuku 未就绪或超时）——可稍后重试" }
        // The stored choice stays on while the checkbox falls back to off, because the system-side
        // write failed.
        assertTrue(AppOrientationCompat.isEnabled(app, nav.packageName))
        val check = appRow(list)!!.findViewById<ImageView>(R.id.manageOriCheck)
        // createdFromResId tells which drawable the check now shows.
        assertEquals(R.drawable.bg_checkbox_off, shadowOf(check.drawable).createdFromResId)
    }

    @Test
    fun landscapeCheckForcesTheAppThroughTheShell() {
        ShizukuStandIn.install(app)
        ShizukuGate.requestPermission()
        val nav = install("com.example.nav")
        val list = open(SettingsMenus.DESKTOP).findViewById<RecyclerView>(R.id.appList)
        await { appRow(list) != null }
        appRow(list)!!.findViewById<View>(R.id.manageOriCheck).performClick()
        await { toast().endsWith("横屏：开——应用将以新设置重启") }
        // With a working shell, the override also reaches the system side and the check shows on.
        assertTrue(AppOrientationCompat.isSystemEnabledFor(nav.packageName))
        val check = appRow(list)!!.findViewById<ImageView>(R.id.manageOriCheck)
        assertEquals(R.drawable.bg_checkbox_on, shadowOf(check.drawable).createdFromResId)
    }

    @Test @Config(qualifiers = WIDE)
    fun leavingThePanelWhileItsAppScanRunsDropsTheListWithoutAFailedTask() {
        install("com.example.nav")
        // the scan sorts the labels through the launcher's transliterator: holding it keeps the scan running
        val transliterator = VirtualLauncher::class.java.getDeclaredField("transliterator\$delegate")
            .apply { isAccessible = true }.get(null).let { (it as Lazy<*>).value!! }
        // Holding the transliterator's monitor stalls the scan while the test leaves the desktop
        // panel for the dock panel.
        synchronized(transliterator) {
            open(SettingsMenus.DESKTOP)
            activity.findViewById<View>(R.id.menuDock).performClick()
            idle(100)
        }
        // Once the lock is released, the scan finishes and caches its list even though its panel
        // is gone.
        await { launcher.peekCachedApps() != null }
        // Extra real and looper time let any late delivery of the result run before the log is
        // checked for a failed task.
        Thread.sleep(200)
        idle(100)
        assertTrue(ShadowLog.getLogsForTag("Bg").none { it.msg == "bg task 'apps-scan' failed" })
    }

    // ---- Dock ----

    @Test
    fun dockWidthAppliesAtTheNextConnection() {
        attach()
        // Attaching and detaching first measures the full dock width before the setting changes.
        val full = launcher.dockWidthPx
        launcher.detach()
        // Dragging past the start picks the lowest value, which the toast reports as 50% and which
        // applies only at the next attach.
        drag(open(SettingsMenus.DOCK).findViewById(R.id.dockWidthSeek), toEnd = false)
        assertEquals("Dock 栏宽度 50% 已保存，下次连接起效", toast())
        attach()
        // The new width must be half the full one, within 1 px.
        assertEquals(full / 2f, launcher.dockWidthPx.toFloat(), 1f)
    }

    @Test @Config(qualifiers = WIDE)
    fun scrimAndBlurReskinTheRunningDock() {
        // A DockActivity that is already running must pick up scrim and blur changes without a
        // restart.
        val dock = Robolectric.buildActivity(DockActivity::class.java).setup()
        val panel = open(SettingsMenus.DOCK)
        drag(panel.findViewById(R.id.dockScrimSeek), toEnd = true)
        drag(panel.findViewById(R.id.dockBlurSeek), toEnd = false)
        idle()
        // Scrim dragged to its end gives a fully opaque alpha of 255; blur dragged to its start
        // saves 0 and shows 0%.
        assertEquals(255, (dock.get().findViewById<View>(R.id.dockScrim).background as ColorDrawable).alpha)
        assertEquals(0, DockPrefs.blur(app))
        assertEquals("0%", panel.findViewById<TextView>(R.id.dockBlurValue).text)
        dock.destroy()
    }

    // ---- Dashboard ----

    @Test @Config(qualifiers = WIDE)
    fun chosenMapRunsOnTheMapDisplayAtTheNextConnection() {
        install("com.autonavi.amapauto")
        // Two map apps are installed so that choosing the second is visible in which one starts.
        val tencent = install("com.tencent.map")
        option(open(SettingsMenus.DEFAULT_MAP).findViewById(R.id.mapOptions), tencent.packageName).performClick()
        attach()
        // The choice made before attach decides which app the next attach starts on the map
        // display.
        assertEquals(launcher.mapDisplayId, startedDisplays()[tencent.className])
    }

    @Test
    fun pickedAppTakesTheRightCardOfTheRunningDashboard() {
        val music = install("com.example.music")
        attach()
        // This option opens an app picker dialog instead of choosing a map.
        option(open(SettingsMenus.DEFAULT_MAP), "指定应用").performClick()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // the picker lists apps by label, here the activity's name
        option(dialog.window!!.decorView, music.className).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The pinned card is set up through posted work, so the test waits for it.
        await { launcher.pinnedCardActive }
        assertEquals(music, launcher.pinnedComponent)
        assertEquals(launcher.pinnedDisplayId, startedDisplays()[music.className])
        // Choosing the music card option unpins the app and saves MODE_MUSIC.
        option(activity.findViewById(R.id.cardOptions), "音乐卡片").performClick()
        await { !launcher.pinnedCardActive }
        assertEquals(DashCardPrefs.MODE_MUSIC, DashCardPrefs.mode(app))
    }

    @Test @Config(qualifiers = WIDE)
    fun fixedRatioMovesTheSplitAndFreeBringsBackTheRememberedOne() {
        attach()
        val panel = open(SettingsMenus.DEFAULT_MAP)
        // The handle position of the remembered free split.
        val free = launcher.dashHandleCenterScreen()
        panel.findViewById<View>(R.id.btnRatioFixed).performClick()
        drag(panel.findViewById(R.id.ratioSeek), toEnd = true)
        assertEquals("卡片比例 80% 已生效", toast())
        // The expectation assumes the free handle stands at the 50% point, so 80% puts it at free
        // × 1.6; a handle at 400 moves to 640.
        assertEquals(free / 0.5f * 0.8f, launcher.dashHandleCenterScreen(), 2f)
        panel.findViewById<View>(R.id.btnRatioFree).performClick()
        // Switching back to free restores the earlier handle, not the fixed 80%.
        assertEquals(free, launcher.dashHandleCenterScreen(), 1f)
        // reopened, the bar stands where it was released
        assertEquals(60, open(SettingsMenus.DEFAULT_MAP).findViewById<SeekBar>(R.id.ratioSeek).progress)
    }

    @Test
    fun tapOnTheMapCardGoesFullscreenOnlyWhenSwitchedOn() {
        install("com.autonavi.amapauto")
        attach()
        // A CarInputServiceImpl instance takes the injected taps, so they reach the map card.
        setService(CarInputServiceImpl(app))
        val panel = open(SettingsMenus.DEFAULT_MAP)
        fun tapMapCard() {
            val x = launcher.dockWidthPx + 100
            TouchRouter.onContact(app, Contact(0, x, 100, true))
            TouchRouter.onContact(app, Contact(0, x, 100, false))
            // 400 ms of looper time lets a tap's fullscreen switch run before the check.
            idle(400)
        }
        panel.findViewById<View>(R.id.btnTapFullNo).performClick()
        tapMapCard()
        assertFalse(launcher.mapFullscreen)
        panel.findViewById<View>(R.id.btnTapFullYes).performClick()
        tapMapCard()
        assertTrue(launcher.mapFullscreen)
    }

    // ---- Display ----

    @Test
    fun scaleIsSavedOnRelease() {
        // Dragging past the start saves the lowest scale, 30%.
        drag(open(SettingsMenus.DISPLAY).findViewById(R.id.displayScaleSeek), toEnd = false)
        assertEquals(30, DisplayPrefs.scalePercent(app))
        assertEquals("分辨率 30% 已保存，下次连接起效", toast())
    }

    @Test @Config(qualifiers = WIDE)
    fun fpsButtonSavesTheRate() {
        open(SettingsMenus.DISPLAY).findViewById<View>(R.id.btnFps60).performClick()
        assertEquals(60, DisplayPrefs.fps(app))
        assertEquals("帧率已切换为 60fps", toast())
    }

    @Test
    fun appDisplayBaselineSetsTheAppDisplayDensityAtTheNextConnection() {
        val section = open(SettingsMenus.DISPLAY).findViewById<ViewGroup>(R.id.baselineSection)
        // the first row is the app display's
        texts(section.getChildAt(0), "xhdpi").single().performClick()
        // The map display's baseline stays at MDPI, which shows the tap changed only the app
        // display's row.
        assertEquals(DisplayPrefs.DENSITY_MDPI, DisplayPrefs.mapDisplayBaseline(app))
        attach()
        val metrics = DisplayMetrics()
        // The density is read from the app display created by the new attach.
        app.getSystemService(DisplayManager::class.java).getDisplay(launcher.appDisplayId).getMetrics(metrics)
        assertEquals(DisplayPrefs.DENSITY_XHDPI, metrics.densityDpi)
    }

    @Test @Config(qualifiers = WIDE)
    fun pickedWallpaperIsUsedUntilReset() {
        val panel = open(SettingsMenus.DISPLAY)
        val picked = Uri.parse("content://media/picker/0/1")
        // The content resolver serves three bytes for the picked uri, so the stored copy can be
        // compared byte for byte.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val version = WallpaperStore.version
        panel.findViewById<View>(R.id.btnWallpaperPick).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals("壁纸已更新（会话进行中约 1 秒内上车）", toast())
        assertArrayEquals(byteArrayOf(1, 2, 3), WallpaperStore.userWallpaperFile(app)!!.readBytes())
        panel.findViewById<View>(R.id.btnWallpaperReset).performClick()
        assertNull(WallpaperStore.userWallpaperFile(app))
        // Picking and resetting each raise version by one, hence version + 2.
        assertEquals(version + 2, WallpaperStore.version)
    }

    @Test
    fun alwaysOnDimAttachesTheDimmerAndOffDetachesIt() {
        // Granting the overlay permission lets the dimmer attach its view.
        ShadowSettings.setCanDrawOverlays(true)
        val panel = open(SettingsMenus.DISPLAY)
        panel.findViewById<View>(R.id.btnAlwaysOnOn).performClick()
        assertTrue(DisplayPrefs.alwaysOnDim(app) && ScreenDimmer.enabled && ScreenDimmer.isAttached)
        panel.findViewById<View>(R.id.btnAlwaysOnOff).performClick()
        assertFalse(DisplayPrefs.alwaysOnDim(app) || ScreenDimmer.enabled || ScreenDimmer.isAttached)
    }

    @Test @Config(qualifiers = WIDE)
    fun screenOffOnConnectIsSaved() {
        open(SettingsMenus.DISPLAY).findViewById<View>(R.id.btnScreenOffOn).performClick()
        assertTrue(DisplayPrefs.screenOffOnConnect(app))
        assertEquals("已开启：连接时物理息屏", toast())
    }

    // ---- Misc ----

    @Test
    fun logSwitchesTurnOnTheLiveInputLogs() {
        val panel = open(SettingsMenus.MISC)
        panel.findViewById<View>(R.id.btnHidRawOn).performClick()
        panel.findViewById<View>(R.id.btnTouchFullOn).performClick()
        // Each switch sets the live flag and the saved preference at once.
        assertTrue(HidNavigation.rawLogEnabled && DisplayPrefs.hidRawLog(app))
        assertTrue(TouchRouter.fullLogEnabled && DisplayPrefs.touchFullLog(app))
    }

    @Test @Config(qualifiers = WIDE)
    fun audioRouteReclaimCanBeSwitchedOff() {
        open(SettingsMenus.MISC).findViewById<View>(R.id.btnAudioReclaimOff).performClick()
        assertFalse(DisplayPrefs.audioRouteReclaim(app))
        assertEquals("已关闭：音频路由自愈（不再自动断开耳机）", toast())
    }

    @Test
    fun retentionSwitchAndWindows() {
        val panel = open(SettingsMenus.MISC)
        panel.findViewById<View>(R.id.btnKeepDisplaysOff).performClick()
        assertFalse(DisplayPrefs.keepDisplaysOnUnexpectedDisconnect(app))
        // Turning retention off dims the retries slider to 0.35 alpha, but it can still be
        // dragged.
        assertEquals(0.35f, panel.findViewById<View>(R.id.retentionRetriesSeek).alpha)
        drag(panel.findViewById(R.id.retentionRetriesSeek), toEnd = true)
        // The slider's end is 10 retries, which the toast pairs with about ten minutes.
        assertEquals(10, DisplayPrefs.displayRetentionRetries(app))
        assertEquals("保留期重试窗口：10（约 10 分钟）", toast())
    }

    @Test @Config(qualifiers = WIDE)
    fun keepOrientationCanBeSwitchedOff() {
        open(SettingsMenus.MISC).findViewById<View>(R.id.btnKeepOriOff).performClick()
        assertFalse(DisplayPrefs.keepOrientationForAliveApps(app))
        assertEquals("已关闭：断开时复原全部应用横屏（运行中的应用会重启）", toast())
    }

    @Test
    fun captureModeSubmixIsSaved() {
        open(SettingsMenus.MISC).findViewById<View>(R.id.btnAudioCapSubmix).performClick()
        assertTrue(DisplayPrefs.audioCapturePreferSubmix(app))
        assertEquals("音频采集首选：REMOTE_SUBMIX（下次连接生效）", toast())
    }

    // ---- navigation ----

    /** 800x360 dp is under the sidebar's height, so it gets the list → detail layout. */
    @Test @Config(qualifiers = "w800dp-h360dp")
    fun narrowBackLeavesTheDetailBeforeSettingsAndARecreateKeepsTheDetail() {
        open(SettingsMenus.DOCK)
        // recreate rebuilds the activity the way a configuration change would, and the open detail
        // must survive it.
        val a = controller.recreate().get()
        idle()
        assertEquals("dock 栏设置", a.findViewById<TextView>(R.id.contentTitle).text)
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.settingsContainer) is DockPanelFragment)
        // In the narrow layout, the first back returns to the menu list and removes the panel
        // fragment; only the second back finishes the activity.
        a.onBackPressed()
        idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.narrowList).visibility)
        assertNull(a.supportFragmentManager.findFragmentById(R.id.settingsContainer))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test @Config(qualifiers = WIDE)
    fun wideRecreateKeepsTheOpenPanel() {
        open(SettingsMenus.MISC)
        // In the wide layout, the recreated activity must show the same panel fragment.
        val a = controller.recreate().get()
        idle()
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.settingsContainer) is MiscPanelFragment)
    }

    // ---- helpers ----

    private fun setService(service: ICarInput?) =
        CarInputClient::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, service)

    /** Drops the app list cached by the launcher, so panels scan this test's package manager. */
    private fun forgetApps() =
        VirtualLauncher::class.java.getDeclaredField("appsCache").apply { isAccessible = true }.set(null, null)

    /**
     * Writes the cached answer to whether the ROM registers the orientation compat ids; null
     * clears the cached answer.
     */
    private fun orientationIdsRegistered(value: Boolean?) =
        AppOrientationCompat::class.java.getDeclaredField("cachedRegistered").apply { isAccessible = true }.set(null, value)

    /**
     * Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
     * ready now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done]: for work handed to background threads. */
    private fun await(done: () -> Boolean) {
        // Polls every 20 ms for up to 10 s of real time, moving the looper 20 ms on each turn so
        // main-thread callbacks from the background work can run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(20)
        }
    }


    // 1280x480: a wide car screen, so the dock is a left sidebar.
    private fun attach() = assertTrue(launcher.attach(app, Surface(SurfaceTexture(0)), 1280, 480, 373) {})

    /** Component class name → launch display of every activity started so far. */
    private fun startedDisplays(): Map<String, Int?> =
        generateSequence { shadowOf(app).nextStartedActivityForResult }
            .associate { it.intent.component!!.className to it.options?.getInt("android.activity.launchDisplayId") }

    /** Opens Settings on panel [menu]: from the sidebar when wide, from the menu list when narrow. */
    private fun open(menu: Int): View {
        // Each call builds a fresh activity and replaces controller and activity, so later lookups
        // use the latest Settings screen.
        controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        activity = controller.get()
        idle(100)
        // menuList exists only in the narrow layout; without it, the sidebar item for the menu is
        // clicked instead.
        val list = activity.findViewById<RecyclerView?>(R.id.menuList)
        if (list == null) activity.findViewById<View>(SIDEBAR.getValue(menu)).performClick()
        else SettingsMenus.ALL.indexOfFirst { it.id == menu }.let { i ->
            list.scrollToPosition(i)
            idle(100)
            // The scroll before this makes sure the row is bound, since
            // findViewHolderForAdapterPosition returns null for rows that are not laid out.
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        }
        idle(100)
        // Returns the panel container, where the tests look up the panel's controls.
        return activity.findViewById(R.id.settingsContainer)
    }

    /**
     * Reads the toast view inside the activity, not a system Toast.
     */
    private fun toast() = activity.findViewById<TextView>(R.id.settingsToast).text.toString()

    /**
     * The first child with a manageName view is the app row; the header above it has none.
     */
    private fun appRow(list: RecyclerView) = list.children.firstOrNull { it.findViewById<View?>(R.id.manageName) != null }

    /** Views under [root] whose text is [text]. */
    private fun texts(root: View, text: String): List<View> =
        if (root is TextView && root.text.toString() == text) listOf(root)
        else (root as? ViewGroup)?.children?.flatMap { texts(it, text) }?.toList().orEmpty()

    /** The option row (item_map_option) named [name]. */
    private fun option(root: View, name: String): View =
        texts(root, name).single { it.id == R.id.mapOptionName }.parent as View

    /** A finger drag on [seek] from its middle to past its start or end. */
    private fun drag(seek: SeekBar, toEnd: Boolean) {
        // Idling first lets the seek bar get laid out, so its width and height are known.
        idle(100)
        val y = seek.height / 2f
        // The target is 50 px beyond either edge, so the thumb ends at max or min whatever the
        // bar's width; a 300 px bar goes from 150 to 350 or to -50.
        val to = if (toEnd) seek.width + 50f else -50f
        // Down at the middle, then move and up at the target; settings that save on release apply
        // at the up.
        listOf(MotionEvent.ACTION_DOWN to seek.width / 2f, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEach { (action, x) -> seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)) }
    }

    private companion object {
        /**
         * 820x480 dp gives the wide layout with the sidebar.
         */
        const val WIDE = "w820dp-h480dp"
        /**
         * The sidebar view id for each menu, used by open in the wide layout.
         */
        val SIDEBAR = mapOf(
            SettingsMenus.DESKTOP to R.id.menuDesktopApps, SettingsMenus.DOCK to R.id.menuDock,
            SettingsMenus.DEFAULT_MAP to R.id.menuDefaultMap, SettingsMenus.DISPLAY to R.id.menuDisplay,
            SettingsMenus.MISC to R.id.menuMisc,
        )
    }
}
