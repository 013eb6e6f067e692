package io.github.lantevik.cardeck.airplay

/**
 * Two bits set together: 0x04 and 0x08.
 */
internal const val FLAGS_AIRPLAY_SENDER = 0x0C
