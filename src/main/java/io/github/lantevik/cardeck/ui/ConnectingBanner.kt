package io.github.lantevik.cardeck.ui

import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.SessionController

/**
 * Floating banner over other apps while a connection is being set up: the [ConnectingAnimView]
 * sprite plus the live phase hint ([SessionController.phaseHint]) or a held status text.
 * Callers may be on any thread; all work is posted to the main thread. It hides itself once
 * the session streams or ends, and on [dismiss].
 */
object ConnectingBanner {

    private const val TICK_MS = 500L
    private const val DEFAULT_HINT = "正在连接车机…"

    private val main = Handler(Looper.getMainLooper())
    private var windowManager: WindowManager? = null
    private var root: View? = null
    private var label: TextView? = null

    /** Text pinned in place of the phase hint, until the phase hint moves on from [heldAgainst]. */
    @Volatile private var heldText: String? = null
    @Volatile private var heldAgainst: String? = null

    private val tick = object : Runnable {
        override fun run() {
            if (root == null) return
            // Connected (video streams) or ended (nothing running or starting): the banner goes.
            if (SessionController.state != SessionController.State.CONNECTING && heldText == null) {
                hide()
                return
            }
            refresh()
            main.postDelayed(this, TICK_MS)
        }
    }

    /** Shows the banner unless it is already up or the app may not draw over other apps. */
    fun maybeShow(context: Context) {
        val app = context.applicationContext
        main.post {
            if (root != null || !Settings.canDrawOverlays(app)) return@post
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dp = app.resources.displayMetrics.density
            val text = TextView(app).apply {
                setTextColor(app.getColor(R.color.m3_on_surface))
                textSize = 13f
                setPadding((10 * dp).toInt(), 0, 0, 0)
            }
            val view = LinearLayout(app).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding((12 * dp).toInt(), (8 * dp).toInt(), (16 * dp).toInt(), (8 * dp).toInt())
                background = GradientDrawable().apply {
                    cornerRadius = 999f * dp
                    setColor(app.getColor(R.color.m3_surface_high))
                }
                addView(ConnectingAnimView(app), LinearLayout.LayoutParams((36 * dp).toInt(), (36 * dp).toInt()))
                addView(text)
            }
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                y = (48 * dp).toInt()
            }
            // Without the overlay window nothing is kept, so a later call can try again.
            if (runCatching { wm.addView(view, lp) }.isFailure) return@post
            windowManager = wm
            root = view
            label = text
            refresh()
            main.postDelayed(tick, TICK_MS)
        }
    }

    fun dismiss() {
        main.post { hide() }
    }

    /** Pins [text] in place of the live phase hint until that hint changes. */
    fun holdStatus(text: String) {
        heldAgainst = SessionController.phaseHint
        heldText = text
        main.post { refresh() }
    }

    private fun refresh() {
        val hint = SessionController.phaseHint
        if (heldText != null && hint != heldAgainst) heldText = null
        label?.text = heldText ?: hint ?: DEFAULT_HINT
    }

    private fun hide() {
        main.removeCallbacks(tick)
        heldText = null
        val view = root ?: return
        root = null
        label = null
        runCatching { windowManager?.removeView(view) }
        windowManager = null
    }
}
