/*
 * Drives CarPlayService through Robolectric's service controller and checks its foreground
 * notification and types, its wake lock, how it takes a pending screen-capture grant, and its
 * auto-start and auto-stop actions. The tests and the service share state through the companion
 * fields pendingProjectionResult and mediaProjection, so every test clears them afterwards. The
 * auto-start test also sets SessionController's static audio flag and log listener, and polls
 * until the session runs.
 */
package io.github.lantevik.cardeck.service

import io.github.lantevik.cardeck.waitFor
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.audio.AudioPref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CarPlayServiceTest {

    /**
     * Runs after every test, so that a grant or projection left by one test isn't picked up by the
     * next service.
     */
    @After fun reset() {
        CarPlayService.mediaProjection = null
        CarPlayService.pendingProjectionResult = null
    }

    @Test
    fun goesForegroundWithItsTypesAndHoldsItsLocksUntilDestroyed() {
        // The arguments are flags 0 and start id 1; each later startCommand passes the next id.
        val controller = Robolectric.buildService(CarPlayService::class.java, Intent()).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.foregroundServiceType)
        // getLatestWakeLock returns the most recently created lock, which here is the service's;
        // it must stay held until destroy.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // a consent granted meanwhile adds the projection type on the next start and is taken once
        CarPlayService.pendingProjectionResult = Activity.RESULT_OK to Intent()
        controller.startCommand(0, 2)
        assertNull(CarPlayService.pendingProjectionResult)
        // The types are combined with a bit-or: connected-device stays set and media projection is
        // added to it.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)

        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }

    /** A new grant replaces a live projection; the system's later stop of the old one leaves the new one in place. */
    @Test
    fun theStopOfAReplacedProjectionKeepsTheNewProjection() {
        // Collects the callback passed to each IMediaProjection.start in call order, so first()
        // belongs to the earliest projection.
        val started = ArrayList<IMediaProjectionCallback>()
        // the screen-capture consent: a projection token that MediaProjectionManager turns into a MediaProjection
        fun grant() = Activity.RESULT_OK to Intent().putExtras(Bundle().apply {
            // The extra is a Binder with the IMediaProjection attached as its local interface
            // under the stub's DESCRIPTOR, so the lookup finds it in-process.
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder().apply {
                attachInterface(object : IMediaProjection.Default() {
                    override fun start(callback: IMediaProjectionCallback) { started += callback }
                }, IMediaProjection.Stub.DESCRIPTOR)
            })
        })
        CarPlayService.pendingProjectionResult = grant()
        val controller = Robolectric.buildService(CarPlayService::class.java, Intent()).create().startCommand(0, 1)
        val first = CarPlayService.mediaProjection
        assertNotNull(first)

        CarPlayService.pendingProjectionResult = grant()
        controller.startCommand(0, 2)
        val second = CarPlayService.mediaProjection
        assertNotSame(first, second)
        // The system stops the replaced, first projection; idling the main looper runs anything
        // that stop posted before the check.
        started.first().onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(second, CarPlayService.mediaProjection)
        controller.destroy()
    }

    @Test
    fun autoStopWithoutASessionLeavesTheForeground() {
        // Auto-stop arrives as the very first command while no session is running.
        val service = Robolectric.buildService(CarPlayService::class.java,
            Intent(CarPlayService.ACTION_AUTO_STOP_SESSION)).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** ACL auto-start brings up the session off the main thread; a second one is ignored; auto-stop ends it. */
    @Test
    fun autoStartRunsTheConnectionAndAutoStopDisconnects() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The granted permission and the enabled adapter let auto-start reach its Bluetooth step.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        AudioPref.enabled(app)  // the phone screen reads it first, as at every launch
        // The stored preference is false while the session flag is true; after auto-start the flag
        // reads false, matching the stored value.
        AudioPref.set(app, false)
        SessionController.audioEnabledForSession = true
        val lines = CopyOnWriteArrayList<String>()
        SessionController.logListener = { lines += it }
        val controller = Robolectric.buildService(CarPlayService::class.java,
            Intent(CarPlayService.ACTION_AUTO_START_SESSION)).create().startCommand(0, 1)
        // The session starts off the main thread, so this polls; a log line containing "] BT: "
        // shows the connection has reached Bluetooth.
        waitFor("connection start") { SessionController.isSessionRunning() && lines.any { "] BT: " in it } }
        assertFalse(SessionController.audioEnabledForSession)

        // A second auto-start while the session runs changes nothing and only logs under the
        // CarPlayService tag.
        controller.withIntent(Intent(CarPlayService.ACTION_AUTO_START_SESSION)).startCommand(0, 2)
        assertTrue(ShadowLog.getLogsForTag("CarPlayService").last().msg.contains("会话已在进行"))

        controller.withIntent(Intent(CarPlayService.ACTION_AUTO_STOP_SESSION)).startCommand(0, 3)
        assertFalse(SessionController.isSessionRunning())
        // The service stopped itself, so the shadow application records it as the next stopped
        // service.
        assertEquals(CarPlayService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        // Clears the static listener so that later tests don't append to this list.
        SessionController.logListener = null
    }
}
