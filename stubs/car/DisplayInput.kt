/*
 * Stand-in for Android's input dispatch to displays (stubs/car/), which Robolectric lacks: its
 * InputManager.injectInputEvent does nothing. Here an injected event goes, on the main thread, to
 * the window of the activity shown on the event's display, as the system's dispatch would. The
 * start tells it which activities are up.
 */
package io.github.lantevik.cardeck.car

import android.app.Activity
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowMotionEvent

@Implements(InputManager::class)
class DisplayInput : ShadowInputManager() {
    @Implementation
    override fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        val display = event.displayId
        val target = activities().lastOrNull { !it.isFinishing && runCatching { it.windowManager.defaultDisplay.displayId }.getOrNull() == display }
            ?: return false
        val copy = if (event is MotionEvent) MotionEvent.obtain(event) else KeyEvent(event as KeyEvent)
        Handler(Looper.getMainLooper()).post {
            if (copy is MotionEvent) target.dispatchTouchEvent(copy).also { copy.recycle() } else target.dispatchKeyEvent(copy as KeyEvent)
        }
        return true
    }

    companion object {
        /** The activities that are up, in the order they came up. */
        @JvmStatic var activities: () -> List<Activity> = { emptyList() }
    }
}

/** Robolectric's MotionEvent keeps no display id; this one keeps it, as the native event does. */
@Implements(MotionEvent::class)
class DisplayMotionEvent : ShadowMotionEvent() {
    companion object {
        private val displays = java.util.concurrent.ConcurrentHashMap<Long, Int>()

        @Implementation
        @JvmStatic
        protected fun nativeSetDisplayId(nativePtr: Long, displayId: Int) {
            displays[nativePtr] = displayId
        }

        @Implementation
        @JvmStatic
        protected fun nativeGetDisplayId(nativePtr: Long): Int = displays[nativePtr] ?: Display.DEFAULT_DISPLAY
    }
}
