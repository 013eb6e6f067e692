package io.github.lantevik.cardeck

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.MediaMetadata
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import io.github.lantevik.cardeck.car.CaptureSink
import io.github.lantevik.cardeck.car.CarBluetoothAdapterShadow
import io.github.lantevik.cardeck.car.CarBluetoothDeviceShadow
import io.github.lantevik.cardeck.car.CarBluetoothServerSocketShadow
import io.github.lantevik.cardeck.car.CarScreens
import io.github.lantevik.cardeck.car.CarStandIn
import io.github.lantevik.cardeck.car.DisplayImageReader
import io.github.lantevik.cardeck.car.DisplayInput
import io.github.lantevik.cardeck.car.DisplayMotionEvent
import io.github.lantevik.cardeck.car.InputSurfaceCodec
import io.github.lantevik.cardeck.car.LaunchDisplay
import io.github.lantevik.cardeck.car.PlaybackCapturePolicy
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import io.github.lantevik.cardeck.shizuku.StandInShell
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start: runs the app under Robolectric as a phone would (`bash build/start.sh`).
 * Commands come from standard input, one a line (README, "Start").
 */
fun main() {
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [InputSurfaceCodec::class, DisplayInput::class, DisplayMotionEvent::class,
    PlaybackCapturePolicy::class, CaptureSink::class,
    CarBluetoothDeviceShadow::class, CarBluetoothAdapterShadow::class, CarBluetoothServerSocketShadow::class,
    CarScreens::class, DisplayImageReader::class, LaunchDisplay::class])
