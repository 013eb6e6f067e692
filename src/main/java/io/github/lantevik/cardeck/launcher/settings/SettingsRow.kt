/*
 * A row in the edit list is either a section header or an app, with an id from the hashCode of the
 * header key or the app's component.
 */
package io.github.lantevik.cardeck.launcher.settings

import io.github.lantevik.cardeck.launcher.VirtualLauncher

/** 编辑场景下的一行：分组标题 / 真实 App */
sealed class SettingsRow {
    abstract val id: Long
    data class Header(val title: String, val key: String) : SettingsRow() { override val id: Long get() = key.hashCode().toLong() }
    data class App(val entry: VirtualLauncher.AppEntry) : SettingsRow() { override val id: Long get() = entry.component.hashCode().toLong() }
}
