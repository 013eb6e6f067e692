/*
 * Checks that ConnectingBanner adds one overlay window when called from a background thread with
 * overlay permission granted, and that dismiss removes it; each change is visible only after the
 * main looper idles.
 */
package io.github.lantevik.cardeck.ui

import android.content.Context
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ConnectingBannerTest {

    @Test
    fun showsOnMaybeShowAndIsGoneAfterDismiss() {
        val app = RuntimeEnvironment.getApplication()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        // Grants the draw-over-apps permission that an overlay window needs.
        ShadowSettings.setCanDrawOverlays(true)
        // posted from a background thread, as the session does
        Thread { ConnectingBanner.maybeShow(app) }.apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        // wm.views counts the windows added through this WindowManager, so exactly one banner is
        // showing.
        assertEquals(1, wm.views.size)
        ConnectingBanner.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, wm.views.size)
    }
}
