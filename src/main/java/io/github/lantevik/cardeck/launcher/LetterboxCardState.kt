package io.github.lantevik.cardeck.launcher

/**
 * What the letterbox card shows.
 *
 * See [LetterboxCardPainter.render]; adding a state means adding a branch there.
 */
enum class LetterboxCardState {
    /** Offer the action. */
    NORMAL,

    /** The restart is in progress. */
    BUSY,

    /** The app still runs in portrait. */
    FAILED,
}
