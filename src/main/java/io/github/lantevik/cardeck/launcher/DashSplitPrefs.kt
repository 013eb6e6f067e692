/*
 * Keeps the split settings in one private SharedPreferences file, fetched anew in every getter and
 * setter. Both fractions are clamped through VirtualLauncher.clampDashSplitFraction on write and
 * again on read, so a value stored outside the range still comes back clamped. Setters use apply,
 * which updates the in-memory values at once and writes to disk in the background.
 */
package io.github.lantevik.cardeck.launcher

import android.content.Context

/**
 * 仪表分屏偏好（`dash_split` SharedPreferences）：
 *  - [fixedMode]：是否固定分割比例，默认 false。
 *  - [fixedFraction]：固定模式下的分割比例，默认 [FIXED_FRACTION_DEFAULT]；读写时都经
 *    [VirtualLauncher.clampDashSplitFraction] 夹取。
 *  - [tapMapCardFullscreen]：点击地图卡片是否全屏，默认 true。
 */
object DashSplitPrefs {

    /**
     * Renaming this file name or any key below loses the stored values, and reads then fall back
     * to their defaults.
     */
    private const val PREFS = "dash_split"

    private const val KEY_FIXED_MODE = "fixed_mode"

    private const val KEY_FIXED_FRACTION = "fixed_fraction"

    private const val KEY_TAP_MAP_FULLSCREEN = "tap_map_card_fullscreen"

    /**
     * This is stored apart from the fixed fraction so each mode keeps its own value, and it also
     * defaults to FIXED_FRACTION_DEFAULT.
     */
    private const val KEY_FREE_FRACTION = "free_fraction"

    /** 固定比例默认 0.5（对半）。 */
    const val FIXED_FRACTION_DEFAULT = 0.5f

    /**
     * Returns false until setFixedMode has stored a value.
     */
    fun fixedMode(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FIXED_MODE, false)

    fun setFixedMode(context: Context, fixed: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIXED_MODE, fixed).apply()
    }

    /** 固定分割比例，读出后同样经 [VirtualLauncher.clampDashSplitFraction] 夹取。 */
    fun fixedFraction(context: Context): Float =
        VirtualLauncher.clampDashSplitFraction(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_FIXED_FRACTION, FIXED_FRACTION_DEFAULT),
        )

    /**
     * Stores the clamped value, so a later read can differ from an out-of-range fraction passed
     * here.
     */
    fun setFixedFraction(context: Context, fraction: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY_FIXED_FRACTION, VirtualLauncher.clampDashSplitFraction(fraction)).apply()
    }

    /** Free-mode fraction, remembered across connections (last drag released). */
    fun freeFraction(context: Context): Float =
        VirtualLauncher.clampDashSplitFraction(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(KEY_FREE_FRACTION, FIXED_FRACTION_DEFAULT),
        )

    /**
     * Clamped in the same way as setFixedFraction, so the free and fixed values share one range.
     */
    fun setFreeFraction(context: Context, fraction: Float) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY_FREE_FRACTION, VirtualLauncher.clampDashSplitFraction(fraction)).apply()
    }

    /** 点击地图卡片是否全屏，默认 true。 */
    fun tapMapCardFullscreen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_TAP_MAP_FULLSCREEN, true)

    fun setTapMapCardFullscreen(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_TAP_MAP_FULLSCREEN, enabled).apply()
    }
}
