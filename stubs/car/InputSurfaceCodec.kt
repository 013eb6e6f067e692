/*
 * Stand-in for the phone's hardware H.264 encoder with surface input (stubs/car/), which
 * Robolectric's MediaCodec lacks; used by the start and the tests. It is not a real encoder: it
 * reads what is drawn into its input Surface (an ImageReader) and writes plain Baseline H.264,
 * every picture an IDR of uncompressed (I_PCM) macroblocks, and an all-skipped P picture while
 * nothing changes. A sync frame comes each KEY_I_FRAME_INTERVAL and on PARAMETER_KEY_REQUEST_SYNC_FRAME.
 * A codec without an input surface is left to Robolectric's own; an AAC encoder is [AacLcFrames].
 */
package io.github.lantevik.cardeck.car

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@Implements(MediaCodec::class)
class InputSurfaceCodec : ShadowMediaCodec() {
    private var reader: ImageReader? = null
    private var width = 0
    private var height = 0
    private var fps = 30
    private var keyIntervalMs = 1000L
    @Volatile private var running = false
    @Volatile private var syncRequested = false
    private val ready = LinkedBlockingQueue<Pair<ByteArray, MediaCodec.BufferInfo>>()
    private val taken = ConcurrentHashMap<Int, ByteArray>()
    private val nextIndex = AtomicInteger()

