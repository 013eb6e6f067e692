package io.github.lantevik.cardeck.net

import io.github.lantevik.cardeck.protocol.NativeBridge

/**
 * Network address helpers used to choose a reachable connect endpoint.
 *
 * All checks and candidate selection are delegated to [NativeBridge].
 */
object EndpointHosts {

    /** `true` if [host] is a bare IPv4 literal. */
    fun isIpv4(host: String): Boolean = NativeBridge.nativeNetaddrIsIpv4(host)

    /** Strip a zone/scope suffix (`%wlan0`). */
    fun stripScope(host: String): String = NativeBridge.nativeNetaddrStripScope(host)

    /** Connect candidates computed natively from [addresses]. */
    fun candidates(addresses: List<String>): List<String> =
        NativeBridge.nativeNetaddrCandidates(addresses.toTypedArray()).toList()

    /** `true` if [host] is on the same network as [localIpv4]/[localIpv6]. */
    fun isSameNetwork(host: String, localIpv4: String?, localIpv6: List<String> = emptyList()): Boolean =
        NativeBridge.nativeNetaddrIsSameNetwork(host, localIpv4, localIpv6.toTypedArray())
}
