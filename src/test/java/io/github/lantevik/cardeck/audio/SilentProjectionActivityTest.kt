/*
 * Checks that SilentProjectionActivity.request hands back what the consent screen answered.
 * request blocks, so requestAnswered runs it on another thread. It then polls for the activity
 * that request starts, builds that activity from the started intent, and feeds a result to the
 * consent request the activity opened. The future yields a Result for RESULT_OK and null for a
 * cancel.
 */
package io.github.lantevik.cardeck.audio

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SilentProjectionActivityTest {

    /** Runs request() on a background thread and answers the consent screen with the given result. */
    private fun requestAnswered(resultCode: Int, data: Intent?): SilentProjectionActivity.Result? {
        val app = RuntimeEnvironment.getApplication()
        val pending = Executors.newSingleThreadExecutor().submit<SilentProjectionActivity.Result?> {
            SilentProjectionActivity.request(app)
        }
        var started: Intent? = null
        val deadline = System.currentTimeMillis() + 5_000
        while (started == null && System.currentTimeMillis() < deadline) {
            // Polls every 10 ms for up to 5 s, because the background thread starts the activity
            // at an unknown moment.
            started = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(10); null }
        }
        assertNotNull(started)
        val activity = Robolectric.buildActivity(SilentProjectionActivity::class.java, started).setup().get()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Delivering the result to the consent intent is what lets the blocked request return.
        shadowOf(activity).receiveResult(consent.intent, resultCode, data)
        // The bounded wait makes a request that never returns fail after 5 s.
        return pending.get(5, TimeUnit.SECONDS)
    }

    @Test
    fun returnsTheConsentAnswer() {
        val result = requestAnswered(Activity.RESULT_OK, Intent("grant").putExtra("token", 7))
        assertEquals(Activity.RESULT_OK, result!!.resultCode)
        assertEquals(7, result.data.getIntExtra("token", 0))
    }

    @Test
    fun returnsNullWhenCancelled() {
        assertNull(requestAnswered(Activity.RESULT_CANCELED, null))
    }
}
