package io.github.lantevik.cardeck.audio

import android.content.Context

object AudioPref {
    private const val PREFS = "settings"
    private const val KEY_ENABLED = "audio_user_pref"
    private const val KEY_MIGRATED = "audio_pref_migrated_default_on"
    private const val KEY_USER_SET = "audio_user_pref_set"
    fun enabled(context: Context): Boolean {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The first call without the migration flag forces audio on and overwrites any stored
        // value, unless the user has already set the switch. This happens only once.
        if (!sp.getBoolean(KEY_MIGRATED, false) && !sp.getBoolean(KEY_USER_SET, false)) {
            sp.edit().putBoolean(KEY_ENABLED, true).putBoolean(KEY_MIGRATED, true).apply()
            return true
        }
        // After migration, a missing key reads as enabled.
        return sp.getBoolean(KEY_ENABLED, true)  // 默认开启
    }
    /** 保存音频开关，并标记为用户已手动设置。 */
    fun set(context: Context, enabled: Boolean) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled)
            .putBoolean(KEY_USER_SET, true).apply()
}
