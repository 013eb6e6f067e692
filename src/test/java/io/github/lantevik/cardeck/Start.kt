package io.github.lantevik.cardeck

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import io.github.lantevik.cardeck.car.CarStandIn
import io.github.lantevik.cardeck.car.DisplayInput
import io.github.lantevik.cardeck.car.DisplayMotionEvent
import io.github.lantevik.cardeck.car.InputSurfaceCodec
import io.github.lantevik.cardeck.shizuku.ShizukuStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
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
@Config(shadows = [InputSurfaceCodec::class, DisplayInput::class, DisplayMotionEvent::class])
class StartSession {
    private val activities = ArrayList<Activity>()
    private var logShown = 0

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ShizukuStandIn.install(app)
        CarStandIn.install(app)
        DisplayInput.activities = { activities.toList() }
        // the phone's battery, as the system's sticky broadcast reports it
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100).putExtra("status", 3))
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(main, 0)!!.activityInfo
        launch(main.setClassName(info.packageName, info.name))
        settle(300)
        shot("target/start.png")
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                // as a finger would: the nearest clickable view from the named one outwards
                "tap" -> find(arg)?.let { v -> generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable } ?: v }?.performClick()
                "long" -> find(arg)?.performLongClick()
                "scroll" -> (find(arg) as? ScrollView)?.run { scrollTo(0, getChildAt(0).height) }
                "type" -> arg.split(' ', limit = 2).let { (find(it[0]) as? EditText)?.setText(it.getOrElse(1) { "" }) }
                "back" -> front().let { if (it is Dialog) it.onBackPressed() else (it as Activity).onBackPressed() }
                "wait" -> settle(arg.toLongOrNull() ?: 500)
                "shot" -> arg.split(' ').let { shot(it[0].ifEmpty { "target/start.png" }, it.getOrNull(1)) }
                "car" -> CarStandIn.command(arg)
                else -> println("? $line")
            }
            settle(100)
        }
        shot("target/start.png")
    }

    private fun launch(intent: Intent, options: Bundle? = null) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(cls, intent, options).setup().get()
    }

    /** Lets the main looper run for [ms], brings up what the app started, prints new log lines. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        do {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            while (true) {
                val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivityForResult ?: break
                val next = started.intent
                val own = next.component?.packageName == RuntimeEnvironment.getApplication().packageName
                if (own) launch(next, started.options) else println("(opens ${next.action ?: next})")
            }
            activities.removeAll { it.isFinishing || it.isDestroyed }
            CarStandIn.tick()
        } while (System.currentTimeMillis() < end)
        val log = SessionController.logText()
        if (log.length < logShown) logShown = 0
        if (log.length > logShown) print(log.substring(logShown).let { if (it.endsWith('\n')) it else it + '\n' })
        logShown = log.length
    }

    private fun front(): Any {
        return ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } ?: activities.last()
    }

    private fun root(): View = front().let { if (it is Dialog) it.window!!.decorView else (it as Activity).window.decorView }

    private fun find(name: String, view: View = root()): View? {
        val idName = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view.isShown && (idName == name || (view is TextView && view.text.toString() == name))) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(name, view.getChildAt(i))?.let { return it }
        return if (view === root()) null.also { println("no view '$name'") } else null
    }

    /** The window in front, or that of the activity whose class is named [name]. */
    private fun shot(path: String, name: String? = null) {
        val view = if (name == null) root() else activities.lastOrNull { it.javaClass.simpleName == name }?.window?.decorView
            ?: return println("no activity '$name'")
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $path")
    }
}
