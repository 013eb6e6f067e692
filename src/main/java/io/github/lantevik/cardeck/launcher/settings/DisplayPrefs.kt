/*
 * Stores display, streaming and debug settings in one private SharedPreferences file, with each
 * setting as a getter/setter pair over its own key. Getters fall back to the matching default when
 * a key has never been written. Density, scale and retry values are snapped or clamped both on
 * write and on read, so callers never see an out-of-range number even if the stored value is one.
 * Setters use apply(), which updates the in-memory values at once and writes to disk later. The
 * two log setters also push the new flag into TouchRouter or HidNavigation, so running input code
 * changes behaviour without rereading preferences.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.input.TouchRouter

/**
 * 显示相关设置：流分辨率、帧率、虚拟屏密度、音频路由回收等开关。
 */
object DisplayPrefs {

    // region 显示基准 presets (dpi)
    // 四档: (160)mdpi / (240)hdpi / (320)xhdpi / (480)xxhdpi。
    const val DENSITY_MDPI = 160
    const val DENSITY_HDPI = 240
    const val DENSITY_XHDPI = 320
    const val DENSITY_XXHDPI = 480

    /**
     * Keep this array ascending: normalizeBaseline breaks ties toward the earlier entry, so a
     * value exactly halfway snaps down. For example, 200 is 40 from both 160 and 240 and becomes
     * 160, and 280 becomes 240.
     */
    val BASELINE_TIERS = intArrayOf(DENSITY_MDPI, DENSITY_HDPI, DENSITY_XHDPI, DENSITY_XXHDPI)

    // 取最接近的档位；距离相同时取靠前的档位。
    fun normalizeBaseline(value: Int): Int =
        BASELINE_TIERS.minByOrNull { kotlin.math.abs(it - value) } ?: DENSITY_MDPI
    // endregion

    // region 可调参数边界
    const val SCALE_MIN = 30
    /**
     * Scale is a percentage clamped to this range on both read and write, so a request of 200 is
     * stored as 160 and a request of 10 as 30.
     */
    const val SCALE_MAX = 160
    const val SCALE_DEFAULT = 100
    const val SCALE_STEP = 5

    /**
     * Also the low option in setFps, where any request below 60 is stored as this value.
     */
    const val FPS_DEFAULT = 30

    /**
     * Retry counts are clamped to 1..10 by both displayRetentionRetries and
     * setDisplayRetentionRetries.
     */
    const val RETENTION_RETRIES_MIN = 1
    const val RETENTION_RETRIES_MAX = 10
    const val RETENTION_RETRIES_DEFAULT = 3

    const val MOVE_THROTTLE_MAX = 48
    const val MOVE_THROTTLE_DEFAULT = 0
    // endregion

    // region 开关默认
    const val HID_RAW_LOG_DEFAULT = false
    /**
     * A default only applies while its key is absent; once a switch has been written, the saved
     * value wins even if the default constant changes.
     */
    const val TOUCH_FULL_LOG_DEFAULT = false
    const val AUDIO_ROUTE_RECLAIM_DEFAULT = true
    const val KEEP_DISPLAYS_DEFAULT = true
    const val KEEP_ORIENTATION_ALIVE_DEFAULT = true
    const val AUDIO_CAPTURE_PREFER_SUBMIX_DEFAULT = false
    const val SCREEN_OFF_DEFAULT = false
    // endregion

    // region 三基准 dpi
    fun appDisplayBaseline(context: Context): Int =
        normalizeBaseline(prefs(context).getInt(KEY_BASELINE_APP, DENSITY_MDPI))

