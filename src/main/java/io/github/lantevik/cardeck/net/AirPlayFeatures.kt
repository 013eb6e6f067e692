package io.github.lantevik.cardeck.net

import io.github.lantevik.cardeck.protocol.NativeBridge

/**
 * Parse + interpret an AirPlay device's Bonjour `features` bitfield via the native bridge.
 */
object AirPlayFeatures {

    /** Sentinel the native parser returns when there is no value. */
    private const val ABSENT: Long = Long.MIN_VALUE

    /**
     * Parse the features field, or null when absent.
     */
    fun parse(txt: String?): Long? {
        // A null TXT value is passed as an empty string.
        val v = NativeBridge.nativeAirplayFeaturesParse(txt.orEmpty())
        // Long.MIN_VALUE is reserved as the sentinel, so a features value equal to it also reads
        // as absent.
        return if (v == ABSENT) null else v
    }

    /**
     * Does the receiver advertise pairing? Returns null when [features] is absent.
     */
    fun supportsPairing(features: Long?): Boolean? =
        features?.let { NativeBridge.nativeAirplaySupportsPairing(it) }
}
