/*
 * Stand-in for Android's window manager and compositor (stubs/car/), a host part that Robolectric
 * lacks: nothing there draws into a virtual display's surface. It is not a renderer: the start
 * registers these shadows and calls [CarScreens.tick], which redraws each virtual display the app
 * created at a steady rate, as a display refreshes. What is in front on a display (as
 * StandInShell stacks it) is drawn at the display's size: this app's activity from its view tree,
 * or another app's task as a plain placeholder, one solid colour per package with its label inside
 * the task's bounds (black bars around a letterboxed one). An activity started from an activity
 * without naming a display opens on that activity's display, as Android places it.
 */
package io.github.lantevik.cardeck.car

import android.app.Activity
import android.app.ActivityOptions
import android.app.Instrumentation
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.hardware.display.DisplayManagerGlobal
import android.hardware.display.IVirtualDisplayCallback
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.IBinder
import android.view.Display
import android.view.Surface
import io.github.lantevik.cardeck.shizuku.StandInShell
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps each virtual display the app creates, for [CarScreens] to draw. */
@Implements(VirtualDisplay::class)
class CarScreens {
    @RealObject private lateinit var real: VirtualDisplay

    @Implementation
    protected fun __constructor__(global: DisplayManagerGlobal, display: Display, token: IVirtualDisplayCallback?, surface: Surface?) {
        Shadow.invokeConstructor(VirtualDisplay::class.java, real, ClassParameter.from(DisplayManagerGlobal::class.java, global),
            ClassParameter.from(Display::class.java, display), ClassParameter.from(IVirtualDisplayCallback::class.java, token),
            ClassParameter.from(Surface::class.java, surface))
        displays += real
    }

    companion object {
        private const val REFRESH_MS = 100L
        private val displays = CopyOnWriteArrayList<VirtualDisplay>()
        private val frames = HashMap<Int, Bitmap>()
        private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private var drawnAt = 0L
        /** Pictures posted to each display's surface and not yet taken by its ImageReader. */
        private val posted = WeakHashMap<Surface, Int>()

        /** Takes the count of pictures posted to [surface] since the last call. */
        internal fun taken(surface: Surface): Int = synchronized(posted) { posted.remove(surface) ?: 0 }

        /** Redraws every live virtual display, each [REFRESH_MS]; on the main thread. */
        @JvmStatic
        fun tick() {
            val now = System.currentTimeMillis()
            if (now - drawnAt < REFRESH_MS) return
            drawnAt = now
            displays.removeAll { it.token == null }   // released
            for (vd in displays) runCatching { draw(vd) }   // a layer closed meanwhile skips a frame
        }

        private fun draw(vd: VirtualDisplay) {
            val surface = vd.surface?.takeIf { it.isValid } ?: return
            val id = vd.display.displayId
            val size = Point().also { vd.display.getRealSize(it) }
            // the whole picture first, then posted at once: the reader never sees half of it
            val frame = frames[id]?.takeIf { it.width == size.x && it.height == size.y }
                ?: Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888).also { frames[id] = it }
            frame.eraseColor(Color.BLACK)
            when (val top = StandInShell.current?.front(id)) {
                is Activity -> top.window.decorView.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
                    view.draw(Canvas(frame).apply { scale(size.x / view.width.toFloat(), size.y / view.height.toFloat()) })
                }
                is StandInShell.Task -> placeholder(Canvas(frame), top)
            }
            val canvas = surface.lockHardwareCanvas()
            try {
                canvas.drawBitmap(frame, 0f, 0f, null)
            } finally {
                surface.unlockCanvasAndPost(canvas)
                synchronized(posted) { posted[surface] = (posted[surface] ?: 0) + 1 }
            }
        }

        /** Another app's task: its colour over its bounds, its label in the middle. */
        private fun placeholder(canvas: Canvas, task: StandInShell.Task) {
            val pkg = task.component.packageName
            val pm = RuntimeEnvironment.getApplication().packageManager
            val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
            paint.color = Color.HSVToColor(floatArrayOf(Math.floorMod(pkg.hashCode() * 137, 360).toFloat(), 0.6f, 0.55f))
            canvas.drawRect(task.bounds, paint)
            paint.color = Color.WHITE
            paint.textSize = minOf(task.bounds.width(), task.bounds.height()) / 8f
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(label, task.bounds.exactCenterX(), task.bounds.exactCenterY() + paint.textSize / 3, paint)
        }
    }
}

/**
 * Robolectric's ImageReader hands out an image on every acquire once one was queued, so
 * acquireLatestImage never ends: here it takes what was posted since the last call, the newest
 * kept, or null when nothing new came, as a BufferQueue does.
 */
@Implements(value = ImageReader::class, callNativeMethodsByDefault = true)
class DisplayImageReader : ShadowNativeImageReader() {
    @Implementation
    protected fun acquireLatestImage(): Image? {
        val reader = ReflectionHelpers.getField<ImageReader>(this, "realImageReader")
        var image: Image? = null
        repeat(CarScreens.taken(reader.surface)) { image?.close(); image = reader.acquireNextImage() }
        return image
    }
}

/** Starts from an activity that name no display open on that activity's display; a start of an installed app's missing activity fails. */
@Implements(Instrumentation::class)
class LaunchDisplay : ShadowInstrumentation() {
    @Implementation
    override fun execStartActivity(who: Context, contextThread: IBinder?, token: IBinder?, target: Activity?, intent: Intent, requestCode: Int, options: Bundle?): Instrumentation.ActivityResult? {
        intent.component?.let { c ->   // an installed app's activity that it doesn't have
            val pm = who.packageManager
            if (runCatching { pm.getPackageInfo(c.packageName, 0) }.isSuccess && runCatching { pm.getActivityInfo(c, 0) }.isFailure)
                throw ActivityNotFoundException("Unable to find explicit activity class ${c.toShortString()}")
        }
        val display = target?.let { runCatching { @Suppress("DEPRECATION") it.windowManager.defaultDisplay.displayId }.getOrNull() }
        val named = options?.let { ActivityOptions.fromBundle(it).launchDisplayId != Display.INVALID_DISPLAY } == true
        val placed = if (display == null || named) options
            else (options?.let { ActivityOptions.fromBundle(it) } ?: ActivityOptions.makeBasic()).setLaunchDisplayId(display).toBundle()
        return super.execStartActivity(who, contextThread, token, target, intent, requestCode, placed)
    }
}
