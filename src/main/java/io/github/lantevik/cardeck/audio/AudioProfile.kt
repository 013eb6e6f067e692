package io.github.lantevik.cardeck.audio

/**
 * 一档可协商的音频格式（来自 nativeAirplayAudioCandidates）。
 * [streamType] 是 SETUP plan 里音频流的类型号，也是 plan 结果 streams 的键。
 */
data class AudioProfile(
    val codec: AudioCodec,
    val streamType: Int,
    val sampleRate: Int,
    val channels: Int,
    val samplesPerFrame: Int,
)
