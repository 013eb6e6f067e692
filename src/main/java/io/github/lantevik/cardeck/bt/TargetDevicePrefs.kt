/*
 * Persists one chosen target device, its MAC and display name, in private SharedPreferences and
 * compares incoming addresses to it. get returns null when no non-blank address is stored, which
 * callers treat as no target and no filtering.
 */
package io.github.lantevik.cardeck.bt

import android.content.Context

/**
 * 用户设定的"目标车机"——自动连方案里只认这一台蓝牙设备。
 *
 * 记下用户选的那台车机的地址+名字，自动路径一律按 MAC 比对。
 *
 * address 是广播/ACL 事件里拿到的原始 MAC；name 只用于给用户看、日志里好认。
 */
object TargetDevicePrefs {
    private const val PREFS = "target_device"
    private const val KEY_ADDRESS = "address"
    private const val KEY_NAME = "name"

    /** 目标车机：MAC 地址与显示名。 */
    data class Target(val address: String, val name: String)

    fun get(context: Context): Target? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val address = prefs.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
        /**
         * A missing name falls back to the address so the target always has a label to show.
         */
        val name = prefs.getString(KEY_NAME, null) ?: address
        return Target(address, name)
    }

    /** 设/清目标。传 null 清掉（回到名称关键词粗筛）。 */
    fun set(context: Context, target: Target?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (target == null) {
            // Clearing removes both keys, so get returns null afterwards.
            prefs.edit().clear().apply()
        } else {
            prefs.edit()
                .putString(KEY_ADDRESS, target.address)
                .putString(KEY_NAME, target.name)
                .apply()
        }
    }

    /** events 里的 address 是否就是目标这台（MAC 大小写不敏感）。 */
    fun matches(target: Target, address: String?): Boolean =
        address != null && address.equals(target.address, ignoreCase = true)
}
