package io.github.lantevik.cardeck.launcher

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

/**
 * 卡片绑定偏好（存于 `settings`）。
 *
 * - 未设模式：[resolve] 返回 null
 * - [MODE_APP] + 已固定的包名 → 该 app 的启动 Activity
 */
object DashCardPrefs {
    private const val PREFS_NAME = "settings"
    /** 卡片模式（key `dashCardMode`）：[MODE_APP] = 固定 APP。 */
    private const val KEY_MODE = "dashCardMode"
    /** 要固定的包名（key `dashCardPackage`），仅 [MODE_APP] 生效。 */
    private const val KEY_PKG = "dashCardPackage"
    /**
     * This value is what gets stored under KEY_MODE, so changing it makes previously saved modes
     * stop resolving.
     */
    const val MODE_APP = "app"
    /** 音乐模式标记；[resolve] 不据此分支。 */
    const val MODE_MUSIC = "music"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 卡片模式；未设返回 null。 */
    fun mode(context: Context): String? = prefs(context).getString(KEY_MODE, null)

    /** 要固定的包名；未固定返回 null。 */
    fun pinnedPackage(context: Context): String? = prefs(context).getString(KEY_PKG, null)

    /** 设置模式 + 包名；`packageName` 传 null 清掉已固定的包名。 */
    fun set(context: Context, mode: String, packageName: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_MODE, mode).putString(KEY_PKG, packageName).apply()
    }

    /**
     * 卡片要启动的显式目标组件；模式不是 [MODE_APP]、未固定包名、或该包没有可用的启动
     * Activity 时返回 null。
     */
    fun resolve(context: Context): ComponentName? = resolveDashCard(mode(context), pinnedPackage(context)) { pkg ->
        launchComponent(context, pkg)
    }

    /** pkg 的启动 Activity（须属于该包）；否则 null。 */
    private fun launchComponent(context: Context, pkg: String): ComponentName? {
        // A package with no launcher entry resolves to null.
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return null
        val info = context.packageManager.resolveActivity(intent, 0) ?: return null
        // The resolved activity must belong to pkg itself. Otherwise null is returned, so the card
        // never targets another package's activity.
        val cls = info.activityInfo?.takeIf { it.packageName == pkg }?.name ?: return null
        return ComponentName(pkg, cls)
    }
}

/**
 * 纯决策：模式为 [DashCardPrefs.MODE_APP] 且 [pkg] 非 null 时返回 [componentFor]([pkg])，
 * 否则返回 `null`。
 */
fun <T> resolveDashCard(mode: String?, pkg: String?, componentFor: (String) -> T): T? =
    if (mode == DashCardPrefs.MODE_APP) pkg?.let(componentFor) else null
