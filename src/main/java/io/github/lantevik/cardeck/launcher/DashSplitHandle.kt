/*
 * Turns a one-finger drag along one axis into divider target positions in screen pixels, reported
 * through the callback set by configure. Until configure runs, onDrag is null, so nothing is
 * reported and the axis is rawX. A gesture is accepted or refused once, at DOWN. MOVE reports
 * interim targets, and UP or CANCEL clears the pressed look before the final report.
 */
package io.github.lantevik.cardeck.launcher

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * 分屏分隔线上的拖拽手柄。
 *
 * 按下时记录手柄中心的屏幕坐标（[VirtualLauncher.dashHandleCenterScreen]，为负则不拖动）；
 * 拖动中与松手/取消时，经 onDrag 回报目标位置（按下时中心 + 手指位移，屏幕像素）以及是否已松手。
 * 位移按屏幕坐标 rawX/rawY 计算，拖动轴由 [verticalSplit] 决定。按住时绘制高亮背景。
 */
class DashSplitHandle(context: Context) : View(context) {

    private var verticalSplit = false
    private var onDrag: ((targetPx: Float, drop: Boolean) -> Unit)? = null

    // 拖动轴由 verticalSplit 决定：
    //   verticalSplit = false → rawX 左右
    //   verticalSplit = true → rawY 上下
    private fun readRaw(event: MotionEvent): Float = if (verticalSplit) event.rawY else event.rawX

    // 三点与按住态背景的画笔
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgRect = RectF()

    /**
     * Call this between gestures, since downRaw is read on the axis active at DOWN and later
     * events are read on the current one.
     */
    fun configure(verticalSplit: Boolean, onDrag: (targetPx: Float, drop: Boolean) -> Unit) {
        this.verticalSplit = verticalSplit
        this.onDrag = onDrag
    }

    /**
     * These are captured at DOWN, and dragging gates MOVE, UP and CANCEL so that a refused gesture
     * reports nothing.
     */
    private var downRaw = 0f
    private var downCenter = 0f
    private var dragging = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val raw = readRaw(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps the parent from taking over the gesture once the finger starts moving.
                parent?.requestDisallowInterceptTouchEvent(true)
                downRaw = raw
                downCenter = VirtualLauncher.dashHandleCenterScreen()
                // When the center is negative, DOWN returns false and the view receives no further
                // events of this gesture, so it is not drawn pressed either.
                dragging = downCenter >= 0f
                isPressed = dragging
                invalidate()
                return dragging
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // The finger keeps its offset from the handle center: with center 600, DOWN at raw
                // 610 and the finger now at 650, the target is 600 + (650 - 610) = 640.
                onDrag?.invoke(downCenter + (raw - downRaw), false)
                return true
            }
            // CANCEL is treated like a release: it also reports drop = true, using the cancel
            // event's coordinate.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                isPressed = false
                invalidate()
                onDrag?.invoke(downCenter + (raw - downRaw), true)
                return true
            }
        }
        // Other actions, such as extra pointers going down, are not consumed.
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dp = resources.displayMetrics.density
        // 按住态：四周内缩 6dp 的半透明白色胶囊背景
        if (isPressed) {
            bgRect.set(6 * dp, 6 * dp, width - 6 * dp, height - 6 * dp)
            // Alpha 0x14 is 20 of 255, about 8% white.
            bgPaint.color = 0x14FFFFFF
            // A corner radius of half the rect height gives fully round ends.
            canvas.drawRoundRect(bgRect, bgRect.height() / 2f, bgRect.height() / 2f, bgPaint)
        }
        // 三个圆点：按住时纯白，平时半透明白
        dotPaint.color = if (isPressed) 0xFFFFFFFF.toInt() else 0x80FFFFFF.toInt()
        val r = 2.5f * dp            // 2.5dp 半径
        val gap = 10f * dp            // 10dp 圆心距
        val cx = width / 2f
        val cy = height / 2f
        // The dots always run across the drag axis.
        if (verticalSplit) {
            // 上下分屏：三点横排
            canvas.drawCircle(cx, cy, r, dotPaint)                // 中点
            canvas.drawCircle(cx - gap, cy, r, dotPaint)          // 左点
            canvas.drawCircle(cx + gap, cy, r, dotPaint)          // 右点
        } else {
            canvas.drawCircle(cx, cy, r, dotPaint)                // 中心点
            canvas.drawCircle(cx, cy - gap, r, dotPaint)          // 上方点
            canvas.drawCircle(cx, cy + gap, r, dotPaint)          // 下方点
        }
    }
}
