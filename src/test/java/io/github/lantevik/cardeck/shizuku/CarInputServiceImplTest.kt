/*
 * Feeds CarInputServiceImpl pointer and display calls under Robolectric with two shadows.
 * RecordingInputManager copies every injected MotionEvent, together with its display id, into a
 * shared list. DisplayMotionEvent stores each event's display id by native pointer, so that the
 * copies still report it. The list is cleared before each test, and the assertions read it in
 * injection order.
 */
package io.github.lantevik.cardeck.shizuku

import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.view.InputEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadows.ShadowMotionEvent

/** Keeps a copy of every injected motion event, with the display it was sent to. */
@Implements(InputManager::class)
class RecordingInputManager : ShadowInputManager() {
    @Implementation
    override fun injectInputEvent(event: InputEvent, mode: Int): Boolean {
        // obtain makes a copy, so the recorded event stays readable after the caller has finished
        // with the original.
        if (event is MotionEvent) injected += MotionEvent.obtain(event) to event.displayId
        // Every injection is reported as accepted.
        return true
    }

    companion object { val injected = ArrayList<Pair<MotionEvent, Int>>() }
}

/** Robolectric's MotionEvent drops the display id; this one keeps it. */
@Implements(MotionEvent::class)
class DisplayMotionEvent : ShadowMotionEvent() {
    companion object {
        /**
         * Keyed by the event's native pointer; a pointer whose id was never set reads back as 0.
         */
        private val displays = HashMap<Long, Int>()
        @JvmStatic @Implementation fun nativeSetDisplayId(ptr: Long, displayId: Int) { displays[ptr] = displayId }
        @JvmStatic @Implementation fun nativeGetDisplayId(ptr: Long) = displays[ptr] ?: 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingInputManager::class, DisplayMotionEvent::class])
class CarInputServiceImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = CarInputServiceImpl(context)

    @Before fun clear() = RecordingInputManager.injected.clear()

    @Test
    fun twoSlotsBecomeOneGestureOnTheGivenDisplay() {
        // The arguments are slot, display, x and y: slot 0 goes down on display 7 at (10, 20).
        assertTrue(service.pointerDown(0, 7, 10, 20))
        assertTrue(service.pointerDown(1, 7, 30, 40))
        assertTrue(service.pointerMove(1, 7, 35, 45))
        assertTrue(service.pointerUp(0, 7, 0, 0))
        assertTrue(service.pointerUp(1, 7, 35, 45))
        val events = RecordingInputManager.injected.map { it.first }
        assertEquals(
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP),
            events.map { it.action })
        assertEquals(listOf(1, 2, 2, 2, 1), events.map { it.pointerCount })
        assertEquals(List(5) { 7 }, RecordingInputManager.injected.map { it.second })
        // All events share the first down's downTime, which makes them one gesture.
        assertTrue(events.all { it.downTime == events[0].downTime })
        assertEquals(35f, events[2].getX(1))
        // The lifted pointer keeps its last place; the remaining one is slot 1.
        assertEquals(10f, events[3].getX(0))
        assertEquals(1, events[4].getPointerId(0))
        // A slot that is not down on that display is refused.
        assertFalse(service.pointerMove(1, 7, 1, 1))
    }

    @Test
    fun releaseDisplayReleasesADisplayTheServiceCreated() {
        val dm = context.getSystemService(DisplayManager::class.java)
        // The returned id must resolve through DisplayManager until releaseDisplay is called, and
        // no longer after it.
        val id = service.createDisplay("CarPlayApp", 640, 360, 160, null, VirtualDeviceRoute.trustedFlagCandidates[0])
        assertNotNull(dm.getDisplay(id))
        service.releaseDisplay(id)
        assertNull(dm.getDisplay(id))
    }
}
