package io.github.lantevik.cardeck.airplay

/** AirPlay 控制端身份：pairing-id 与一对公私钥。 */
internal data class ControllerIdentity(
    val pairingId: String,
    val privateKey: ByteArray,
    val publicKey: ByteArray,
)
