/*
 * Stand-in for the car head unit's video decoder (stubs/car/). It is not an H.264 decoder: it
 * reads only what the stand-in encoder (InputSurfaceCodec) writes, Baseline pictures of I_PCM
 * macroblocks and all-skipped P pictures, so the car can save the screen it shows (`car shot`).
 */
package io.github.lantevik.cardeck.car

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer

internal class CarPicture {
    private var mbW = 0
    private var mbH = 0
    private var cropRight = 0
    private var cropBottom = 0
    /** The last IDR picture's NAL unit: a skipped P picture shows it again. */
    @Volatile private var shown: ByteArray? = null

    /** The stream's avcC: the picture size from its SPS. */
    @Synchronized fun config(avcC: ByteArray) {
        val len = (avcC[6].toInt() and 0xFF) shl 8 or (avcC[7].toInt() and 0xFF)
        Bits(avcC.copyOfRange(9, 8 + len)).run {
            u(24); ue(); ue(); ue(); ue(); u(1)   // profile, level, sps id, frame_num bits, POC type 2, refs, gaps
            mbW = ue() + 1; mbH = ue() + 1
            u(2)   // frames only, direct 8x8
            if (u(1) == 1) { ue(); cropRight = ue() * 2; ue(); cropBottom = ue() * 2 } else { cropRight = 0; cropBottom = 0 }
        }
        shown = null
    }

    /** A frame's length-prefixed NAL units: an IDR picture becomes the one shown. */
    fun frame(avcc: ByteArray) {
        val b = ByteBuffer.wrap(avcc)
        while (b.remaining() > 4) {
            val n = b.int
            if ((avcc[b.position()].toInt() and 0x1F) == 5) shown = avcc.copyOfRange(b.position() + 1, b.position() + n)
            b.position(b.position() + n)
        }
    }

    /** Saves the picture shown now as a PNG of [width]×[height]; false while none has come. */
    @Synchronized fun save(file: File, width: Int, height: Int): Boolean {
        val nal = shown ?: return false
        val w = mbW * 16
        val pixels = IntArray(w * mbH * 16)
        Bits(nal).run {
            ue(); ue(); ue(); u(4); ue(); u(2); se()   // first mb, slice type, pps, frame_num, idr id, marking, QP
            if (ue() != 1) { se(); se() }   // deblocking
            for (my in 0 until mbH) for (mx in 0 until mbW) {
                check(ue() == 25) { "not an I_PCM macroblock" }
                align()
                val y = IntArray(256) { byte() }
                val cb = IntArray(64) { byte() }
                val cr = IntArray(64) { byte() }
                for (i in 0 until 256) {
                    val c = (i / 16 / 2) * 8 + i % 16 / 2
                    pixels[(my * 16 + i / 16) * w + mx * 16 + i % 16] = rgb(y[i], cb[c], cr[c])
                }
            }
        }
        val full = Bitmap.createBitmap(pixels, w, mbH * 16, Bitmap.Config.ARGB_8888)
        val picture = Bitmap.createBitmap(full, 0, 0, w - cropRight, mbH * 16 - cropBottom)
        file.apply { parentFile?.mkdirs() }.outputStream().use {
            Bitmap.createScaledBitmap(picture, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        return true
    }

    /** BT.601 limited range, as the encoder wrote it. */
    private fun rgb(y: Int, u: Int, v: Int): Int {
        val c = 298 * (y - 16)
        fun clip(x: Int) = (x + 128 shr 8).coerceIn(0, 255)
        return (0xFF shl 24) or (clip(c + 409 * (v - 128)) shl 16) or
            (clip(c - 100 * (u - 128) - 208 * (v - 128)) shl 8) or clip(c + 516 * (u - 128))
    }

    /** Bit reader over an RBSP, the emulation prevention bytes taken out. */
    private class Bits(escaped: ByteArray) {
        private val data = java.io.ByteArrayOutputStream().apply {
            var zeros = 0
            for (b in escaped) {
                val v = b.toInt() and 0xFF
                if (zeros >= 2 && v == 3) { zeros = 0; continue }
                write(v)
                zeros = if (v == 0) zeros + 1 else 0
            }
        }.toByteArray()
        private var pos = 0
        fun bit(): Int = (data[pos / 8].toInt() shr (7 - pos % 8) and 1).also { pos++ }
        fun u(n: Int): Int { var v = 0; repeat(n) { v = v shl 1 or bit() }; return v }
        fun ue(): Int { var zeros = 0; while (bit() == 0) zeros++; return (1 shl zeros) - 1 + u(zeros) }
        fun se(): Int = ue().let { if (it % 2 == 1) (it + 1) / 2 else -it / 2 }
        fun align() { pos = (pos + 7) / 8 * 8 }
        fun byte(): Int = (data[pos / 8].toInt() and 0xFF).also { pos += 8 }   // byte-aligned
    }
}
