/*
 * Pairs a receiver's identifier with the public key AirPlayLink passes to
 * nativeAirplaySetPeerPublicKey.
 */
package io.github.lantevik.cardeck.airplay

internal data class ReceiverIdentity(val identifier: String, val publicKey: ByteArray)
