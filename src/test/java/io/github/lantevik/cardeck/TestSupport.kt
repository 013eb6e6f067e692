package io.github.lantevik.cardeck

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits up to 20 s, in real time, for work on other threads. */
fun waitFor(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

/** Installs a launcher app [pkg] with one MAIN/LAUNCHER activity and returns that activity. */
fun install(pkg: String): ComponentName {
    val c = ComponentName(pkg, "$pkg.Main")
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.addActivityIfNotPresent(c)
    packageManager.addIntentFilterForActivity(c,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    return c
}
