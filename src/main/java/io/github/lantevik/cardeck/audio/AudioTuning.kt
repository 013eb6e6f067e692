package io.github.lantevik.cardeck.audio

/** 音频封装档位。RAW_SPF：每包一帧裸 AAC（不补 ADTS 头）。 */
enum class AudioTuning(val adts: Boolean) {
    RAW_SPF(adts = false),
}
