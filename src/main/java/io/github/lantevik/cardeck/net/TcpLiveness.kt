package io.github.lantevik.cardeck.net

import java.net.Socket

/** TCP keep-alive for long-lived connections to the car, so a vanished peer is noticed. */
object TcpLiveness {
    /** Switches keep-alive on for a connected [socket] and logs the outcome; never throws. */
    fun configure(socket: Socket, label: String, log: (String) -> Unit) {
        try {
            socket.keepAlive = true
            log("NET: $label TCP keep-alive 已开启")
        } catch (e: Exception) {
            log("NET: $label TCP keep-alive 设置失败 - ${e.message}")
        }
    }
}
