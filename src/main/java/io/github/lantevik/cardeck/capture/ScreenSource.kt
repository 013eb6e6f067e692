package io.github.lantevik.cardeck.capture

import android.view.Surface

/** 投屏画面来源的统一接口。 */
interface ScreenSource {
    /**
     * Label for this source, for example the fixed hidden-display name.
     */
    val name: String

    /**
     * Attach to [surface]; returns whether attaching succeeded.
     */
    fun attach(surface: Surface, width: Int, height: Int, densityDpi: Int): Boolean

    /** 解除绑定。 */
    fun detach()

    /** 释放资源。 */
    fun release()
}
