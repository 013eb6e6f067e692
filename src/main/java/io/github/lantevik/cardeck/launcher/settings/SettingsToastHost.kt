package io.github.lantevik.cardeck.launcher.settings

/** 各 Fragment 的 Toast 经宿主统一显示。 */
interface SettingsToastHost {
    /**
     * Implemented by the host activity; panels show a plain Toast otherwise.
     */
    fun showToast(text: String)
}
