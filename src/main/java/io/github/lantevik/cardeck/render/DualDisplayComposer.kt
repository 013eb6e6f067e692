package io.github.lantevik.cardeck.render

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.media.ImageReader
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer

/** 卡片外边距（像素）。 */
const val CARD_MARGIN_PX = 16

/** 仪表区块之间的间距（像素）。 */
const val DASH_GAP_PX = 24f

/** 仪表拖动把手的触摸范围（像素）。 */
const val DASH_HANDLE_TOUCH_PX = 60f

/**
 * Draws the launcher's virtual displays into the encoder's input surface, paced at [fps]. Each
 * display renders into a [Layer]; [scene] says where each layer goes, [overlay] is drawn on top.
 */
class DualDisplayComposer(
    private val output: Surface,
    @Volatile var fps: Int,
    private val log: (String) -> Unit,
    private val overlay: () -> OverlayCard?,
) {
    /** One display's frames: an ImageReader whose surface the display renders into. */
    class Layer(val width: Int, val height: Int) {
        private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        val surface: Surface get() = reader.surface
        // The last frame stays when no new one arrives (a frozen tile shows it).
        @Volatile var bitmap: Bitmap? = null
        private var scratch: ByteBuffer? = null

        fun poll() {
            val image = runCatching { reader.acquireLatestImage() }.getOrNull() ?: return
            try {
                val plane = image.planes[0]
                val stride = plane.rowStride / plane.pixelStride
                val need = stride * height * 4
                val buf = plane.buffer
                // The last row may be shorter than the stride: pad it through a scratch buffer.
                val src = if (buf.remaining() >= need) buf else
                    (scratch?.takeIf { it.capacity() == need } ?: ByteBuffer.allocate(need)).also {
                        scratch = it; it.clear(); it.put(buf); it.rewind()
                    }
                val bmp = bitmap?.takeIf { it.width == stride && it.height == height }
                    ?: Bitmap.createBitmap(stride, height, Bitmap.Config.ARGB_8888)
                bmp.copyPixelsFromBuffer(src)
                bitmap = bmp
            } finally {
                image.close()
            }
        }

        fun close() { runCatching { reader.close() } }
    }

    /** [layer] drawn scaled into [dst], clipped to [clip] when given. */
    class Piece(val layer: Layer, val dst: RectF, val clip: RectF? = null)

    @Volatile var scene: List<Piece> = emptyList()
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({ loop() }, "launcher-compose").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.let { if (it !== Thread.currentThread()) it.join(1000L) }
        thread = null
    }

    private fun loop() {
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        var failed = false
        while (running) {
            val start = SystemClock.uptimeMillis()
            try {
                drawFrame(paint)
                failed = false
            } catch (t: Throwable) {
                // A released output surface (encoder stopped first) only ends drawing, not the loop.
                if (!failed) log("LAUNCHER: 合成失败 ${t.javaClass.simpleName} ${t.message}")
                failed = true
            }
            val wait = 1000L / fps.coerceAtLeast(1) - (SystemClock.uptimeMillis() - start)
            if (wait > 0) try { Thread.sleep(wait) } catch (_: InterruptedException) { break }
        }
    }

    private fun drawFrame(paint: Paint) {
        val pieces = scene
        pieces.forEach { it.layer.poll() }
        if (!output.isValid) throw IllegalStateException("output surface released")
        val canvas = output.lockHardwareCanvas()
        try {
            canvas.drawColor(Color.BLACK)
            for (p in pieces) {
                val bmp = p.layer.bitmap ?: continue
                canvas.save()
                p.clip?.let { canvas.clipRect(it) }
                canvas.drawBitmap(bmp, Rect(0, 0, p.layer.width, p.layer.height), p.dst, paint)
                canvas.restore()
            }
            overlay()?.let { canvas.drawBitmap(it.bitmap, null, RectF(it.left, it.top, it.right, it.bottom), paint) }
        } finally {
            output.unlockCanvasAndPost(canvas)
        }
    }
}