    /**
     * The value is snapped to a tier before storing. The getter snaps again, so even a non-tier
     * value in the file is returned as a tier, e.g. a stored 300 reads back as 320.
     */
    fun setAppDisplayBaseline(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BASELINE_APP, normalizeBaseline(value)).apply()
    }

    /**
     * Uses the same snap-on-read-and-write scheme as the app baseline but its own key, so the
     * three baselines are set independently.
     */
    fun mapDisplayBaseline(context: Context): Int =
        normalizeBaseline(prefs(context).getInt(KEY_BASELINE_MAP, DENSITY_MDPI))

    fun setMapDisplayBaseline(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BASELINE_MAP, normalizeBaseline(value)).apply()
    }

    fun pinnedDisplayBaseline(context: Context): Int =
        normalizeBaseline(prefs(context).getInt(KEY_BASELINE_PINNED, DENSITY_MDPI))

    fun setPinnedDisplayBaseline(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BASELINE_PINNED, normalizeBaseline(value)).apply()
    }
    // endregion

    // region 开关
    // 触摸事件完整日志：写入后同步到 TouchRouter。
    fun touchFullLog(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TOUCH_FULL_LOG, TOUCH_FULL_LOG_DEFAULT)

    /**
     * The preference is queued first and TouchRouter is switched right after, so the live flag
     * changes before apply() has finished writing to disk. touchFullLog only reads the stored flag
     * and does not touch TouchRouter.
     */
    fun setTouchFullLog(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TOUCH_FULL_LOG, enabled).apply()
        TouchRouter.fullLogEnabled = enabled
    }

    fun audioRouteReclaim(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUDIO_ROUTE_RECLAIM, AUDIO_ROUTE_RECLAIM_DEFAULT)

    fun setAudioRouteReclaim(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUDIO_ROUTE_RECLAIM, enabled).apply()
    }

    fun keepDisplaysOnUnexpectedDisconnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_KEEP_DISPLAYS, KEEP_DISPLAYS_DEFAULT)

    fun setKeepDisplaysOnUnexpectedDisconnect(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_DISPLAYS, enabled).apply()
    }

    fun keepOrientationForAliveApps(context: Context): Boolean =
        prefs(context).getBoolean(KEY_KEEP_ORIENTATION_ALIVE, KEEP_ORIENTATION_ALIVE_DEFAULT)

    fun setKeepOrientationForAliveApps(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_KEEP_ORIENTATION_ALIVE, enabled).apply()
    }

    fun audioCapturePreferSubmix(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUDIO_CAPTURE_PREFER_SUBMIX, AUDIO_CAPTURE_PREFER_SUBMIX_DEFAULT)

    fun setAudioCapturePreferSubmix(context: Context, preferSubmix: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUDIO_CAPTURE_PREFER_SUBMIX, preferSubmix).apply()
    }

    /**
     * Clamping on read covers values already in the file: a stored 0 reads as 1 and a stored 25 as
     * 10.
     */
    fun displayRetentionRetries(context: Context): Int =
        prefs(context).getInt(KEY_RETENTION_RETRIES, RETENTION_RETRIES_DEFAULT)
            .coerceIn(RETENTION_RETRIES_MIN, RETENTION_RETRIES_MAX)

    /**
     * Invalid input is clamped rather than rejected, e.g. 0 is stored as 1 and 25 as 10.
     */
    fun setDisplayRetentionRetries(context: Context, retries: Int) {
        prefs(context).edit()
            .putInt(KEY_RETENTION_RETRIES, retries.coerceIn(RETENTION_RETRIES_MIN, RETENTION_RETRIES_MAX))
            .apply()
    }

    fun hidRawLog(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HID_RAW_LOG, HID_RAW_LOG_DEFAULT)

    /**
     * Like setTouchFullLog, it persists the flag and then switches HidNavigation's raw logging at
     * once. hidRawLog only reads the stored flag.
     */
    fun setHidRawLog(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_HID_RAW_LOG, enabled).apply()
        HidNavigation.rawLogEnabled = enabled
    }

    fun screenOffOnConnect(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SCREEN_OFF, SCREEN_OFF_DEFAULT)

    fun setScreenOffOnConnect(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SCREEN_OFF, enabled).apply()
    }

    // 常亮调暗开关：默认关。
    fun alwaysOnDim(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ALWAYS_ON, false)

    fun setAlwaysOnDim(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ALWAYS_ON, enabled).apply()
    }
    // endregion

    // region 分辨率 / 帧率
    fun scalePercent(context: Context): Int =
        prefs(context).getInt(KEY_SCALE, SCALE_DEFAULT).coerceIn(SCALE_MIN, SCALE_MAX)

    /**
     * Out-of-range input is clamped before storing, e.g. 200 is stored as 160 and 10 as 30.
     */
    fun setScalePercent(context: Context, percent: Int) {
        prefs(context).edit().putInt(KEY_SCALE, percent.coerceIn(SCALE_MIN, SCALE_MAX)).apply()
    }

    /**
     * Returned without clamping. When written through setFps, the key only ever holds 30 or 60.
     */
    fun fps(context: Context): Int = prefs(context).getInt(KEY_FPS, FPS_DEFAULT)

    fun setFps(context: Context, fps: Int) {
        // Only two rates are possible: 45 is stored as 30, and 60 or 120 is stored as 60.
        val allowed = if (fps >= 60) 60 else FPS_DEFAULT
        prefs(context).edit().putInt(KEY_FPS, allowed).apply()
    }
    // endregion

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Every setting shares this file. Renaming any key below orphans its saved value, and that
     * getter then falls back to its default.
     */
    private const val PREFS_NAME = "settings"
    private const val KEY_BASELINE_APP = "baseline_app"
    private const val KEY_BASELINE_MAP = "baseline_map"
    private const val KEY_BASELINE_PINNED = "baseline_pinned"
    private const val KEY_TOUCH_FULL_LOG = "touch_full_log"
    private const val KEY_AUDIO_ROUTE_RECLAIM = "audio_route_reclaim"
    private const val KEY_KEEP_DISPLAYS = "keep_displays_on_disconnect"
    private const val KEY_KEEP_ORIENTATION_ALIVE = "keep_orientation_alive_on_teardown"
    private const val KEY_AUDIO_CAPTURE_PREFER_SUBMIX = "audio_capture_prefer_submix"
    private const val KEY_RETENTION_RETRIES = "display_retention_retries"
    private const val KEY_HID_RAW_LOG = "hid_raw_log"
    private const val KEY_SCREEN_OFF = "screen_off_on_connect"
    private const val KEY_ALWAYS_ON = "alwaysOn"
    private const val KEY_SCALE = "display_scale_percent"
    private const val KEY_FPS = "display_fps"
}
