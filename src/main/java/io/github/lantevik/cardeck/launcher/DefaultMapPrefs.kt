package io.github.lantevik.cardeck.launcher

import android.content.ComponentName
import android.content.Context

object DefaultMapPrefs {
    private const val PREFS_NAME = "settings"
    private const val KEY_DEFAULT_MAP = "defaultMapPackage"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The map the user manually chose, or null until they choose one. */
    fun manualPackage(context: Context): String? = prefs(context).getString(KEY_DEFAULT_MAP, null)

    /**
     * Resolve the default map component: the manual choice (if any),
     * then the car/map priority order. Returns null when none can be launched.
     */
    fun resolve(context: Context): ComponentName? =
        resolveDefaultMap(manualPackage(context), VirtualLauncher.MAP_PACKAGES_PRIORITY) { pkg ->
            launchComponent(context, pkg)
        }

    private fun launchComponent(context: Context, pkg: String): ComponentName? {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return null
        val activity = context.packageManager
            .resolveActivity(intent, 0)?.activityInfo ?: return null
        // Only accept an activity from the requested package; a launch intent that resolves
        // elsewhere yields null, so resolveDefaultMap moves on to the next candidate.
        return if (activity.packageName == pkg) ComponentName(pkg, activity.name) else null
    }

    fun set(context: Context, packageName: String?) {
        // Null clears the manual choice, so resolve goes back to the priority order.
        if (packageName == null) prefs(context).edit().remove(KEY_DEFAULT_MAP).apply()
        else prefs(context).edit().putString(KEY_DEFAULT_MAP, packageName).apply()
    }
}

/**
 * Returns the first non-null result of [componentFor], trying the manual choice
 * first and then each package of [priority] in order.
 */
fun <T> resolveDefaultMap(manual: String?, priority: List<String>, componentFor: (String) -> T?): T? {
    if (manual != null) {
        // A manual choice that cannot be launched, such as an uninstalled app, falls through to
        // the priority list; the stored value is kept.
        componentFor(manual)?.let { return it }
    }
    for (pkg in priority) {
        componentFor(pkg)?.let { return it }
    }
    return null
}

/** The car map's main activity as a short component string, or null for other packages. */
fun carMapMainActivity(packageName: String): String? =
    if (packageName == "com.autonavi.amapauto") "com.autonavi.amapauto/.MainMapActivity" else null

/** Components to try when launching a map: its main activity (if known) before the launcher one. */
fun mapLaunchCandidates(packageName: String, launcherComponent: String): List<String> {
    val main = carMapMainActivity(packageName)
    // Example: com.autonavi.amapauto with launcher com.autonavi.amapauto/.Splash gives
    // [.../.MainMapActivity, .../.Splash]; if the launcher is already MainMapActivity, there is
    // one entry.
    return listOfNotNull(
        if (main == null || main == launcherComponent) null else main,
        launcherComponent,
    ).distinct()
}

fun mapLaunchCandidates(component: ComponentName): List<String> =
    mapLaunchCandidates(component.packageName, component.flattenToShortString())
