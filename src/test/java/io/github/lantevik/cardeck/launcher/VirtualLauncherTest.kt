/*
 * Tests VirtualLauncher on a 1280x480 car surface. attach creates the dock, grid and app displays
 * and starts DockActivity and GridActivity on them, and detach releases them. Against those
 * displays the tests check app launches, the dashboard split, touch routing and letterbox
 * handling. Touch tests use reflection to put FakeCarInput into CarInputClient's static service
 * field, so each pointerDown is recorded with its display and point. The orientation tests install
 * the Shizuku helpers, a portrait-only app and a landscape override, then follow the launcher's
 * log lines through logSink.
 */
package io.github.lantevik.cardeck.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.Surface
import io.github.lantevik.cardeck.input.Contact
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.shizuku.ICarInput
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import io.github.lantevik.cardeck.shizuku.StandInShell
import io.github.lantevik.cardeck.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class VirtualLauncherTest {
    private val app = RuntimeEnvironment.getApplication()
    private val launcher = VirtualLauncher

    /**
     * Reflection writes the private static field directly, so pointer injection goes to the given
     * ICarInput, or to none for null.
     */
    private fun setService(service: ICarInput?) =
        CarInputClient::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, service)

    // 1280x480: a wide car screen, so the dock is a left sidebar.
    private fun attach() = launcher.attach(app, Surface(SurfaceTexture(0)), 1280, 480, 373) {}

    /** Component class name → launch display of every activity started so far. */
    private fun startedDisplays(): Map<String, Int> =
        generateSequence { shadowOf(app).nextStartedActivityForResult }
            .associate { it.intent.component!!.className to it.options!!.getInt("android.activity.launchDisplayId") }

    /**
     * VirtualLauncher and TouchRouter are shared objects, so each test starts with no input
     * service and a reset router.
     */
    @Before fun setUp() { setService(null); TouchRouter.reset() }

    /**
     * Detaching, clearing the service and dropping the log sink keep one test's displays and
     * callbacks out of the next.
     */
    @After fun tearDown() { launcher.detach(); setService(null); launcher.logSink = null }

    @Test
    fun attachCreatesDisplaysAndStartsDockAndGridThenDetachReleasesThem() {
        assertTrue(attach())
        val dm = app.getSystemService(DisplayManager::class.java)
        val ids = listOf(launcher.dockDisplayId, launcher.gridDisplayId, launcher.appDisplayId)
        // Each of the three ids must resolve to a live display while attached.
        ids.forEach { assertNotNull(dm.getDisplay(it)) }
        // startedDisplays drains the recorded starts, so a later call sees only activities started
        // after this one.
        val started = startedDisplays()
        assertEquals(launcher.dockDisplayId, started[DockActivity::class.java.name])
        assertEquals(launcher.gridDisplayId, started[GridActivity::class.java.name])

        launcher.detach()
        ids.forEach { assertNull(dm.getDisplay(it)) }
        // -1 marks that no app display exists after detach.
        assertEquals(-1, launcher.appDisplayId)
    }

    @Test
    fun launchAppPutsTheAppOnTheAppDisplay() {
        attach()
        val music = ComponentName("com.example.music", "com.example.music.Main")
        launcher.launchApp(music)
        assertEquals(launcher.appDisplayId, startedDisplays()[music.className])
        assertTrue(music in launcher.runningApps)
        assertEquals(launcher.appDisplayId, launcher.activeAppDisplayId())
    }

    @Test
    fun splitCommitClampsAndIsRememberedForTheNextConnection() {
        attach()
        // 0.95 of the app area lies past the 0.8 limit, so the edge snaps back. With a 1000 px
        // area, a commit at 950 ends at 800.
        val edge = launcher.commitDashSplitScreen(launcher.appAreaWidth * 0.95f)
        assertEquals(launcher.appAreaWidth * 0.8f, edge, 1f)
        // The clamped fraction is what gets saved, not the requested 0.95.
        assertEquals(0.8f, DashSplitPrefs.freeFraction(app), 0.001f)
        launcher.detach()
        attach()
        // After detach and a new attach, the handle returns at the saved edge.
        assertEquals(edge, launcher.dashHandleCenterScreen(), 1f)
    }

    @Test
    fun carTouchesReachDockMapAndAppDisplays() {
        // A map app, so the dashboard has a map tile.
        val map = ComponentName("com.autonavi.amapauto", "com.autonavi.amapauto.Splash")
        shadowOf(app.packageManager).addActivityIfNotPresent(map)
        shadowOf(app.packageManager).addIntentFilterForActivity(map,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        attach()
        val downs = mutableListOf<Triple<Int, Int, Int>>()
        setService(FakeCarInput(downs))
        val dockW = launcher.dockWidthPx
        fun tap(x: Int, y: Int) {
            TouchRouter.onContact(app, Contact(0, x, y, true))
            TouchRouter.onContact(app, Contact(0, x, y, false))
        }

        // x=10 lies in the dock sidebar. dockW+100 lies in the app area, where the map card takes
        // it until an app is launched.
        tap(10, 100)
        tap(dockW + 100, 100)
        launcher.launchApp(ComponentName("com.example.music", "com.example.music.Main"))
        // After the launch, the same point goes to the app display. Points are shifted by the
        // area's origin: 100 on the app display, and 84,84 on the map display, whose card starts
        // 16 px further in on both axes.
        tap(dockW + 100, 100)

        assertEquals(listOf(
            Triple(launcher.dockDisplayId, 10, 100),
            // the map card starts 16 px into the app area
            Triple(launcher.mapDisplayId, 84, 84),
            Triple(launcher.appDisplayId, 100, 100),
        ), downs)
    }

    @Test
    fun aTapStillQueuedWhenTheNextPressArrivesKeepsItsOwnPointAndTheNewPressStaysDown() {
        attach()
        val downs = CopyOnWriteArrayList<Triple<Int, Int, Int>>()
        val held = CountDownLatch(1)
        setService(FakeCarInput(downs, held))
        fun touch(y: Int, down: Boolean) = TouchRouter.onContactAsync(app, Contact(0, 10, y, down))

        // the first press holds the inject thread, so the next tap and press wait in its queue
        touch(100, true)
        touch(100, false)
        // Waiting for the first recorded press makes sure the inject thread is blocked before the
        // later events are queued.
        waitFor("the first press") { downs.size == 1 }
        touch(200, true)
        touch(200, false)
        touch(300, true)
        // Opening the latch lets the queued tap at 200 and the press at 300 run in order.
        held.countDown()
        waitFor("the new press") { downs.last().third == 300 }

        val dock = launcher.dockDisplayId
        // Three downs in order show that the queued tap kept y=200 and was not merged into the
        // press at 300, which was injected as well.
        assertEquals(listOf(Triple(dock, 10, 100), Triple(dock, 10, 200), Triple(dock, 10, 300)), downs)
    }

    @Test
    fun aForcedAppShownLetterboxedGetsItsOverrideWrittenAndRestarts() {
        // a portrait app the user forces to landscape, whose override the system no longer has
        val nav = ComponentName("com.example.nav", "com.example.nav.Main")
        portraitAppWithShizuku(nav)
        // commit writes the force flag synchronously, so the launch below already sees it.
        app.getSharedPreferences("app_orientation", 0).edit().putBoolean("force_${nav.packageName}", true).commit()
        val log = StringBuffer()
        launcher.logSink = { log.appendLine(it) }
        attach()
        launcher.launchApp(nav)
        // The launch finds the system override missing, writes it and relaunches the app; the test
        // waits for the log line of the relaunch.
        waitFor("the relaunch") { "补写覆盖并重启后「com.example.nav」已横屏" in log }
        assertTrue("「com.example.nav」系统侧横屏覆盖缺失——补写成功" in log)
        // The override must now be present on the system side too.
        assertTrue(AppOrientationCompat.isSystemEnabledFor(nav.packageName))
    }

    @Test
    fun anAppStillLetterboxedAfterTheRestartGetsTheFailedCardWhichATapDismissesForTheSession() {
        // a portrait app, forced to landscape, whose manifest opts out of orientation overrides
        val optOut = ComponentName("com.example.optout", "com.example.optout.Main")
        portraitAppWithShizuku(optOut)
        // The opt-out makes the override write report success while the app still shows
        // letterboxed.
        StandInShell.orientationOverrideOptOuts += optOut.packageName
        val log = StringBuffer()
        launcher.logSink = { log.appendLine(it) }
        // finally removes the package again, because the opt-out set lives on after this test.
        try {
            // The write must succeed, so the failure card that follows comes from the letterbox
            // check and not from the shell.
            assertEquals(AppOrientationCompat.WriteResult.OK, AppOrientationCompat.setEnabled(app, optOut.packageName, true))
            attach()
            launcher.launchApp(optOut)
            waitFor("the card") { "「com.example.optout」横屏未生效" in log }
            // Taps the centre of the card; cardRect holds left, top, right, bottom.
            fun tapCard() = LetterboxHintController.cardRect().let { r ->
                val (x, y) = ((r[0] + r[2]) / 2).toInt() to ((r[1] + r[3]) / 2).toInt()
                TouchRouter.onContact(app, Contact(0, x, y, true))
                TouchRouter.onContact(app, Contact(0, x, y, false))
            }
            // The first tap on the failure card restarts the app. The card is still shown after
            // the restart, and the second tap dismisses it.
            tapCard()
            waitFor("the restart") { "重启后「com.example.optout」仍然 letterbox" in log }
            assertNotNull(launcher.overlayCard)
            tapCard()
            assertNull(launcher.overlayCard)
            // A new launch runs the letterbox probe again. The card must stay hidden because it
            // was dismissed for this session.
            launcher.launchApp(optOut)
            Thread.sleep(1500) // the probe's delay
            waitFor("the probe") { !LetterboxHintController.isProbing() }
            assertNull(launcher.overlayCard)
        } finally {
            StandInShell.orientationOverrideOptOuts -= optOut.packageName
        }
    }

    /** Shizuku ready with its user service, and [c] installed as a portrait-only app. */
    private fun portraitAppWithShizuku(c: ComponentName) {
        ShizukuStandIn.install(app)
        ShizukuGate.requestPermission()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(2)) // past the bind throttle
        CarInputClient.ensure(app)
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        // The first declared activity is marked portrait-only, so on the landscape car display the
        // app is letterboxed.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(c.packageName).activities!![0].screenOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The main looper is idled on each check so callbacks posted there can complete the bind.
        waitFor("user service") { looper.idle(); CarInputClient.service != null }
    }

    /** Records each press; with [held], a press waits until it opens. */
    private class FakeCarInput(val downs: MutableList<Triple<Int, Int, Int>>, val held: CountDownLatch? = null) : ICarInput.Stub() {
        override fun ping() = true
        override fun pid() = 1
        /**
         * Records the press, then blocks on held when one is given, which holds the caller's
         * thread until the latch opens.
         */
        override fun pointerDown(slot: Int, displayId: Int, x: Int, y: Int) = downs.add(Triple(displayId, x, y)).also { held?.await() }
        override fun pointerMove(slot: Int, displayId: Int, x: Int, y: Int) = true
        override fun pointerUp(slot: Int, displayId: Int, x: Int, y: Int) = true
        override fun keyEvent(displayId: Int, keyCode: Int) = true
        override fun setPhysicalScreenPower(on: Boolean) = true
        override fun startSubmixAudio(sampleRate: Int): ParcelFileDescriptor? = null
        override fun stopSubmixAudio() {}
        override fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface?, flags: Int) = -1
        override fun setDisplaySurface(displayId: Int, surface: Surface?) {}
        override fun resizeDisplay(displayId: Int, width: Int, height: Int, dpi: Int) {}
        override fun releaseDisplay(displayId: Int) {}
        override fun destroy() {}
    }
}
