package io.github.lantevik.cardeck.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import io.github.lantevik.cardeck.util.Bg

/**
 * Looping animation drawn from a 30-frame, 6x5 sprite sheet in the app's assets,
 * advancing one frame every 33ms and scaled into a square of the view's smaller side.
 * Nothing is drawn until the sheet has been decoded.
 */
class ConnectingAnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    @Volatile private var sheet: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = RectF()
    private val startMs = SystemClock.uptimeMillis()

    init {
        // Decode off the main thread; the view stays blank until the sheet is ready.
        Bg.run("connecting-anim-decode") {
            val bmp = runCatching {
                context.assets.open(SHEET_ASSET).use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            // A missing or undecodable asset leaves sheet null, so the view stays blank for its
            // whole life.
            if (bmp != null) {
                sheet = bmp
                postInvalidateOnAnimation()
            }
        }
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = sheet ?: return
        // Frame comes from elapsed time, not a counter, so skipped draws don't slow the loop.
        // Example: 500ms elapsed gives 500 / 33 = 15, which is col 3, row 2.
        val frame = ((SystemClock.uptimeMillis() - startMs) / FRAME_MS % FRAME_COUNT).toInt()
        val col = frame % COLS
        val row = frame / COLS
        val cellW = bmp.width.toFloat() / COLS
        val cellH = bmp.height.toFloat() / ROWS
        // Edges are truncated from float cell sizes so rounding never builds up across columns.
        // Example: a 1000px-wide sheet gives cells of 166.67px, so column 1 spans 166..333.
        src.set((col * cellW).toInt(), (row * cellH).toInt(),
            ((col + 1) * cellW).toInt(), ((row + 1) * cellH).toInt())
        // Drawn at the top-left corner, so a non-square view leaves the rest of its longer side
        // empty.
        val side = minOf(width, height).toFloat()
        dst.set(0f, 0f, side, side)
        canvas.drawBitmap(bmp, src, dst, paint)
        // Re-posting on every draw keeps the loop running while the view is drawn.
        postInvalidateOnAnimation()
    }

    private companion object {
        const val SHEET_ASSET = "connecting_anim_sheet.webp"
        const val COLS = 6
        const val ROWS = 5
        const val FRAME_COUNT = COLS * ROWS
        const val FRAME_MS = 33L // ~30 fps
    }
}
