package io.github.lantevik.cardeck.input

import android.view.KeyEvent
import kotlin.math.abs

/**
 * HID 方向盘报告 → Android 导航键码的翻译。
 *
 * 按钮位掩码用「上一次位掩码」做边沿检测（只在刚按下的瞬间出键码），D-pad 位置按设备去重，
 * 滚轮增量按格展开为上/下键。产出的是 Android [KeyEvent] 键码列表，由调用方注入。
 */
object HidNavigation {

    /** 是否输出 HID 原始日志，默认关。 */
    @Volatile var rawLogEnabled: Boolean = false

    /** 每个设备的上一次按钮位掩码（按 uuid 索引，边沿检测用）。 */
    private val lastButtonMask = HashMap<String, Int>()

    /** 每个设备的上一次 D-pad 位置（按 uuid 索引，去重用——同一位置只发一次）。 */
    private val lastHat = HashMap<String, Int>()

    /** 滚轮一次最多展开的键码数 */
    private const val MAX_STEPS = 5

    /**
     * 把一条 HID 报告翻译成 Android 键码列表。
     *
     * @param uuid 设备 uuid（边沿检测与去重的状态隔离 key）
     * @param mask 按钮位掩码（bit0 确认 / bit1 上 / bit2 下 / bit3 左 / bit4 右 / bit5 返回）
     * @param delta 滚轮增量：正=下，负=上，每格一个键码，最多 [MAX_STEPS] 个
     * @param hat D-pad 位置 0-7（0=上, 2=右, 4=下, 6=左）；非 null 时只处理它，同一位置只发一次
     */
    fun handleRaw(
        uuid: String,
        mask: Int,
        delta: Int?,
        hat: Int?,
    ): List<Int> {
        // At most 11 keys come out: six button bits plus up to MAX_STEPS wheel steps. The capacity
        // only sizes the first allocation.
        val sink = ArrayList<Int>(3)

        // A hat report ignores mask and delta and leaves lastButtonMask untouched.
        if (hat != null) {
            // A repeated position gives an empty list. An unknown value such as 8 is still stored,
            // so returning to the earlier position emits its keys again.
            if (hat != lastHat[uuid]) {
                lastHat[uuid] = hat
                sink.addAll(dpadKeys(hat))
            }
            return sink
        }

        // 边沿检测：只取本次新按下的位
        val newBits = orZero(lastButtonMask[uuid]).inv() and mask
        // The whole mask is stored, so a released bit fires again on its next press.
        lastButtonMask[uuid] = mask
        if (newBits != 0) {
            // Keys come out in a fixed order regardless of which bit changed first: center, up,
            // down, left, right, back.
            if ((newBits and 0x01) != 0) sink.add(KeyEvent.KEYCODE_DPAD_CENTER)
            if ((newBits and 0x02) != 0) sink.add(KeyEvent.KEYCODE_DPAD_UP)
            if ((newBits and 0x04) != 0) sink.add(KeyEvent.KEYCODE_DPAD_DOWN)
            if ((newBits and 0x08) != 0) sink.add(KeyEvent.KEYCODE_DPAD_LEFT)
            if ((newBits and 0x10) != 0) sink.add(KeyEvent.KEYCODE_DPAD_RIGHT)
            if ((newBits and 0x20) != 0) sink.add(KeyEvent.KEYCODE_BACK)
        }

        // 滚轮：每格一个键码，正=下，负=上
        if (delta != null && delta != 0) {
            val key = if (delta > 0) KeyEvent.KEYCODE_DPAD_DOWN else KeyEvent.KEYCODE_DPAD_UP
            // Example: delta -7 gives five DPAD_UP keys. The extra two steps are dropped, not
            // carried over.
            val steps = abs(delta).coerceAtMost(MAX_STEPS)
            repeat(steps) {
                sink.add(key)
            }
        }
        return sink
    }

    private fun orZero(value: Int?): Int = value ?: 0

    /** 八方位置 0-7 → 键码集；其它值无键。 */
    private fun dpadKeys(pos: Int): List<Int> = when (pos) {
        0 -> listOf(KeyEvent.KEYCODE_DPAD_UP)
        1 -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        2 -> listOf(KeyEvent.KEYCODE_DPAD_RIGHT)
        3 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)
        4 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN)
        5 -> listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)
        6 -> listOf(KeyEvent.KEYCODE_DPAD_LEFT)
        7 -> listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT)
        else -> emptyList() // 未识别位置 → 无键
    }


    /** 清空按钮位掩码与 D-pad 位置的记忆状态 */
    fun reset() {
        // This clears every device. On the next report, all bits still held count as new presses.
        lastButtonMask.clear()
        lastHat.clear()
    }

    /**
     * 导航键码 → 中文名；其它键码返回数字本身。
     */
    fun nameOf(keyCode: Int): String = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> "上"
        KeyEvent.KEYCODE_DPAD_DOWN -> "下"
        KeyEvent.KEYCODE_DPAD_LEFT -> "左"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "右"
        KeyEvent.KEYCODE_DPAD_CENTER -> "确认"
        KeyEvent.KEYCODE_BACK -> "返回"
        else -> keyCode.toString()
    }
}
