package io.github.lantevik.cardeck.input

/**
 * BLE 媒体遥控 Consumer 用途码的中文名与 Android 键码映射。
 */
object ConsumerKeys {
    fun nameOf(usage: Int): String = when (usage) {
        0xB0 -> "播放"
        0xB1 -> "暂停"
        0xB3 -> "快进"
        0xB4 -> "快退"
        0xB5 -> "下一首"
        0xB6 -> "上一首"
        0xB9 -> "停止"
        // 0xBC has a name here but no entry in keyCodeFor, so it maps to key code 0.
        0xBC -> "循环"
        else -> "未知(0x%02x)".format(usage)
    }

    /**
     * Consumer 码在 Android 上对应的 KeyEvent 键码；没有对应键码时返回 0。
     */
    fun keyCodeFor(usage: Int): Int = when (usage) {
        0xB0 -> 126  // Play → KEYCODE_MEDIA_PLAY
        0xB1 -> 127  // Pause → KEYCODE_MEDIA_PAUSE
        0xB3 -> 90   // FF → KEYCODE_MEDIA_FAST_FORWARD
        0xB4 -> 89   // Rew → KEYCODE_MEDIA_REWIND
        0xB5 -> 87   // Next → KEYCODE_MEDIA_NEXT
        0xB6 -> 88   // Prev → KEYCODE_MEDIA_PREVIOUS
        0xB9 -> 86   // Stop → KEYCODE_MEDIA_STOP
        else -> 0
    }
}
