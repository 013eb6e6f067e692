package io.github.lantevik.cardeck.airplay

/** 控制通道的密钥组：phoneWriteKey、sharedSecret，以及可省略（默认为空）的两把 events 密钥。 */
internal data class ControlKeys(
    val phoneWriteKey: ByteArray,
    val sharedSecret: ByteArray,
    val eventsWriteKey: ByteArray = ByteArray(0),
    val eventsReadKey: ByteArray = ByteArray(0),
)
