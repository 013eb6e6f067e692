package io.github.lantevik.cardeck.airplay

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound AirPlayLink.sendIap reference, usable as a (ByteArray) -> Boolean callback.
 */
internal class IapSendReference(receiver: AirPlayLink) : FunctionReferenceImpl(1, receiver, AirPlayLink::class.java, "sendIap", "sendIap([B)Z", 0), (ByteArray) -> Boolean {

    override fun invoke(p0: ByteArray): Boolean {
        return (receiver as AirPlayLink).sendIap(p0)
    }
}
