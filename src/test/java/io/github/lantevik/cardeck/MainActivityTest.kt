package io.github.lantevik.cardeck

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.legal.DisclaimerPrefs
import io.github.lantevik.cardeck.media.MediaSessionsState
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.util.DebugFileLog
import io.github.lantevik.cardeck.video.VideoSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Robolectric simulates the Android framework on the JVM, and its shadows let each test set
 * adapter state, permissions, settings and content-resolver streams directly.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * Every launched controller is kept so closeScreens can tear each one down, and activity
     * always means the newest screen, so after a second launch the helpers act on that one.
     */
    private val screens = ArrayList<ActivityController<MainActivity>>()
    private val activity get() = screens.last().get()

    /**
     * Runs before every test, so each launch already finds the disclaimer accepted in
     * DisclaimerPrefs.
     */
    @Before fun acceptDisclaimer() = DisclaimerPrefs.accept(app)

    /**
     * The SessionController fields, ScreenDimmer and CarInputClient's service outlive a single
     * test, so they are reset here. logEnabled goes back to true because the log console test
     * turns it off.
     */
    @After fun closeScreens() {
        // Screens a test already destroyed itself, as the newest-screen test does with its first
        // one, are skipped.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        SessionController.sessionStarting.set(false)
        SessionController.videoSender = null
        SessionController.lastCarWifiSsid = null
        SessionController.lastWifiPsk = null
        SessionController.phaseHint = null
        SessionController.logEnabled = true
        SessionController.onAudioSenderChanged = null
        SessionController.clearLog()
        ScreenDimmer.detach()
        ScreenDimmer.enabled = false
        // the user service goes with the test's Shizuku
        CarInputClient::class.java.getDeclaredField("service").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs every task now due on the paused main looper and moves its clock on by ms. With the
     * default 0 only what is already due runs; idle(1_000) passes one tick of the screen's 1 s
     * refresh.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets background work and the main looper run until [check] holds. */
    private fun waitUntil(what: String, check: () -> Boolean) {
        // The deadline is 8 s of wall-clock time, and the assertion message names what was
        // awaited.
        val end = System.currentTimeMillis() + 8_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Each pass sleeps 20 ms of real time so background threads can progress, then
            // advances the looper 20 ms so work they posted back to the main thread, and any
            // delayed task, runs too.
            Thread.sleep(20)
            idle(20)
        }
    }

    private fun launch() {
        // setup() takes the activity through create, start and resume. Appending the controller
        // makes this screen the one that activity, text(), tap() and dialog() use.
        screens += Robolectric.buildActivity(MainActivity::class.java).setup()
        // first hero tick
        idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Idles after the click so whatever the click posted to the main thread has landed before the
     * next assertion.
     */
    private fun tap(id: Int) { activity.findViewById<View>(id).performClick(); idle() }

    /** Shizuku running and this app allowed. */
    private fun shizukuReady() {
        ShizukuStandIn.install(app)
        ShizukuGate.requestPermission()
        idle()
    }

    /**
     * Grants both Bluetooth runtime permissions and turns the adapter on. The bonded set is
     * replaced with exactly the devices given, so calling it with no arguments leaves nothing
     * bonded.
     */
    private fun bluetoothReady(vararg bonded: BluetoothDevice) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(bonded.toSet())
    }

    /**
     * The name is set on the device's shadow, so bonded lists and picker rows built from this
     * device show it.
     */
    private fun device(address: String, name: String) =
        adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }

    /**
     * Returns the most recently shown dialog and fails at once if it has already closed.
     */
    private fun dialog() = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun dialogTitle() = dialog().findViewById<TextView>(R.id.msgTitle).text.toString()

    /** Taps what is labelled [label] in the dialog in front: an action button or a picker row. */
    private fun press(label: String) {
        // Depth-first search from the dialog's decor view for the first TextView whose text equals
        // label exactly.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v: View = find(dialog().window!!.decorView) ?: throw AssertionError("no '$label' in the dialog")
        // The labelled text may sit inside a clickable row, so the walk climbs parents until it
        // reaches a view that has click listeners, and clicks that.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        idle()
    }

    /** The next screen opened that isn't a permission request. */
    private fun opened(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** The screen-capture consent, when asked for. */
    private fun consent(): Intent? = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }
        .firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /**
     * Plain substring match against the whole session log text.
     */
    private fun logged(fragment: String) = fragment in SessionController.logText()
    /**
     * Reads the first item of the primary clip; the !! fails the test if nothing was ever copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun statusCardAndReadyRowsShowTheStartupChecks() {
        // The backup is stored in the "settings" prefs before launch, as a session that died
        // mid-way would leave it, so the startup check finds it.
        val settings = app.getSharedPreferences("settings", 0)
        settings.edit().putInt("screen_off_timeout_backup", 30_000).commit()
        shizukuReady()
        bluetoothReady(device("00:11:22:33:44:55", "Car"))
        SessionController.lastCarWifiSsid = "car-ap"
        launch()
        // The shell state is read off the main thread, so the test polls until its text appears.
        waitUntil("shell state") { text(R.id.shellStateText).startsWith("letterbox") }

        assertEquals("未连接", text(R.id.heroStateText))
        assertEquals("启动连接", text(R.id.ctaLabel))
        // Three of the four readiness checks pass with Shizuku, Bluetooth and an SSID set up this
        // way.
        assertEquals("3/4", text(R.id.readyCount))
        assertEquals("就绪", text(R.id.shizukuBadge))
        assertEquals("车机服务在线", text(R.id.shizukuChip))
        assertEquals("就绪", text(R.id.btBadge))
        assertEquals("car-ap", text(R.id.ssidValue))
        assertTrue("CarPlay 虚拟屏: 无" in text(R.id.shellStateText))
        // a stay-awake backup left by a dead session is restored and dropped
        assertFalse(settings.contains("screen_off_timeout_backup"))

        // the card follows the session on its 1 s tick
        SessionController.sessionStarting.set(true)
        // Only shared fields change here; the card reads them on its next tick, which idle(1_000)
        // brings about.
        SessionController.phaseHint = "加入车机热点…"
        idle(1_000)
        assertEquals("正在连接", text(R.id.heroStateText))
        assertEquals("取消连接", text(R.id.ctaLabel))
        assertEquals("加入车机热点…", text(R.id.heroSubline))
    }

    @Test
    fun connectButtonPassesTheGatesAndStartsTheConnection() {
        shizukuReady()
        bluetoothReady()
        launch()
        // Audio is on by default, so the tap asks for RECORD_AUDIO and then for screen-capture
        // consent before anything starts.
        tap(R.id.ctaButton)
        // audio is on by default: record permission and screen-capture consent come first
        assertEquals(Manifest.permission.RECORD_AUDIO,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Fails with a null error if no consent screen was started for a result.
        val consent = consent()!!
        // No phase hint is set yet: the connection waits for the consent answer.
        assertNull(SessionController.phaseHint)
        // declined consent still connects, video only
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("蓝牙就绪，等待车机回连…", SessionController.phaseHint)
        // Even with consent refused, the connection goes on and starts CarPlayService.
        assertEquals(CarPlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Ends the session this test started, since closeScreens does not disconnect.
        SessionController.disconnect(app, true)
    }

    @Test
    fun disconnectAndCancelEndTheSession() {
        shizukuReady()
        launch()
        // With sessionStarting set, one 1 s tick puts the card into its connecting state, so the
        // CTA becomes the cancel action.
        SessionController.sessionStarting.set(true)
        idle(1_000)
        // Starts as true, so finding null afterwards proves the prompt's callback really ran with
        // null.
        var choice: Boolean? = true
        // The activity registers dialogSink, so session prompts can open on the visible screen;
        // the prompt is kept in a variable to check that cancelling closes it.
        SessionController.dialogSink!!(SessionController.DialogSpec("加入车机热点", "", "已加入", "取消")) { choice = it }
        val prompt = dialog()
        tap(R.id.ctaButton)
        assertEquals("取消连接？", dialogTitle())
        press("取消连接")
        // the session's open Wi-Fi prompt goes with it, answered "no choice"
        assertFalse(prompt.isShowing)
        assertNull(choice)
        assertFalse(SessionController.sessionStarting.get())
        assertEquals("已取消连接", SessionController.phaseHint)

        // a streaming sender makes the card CONNECTED
        val sender = VideoSender("127.0.0.1", 9, 0L, width = 640, height = 360, log = {})
        (VideoSender::class.java.getDeclaredField("running").apply { isAccessible = true }.get(sender) as AtomicBoolean).set(true)
        SessionController.videoSender = sender
        // One tick lets the card see the running sender and switch to the connected state, so the
        // CTA now offers to disconnect.
        idle(1_000)
        assertEquals("已连接", text(R.id.heroStateText))
        tap(R.id.ctaButton)
        assertEquals("断开连接？", dialogTitle())
        press("断开")
        // Pressing disconnect stops the sender, clears SessionController.videoSender and logs the
        // manual disconnect.
        assertFalse(sender.isRunning)
        assertNull(SessionController.videoSender)
        assertTrue(logged("SESSION: 手动断开"))
    }

    @Test
    fun targetPickerScansBondsAndSavesTheCar() {
        bluetoothReady(device("00:11:22:33:44:55", "Car A"))
        launch()
        // Opening the picker starts a discovery scan as well as listing bonded devices.
        tap(R.id.btnPickTarget)
        assertTrue(adapter.isDiscovering)
        // Choosing a bonded row saves it as the target and stops the scan.
        press("Car A")
        assertEquals(TargetDevicePrefs.Target("00:11:22:33:44:55", "Car A"), TargetDevicePrefs.get(app))
        assertFalse(adapter.isDiscovering)

        // an unpaired car found by the scan is bonded and becomes the target
        tap(R.id.btnPickTarget)
        // setCreatedBond(true) makes createBond on this device report that bonding started.
        val carB = device("66:77:88:99:AA:BB", "Car B")
        shadowOf(carB).setCreatedBond(true)
        // The RSSI extra is put as a Short, the type the platform uses for this extra.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, carB)
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
        idle()
        // Pressing pair starts bonding and logs it; the picker stays open until the bond result
        // broadcast arrives.
        press("配对")
        assertTrue(logged("BT-PAIR: 已发起与「Car B」"))
        val picker = dialog()
        // A BOND_BONDED state change for the same device closes the picker and saves it as the
        // target.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, carB)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        idle()
        assertFalse(picker.isShowing)
        assertEquals("66:77:88:99:AA:BB", TargetDevicePrefs.get(app)!!.address)

        tap(R.id.btnPickTarget)
        // The auto row clears any saved target.
        press("自动（不指定目标）")
        assertNull(TargetDevicePrefs.get(app))
    }

    @Test
    fun audioSwitchSavesThePreference() {
        launch()
        val switch = activity.findViewById<SwitchCompat>(R.id.switchAudio)
        // The switch starts checked because audio is on by default; one click turns the preference
        // off under the audio_user_pref key.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(AudioPref.enabled(app))
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("audio_user_pref", true))
    }

    @Test
    fun logConsoleShowsCopiesClearsAndSwitchesOff() {
        launch()
        tap(R.id.logHeader)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logBody).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.logList).adapter!!
        // The list may already hold lines from startup, so the count is compared to the one taken
        // before logging.
        val before = list.itemCount
        activity.log("hello console")
        assertEquals(before + 1, list.itemCount)
        tap(R.id.btnCopyLog)
        assertTrue("hello console" in clip())
        tap(R.id.btnClearLog)
        assertEquals(0, list.itemCount)
        // Copying an empty log shows a snackbar instead of filling the clipboard.
        tap(R.id.btnCopyLog)
        assertEquals("日志为空", text(R.id.snackbar))

        tap(R.id.switchLog)
        assertFalse(SessionController.logEnabled)
        assertFalse(app.getSharedPreferences("settings", 0).getBoolean("logEnabled", true))
        // With logging off, the list keeps only one placeholder row, and later lines are neither
        // shown nor kept.
        assertEquals(1, list.itemCount) // the "switched off" placeholder
        activity.log("not kept")
        assertEquals("", SessionController.logText())
    }

    @Test
    fun logExportWritesThisLaunchOrAllToDownloadsAndOpensOrShares() {
        // an earlier launch's lines, then this process's start marker
        File(app.filesDir, "main_debug.log").writeText("[old] earlier launch\n[m] ${DebugFileLog.SESSION_MARKER}\n")
        launch()
        activity.log("line of this launch")
        val resolver = shadowOf(app.contentResolver)
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Inserts get ids from 1, and output streams are registered for the Downloads URIs with
        // ids 1 and 2, so the first export's bytes land in files[0] and the second's in files[1].
        resolver.setNextDatabaseIdForInserts(1)
        val files = (1..2).map { ByteArrayOutputStream().also { out -> resolver.registerOutputStream(ContentUris.withAppendedId(downloads, it.toLong()), out) } }

        // The export is written off the main thread, so the test polls for its result dialog.
        tap(R.id.btnExportLog)
        waitUntil("export dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("日志已导出", dialogTitle())
        // A plain tap exports only what follows this process's start marker, so the earlier
        // launch's line written above is left out.
        val thisLaunch = files[0].toString()
        assertTrue("line of this launch" in thisLaunch)
        assertFalse("earlier launch" in thisLaunch)
        // Exactly one insert so far; its RELATIVE_PATH puts the file in a subfolder of Downloads.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Download/CarDeck", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        press("打开文件")
        opened()!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("text/plain", it.type) }

        // A long click exports the whole file, earlier launches included.
        activity.findViewById<View>(R.id.btnExportLog).performLongClick()
        // Waits for the second insert and for exactly one dialog showing, since pressing the first
        // dialog's open button closed it.
        waitUntil("second export") { resolver.insertStatements.size == 2 && ShadowDialog.getShownDialogs().count { it.isShowing } == 1 }
        assertTrue(resolver.insertStatements[1].contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME).endsWith("-all.txt"))
        assertTrue("earlier launch" in files[1].toString())
        press("分享文件")
        // Sharing starts a chooser rather than a direct view intent.
        assertEquals(Intent.ACTION_CHOOSER, opened()!!.action)
    }

    @Test
    fun wifiHelperCopiesTheHotspotPasswordAndOpensWlanSettings() {
        launch()
        tap(R.id.btnWifi)
        // With no hotspot password known yet, a snackbar says so but WLAN settings still open.
        assertEquals("暂无热点密码——蓝牙连上后自动获取", text(R.id.snackbar))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened()!!.action)

        SessionController.lastWifiPsk = "secret12"
        tap(R.id.btnWifi)
        // Once a password is known it is copied to the clipboard before WLAN settings open.
        assertEquals("secret12", clip())
        assertEquals(Settings.ACTION_WIFI_SETTINGS, opened()!!.action)
    }

    @Test
    fun shellStateRefreshesAndResets() {
        shizukuReady()
        launch()
        waitUntil("startup read") { text(R.id.shellStateText).startsWith("letterbox") }
        // a tablet-mode experiment left behind
        Settings.Global.putString(app.contentResolver, "force_resizable_activities", "1")
        tap(R.id.btnShellRefresh)
        // The trailing space keeps the match from succeeding on a longer value that merely starts
        // with 1.
        waitUntil("refresh") { "force_resizable: 1 " in text(R.id.shellStateText) }
        tap(R.id.btnShellReset)
        // Reset logs one mark per setting it restores plus a count of released leftover displays,
        // here 0 of 0.
        waitUntil("reset") { logged("SHELL-RESET: ✓ letterbox 宽高比；✓ overlay 叠加屏；✓ force_resizable；✓ wm size；✓ wm density；残留屏释放 0/0") }
        // Reset deletes the global setting, so reading it afterwards gives null.
        assertNull(Settings.Global.getString(app.contentResolver, "force_resizable_activities"))
        waitUntil("re-read") { "force_resizable: null " in text(R.id.shellStateText) }
    }

    @Test
    fun startupCheckReleasesLeftoverDisplaysAndOffersTheRest() {
        val displays = app.getSystemService(DisplayManager::class.java)
        ShizukuStandIn.install(app)
        ShizukuGate.requestPermission()
        // an earlier session left two displays: one its kept service holds, one no service of this version holds
        idle(2_000) // past the bind throttle
        // Binds the user service now, so the test can create a display that the service itself
        // holds.
        CarInputClient.ensure(app)
        waitUntil("service") { CarInputClient.service != null }
        // This display belongs to the service, so the startup check can release it.
        val held = CarInputClient.service!!.createDisplay("CarPlayApp", 640, 360, 160, null, 0)
        // This one is created straight through DisplayManager, outside the service, and is what
        // startup can only offer to clean.
        val lost = displays.createVirtualDisplay("CarPlayMap", 640, 360, 160, null, 0).display.displayId
        launch()
        waitUntil("prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Startup releases one of the two leftovers by itself and prompts for the rest.
        assertTrue(logged("启动残留自动清理（释放 1/2）"))
        assertNull(displays.getDisplay(held))
        assertEquals("检测到残留虚拟屏", dialogTitle())
        assertTrue("· CarPlayMap（displayId=$lost）" in dialog().findViewById<TextView>(R.id.msgBody).text)
        // The hero subline shows how many leftover displays still wait for cleanup.
        assertEquals("上次会话异常退出，遗留 1 个虚拟屏待清理", text(R.id.heroSubline))
        // Declining keeps the cleanup button visible for later.
        press("暂不")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnResidualCleanup).visibility)

        tap(R.id.btnResidualCleanup)
        // Confirming hides the button at once, while the cleanup runs in the background and its
        // snackbar reports how many of the remaining displays were released, here 0 of 1.
        press("清理")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnResidualCleanup).visibility)
        waitUntil("cleanup") { text(R.id.snackbar) == "已释放 0/1 个残留屏" }
    }

    @Test
    fun shizukuGuidanceLeadsToTheGrantAndNotificationAccess() {
        // Nothing is installed yet, so the Shizuku row leads to the install prompt.
        launch()
        tap(R.id.rowShizuku)
        assertEquals("需要先安装 Shizuku", dialogTitle())
        press("取消")

        // Installed but not yet allowed, so the row now leads to the grant prompt.
        ShizukuStandIn.install(app)
        tap(R.id.rowShizuku)
        assertEquals("未授权本应用使用 Shizuku", dialogTitle())
        press("请求授权")
        assertEquals("就绪", text(R.id.shizukuBadge))
        // the grant resumes the connection where it stopped: at the screen-capture consent
        assertNotNull(consent())
        // notification access is granted through the shell, and the system binds the listener
        waitUntil("notification access") { logged("MEDIA: 通知使用权已授予") && MediaSessionsState.accessGranted }
        // With everything ready, tapping the row only shows a snackbar.
        tap(R.id.rowShizuku)
        assertEquals("Shizuku 已就绪——虚拟屏与触摸注入可用", text(R.id.snackbar))
    }

    @Test
    fun manualDimCoversTheScreenAndKeepsItAwakeUntilTheDimmerStops() {
        // Always-on dim plus overlay permission let ScreenDimmer attach at launch.
        DisplayPrefs.setAlwaysOnDim(app, true)
        ShadowSettings.setCanDrawOverlays(true)
        shizukuReady()
        launch()
        assertTrue(ScreenDimmer.isAttached)
        // The activity window manager's view count is taken so the dim cover can be counted as
        // exactly one extra window view.
        val wm = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        val views = wm.views.size
        tap(R.id.rowDim)
        assertTrue(logged("DIMMER: 手动假息屏"))
        assertEquals(views + 1, wm.views.size)
        // the screen-off timeout is read and kept, then set to never, through the shell
        fun timeout() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)
        // Int.MAX_VALUE stands for never timing out; the value before, 60_000 here, is saved under
        // screen_off_timeout_backup.
        waitUntil("stay awake") { timeout() == Int.MAX_VALUE }
        assertEquals(60_000, app.getSharedPreferences("settings", 0).getInt("screen_off_timeout_backup", 0))
        // Detaching the dimmer writes the saved timeout back through the shell.
        ScreenDimmer.detach()
        waitUntil("restore") { timeout() == 60_000 }
    }

    /**
     * Delivers the last permission request's result straight to the activity, with one grant
     * result. It returns the single permission asked for, and single() fails if the request held
     * more than one.
     */
    private fun answerPermission(granted: Boolean): String {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        idle()
        return request.requestedPermissions.single()
    }

    @Test
    fun connectStopsAtEachUnmetGate() {
        launch()
        // With no Shizuku the tap stops at the install prompt.
        tap(R.id.ctaButton)
        assertEquals("需要先安装 Shizuku", dialogTitle())
        press("取消")

        // Bluetooth permission is asked for, and its grant resumes the connection
        shizukuReady()
        tap(R.id.ctaButton)
        // Granting in the shadow as well keeps the permission held for the checks that run after
        // the result.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, answerPermission(true))
        // A consent request proves the connection picked up again after the grant.
        assertNotNull(consent())

        shadowOf(adapter).setEnabled(false)
        tap(R.id.ctaButton)
        assertEquals("蓝牙未开启", dialogTitle())
        press("去开启蓝牙")
        // The Bluetooth-off prompt opens Bluetooth settings and leaves no phase hint.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, opened()!!.action)
        assertNull(SessionController.phaseHint)
    }

    @Test
    fun belowAndroid13TheConnectionNeedsLocation() {
        // SDK_INT is overwritten to take the pre-Android 13 path, where the connection needs
        // location permission and location services. The finally block puts it back to 35 even if
        // an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            shizukuReady()
            bluetoothReady()
            launch()
            tap(R.id.ctaButton)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answerPermission(true))
            assertNotNull(consent())

            // With location services off, the next tap stops at the location prompt and logs that
            // this connection was not started.
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
            tap(R.id.ctaButton)
            assertEquals("需要开启位置服务", dialogTitle())
            press("去开启")
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, opened()!!.action)
            assertTrue(logged("本次连接未发起"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun screenCaptureConsentGoesToTheServiceAndAudioOffSkipsIt() {
        shizukuReady()
        bluetoothReady()
        launch()
        tap(R.id.ctaButton)
        // Any intent works as the grant data; the test only checks that it reaches the service
        // unchanged.
        val grant = Intent("grant")
        shadowOf(activity).receiveResult(consent()!!, Activity.RESULT_OK, grant)
        idle()
        // The result code and data are handed to CarPlayService through its static
        // pendingProjectionResult before the service starts.
        assertEquals(Activity.RESULT_OK to grant, CarPlayService.pendingProjectionResult)
        assertEquals(CarPlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // the connection waits for the service's projection
        assertNull(SessionController.phaseHint)
        // Static field cleared by hand, since closeScreens does not reset it.
        CarPlayService.pendingProjectionResult = null

        // With audio switched off, the tap skips consent, marks the session as video only and goes
        // straight to waiting for the car.
        tap(R.id.switchAudio)
        tap(R.id.ctaButton)
        assertNull(consent())
        assertFalse(SessionController.audioEnabledForSession)
        assertEquals("蓝牙就绪，等待车机回连…", SessionController.phaseHint)
        SessionController.disconnect(app, true)
    }

    @Test
    fun sessionPromptsAndHintsReachTheNewestScreen() {
        launch()
        launch()
        // With the first screen destroyed, every sink must reach the second one.
        screens.first().pause().stop().destroy()
        val spec = SessionController.DialogSpec("加入车机热点", "", "已加入", "取消")
        var choice: Boolean? = null
        SessionController.dialogSink!!(spec) { choice = it }
        assertEquals("加入车机热点", dialogTitle())
        press("取消")
        assertEquals(false, choice)
        // the session itself decides what "no" leads to
        assertNull(opened())
        SessionController.dialogSink!!(spec) { choice = it }
        press("已加入")
        assertEquals(true, choice)
        SessionController.dialogSink!!(spec) { choice = it }
        // Cancelling the dialog, rather than pressing a button, answers with null.
        dialog().cancel()
        idle()
        assertNull(choice)

        // ssidSink and uiHintSink update the SSID row and the snackbar of the live screen.
        SessionController.ssidSink!!("car-ap")
        assertEquals("car-ap", text(R.id.ssidValue))
        SessionController.uiHintSink!!("车机热点已断开")
        assertEquals("车机热点已断开", text(R.id.snackbar))
    }

    @Test
    fun targetPickerCopesWithBluetoothOffNoScanPermissionFailedBondAndStaleTarget() {
        // Only CONNECT is granted, so the picker has to ask for SCAN later.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBondedDevices(setOf(device("00:11:22:33:44:55", "Other")))
        // The saved target is not among the bonded devices, so the Bluetooth badge asks for it to
        // be chosen again.
        TargetDevicePrefs.set(app, TargetDevicePrefs.Target("66:77:88:99:AA:BB", "Old car"))
        launch()
        assertEquals("需重选", text(R.id.btBadge))
        tap(R.id.btnPickTarget)
        // With Bluetooth off the picker does not open; only a snackbar shows.
        assertEquals("蓝牙未开启——请先开启蓝牙", text(R.id.snackbar))

        shadowOf(adapter).setEnabled(true)
        tap(R.id.btnPickTarget)
        // The picker asks for SCAN, and refusing it shows a status line and starts no scan.
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, answerPermission(false))
        val status = dialog().findViewById<TextView>(R.id.scanStatus)
        assertTrue(status.text.startsWith("未授予「附近的设备」权限"))
        assertFalse(adapter.isDiscovering)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        press("重新扫描")
        val car = device("AA:BB:CC:DD:EE:FF", "New car")
        shadowOf(car).setCreatedBond(true)
        // Found without an RSSI extra; the row still appears and can be paired.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        idle()
        press("配对")
        // BOND_NONE after pairing marks it as not completed and keeps the old target.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        idle()
        assertTrue(status.text.startsWith("配对未完成"))
        assertEquals("Old car", TargetDevicePrefs.get(app)!!.name)
    }

    @Test
    fun dimNeedsTheOverlayPermission() {
        DisplayPrefs.setAlwaysOnDim(app, true)
        ShadowSettings.setCanDrawOverlays(false)
        // Always-on dim without overlay permission leads to a prompt at launch instead of
        // attaching.
        launch()
        assertEquals("需要「显示在其他应用上层」权限", dialogTitle())
        press("去授权")
        opened()!!.let {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
            // The settings intent carries this app's package URI.
            assertEquals("package:${app.packageName}", it.dataString)
        }
        tap(R.id.rowDim)
        // The dim row only reports that dimming is not ready.
        assertEquals("暗屏未就绪（连接成功后自动启用）", text(R.id.snackbar))
    }
}
