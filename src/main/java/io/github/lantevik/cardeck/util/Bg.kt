/*
 * Runs named fire-and-forget tasks on one shared, cached pool of daemon threads, and logs whatever
 * a task throws instead of rethrowing it.
 */
package io.github.lantevik.cardeck.util

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide pool for short-lived background work.
 */
object Bg {

    private val counter = AtomicInteger(0)

    val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "app-bg-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    fun run(name: String, block: () -> Unit) {
        pool.execute {
            // Renames the pooled worker and never restores the name, so a reused thread keeps the
            // last task's name.
            Thread.currentThread().name = "app-bg-$name"
            try {
                block()
            } catch (t: Throwable) {
                Log.w("Bg", "bg task '$name' failed", t)
            }
        }
    }
}
