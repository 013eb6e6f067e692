package io.github.lantevik.cardeck.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import io.github.lantevik.cardeck.net.TcpLiveness
import io.github.lantevik.cardeck.protocol.NativeBridge
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AirPlay screen mirroring sender: encodes an input [Surface] to H.264 with
 * MediaCodec and writes the stream to one TCP data-port connection. Headers,
 * avcC conversion, NAL packing and frame sealing come from [NativeBridge];
 * this class only owns the encoder, the socket and the keep-alive timing.
 */
class VideoSender(
    private val host: String,
    private val dataPort: Int,
    private val sessionHandle: Long,
    private val ntpEpochAnchorSecs: Long = 0L,
    width: Int,
    height: Int,
    private val targetFps: Int = 30,
    private val log: (String) -> Unit,
    private val onEnded: (() -> Unit)? = null,
    /** Selects the opcode=5 keep-alive (with a stats body) instead of opcode=2. */
    private val keepAliveWithStats: Boolean = false,
) {
    /**
     * Rounds down to an even size, e.g. 1081 becomes 1080, so 4:2:0 chroma planes divide evenly.
     */
    private val width = width / 2 * 2
    private val height = height / 2 * 2

    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private val running = AtomicBoolean(false)
    private var socket: Socket? = null
    /** Set once the first config header has been sent; frames are dropped until then. */
    private var configSent = false
    /**
     * Written only by the drain thread; volatile so framesSentTotal reads a current value from
     * other threads.
     */
    @Volatile
    private var framesSent = 0L

    val isRunning get() = running.get()
    val framesSentTotal get() = framesSent

    /** Connects the data port. Returns success. */
    fun openDataPort(): Boolean {
        // An already-open socket is reused, so calling start() after openDataPort() does not
        // reconnect.
        if (socket?.isClosed == false) return true
        return try {
            socket = Socket().apply {
                connect(InetSocketAddress(host, dataPort), 5000)
                tcpNoDelay = true
                TcpLiveness.configure(this, "视频数据口", log)
            }
            log("VIDEO: 数据端口已连通 $host:$dataPort（等 RECORD 后启动编码器）")
            true
        } catch (e: Exception) {
            log("VIDEO: 数据端口连接失败 - ${e.message}")
            false
        }
    }

    /**
     * Starts the encoder once the data port is connected, hands its input
     * [Surface] to [onSurfaceReady] and starts the drain thread.
     */
    @Suppress("DEPRECATION")
    fun start(onSurfaceReady: (Surface) -> Unit): Boolean {
        if (running.get()) return true
        return try {
            // Open the data port before the encoder produces anything.
            if (!openDataPort()) { stop(); return false }

            // width × height × 6 bps, clamped to 2–10 Mbps, ×1.5 at 60 fps, capped at 15 Mbps.
            val rawBitrate = (width * height * 6L).toInt().coerceIn(2_000_000, 10_000_000)
            val bitrate = (rawBitrate * if (targetFps >= 60) 1.5f else 1.0f).toInt()
                .coerceAtMost(15_000_000)
            log("VIDEO: 启动编码器 ${width}x${height}@${targetFps} ${bitrate / 1_000_000}Mbps（端口已连通）")
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                // Surface input.
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                )
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
                // A sync frame every second, so a receiver joining or recovering waits at most
                // about one second for a picture.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                // Ask for level 4.0.
                runCatching { setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4) }
            }
            // 先试 level 4.0，configure() 抛异常则回退到不指定 level，由编码器自动选择。
            // Held in the fields at once, so the stop() in the catch below releases them when a
            // later step throws.
            val enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { encoder = it }
            try {
                enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
                log("VIDEO: 指定 level 4.0 被编码器拒绝（${e.message}）——回退自动选择（部分车机可能黑屏）")
                val fb = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
                }
                // The fallback format matches the first one except that it has no KEY_LEVEL.
                enc.configure(fb, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            }
            val surface = enc.createInputSurface().also { inputSurface = it }
            enc.start()
            running.set(true)
            // Starts the first keep-alive window at encoder start, so the first keep-alive comes
            // one interval later.
            lastKeepAliveAt = SystemClock.uptimeMillis()
            onSurfaceReady(surface)

            Thread({ drainEncoder() }, "video-drain").apply {
                isDaemon = true
            }.start()
            true
        } catch (e: Exception) {
            log("VIDEO: 启动失败 - ${e.message}")
            stop()
            false
        }
    }

    /**
     * Can run more than once, from callers and from the drain thread's finally. Clearing running
     * first makes the drain loop exit.
     */
    fun stop() {
        running.set(false)
        try { encoder?.stop() } catch (_: Throwable) {}
        try { encoder?.release() } catch (_: Throwable) {}
        encoder = null
        try { inputSurface?.release() } catch (_: Throwable) {}
        inputSurface = null
        try { socket?.close() } catch (_: Throwable) {}
        socket = null
    }

    /** Asks the encoder for a sync frame now. Returns false when there is no
     *  encoder or the request fails. */
    fun requestKeyFrame(): Boolean {
        val enc = encoder ?: return false
        return try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            enc.setParameters(params)
            true
        } catch (e: Exception) {
            log("VIDEO: 请求关键帧失败 - ${e.message}")
            false
        }
    }

    private fun drainEncoder() {
        // If stop() has already cleared these, the thread returns without calling onEnded.
        val enc = encoder ?: return
        val output = socket?.getOutputStream() ?: return
        val bufferInfo = MediaCodec.BufferInfo()
        try {
            while (running.get()) {
                val outIndex = try {
                    // The 10 ms timeout bounds how late a stop or a due keep-alive is noticed
                    // while no output is ready.
                    enc.dequeueOutputBuffer(bufferInfo, 10_000)
                } catch (e: Exception) {
                    // Errors caused by stop() releasing the encoder are not logged.
                    if (running.get()) log("VIDEO: 编码器取帧异常，停止推流 - ${e.message}")
                    break
                }
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> maybeSendKeepAlive(output)
                    outIndex >= 0 -> {
                        val buf = enc.getOutputBuffer(outIndex) ?: continue
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            sendVideoConfig(buf, bufferInfo.size, output)
                        } else if (bufferInfo.size > 0) {
                            sendVideoFrame(
                                buf, bufferInfo.size, bufferInfo.presentationTimeUs,
                                bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0,
                                output,
                            )
                        }
                        // Released only after the bytes are copied out; the buffer must not be
                        // read after this.
                        enc.releaseOutputBuffer(outIndex, false)
                        // Also checked after frames, since INFO_TRY_AGAIN_LATER is rare while
                        // frames flow steadily.
                        maybeSendKeepAlive(output)
                    }
                    // Other info codes are ignored; the csd arrives as a
                    // BUFFER_FLAG_CODEC_CONFIG buffer handled above.
                    else -> {}
                }
            }
        } catch (e: Exception) {
            log("VIDEO: 推流中止 - ${e.message}（等待接收端恢复后重连）")
        } finally {
            stop()
            // runCatching keeps a callback exception from escaping the thread after cleanup.
            runCatching { onEnded?.invoke() }
        }
    }

    /** Sends at most one keep-alive per second, carrying the frame count,
     *  byte rate and fps measured since the previous one. */
    private var lastKeepAliveAt = 0L
    private var framesSinceKeepAlive = 0
    private var bytesSinceKeepAlive = 0L
    private var keepAliveCount = 0L

    private fun maybeSendKeepAlive(output: OutputStream) {
        if (!running.get()) return
        val now = SystemClock.uptimeMillis()
        if (now - lastKeepAliveAt < KEEPALIVE_INTERVAL_MS) return
        // Example: 30 frames and 500,000 bytes over 1,000 ms give fps 30 and a rate of 500,000.0
        // per second.
        val elapsedMs = (now - lastKeepAliveAt).coerceAtLeast(1)
        val elapsedNs = elapsedMs * 1_000_000.0
        val frameCount = framesSinceKeepAlive
        val fps = (frameCount * 1_000_000_000.0 / elapsedNs).toInt()
        val bitrateBps = bytesSinceKeepAlive * 1_000_000_000.0 / elapsedNs
        // Counters reset before the write, so a failed write still starts a new window.
        framesSinceKeepAlive = 0
        bytesSinceKeepAlive = 0
        lastKeepAliveAt = now
        keepAliveCount++
        val header = NativeBridge.nativeAirplayScreenKeepAliveFrame(
            if (keepAliveWithStats) 1 else 0,
            frameCount, bitrateBps, fps
        ) ?: ByteArray(0)
        // A null result from the bridge is sent as nothing, though the window has already been
        // reset.
        if (header.isEmpty()) return
        output.write(header)
        output.flush()
        // Logs the first three keep-alives, then every 30th.
        if (keepAliveCount <= 3 || keepAliveCount % 30 == 0L) {
            log("VIDEO: keepAlive #$keepAliveCount opcode=${if (keepAliveWithStats) OP_KEEP_ALIVE_WITH_BODY else OP_KEEP_ALIVE} body=${header.size - HEADER_LEN}B fps=$fps")
        }
    }

    private fun sendVideoConfig(buf: ByteBuffer, size: Int, output: OutputStream) {
        // Copies size bytes from the buffer's current position.
        val csd = ByteArray(size).also { buf.get(it) }
        val avcC = NativeBridge.nativeMediaAvcC(csd) ?: run {
            log("VIDEO: csd 缺少 SPS/PPS，跳过 config")
            return
        }
        // 128-byte config header first, then the avcC body.
        val header = NativeBridge.nativeAirplayScreenBuildConfigHeader(
            sessionHandle, avcC.size, width, height, System.nanoTime(),
            ntpEpochAnchorSecs.toInt(),
        ) ?: return
        output.write(header)
        output.write(avcC)
        output.flush()
        // Frames are sent only after this point; a later codec-config buffer sends the config
        // again.
        configSent = true
        // Profile and level are read off the avcC bytes (byte 1 = profile,
        // byte 3 = level) for the log line.
        log(
            "VIDEO: ✓ VideoConfig 已发送 avcC=${avcC.size}B，profile=${
                avcC[1].toInt() and 0xff
            } level=${avcC[3].toInt() and 0xff} ${
                String.format("flags=0x%02x ", header[6].toInt() and 0xff)
            }${width}x${height}）\n  ↳ 头部前 24 字节=${
                header.take(24).joinToString(" ") { "%02x".format(it) }
            }"
        )
    }

    private fun sendVideoFrame(
        buf: ByteBuffer, size: Int, ptsUs: Long,
        isKeyFrame: Boolean, output: OutputStream,
    ) {
        if (!configSent) {
            log("VIDEO: 丢弃一帧（config 尚未发送）")
            return
        }
        val nalBytes = ByteArray(size).also { buf.get(it) }
        val avcc = NativeBridge.nativeMediaPackNals(nalBytes) ?: return
        val header = NativeBridge.nativeAirplayScreenSealFrame(
            sessionHandle, avcc, ptsUs * 1000, ntpEpochAnchorSecs.toInt(),
        )
        if (header == null) {
            // No sealing state available: log and skip the frame.
            log("VIDEO: 封包态不可用（无 streamSetup 密态）——跳帧")
            return
        }

        output.write(header)
        output.flush()

        framesSent++
        framesSinceKeepAlive++
        bytesSinceKeepAlive += avcc.size
        if (framesSent <= 3 || framesSent % 300 == 0L) {
            log("VIDEO: 帧 #$framesSent ${avcc.size}B" + (if (isKeyFrame) " (key)" else "") + " 已发送")
        }
    }

    companion object {
        const val HEADER_LEN = 128
        private const val KEEPALIVE_INTERVAL_MS = 1_000L
        private const val OP_FRAME = 0
        private const val OP_KEEP_ALIVE = 2
        private const val OP_KEEP_ALIVE_WITH_BODY = 5
    }
}
