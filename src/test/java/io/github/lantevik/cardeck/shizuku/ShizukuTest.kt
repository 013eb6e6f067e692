package io.github.lantevik.cardeck.shizuku

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShizukuTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun install() = ShizukuStandIn.install(context)

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun gateIsReadyAfterThePermissionRequest() {
        assertEquals(ShizukuGate.State.UNAUTHORIZED, ShizukuGate.state(context))
        ShizukuGate.requestPermission()
        idle(10)
        assertEquals(ShizukuGate.State.READY, ShizukuGate.state(context))
    }

    @Test
    fun shellExecReturnsItsErrorResult() {
        val r = Shell.exec("echo hi", timeoutMs = 1_000)
        assertFalse(r.ok)
        assertEquals("", r.output)
    }

    @Test
    fun carInputClientGetsTheUserService() {
        ShizukuGate.requestPermission()
        // past the bind throttle, which counts from uptime 0
        idle(2_000)
        CarInputClient.ensure(context)
        val deadline = System.currentTimeMillis() + 5_000
        while (CarInputClient.service == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle(20)
        }
        val service = CarInputClient.service
        assertNotNull(service)
        assertTrue(service!!.ping())
    }
}
