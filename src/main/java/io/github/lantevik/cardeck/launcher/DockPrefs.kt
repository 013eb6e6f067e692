/*
 * Stores the dock's scrim opacity, blur and width percentage in the "settings" shared preferences,
 * clamping on both read and write so getters return values in range. The scrim and blur setters
 * notify registered listeners after writing, and DockActivity restyles itself from that signal.
 */
package io.github.lantevik.cardeck.launcher

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 停靠条外观配置。
 *
 * 0–100 百分比语义：
 * - 压暗：0=全透明、100=全黑；
 * - 模糊：0=关、100=最大半径。
 */
object DockPrefs {
    private const val PREFS_NAME = "settings"
    private const val KEY_SCRIM = "dockScrimOpacity"
    private const val KEY_BLUR = "dockBlur"

    const val DEFAULT_SCRIM = 20
    const val DEFAULT_BLUR = 40

    /**
     * A copy-on-write set, so notifyListeners iterates a snapshot even if a listener adds or
     * removes itself, and a listener added twice is held once.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun scrimOpacity(context: Context): Int =
        prefs(context).getInt(KEY_SCRIM, DEFAULT_SCRIM).coerceIn(0, 100)

    fun blur(context: Context): Int =
        prefs(context).getInt(KEY_BLUR, DEFAULT_BLUR).coerceIn(0, 100)

    fun setScrimOpacity(context: Context, value: Int) {
        // apply() persists asynchronously but updates the in-memory values first, so listeners
        // reading right after see the new value.
        prefs(context).edit().putInt(KEY_SCRIM, value.coerceIn(0, 100)).apply()
        notifyListeners()
    }

    fun setBlur(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BLUR, value.coerceIn(0, 100)).apply()
        notifyListeners()
    }

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun notifyListeners() {
        // runCatching keeps one throwing listener from stopping the rest.
        listeners.forEach { runCatching { it() } }
    }

    // 停靠条宽度百分比。
    private const val KEY_WIDTH = "dockWidthPercent"
    const val WIDTH_DEFAULT = 100
    const val WIDTH_MIN = 50
    const val WIDTH_MAX = 100
    const val WIDTH_STEP = 5

    /**
     * Stored values outside 50–100 read back clamped, e.g. 30 reads as 50.
     */
    fun widthPercent(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_WIDTH, WIDTH_DEFAULT).coerceIn(WIDTH_MIN, WIDTH_MAX)

    fun setWidthPercent(context: Context, percent: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_WIDTH, percent.coerceIn(WIDTH_MIN, WIDTH_MAX)).apply()
    }
}
