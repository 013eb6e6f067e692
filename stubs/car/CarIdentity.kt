/*
 * Stand-in for the car head unit (stubs/car/), which can't be had on this machine: who the car is.
 * The hotspot it offers and where its AirPlay receiver listens, on this machine's loopback.
 */
package io.github.lantevik.cardeck.car

object CarIdentity {
    const val SSID = "CarDeck-HeadUnit"
    const val PASSPHRASE = "headunit-pass-7000"
    const val HOST = "127.0.0.1"
    const val AIRPLAY_PORT = 7000
}