class StartSession {
    private val activities = ArrayList<ActivityController<out Activity>>()
    /** What the app asked of the system and awaits, oldest first: the asking activity and the intent it opened. */
    private val requests = ArrayDeque<Pair<Activity, Intent>>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private var serviceStarts = 0
    private val players = HashMap<String, MediaController>()
    private var logShown = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ShizukuStandIn.install(app)
        CarStandIn.install(app)
        DisplayInput.activities = { activities.map { it.get() } }
        // the phone's battery, as the system's sticky broadcast reports it
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("status", 3))
        // the phone's Bluetooth address, which its Bluetooth service also keeps in the secure settings
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setAddress("3C:2E:F9:4A:07:D1")
        Settings.Secure.putString(app.contentResolver, "bluetooth_address", adapter.address)
        System.getProperty("start.qualifiers").orEmpty().let { if (it.isNotEmpty()) RuntimeEnvironment.setQualifiers(it) }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(main, 0)!!.activityInfo
        launch(main.setClassName(info.packageName, info.name))
        settle(300)
        shot("target/start.png")
        while (activities.isNotEmpty()) {
            val line = readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                // as a finger would: the nearest clickable view from the named one outwards
                "tap" -> find(arg)?.let { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v }?.performClick()
                "long" -> find(arg)?.performLongClick()
                // a scroll view to its end, any other view into sight within its scroll view
                "scroll" -> find(arg)?.run { if (this is ScrollView) scrollTo(0, getChildAt(0).height) else requestRectangleOnScreen(Rect(0, 0, width, height), true) }
                "type" -> arg.split(' ', limit = 2).let { (find(it[0]) as? EditText)?.setText(it.getOrElse(1) { "" }) }
                "seek" -> arg.split(' ').let { (find(it[0]) as? SeekBar)?.let { bar -> drag(bar, it[1].toInt()) } }
                "back" -> front().let { if (it is Dialog) it.onBackPressed() else (it as Activity).onBackPressed() }
                "allow", "deny" -> answer(cmd == "allow", null)
                "pick" -> answer(true, File(arg))
                "app" -> {
                    val kind = arg.substringBefore(' ').takeIf { it == "portrait" || it == "optout" }
                    (if (kind == null) arg else arg.substringAfter(' ')).split(' ', limit = 2)
                        .let { addApp(it[0], it.getOrElse(1) { _ -> it[0] }, kind != null, kind == "optout") }
                }
                "play" -> arg.split(' ', limit = 2).let { play(it[0], it.getOrElse(1) { "" }) }
                "rotate" -> rotate()
                // as a user swiping the app away and opening it again from its icon
                "reopen" -> { activities.asReversed().forEach { c -> runCatching { c.pause() }; c.stop().destroy() }; activities.clear(); requests.clear(); launch(main) }
                "wait" -> settle(arg.toLongOrNull() ?: 500)
                "shot" -> arg.split(' ').let { shot(it[0].ifEmpty { "target/start.png" }, it.getOrNull(1)) }
                "car" -> CarStandIn.command(arg)
                else -> println("? $line")
            }
            settle(100)
        }
        if (activities.isEmpty()) println("(the app has closed)") else shot("target/start.png")
    }

    private fun launch(intent: Intent, options: Bundle? = null) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(cls, intent, options).setup()
    }

    /** Lets the main looper run for [ms], brings up what the app started, prints new log lines. */
    private fun settle(ms: Long) {
        val app = RuntimeEnvironment.getApplication()
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        do {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            // Robolectric hands back the latest first; the app opened them oldest first
            for (started in generateSequence { shadowOf(app).nextStartedActivityForResult }.toList().asReversed()) {
                val next = started.intent
                val asks = asks(next)
                when {
                    next.component?.packageName == app.packageName -> launch(next, started.options)
                    asks != null && activities.isNotEmpty() -> requests.addLast(activities.last().get() to next).also { if (requests.size == 1) println("(asks $asks: allow or deny)") }
                    else -> println("(opens ${next.action ?: next})")
                }
            }
            runServices()
            activities.removeAll { it.get().isFinishing || it.get().isDestroyed }
            CarStandIn.tick()
            CarScreens.tick()
        } while (System.currentTimeMillis() < end)
        val log = SessionController.logText()
        if (log.length < logShown) logShown = 0
        if (log.length > logShown) print(log.substring(logShown).let { if (it.endsWith('\n')) it else it + '\n' })
        logShown = log.length
    }

    /** Runs the services the app started and stops those it stopped or that stopped themselves, as Android does. */
    private fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        for (intent in generateSequence { shadowOf(app).nextStartedService }.toList().asReversed()) {
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            val running = services[name]
            if (name == null) println("(starts service $intent)")
            else if (running != null) running.withIntent(intent).startCommand(0, ++serviceStarts)
            else services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent)
                .create().startCommand(0, ++serviceStarts).also { println("(service ${name.substringAfterLast('.')} runs)") }
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component?.className }.toList() +
            services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys
        for (name in stopped) services.remove(name)?.destroy()?.also { println("(service ${name.substringAfterLast('.')} stopped)") }
    }

    /** What an intent the app opened asks of the system and its user, or null if it asks nothing. */
    private fun asks(intent: Intent): String? = when (intent.action) {
        PackageManager.ACTION_REQUEST_PERMISSIONS -> intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.joinToString()
        MediaStore.ACTION_PICK_IMAGES -> "for a picture (pick FILE)"
        // the app's way to have Bluetooth turned on: the Bluetooth settings, where the user switches it on
        Settings.ACTION_BLUETOOTH_SETTINGS -> "to turn Bluetooth on"
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> "to display over other apps"
        else -> "to capture the screen".takeIf {
            intent.component == RuntimeEnvironment.getApplication().getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component
        }
    }

    /** Answers the oldest open request as its system screen would: allowed or denied, or with the [picked] file. */
    private fun answer(allow: Boolean, picked: File?) {
        val (activity, intent) = requests.firstOrNull() ?: return println("nothing is asked")
        if (picked?.isFile == false) return println("no file $picked")
        if ((intent.action == MediaStore.ACTION_PICK_IMAGES) != (picked != null) && allow) {
            return println(if (picked == null) "the picker is open: pick FILE" else "no picker is open")
        }
        requests.removeFirst()
        val app = RuntimeEnvironment.getApplication()
        val result = if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED
        when (intent.action) {
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (allow) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                val grants = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants))
            }
            Settings.ACTION_BLUETOOTH_SETTINGS -> if (allow) shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> if (allow) ShadowSettings.setCanDrawOverlays(true)
            MediaStore.ACTION_PICK_IMAGES -> shadowOf(activity).receiveResult(intent, result, picked?.let { file ->
                // the picker hands over a content uri through which the app reads the picture
                val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/${SystemClock.uptimeMillis()}")
                shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
                Intent().setData(uri)
            })
            // the screen-capture consent: a projection token that MediaProjectionManager turns into a MediaProjection
            else -> shadowOf(activity).receiveResult(intent, result, if (!allow) null else Intent().putExtras(Bundle().apply {
                putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION,
                    Binder().apply { attachInterface(object : IMediaProjection.Default() { override fun canProjectAudio() = true }, IMediaProjection.Stub.DESCRIPTOR) })
            }))
        }
        requests.firstOrNull()?.let { println("(asks ${asks(it.second)}: allow or deny)") }
    }

    /** Moves [bar] to [value] as a finger does: down, move and up at the value's place on the track. */
    private fun drag(bar: SeekBar, value: Int) {
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        val x = bar.paddingLeft + track * (value - bar.min) / (bar.max - bar.min).toFloat()
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, bar.height / 2f, 0).apply { bar.dispatchTouchEvent(this); recycle() }
        }
    }

    /**
     * Installs a launcher app [pkg] labelled [label], as on a phone that has it; its activity fixed to [portrait] if asked,
     * its manifest opting out of orientation overrides if [optOut].
     */
    private fun addApp(pkg: String, label: String, portrait: Boolean, optOut: Boolean) {
        if (optOut) StandInShell.orientationOverrideOptOuts += pkg
        val pm = RuntimeEnvironment.getApplication().packageManager
        val main = install(pkg)
        shadowOf(pm).getInternalMutablePackageInfo(pkg).applicationInfo!!.nonLocalizedLabel = label
        if (portrait) shadowOf(pm).addOrUpdateActivity(pm.getActivityInfo(main, 0).apply { screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT })
    }

    /** The app [pkg] plays [title]: its media session, as the phone's MediaSessionManager lists it, now has that song playing. */
    private fun play(pkg: String, title: String) {
        val app = RuntimeEnvironment.getApplication()
        val player = players.getOrPut(pkg) {
            MediaController(app, MediaSession(app, pkg).sessionToken).also {
                shadowOf(it).setPackageName(pkg)
                shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(it)
            }
        }
        shadowOf(player).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build())
        shadowOf(player).executeOnPlaybackStateChanged(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
    }

    /** Turns the screen: the activities take the new configuration as their manifest says (onConfigurationChanged or recreated). */
    private fun rotate() {
        val landscape = RuntimeEnvironment.getApplication().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        RuntimeEnvironment.setQualifiers(if (landscape) "+port" else "+land")
        activities.forEach { it.configurationChange() }
    }

    /** The dialog or activity in front on the phone's own screen (the car's displays show theirs). */
    private fun front(): Any {
        return ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }
            ?: activities.map { it.get() }.lastOrNull { runCatching { it.windowManager.defaultDisplay.displayId }.getOrNull() == Display.DEFAULT_DISPLAY }
            ?: activities.last().get()
    }

    private fun root(): View = front().let { if (it is Dialog) it.window!!.decorView else (it as Activity).window.decorView }

    /** The view whose id name or text is [name]; `NAME#N` is the N-th of several such views. */
    private fun find(name: String): View? {
        val (text, n) = Regex("(.+)#(\\d+)").matchEntire(name)?.destructured?.let { (t, i) -> t to i.toInt() } ?: (name to 1)
        return matches(text, root()).elementAtOrNull(n - 1) ?: null.also { println("no view '$name'") }
    }

    private fun matches(name: String, view: View): Sequence<View> = sequence {
        val idName = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view.isShown && (idName == name || (view is TextView && view.text.toString() == name))) yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(matches(name, view.getChildAt(i)))
    }

    /** The window in front, or that of the activity whose class is named [name]. */
    private fun shot(path: String, name: String? = null) {
        val view = if (name == null) root() else activities.lastOrNull { it.get().javaClass.simpleName == name }?.get()?.window?.decorView
            ?: return println("no activity '$name'")
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }
}
