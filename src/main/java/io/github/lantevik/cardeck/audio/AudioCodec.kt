package io.github.lantevik.cardeck.audio

/** 音频压缩格式。*/
enum class AudioCodec { PCM, AAC_LC }
