/*
 * Reads and writes one boolean switch in the private "settings" SharedPreferences, and reports
 * true when it has never been written.
 */
package io.github.lantevik.cardeck.bt

import android.content.Context

/**
 * 「开车总开关」偏好：蓝牙连上后是否自动连接（SharedPreferences 文件 "settings"）。
 *
 * 默认 **true**。
 */
object AutoConnectPrefs {
    private const val PREFS = "settings"
    private const val KEY = "auto_connect_on_bt"

    const val DEFAULT = true

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, DEFAULT)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // enabled() call right after sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }
}
