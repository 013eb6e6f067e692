package io.github.lantevik.cardeck.transport

import io.github.lantevik.cardeck.protocol.NativeBridge
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * LINK-phase channel over a [DuplexStream]. The native session engine does the
 * protocol work; this class feeds it the inbound bytes, writes its outbound bytes
 * to the stream, drives its pacing and reports when the link is ready.
 */
class Iap2LinkChannel @Throws(IOException::class) constructor(
    private val stream: DuplexStream,
    name: String = "iap2-link",
    private val log: (String) -> Unit = {},
) : Closeable {

    // Serialises stream writes against termination, so no write starts once finish has closed the
    // stream, and the native calls on the session against finish, so it is never destroyed under one.
    private val lock = Object()

    // Zero means no native session. finishLocked resets it after destroy, which stops the pacer
    // and makes peerMaxControlPayload return null.
    @Volatile private var handle: Long = 0

    @Volatile private var terminated = false

    /** An event with a negative id from the native engine, queued for [pollFlowEvent]. */
    data class FlowEvent(val id: Int, val bytes: ByteArray)

    private val flowEvents = LinkedBlockingQueue<FlowEvent>()

    /** One-shot readiness signal, counted down once the LINK is ready or the
     *  channel terminates. */
    private val readyLatch = CountDownLatch(1)

    // Set by the pacer or by awaitReady, whichever sees readiness first, so the latch is counted
    // down on readiness.
    private var readySignalled = false

    private companion object {
        const val FRAME_LOG_LIMIT = 40
        const val PACER_POLL_MILLIS = 20L
        const val RAW_DUMP_LIMIT = 4096
        const val RAW_DUMP_LIMIT_TX = 4096
    }

    // Raw bytes still allowed into the rx hex dump. Chunks of 3000 then 2000 bytes log 3000 and
    // then 1096, and nothing after that.
    private var rxDumpBudget = RAW_DUMP_LIMIT

    private var txDumpBudget = RAW_DUMP_LIMIT_TX

    /** Creates the native session, registers its transport and event sink, and
     *  starts the reader and pacer threads. */
    init {
        if (!NativeBridge.ensureLoaded()) throw IOException("cardeck_protocol 未加载——原生链路不可用")
        handle = NativeBridge.nativeSessionCreate(8192L)
        if (handle == 0L) throw IOException("原生会话创建失败")
        NativeBridge.nativeSetTransport(handle, object : NativeBridge.TransportSender {
            override fun send(bytes: ByteArray) {
                // Logged before the terminated check, so frames offered after close still use up
                // the tx budget.
                dumpOutbound(bytes)
                try {
                    synchronized(lock) {
                        if (!terminated) {
                            stream.write(bytes)
                        }
                    }
                } catch (error: IOException) {
                    // A failed write ends the channel. The class name stands in when the exception
                    // has no message. This runs inside a native call that holds the lock, so the
                    // finish waits on its own thread and destroys the session once that call returns.
                    val reason = error.message ?: error.javaClass.simpleName
                    Thread({ finish(reason) }, "$name-finish").apply { isDaemon = true; start() }
                }
            }
        })
        NativeBridge.nativeSessionSetEventSink(handle, object : NativeBridge.EventSink {
            override fun onEvent(msgId: Int, bytes: ByteArray) {
                if (terminated) return
                log("LINK msg: id=0x${"%04x".format(msgId)} len=${bytes.size}")
                // Only negative ids are handed on as flow events.
                if (msgId < 0) flowEvents.offer(FlowEvent(msgId, bytes))
            }
        })
        // Started only after the transport and sink are registered, so the first fed bytes and
        // ticks already have an output path. As daemons, they never keep the JVM alive.
        Thread({ runReader() }, "$name-reader").apply { isDaemon = true; start() }
        Thread({ runPacer() }, "$name-pacer").apply { isDaemon = true; start() }
    }

    val isAlive: Boolean get() = !terminated

    /**
     * Starts the CarPlay session flow in the native engine with the given
     * device info.
     */
    fun startFlow(
        deviceName: ByteArray, bluetoothMac: ByteArray, language: ByteArray,
        tzOffsetMinutes: Int, dst: Int, wirelessAllowed: Int, carplayPaired: Int,
    ) {
        synchronized(lock) {
            // Throws IllegalStateException after close, because finish resets the handle to 0.
            check(handle != 0L) { "flow start on dead channel" }
            NativeBridge.nativeSessionFlowStart(
                handle, deviceName, bluetoothMac, language,
                tzOffsetMinutes, dst, wirelessAllowed, carplayPaired,
            )
        }
    }

    /** Next queued flow event, or null on timeout or interrupt. */
    fun pollFlowEvent(timeoutMillis: Long): FlowEvent? =
        try { flowEvents.poll(timeoutMillis, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null }

    /** Polls the native engine until the LINK is ready, the channel terminates or
     *  [timeoutMillis] elapses. [timeoutMillis] = 0 means wait indefinitely.
     *  Returns whether readiness was reached. */
    fun awaitReady(timeoutMillis: Long): Boolean {
        // A 500 ms timeout sets the deadline 500_000_000 ns ahead. Zero uses Long.MAX_VALUE, so
        // the deadline is never reached.
        val deadlineNanos = if (timeoutMillis == 0L) Long.MAX_VALUE
            else System.nanoTime() + timeoutMillis * 1_000_000
        while (true) {
            if (terminated) return false
            // Readiness may already have been signalled by the pacer.
            if (readySignalled || linkReadyNow()) {
                readySignalled = true
                readyLatch.countDown()
                return true
            }
            if (System.nanoTime() >= deadlineNanos) {
                // One last query, so readiness reached during the final sleep still counts.
                return linkReadyNow()
            }
            try {
                Thread.sleep(10)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait as not ready.
                return false
            }
        }
    }

    /** Whether the native engine's LINK is ready; asked under the lock, and false once terminated. */
    private fun linkReadyNow(): Boolean =
        synchronized(lock) { !terminated && NativeBridge.nativeSessionLinkReady(handle) == 1 }

    /** The peer's max control payload, if known and positive. */
    fun peerMaxControlPayload(): Int? {
        val value = synchronized(lock) {
            if (handle == 0L) return null
            NativeBridge.nativeSessionPeerMaxControl(handle)
        }
        return if (value > 0) value else null
    }

    override fun close() {
        finish(null)
    }

    private fun runReader() {
        try {
            // The engine learns the transport is attached before any inbound byte is fed.
            synchronized(lock) { if (!terminated) NativeBridge.nativeSessionBtAttached(handle) }
            val buf = ByteArray(4096)
            while (true) {
                val n = stream.read(buf)
                // End of stream closes the channel with no failure reason.
                if (n < 0) {
                    finish(null)
                    return
                }
                if (n == 0) continue
                // Bytes read after termination are dropped, because the native handle is gone.
                if (terminated) return
                dumpInbound(buf.copyOf(n))
                // Outbound frames reach the stream through the registered TransportSender. The feed
                // holds the lock, so a close waits for it rather than destroying the session under it.
                synchronized(lock) {
                    if (terminated) return
                    NativeBridge.nativeSessionFeed(handle, buf.copyOf(n))
                }
            }
        } catch (error: Throwable) {
            // Any failure, IO or native, terminates the channel and wakes awaiters.
            finish(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun dumpInbound(bytes: ByteArray) {
        if (bytes.isEmpty() || rxDumpBudget <= 0) return
        val n = minOf(bytes.size, rxDumpBudget)
        log("RAW rx: " + bytes.copyOf(n).joinToString(" ") { "%02x".format(it) })
        rxDumpBudget -= n
    }

    private var lastEventPollMs = 0L

    /** Pacing driver for the native engine: ticks it, logs its pending events at
     *  most once a second and signals readiness once the LINK is ready. */
    private fun runPacer() {
        while (!terminated && handle != 0L) {
            // Each native call below holds the lock, and the pacer ends if the channel has
            // terminated meanwhile. The tick's next deadline is clamped to 1..20 ms. 0 becomes 1,
            // so the loop never spins, and 50 becomes 20.
            val nextDeadlineMs = synchronized(lock) {
                if (terminated) return
                NativeBridge.nativeSessionTick(handle)
            }.coerceIn(1, 20)
            val nowMs = System.currentTimeMillis()
            // Event queues are drained at most once a second.
            if (nowMs - lastEventPollMs >= 1000) {
                lastEventPollMs = nowMs
                for (kind in 0..5) {
                    val json = synchronized(lock) {
                        if (terminated) return
                        NativeBridge.nativeSessionTakeEvents(handle, kind)
                    } ?: continue
                    // Empty results and empty event lists are skipped, and logged JSON is cut to
                    // 300 characters.
                    if (json.isNotEmpty() && !json.contains("\"events\":[]")) {
                        log("IAP2-EVT k=$kind ${json.take(300)}")
                    }
                }
            }
            if (!readySignalled && linkReadyNow()) {
                readySignalled = true
                readyLatch.countDown()
            }
            try {
                Thread.sleep(nextDeadlineMs.toLong())
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    private fun dumpOutbound(bytes: ByteArray) {
        if (txDumpBudget <= 0) return
        val n = minOf(bytes.size, txDumpBudget)
        log("RAW tx: " + bytes.copyOf(n).joinToString(" ") { "%02x".format(it) })
        txDumpBudget -= n
    }

    private fun finish(reason: String?) {
        synchronized(lock) { finishLocked(reason?.let { IOException(it) }) }
    }

    private fun finishLocked(failure: IOException?) {
        // Idempotent: only the first caller's reason is logged.
        if (terminated) return
        terminated = true
        // Waiters are also released on termination, so they wake without readiness.
        readyLatch.countDown()
        lock.notifyAll()
        if (handle != 0L) {
            NativeBridge.nativeSessionDestroy(handle)
            handle = 0
        }
        // Close failures are ignored so the closing log line is still written.
        runCatching { stream.close() }
        if (failure != null) log("LINK closed: ${failure.message}") else log("LINK closed")
    }
}
