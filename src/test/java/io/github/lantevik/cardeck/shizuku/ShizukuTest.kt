/*
 * Runs ShizukuGate, Shell and CarInputClient against the Shizuku client library after
 * ShizukuStandIn.install has run before each test. Work posted to the main looper is driven by
 * hand through idle. One test hands Shizuku its own IShizukuService: a reflection proxy that
 * answers only newProcess with a process whose output never ends, so that Shell.exec has to stop
 * at its timeout.
 */
package io.github.lantevik.cardeck.shizuku

import android.os.Binder
import android.os.Looper
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuService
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
import rikka.shizuku.Shizuku
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ShizukuTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before fun install() = ShizukuStandIn.install(context)

    /**
     * Advances the main looper's clock by ms and runs whatever falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun gateIsReadyAfterThePermissionRequest() {
        assertEquals(ShizukuGate.State.UNAUTHORIZED, ShizukuGate.state(context))
        // The grant only shows up after the looper runs, so the state reads READY only after idle.
        ShizukuGate.requestPermission()
        idle(10)
        assertEquals(ShizukuGate.State.READY, ShizukuGate.state(context))
    }

    @Test
    fun shellExecReturnsItsErrorResult() {
        // With the binder that was installed before each test, exec reports failure and empty
        // output.
        val r = Shell.exec("echo hi", timeoutMs = 1_000)
        assertFalse(r.ok)
        assertEquals("", r.output)
    }

    @Test
    fun shellExecEndsAtItsTimeoutWhenTheCommandNeverEndsNorClosesItsOutput() {
        // The command's stdout is a FIFO whose only writer is the command: it ends only when the
        // command is destroyed.
        val fifo = File.createTempFile("shell", ".fifo").apply { delete() }
        // mkfifo has to be on the host; exit code 0 means the FIFO now exists.
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        // Opening it read-write doesn't block, and this handle holds the only write end.
        val command = RandomAccessFile(fifo, "rw")
        val process = object : IRemoteProcess.Stub() {
            override fun getOutputStream(): ParcelFileDescriptor = throw UnsupportedOperationException()
            override fun getInputStream() = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY)
            override fun getErrorStream() = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
            override fun waitFor(): Int = throw UnsupportedOperationException()
            // exitValue throws, as it would for a running process, yet the result below still has
            // exitCode -1.
            override fun exitValue(): Int = throw IllegalStateException("still running")
            override fun destroy() = command.close()
            override fun alive() = command.channel.isOpen
            // Sleeps for the full timeout and then reports that the process hasn't finished.
            override fun waitForTimeout(timeout: Long, unit: String?): Boolean { Thread.sleep(timeout); return false }
        }
        // Every IShizukuService method other than newProcess returns null.
        val service = Proxy.newProxyInstance(IShizukuService::class.java.classLoader, arrayOf(IShizukuService::class.java)) { _, m, _ ->
            if (m.name == "newProcess") process else null
        } as IShizukuService
        // Delivers the proxy to Shizuku as the server binder for this app's package.
        Shizuku.onBinderReceived(Binder().apply { attachInterface(service, IShizukuService::class.java.name) }, context.packageName)
        var result: Shell.Result? = null
        // A daemon thread, so a hung exec can't keep the JVM alive; the join waits 5 s, well past
        // the 300 ms timeout.
        val exec = thread(isDaemon = true) { result = Shell.exec("logcat", timeoutMs = 300) }
        try {
            exec.join(5_000)
            assertFalse(exec.isAlive)
            assertEquals(-1, result?.exitCode)
        } finally {
            // Closing the only write end lets any reader still blocked on the FIFO see the end of
            // the stream.
            command.close()
            fifo.delete()
        }
    }

    @Test
    fun carInputClientGetsTheUserService() {
        ShizukuGate.requestPermission()
        // past the bind throttle, which counts from uptime 0
        idle(2_000)
        CarInputClient.ensure(context)
        val deadline = System.currentTimeMillis() + 5_000
        // Alternates real sleeps with looper idles for up to 5 s, until the service is set.
        while (CarInputClient.service == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle(20)
        }
        val service = CarInputClient.service
        assertNotNull(service)
        // The bound service answers ping with true.
        assertTrue(service!!.ping())
    }
}
