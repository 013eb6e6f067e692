package io.github.lantevik.cardeck

import org.junit.Assert.assertTrue

/** Waits up to 20 s, in real time, for work on other threads. */
fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}
