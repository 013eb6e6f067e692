/*
 * Tests the first-launch disclaimer, both through a real MainActivity and through the pure rule
 * functions behind its accept button. Accepting needs the countdown to be over and, when the text
 * can scroll, the text scrolled to its bottom; the accepted version is stored and compared with
 * the current version at launch.
 */
package io.github.lantevik.cardeck.legal

import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.github.lantevik.cardeck.MainActivity
import io.github.lantevik.cardeck.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DisclaimerLaunchTest {

    @Test
    fun firstLaunchShowsDisclaimerThatAcceptsOnlyAfterCountdownAndScroll() {
        // setup runs the activity through create, start and resume; the idle that follows runs the
        // posted work that shows the dialog.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val accept = dialog.findViewById<TextView>(R.id.btnAccept)!!
        val scroll = dialog.findViewById<ScrollView>(R.id.disclaimerScroll)!!
        // In this configuration the text overflows its scroll view, so the scroll condition
        // applies.
        assertTrue(scroll.canScrollVertically(1))
        assertFalse(accept.isEnabled)

        // countdown over, text not read to the end: still blocked
        looper.idleFor(Duration.ofSeconds(11))
        assertFalse(accept.isEnabled)
        // A click on the disabled button stores nothing; the accepted version stays 0, the value
        // read when nothing has been accepted.
        accept.performClick()
        assertEquals(0, DisclaimerPrefs.acceptedVersion(activity))

        // Scrolling by the full child height reaches the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).height)
        // Runs the looper past the scroll so the button state can update before it is checked.
        looper.idleFor(Duration.ofMillis(400))
        assertTrue(accept.isEnabled)
        accept.performClick()
        looper.idle()
        assertEquals(DisclaimerPrefs.CURRENT_VERSION, DisclaimerPrefs.acceptedVersion(activity))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun acceptRulesNeedCountdownAndBottomOfScrollableText() {
        assertFalse(canAcceptDisclaimer(countdownDone = false, contentScrollable = false, scrolledToBottom = true))
        assertFalse(canAcceptDisclaimer(countdownDone = true, contentScrollable = true, scrolledToBottom = false))
        // When the text does not scroll, only the countdown matters, even though the bottom was
        // never reached.
        assertTrue(canAcceptDisclaimer(countdownDone = true, contentScrollable = false, scrolledToBottom = false))
        // The arguments are countdown done, scrollable, scrolled to bottom and seconds left; the
        // text names whichever conditions are still missing and is null once none are.
        assertEquals("请滑动阅读至底部，并等待 3 秒", disclaimerBlockReason(false, true, false, 3))
        assertEquals("请等待 3 秒后接受", disclaimerBlockReason(false, true, true, 3))
        assertEquals("请滑动阅读至底部", disclaimerBlockReason(true, true, false, 0))
        assertNull(disclaimerBlockReason(true, true, true, 0))
        // A stored version below the current one shows the disclaimer again; an equal one does
        // not.
        assertTrue(needsDisclaimerAtLaunch(1, DisclaimerPrefs.CURRENT_VERSION))
        assertFalse(needsDisclaimerAtLaunch(DisclaimerPrefs.CURRENT_VERSION, DisclaimerPrefs.CURRENT_VERSION))
    }
}
