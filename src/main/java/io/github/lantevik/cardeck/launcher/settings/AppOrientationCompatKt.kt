@file:JvmName("AppOrientationCompatKt")

package io.github.lantevik.cardeck.launcher.settings

/**
 * What an `am compat` failure means, from the raw shell output: the known permanent
 * rejections are UNSUPPORTED, anything else is FAILED.
 */
fun classifyCompatFailure(output: String): AppOrientationCompat.WriteResult = when {
    "non-debuggable app and user build" in output ||
        "default enabled/disabled change on a user build" in output ||
        "is not known yet" in output -> AppOrientationCompat.WriteResult.UNSUPPORTED
    else -> AppOrientationCompat.WriteResult.FAILED
}
