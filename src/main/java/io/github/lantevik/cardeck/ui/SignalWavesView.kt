/*
 * Draws a dashed circle that turns slowly, with three concentric quarter-arcs inside it. The arcs
 * pulse in brightness while the state is CONNECTING or CONNECTED and stay still at full opacity
 * when IDLE. Setting `state` or attaching the view calls `startAnimation`, which replaces any
 * running animator and posts the start of a new one. On each tick the update listener writes
 * `arcPhase` and `orbitRotation`. `onDraw` reads those two fields, scales the 210x176 layout to
 * the view and recolours the arcs for the current state.
 */
package io.github.lantevik.cardeck.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import io.github.lantevik.cardeck.R
import kotlin.math.PI
import kotlin.math.sin

/**
 * Animated concentric arcs for the idle / connecting / connected states,
 * laid out on a 210x176 design viewport.
 */
class SignalWavesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class State { IDLE, CONNECTING, CONNECTED }

    var state: State = State.IDLE
        set(value) {
            // The early return needs three things: the state is unchanged, an animator exists
            // exactly when one is needed, and no start is still waiting; otherwise the animation
            // restarts even if the same state is set again.
            val needsAnimation = value != State.IDLE
            val animatorOutOfSync = (animator != null) != needsAnimation
            if (field == value && !animatorOutOfSync && pendingStart == null) return
            field = value
            startAnimation()
            invalidate()
        }

    private val density = resources.displayMetrics.density

    private val orbitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = currentColor(R.color.m3_orbit)
        strokeWidth = 1.6f * density
        // Dashes are 3dp long with 9dp gaps, so the turning circle shows as a ring of separate
        // ticks.
        pathEffect = DashPathEffect(floatArrayOf(3f * density, 9f * density), 0f)
    }

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private val designWidth = 210f
    private val designHeight = 176f
    private val cx = 105f
    private val cy = 88f
    private val radii = floatArrayOf(50f, 68f, 86f)
    private val arcWidths = floatArrayOf(2.6f, 2.4f, 2.4f)

    private var arcPhase = 0f
    private var orbitRotation = 0f
    private var animator: ValueAnimator? = null
    /**
     * Holds the posted Runnable that starts `animator`, so a later restart or a detach can remove
     * it before it runs.
     */
    private var pendingStart: Runnable? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        // Removes the queued start before cancelling, so no animator begins after the view has
        // left the window.
        pendingStart?.let { removeCallbacks(it) }
        pendingStart = null
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        pendingStart?.let { removeCallbacks(it) }
        pendingStart = null
        animator?.cancel()
        animator = null
        // The orbit goes back to 0° on every restart, including a switch to IDLE, where the circle
        // is then drawn unrotated.
        orbitRotation = 0f
        if (state == State.IDLE) {
            invalidate()
            return
        }
        // CONNECTING uses a 1.5 s pulse and a 2.6 s orbit; CONNECTED uses 2.8 s and 9 s.
        val arcPeriod = if (state == State.CONNECTING) 1500L else 2800L
        val newAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = arcPeriod
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                arcPhase = (animation.animatedValue as Float) * 2f * PI.toFloat()
                val elapsed = animation.currentPlayTime
                val orbitPeriod = if (state == State.CONNECTING) 2600L else 9000L
                // Rotation is elapsed play time modulo the period, as a fraction of 360°: 3900 ms
                // while CONNECTING gives 3900 % 2600 = 1300, so 180°.
                orbitRotation = elapsed % orbitPeriod * 360f / orbitPeriod
                invalidate()
            }
        }
        animator = newAnimator
        pendingStart = Runnable {
            pendingStart = null
            // The identity check stops an animator that a newer `startAnimation` call has replaced
            // from being started by its stale Runnable.
            if (animator === newAnimator) {
                newAnimator.start()
            }
        }
        post(pendingStart)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A 420x300 view gives min(2.0, 1.70) = 1.70, so the layout fits whole and is centred on
        // the view, not at the design's (105, 88).
        val scale = minOf(width / designWidth, height / designHeight)
        val centerX = width / 2f
        val centerY = height / 2f

        canvas.save()
        canvas.rotate(orbitRotation, centerX, centerY)
        canvas.drawCircle(centerX, centerY, radii[2] * scale, orbitPaint)
        canvas.restore()

        val waveColor = when (state) {
            State.IDLE -> currentColor(R.color.m3_wave_idle)
            State.CONNECTING -> currentColor(R.color.m3_wave_connecting)
            State.CONNECTED -> currentColor(R.color.m3_wave_connected)
        }
        for (i in radii.indices) {
            // Each ring is delayed by this fraction of a cycle: a quarter per ring while
            // CONNECTING, 0.4 while CONNECTED.
            val wavePhase = if (state == State.CONNECTING) i * 0.25f else i * 0.4f
            val opacity = if (state == State.IDLE) {
                1f
            } else {
                // sin keeps opacity between 0.25 and 1.0, so the alpha runs from 63 to 255 and the
                // 0.15 floor below never applies.
                0.625f + 0.375f * sin(arcPhase - wavePhase * 2f * PI.toFloat())
            }

            arcPaint.color = waveColor
            arcPaint.alpha = (opacity.coerceIn(0.15f, 1f) * 255).toInt()
            arcPaint.strokeWidth = arcWidths[i] * scale

            val r = radii[i]
            // An arc from -135° sweeping 90° covers the top quarter, centred on straight up,
            // because Android measures angles clockwise from three o'clock.
            canvas.drawArc(
                centerX - r * scale,
                centerY - r * scale,
                centerX + r * scale,
                centerY + r * scale,
                -135f,
                90f,
                false,
                arcPaint
            )
        }
    }

    private fun currentColor(colorRes: Int): Int {
        return ContextCompat.getColor(context, colorRes)
    }
}
