/*
 * Stand-in for the phone's audio parts that Robolectric lacks for a session (stubs/car/): the
 * system audio service registering a playback-capture policy, the policy's record sink giving the
 * phone's playback at its real rate (silence: nothing plays here), and a plain AAC-LC encoder.
 * The encoder is not a real one: each 1024-sample PCM frame becomes one raw AAC-LC block, silent
 * where the PCM is silent, else every band noise (PNS) at the frame's energy per channel.
 */
package io.github.lantevik.cardeck.car

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioPolicy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ln
import kotlin.math.roundToInt

@Implements(AudioManager::class)
class PlaybackCapturePolicy : ShadowAudioManager() {
    companion object {
        /** Registers the policy, as the audio service does. */
        @JvmStatic
        @Implementation
        protected fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
            policy.setRegistration("cardeck-capture-${System.identityHashCode(policy)}")
            return AudioManager.SUCCESS
        }

        @JvmStatic
        @Implementation
        protected fun unregisterAudioPolicyAsyncStatic(policy: AudioPolicy) {
            policy.setRegistration(null)
        }
    }
}

/**
 * A policy's record sink, in place of Robolectric's AudioRecord (whose 16-bit minimum buffer is
 * not a whole number of stereo frames at 44.1 kHz): a quarter second of frames, and reads that
 * give the phone's playback, silence, as fast as it plays.
 */
@Implements(AudioRecord::class)
class CaptureSink {
    @RealObject private lateinit var record: AudioRecord

    companion object {
        @JvmStatic
        @Implementation
        protected fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, format: Int): Int =
            sampleRate / 4 * channelCount * if (format == AudioFormat.ENCODING_PCM_8BIT) 1 else 2
    }

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int = AudioManager.SUCCESS

    @Implementation
    protected fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        data.fill(0, offset, offset + size)
        Thread.sleep(size * 1000L / (record.sampleRate.toLong() * record.channelCount * 2))
        return size
    }
}

/** Encodes one frame of S16LE PCM (1024 samples a channel) into one raw AAC-LC block. */
object AacLcFrames {
    private const val BANDS = 40       // long-window scalefactor bands coded, valid at 8–96 kHz
    private const val NOISE_HCB = 13
    private const val GLOBAL_GAIN = 100

    fun encode(input: ByteBuffer, output: ByteBuffer) {
        val pcm = input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val channels = (pcm.remaining() / 1024).coerceIn(1, 2)
        val energy = DoubleArray(channels)
        for (i in 0 until pcm.remaining()) energy[i % channels] += pcm.get(i).toDouble().let { it * it }
        input.position(input.limit())
        val bits = Bits()
        bits.u(3, channels - 1)   // SCE or CPE
        bits.u(4, 0)
        if (channels == 2) bits.u(1, 0)   // no common window
        for (e in energy) channelStream(bits, e)
        bits.u(3, 7)   // END
        bits.align()
        output.put(bits.out.toByteArray())
    }

    /** One long-window channel: no bands when silent, else all BANDS as noise at the frame's energy. */
    private fun channelStream(bits: Bits, energy: Double) {
        val bands = if (energy == 0.0) 0 else BANDS
        bits.u(8, GLOBAL_GAIN)
        bits.u(1, 0); bits.u(2, 0); bits.u(1, 0); bits.u(6, bands); bits.u(1, 0)   // ics_info: only long, sine, no prediction
        if (bands > 0) {
            bits.u(4, NOISE_HCB)
            var left = bands
            while (left >= 31) { bits.u(5, 31); left -= 31 }
            bits.u(5, left)
            // a band's noise energy is 2^(nrg/2); the spectrum holds 1024 times the PCM's energy
            val nrg = (2 * ln(energy * 1024 / bands) / ln(2.0)).roundToInt()
            bits.u(9, (nrg - GLOBAL_GAIN + 90 + 256).coerceIn(0, 511))
            repeat(bands - 1) { bits.u(1, 0) }   // scalefactor code for no change
        }
        bits.u(1, 0); bits.u(1, 0); bits.u(1, 0)   // no pulse, TNS or gain control
    }
}
