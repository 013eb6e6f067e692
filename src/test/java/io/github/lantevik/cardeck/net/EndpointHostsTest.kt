/*
 * Checks how EndpointHosts orders a list of candidate hosts and compares two IPv4 addresses for a
 * shared network, once the native library has loaded.
 */
package io.github.lantevik.cardeck.net

import io.github.lantevik.cardeck.protocol.NativeBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like every test that loads the native library: a JVM binds it to one class loader.
@RunWith(RobolectricTestRunner::class)
class EndpointHostsTest {

    @Test
    fun nativeLibraryLoadsAndPicksIpv4FirstOnTheLocalSubnet() {
        // The native library has to load before the EndpointHosts checks below.
        assertTrue(NativeBridge.ensureLoaded())
        assertEquals(
            listOf("192.168.1.9", "2001:db8::5", "fe80::1%wlan0"),
            EndpointHosts.candidates(listOf("fe80::1%wlan0", "2001:db8::5", "car.local", "192.168.1.9", "192.168.1.9")),
        )
        assertTrue(EndpointHosts.isSameNetwork("192.168.1.9", "192.168.1.20"))
        assertFalse(EndpointHosts.isSameNetwork("192.168.2.9", "192.168.1.20"))
        // A missing second address never counts as the same network.
        assertFalse(EndpointHosts.isSameNetwork("192.168.1.9", null))
    }
}
