package io.github.lantevik.cardeck.launcher

import android.content.Context

// The set of apps shown as icons on the Desktop. Defaults to the navigation apps;
// the selection can be replaced via save(). Stored as flattened component strings.
object DesktopApps {
    private const val PREFS_NAME = "settings"
    private const val KEY_SELECTED = "desktopApps"

    private val MAP_PACKAGES = setOf(
        "com.autonavi.amapauto", "com.baidu.naviauto", "com.autonavi.minimap",
        "com.baidu.BaiduMap", "com.tencent.map",
    )

    /**
     * Selected component strings. On first run (nothing saved yet) default to the
     * navigation apps found in [apps].
     */
    fun selected(context: Context, apps: List<VirtualLauncher.AppEntry>): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only a missing key means defaults; a saved empty set stays empty, so clearing every icon
        // survives restarts.
        if (!prefs.contains(KEY_SELECTED)) {
            // Defaults come from the apps passed in, so navigation apps not in that list are left
            // out.
            return apps.filter { it.component.packageName in MAP_PACKAGES }
                .map { it.component.flattenToString() }
                .toSet()
        }
        // Returned as a copy, so callers never hold the set instance owned by SharedPreferences.
        return prefs.getStringSet(KEY_SELECTED, emptySet())?.toSet() ?: emptySet()
    }

    fun save(context: Context, selection: Set<String>) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(KEY_SELECTED, selection.toMutableSet()).apply()
    }
}
