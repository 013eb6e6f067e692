package io.github.lantevik.cardeck.launcher

/**
 * Which letterbox side of the display the card is placed on.
 */
enum class LetterboxSide {
    /**
     * LEFT is chosen on ties and when only the left fits.
     */
    LEFT,
    RIGHT,
}
