package io.github.lantevik.cardeck.launcher

/**
 * The top activity of one display, parsed out of a window-manager dump.
 *
 * - [inner] is where the window actually sits. It is smaller than [full] when the app is letterboxed.
 * - [full] is the whole area the container was given (its max bounds).
 */
data class LetterboxActivity(
    val packageName: String,
    val component: String,
    val displayId: Int,
    val letterboxed: Boolean,
    val letterboxReason: String?,
    val inner: PixelBounds,
    val full: PixelBounds,
)
