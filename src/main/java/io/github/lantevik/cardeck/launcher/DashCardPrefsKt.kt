@file:JvmName("DashCardPrefsKt")

package io.github.lantevik.cardeck.launcher

/**
 * 纯决策：模式为 [DashCardPrefs.MODE_APP] 且 [pkg] 非 null 时返回 [componentFor]([pkg])，
 * 否则返回 `null`。
 */
fun <T> resolveDashCard(mode: String?, pkg: String?, componentFor: (String) -> T): T? =
    if (mode == DashCardPrefs.MODE_APP) pkg?.let(componentFor) else null