    /** An AAC encoder asked for by type is the phone's: [AacLcFrames], through Robolectric's codec loop. */
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        if (nameIsType && encoder && name == MediaFormat.MIMETYPE_AUDIO_AAC) ShadowMediaCodec.addEncoder(name, ShadowMediaCodec.CodecConfig(8192, 8192, AacLcFrames::encode))
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    protected fun createInputSurface(): Surface {
        val format = inputFormat
        width = format.getInteger(MediaFormat.KEY_WIDTH)
        height = format.getInteger(MediaFormat.KEY_HEIGHT)
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) fps = format.getInteger(MediaFormat.KEY_FRAME_RATE).coerceAtLeast(1)
        if (format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) keyIntervalMs = format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) * 1000L
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).also { reader = it }.surface
    }

    @Implementation
    override fun native_start() {
        super.native_start()
        val r = reader ?: return
        running = true
        Thread({ encode(r) }, "avc-encoder").apply { isDaemon = true }.start()
    }

    @Implementation
    protected fun native_stop() {
        running = false
    }

    @Implementation
    protected fun native_release() {
        running = false
        runCatching { reader?.close() }
    }

    @Implementation
    protected fun setParameters(keys: Array<String>, values: Array<Any>) {
        if (MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME in keys) syncRequested = true
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        if (reader == null) return super.native_dequeueOutputBuffer(info, timeoutUs)
        val (data, i) = ready.poll(timeoutUs.coerceAtLeast(0), TimeUnit.MICROSECONDS) ?: return MediaCodec.INFO_TRY_AGAIN_LATER
        info.set(0, data.size, i.presentationTimeUs, i.flags)
        return nextIndex.incrementAndGet().also { taken[it] = data }
    }

    @Implementation
    protected fun getOutputBuffer(index: Int): ByteBuffer? =
        if (reader == null) getBuffer(false, index) else taken[index]?.let { ByteBuffer.wrap(it) }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        if (reader == null) return super.releaseOutputBuffer(index, render)
        taken.remove(index)
    }

    private fun emit(data: ByteArray, flags: Int, ptsUs: Long) {
        ready.put(data to MediaCodec.BufferInfo().apply { set(0, data.size, ptsUs, flags) })
    }

    /** Reads each picture posted to the input surface and encodes it, paced at the frame rate. */
    private fun encode(r: ImageReader) {
        val mbW = (width + 15) / 16
        val mbH = (height + 15) / 16
        emit(nal(0x67, sps(mbW, mbH)) + nal(0x68, pps()), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0)
        val start = System.nanoTime()
        var last: IntArray? = null
        var lastKeyAt = 0L
        var frameNum = 0
        var idrId = 0
        while (running) {
            val image = runCatching { r.acquireNextImage() }.getOrNull()
            if (image != null) {
                val argb = try {
                    // through a bitmap, which reads the pixels in the canvas's own byte order
                    val plane = image.planes[0]
                    val bmp = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
                    bmp.copyPixelsFromBuffer(plane.buffer)
                    IntArray(width * height).also { bmp.getPixels(it, 0, width, 0, 0, width, height) }
                } finally {
                    image.close()
                }
                val now = System.currentTimeMillis()
                val pts = (System.nanoTime() - start) / 1000
                if (last == null || syncRequested || now - lastKeyAt >= keyIntervalMs || !argb.contentEquals(last)) {
                    syncRequested = false
                    lastKeyAt = now
                    frameNum = 0
                    emit(nal(0x65, idr(argb, mbW, mbH, idrId++ and 0xFFFF)), MediaCodec.BUFFER_FLAG_KEY_FRAME, pts)
                    last = argb
                } else {
                    frameNum = (frameNum + 1) and 15
                    emit(nal(0x41, skipped(mbW * mbH, frameNum)), 0, pts)
                }
            }
            Thread.sleep(1000L / fps)
        }
    }

    private fun sps(mbW: Int, mbH: Int) = Bits().run {
        u(8, 66); u(8, 0xC0); u(8, 40)   // Baseline, constraint_set0/1, level 4.0
        ue(0); ue(0); ue(2); ue(1); u(1, 0)   // sps id, log2_max_frame_num-4, POC type 2, 1 ref, no gaps
        ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1)   // size in macroblocks, frames only, direct 8x8
        val cropRight = (mbW * 16 - width) / 2
        val cropBottom = (mbH * 16 - height) / 2
        if (cropRight > 0 || cropBottom > 0) { u(1, 1); ue(0); ue(cropRight); ue(0); ue(cropBottom) } else u(1, 0)
        u(1, 0)   // no VUI
        trailing()
    }

    private fun pps() = Bits().run {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)   // CAVLC, one slice group, 1 ref
        se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0)   // QP 26, deblocking control present
        trailing()
    }

    /** An IDR picture: each macroblock I_PCM, its samples the picture's Y, Cb and Cr. */
    private fun idr(argb: IntArray, mbW: Int, mbH: Int, idrId: Int) = Bits().run {
        ue(0); ue(7); ue(0); u(4, 0); ue(idrId)   // first mb, I slice, pps, frame_num, idr id
        u(1, 0); u(1, 0); se(0); ue(1)   // ref marking, QP delta, no deblocking
        fun px(x: Int, y: Int) = argb[y.coerceAtMost(height - 1) * width + x.coerceAtMost(width - 1)]
        fun r(p: Int) = p shr 16 and 0xFF
        fun g(p: Int) = p shr 8 and 0xFF
        fun b(p: Int) = p and 0xFF
        fun clip(v: Int) = v.coerceIn(1, 255)
        for (my in 0 until mbH) for (mx in 0 until mbW) {
            ue(25)
            align()
            for (y in 0 until 16) for (x in 0 until 16) {
                val p = px(mx * 16 + x, my * 16 + y)
                byte(clip((66 * r(p) + 129 * g(p) + 25 * b(p) + 128 shr 8) + 16))
            }
            for (plane in 0..1) for (y in 0 until 8) for (x in 0 until 8) {
                val p = px(mx * 16 + x * 2, my * 16 + y * 2)
                byte(clip(if (plane == 0) (-38 * r(p) - 74 * g(p) + 112 * b(p) + 128 shr 8) + 128
                    else (112 * r(p) - 94 * g(p) - 18 * b(p) + 128 shr 8) + 128))
            }
        }
        trailing()
    }

    /** A P picture that repeats the last one: every macroblock skipped. */
    private fun skipped(mbs: Int, frameNum: Int) = Bits().run {
        ue(0); ue(5); ue(0); u(4, frameNum)   // first mb, P slice, pps, frame_num
        u(1, 0); u(1, 0); u(1, 0); se(0); ue(1)   // no override, no list change, sliding window, QP, no deblocking
        ue(mbs)
        trailing()
    }

    /** Start code, NAL header and the RBSP with emulation prevention. */
    private fun nal(header: Int, rbsp: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(rbsp.size + rbsp.size / 64 + 8)
        out.write(byteArrayOf(0, 0, 0, 1, header.toByte()))
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
        return out.toByteArray()
    }
}

/** Bit writer, most significant bit first: the RBSP of one NAL unit, or one raw AAC block. */
internal class Bits {
    val out = ByteArrayOutputStream()
    private var cur = 0
    private var n = 0
    fun u(bits: Int, v: Int) { for (i in bits - 1 downTo 0) bit(v shr i and 1) }
    fun bit(b: Int) {
        cur = cur shl 1 or b
        if (++n == 8) { out.write(cur); cur = 0; n = 0 }
    }
    fun ue(v: Int) {
        val x = v + 1
        val len = 32 - Integer.numberOfLeadingZeros(x)
        u(len - 1, 0)
        u(len, x)
    }
    fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
    fun align() { while (n != 0) bit(0) }
    fun byte(v: Int) = out.write(v)
    fun trailing(): ByteArray { bit(1); align(); return out.toByteArray() }
}
