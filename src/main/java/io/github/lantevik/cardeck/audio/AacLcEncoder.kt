/*
 * Encodes S16LE PCM to AAC-LC with an Android MediaCodec encoder. start configures and starts the
 * codec once. Each encode call queues one PCM frame, then drains every output buffer that is
 * already ready. Each non-config frame passes through native ADTS stripping and, when wrapAdts is
 * set, gets a fresh header. stop releases the codec, and encode then returns empty lists until
 * start runs again; the companion's decodePeak separately runs a one-shot decoder over a single
 * frame.
 */
package io.github.lantevik.cardeck.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import io.github.lantevik.cardeck.protocol.NativeBridge

/**
 * 基于 MediaCodec 的 AAC-LC 编码器。
 *
 * 输出裸 AAC 帧（经 NativeBridge 剥去 ADTS 头），或按 [wrapAdts] 重新补 7 字节 ADTS 头。
 * 跳过带 BUFFER_FLAG_CODEC_CONFIG 的输出缓冲。
 *
 * 输入 PCM 为 S16LE，大小 = FRAME_SAMPLES * channels * 2。
 */
class AacLcEncoder(
    private val sampleRate: Int,
    private val channels: Int,
    private val bitRate: Int = 192_000,
    private val wrapAdts: Boolean = false,   // false：直发裸帧；true：每帧补 ADTS 头
    private val log: (String) -> Unit
) {
    /**
     * Null until start succeeds and again after stop; encode treats null as nothing to do.
     */
    private var codec: MediaCodec? = null
    /**
     * Presentation timestamp in microseconds, reset on each start and advanced by one frame's
     * duration per filled input.
     */
    private var presentationUs = 0L
    private val info = MediaCodec.BufferInfo()
    var started = false
        private set
    /**
     * These one-shot log flags are not reset by start, so each message appears once per encoder
     * instance.
     */
    private var firstFrameLogged = false
    private var adtsStripped = false
    private var adtsWrapped = false

    /** 每次 encode 调用需要的 PCM 字节数 */
    val inputFrameBytes: Int get() = pcmBytes(channels)

    fun start(): Boolean {
        // Repeated calls return true without building a second codec.
        if (started) return true
        return try {
            val format = MediaFormat.createAudioFormat(MIME_AAC, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputFrameBytes)
            }
            val c = MediaCodec.createEncoderByType(MIME_AAC).apply {
                // If configure or start throws, the half-built codec is released before the error
                // reaches the outer catch, so a failed start leaves codec null.
                try {
                    configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    start()
                } catch (e: Exception) {
                    runCatching { release() }
                    throw e
                }
            }
            codec = c
            presentationUs = 0L
            started = true
            log("AUDIO: AAC-LC 编码器就绪（${sampleRate}Hz ${channels}ch ${bitRate / 1000}kbps，帧=${FRAME_SAMPLES}采样/${inputFrameBytes}B）")
            true
        } catch (e: Exception) {
            log("AUDIO: AAC-LC 编码器启动失败 - ${e.message}（本档位放弃）")
            started = false
            false
        }
    }

    /**
     * 编码一帧 S16LE PCM。
     * 输入大小应为 [inputFrameBytes]。
     * 返回本次取出的全部已就绪输出帧（可能为空，调用方持续喂 PCM 即可）。
     */
    @Synchronized
    fun encode(pcm: ByteArray, size: Int): List<ByteArray> {
        val c = codec ?: return emptyList()
        val out = mutableListOf<ByteArray>()
        try {
            // Waits up to 10 ms for an input slot; if none frees up, this PCM frame is dropped but
            // ready output is still drained.
            val inIndex = c.dequeueInputBuffer(TIMEOUT_US)
            if (inIndex >= 0) {
                val inBuf = c.getInputBuffer(inIndex)
                if (inBuf != null) {
                    inBuf.clear()
                    // Input larger than the codec's buffer is cut to its capacity.
                    val toWrite = size.coerceAtMost(inBuf.capacity())
                    inBuf.put(pcm, 0, toWrite)
                    c.queueInputBuffer(inIndex, 0, toWrite, presentationUs, 0)
                    // AAC 帧 = 1024 采样
                    presentationUs += 1_024_000_000L / sampleRate
                } else {
                    // A null input buffer is still handed back with zero bytes so the slot is not
                    // held, and the timestamp stays put.
                    c.queueInputBuffer(inIndex, 0, 0, presentationUs, 0)
                }
            }
            // 取出所有就绪输出（非阻塞）
            drain(c, out)
        } catch (e: Exception) {
            log("AUDIO: AAC 编码异常 - ${e.message}")
        }
        return out
    }

    private fun drain(c: MediaCodec, out: MutableList<ByteArray>) {
        while (true) {
            // A zero timeout makes this a non-blocking poll; format changes keep the loop going,
            // and try-again or any other negative status ends it.
            val outIndex = c.dequeueOutputBuffer(info, 0)
            when {
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { /* 输出格式变化，忽略 */ }
                outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                outIndex < 0 -> return
                else -> {
                    val outBuf = c.getOutputBuffer(outIndex)
                    val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                    // Empty or codec-config buffers are skipped, not emitted.
                    if (outBuf != null && info.size > 0 && !isConfig) {
                        val frame = ByteArray(info.size)
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)
                        outBuf.get(frame)
                        out += finalizeFrame(frame)
                    }
                    // Every dequeued buffer is released, whether emitted or not, so the codec
                    // keeps free output slots.
                    c.releaseOutputBuffer(outIndex, false)
                }
            }
        }
    }

    /**
     * 剥去编码器输出的 ADTS 头，得到裸 AAC 帧；无 ADTS 头则原样返回。
     * 首次剥离时打一次日志。
     */
    private fun stripAdts(frame: ByteArray): ByteArray {
        val stripped = NativeBridge.nativeMediaStripAdts(frame) ?: return frame
        if (!adtsStripped) {
            adtsStripped = true
            // The header length is the size difference, e.g. a 378-byte frame stripped to 371
            // bytes logs 7B.
            log("AUDIO: 编码器输出带 ADTS 头（${frame.size - stripped.size}B）——已剥离，改发裸 AAC 帧")
        }
        return stripped
    }

    /**
     * - wrapAdts=false（默认）：返回裸帧。
     * - wrapAdts=true：剥去原 ADTS 头后重新补标准 7 字节 ADTS 头。
     * 首帧打印前 16 字节。
     */
    private fun finalizeFrame(frame: ByteArray): ByteArray {
        val raw = stripAdts(frame)
        if (!adtsWrapped && wrapAdts) {
            adtsWrapped = true
            log("AUDIO: 已改为 ADTS 封装（每帧补 7 字节头，方案2）")
        }
        val out = if (wrapAdts) buildAdts(raw) else raw
        if (!firstFrameLogged) {
            firstFrameLogged = true
            // Masking each byte to 0..255 makes negative bytes print as two hex digits.
            val head = out.take(16).joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }
            log("AUDIO: 首帧 ${out.size}B（裸帧 ${raw.size}B）head=$head${if (wrapAdts) "（ADTS，sync=FFF）" else ""}")
        }
        return out
    }

    /** 标准 7 字节 ADTS 头 + 裸帧；取头失败时只返回裸帧。 */
    private fun buildAdts(raw: ByteArray): ByteArray =
        (NativeBridge.nativeMediaAdtsHeader(raw.size, sampleRate, channels) ?: ByteArray(0)) + raw

    fun stop() {
        // A second stop finds codec null and returns; errors from stop and release are swallowed.
        val c = codec ?: return
        codec = null
        started = false
        runCatching { c.stop() }
        runCatching { c.release() }
    }

    companion object {
        private const val MIME_AAC = MediaFormat.MIMETYPE_AUDIO_AAC
        const val FRAME_SAMPLES = 1024            // AAC-LC 标准帧长
        private const val TIMEOUT_US = 10_000L

        /**
         * For example, stereo needs 1024 × 2 × 2 = 4096 bytes per encode call.
         */
        fun pcmBytes(channels: Int) = FRAME_SAMPLES * channels * 2  // S16LE

        /**
         * 用 AAC 解码器解码一帧，返回 (解码峰值, 解码采样数)。
         * 无法解码、出错或超时返回 null。
         */
        fun decodePeak(frame: ByteArray, sampleRate: Int, channels: Int): Pair<Int, Int>? {
            // Queues the whole frame as one input at timestamp 0 after waiting up to 200 ms for a
            // slot. It then polls output in 60 ms steps until a 600 ms deadline. The first output
            // holding samples yields the peak absolute 16-bit value and the count of values across
            // all channels. finally stops and releases the decoder on every path, early returns
            // included.
            var codec: MediaCodec? = null
            return try {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels)
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec.configure(format, null, null, 0)
                codec.start()
                val inIdx = codec.dequeueInputBuffer(200_000L)
                if (inIdx < 0) return null
                codec.getInputBuffer(inIdx)?.apply { clear(); put(frame) } ?: return null
                codec.queueInputBuffer(inIdx, 0, frame.size, 0, 0)
                val info = MediaCodec.BufferInfo()
                val deadline = System.nanoTime() + 600_000_000L
                while (System.nanoTime() < deadline) {
                    val outIdx = codec.dequeueOutputBuffer(info, 60_000L)
                    when {
                        outIdx == MediaCodec.INFO_TRY_AGAIN_LATER ||
                        outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> continue
                        outIdx < 0 -> continue
                        else -> {
                            var peak = 0; var samples = 0
                            codec.getOutputBuffer(outIdx)?.let { buf ->
                                if (info.size > 0) {
                                    buf.position(info.offset); buf.limit(info.offset + info.size)
                                    while (buf.remaining() >= 2) {
                                        val v = buf.short.toInt();
                                        // v is already an Int, so -32768 becomes 32768 without
                                        // overflow.
                                        val a = if (v < 0) -v else v
                                        if (a > peak) peak = a; samples++
                                    }
                                }
                            }
                            codec.releaseOutputBuffer(outIdx, false)
                            // Output with no samples is released and polling continues until the
                            // deadline.
                            if (samples > 0) return Pair(peak, samples)
                        }
                    }
                }
                null
            } catch (_: Exception) { null } finally {
                runCatching { codec?.stop() }; runCatching { codec?.release() }
            }
        }
    }
}
