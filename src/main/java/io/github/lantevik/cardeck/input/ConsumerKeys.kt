package io.github.lantevik.cardeck.input

import android.view.KeyEvent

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
        0xB0 -> KeyEvent.KEYCODE_MEDIA_PLAY  // Play
        0xB1 -> KeyEvent.KEYCODE_MEDIA_PAUSE  // Pause
        0xB3 -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD  // FF
        0xB4 -> KeyEvent.KEYCODE_MEDIA_REWIND  // Rew
        0xB5 -> KeyEvent.KEYCODE_MEDIA_NEXT  // Next
        0xB6 -> KeyEvent.KEYCODE_MEDIA_PREVIOUS  // Prev
        0xB9 -> KeyEvent.KEYCODE_MEDIA_STOP  // Stop
        else -> 0
    }
}
