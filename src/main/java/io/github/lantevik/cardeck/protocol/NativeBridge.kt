/*
 * Declares the Kotlin side of the cardeck_protocol native library. The JVM resolves each external
 * function only once the library is loaded, which ensureLoaded does; a call made before that fails
 * with UnsatisfiedLinkError. The declarations cover pairing, the iAP2 codec, media byte helpers,
 * the link session, logging and transport, network addresses and AirPlay. Many calls take a Long
 * handle returned by a matching create call. Native code reaches back into Kotlin through the two
 * fun interfaces: EventSink, set per session, and TransportSender, set per handle.
 */
package io.github.lantevik.cardeck.protocol

import io.github.lantevik.cardeck.SessionController
import org.json.JSONException

/** `cardeck_protocol` 原生库的 JNI extern 声明。 */
object NativeBridge {

    @Volatile
    private var loaded = false

    /**
     * Only reads the flag and never starts a load, so it stays false until ensureLoaded has
     * succeeded.
     */
    val available: Boolean get() = loaded

    /** 幂等加载 `libcardeck_protocol.so`；失败记日志、返回 false 而**不抛**。 */
    fun ensureLoaded(): Boolean {
        // After one success, later calls return here without calling System.loadLibrary again.
        if (loaded) return true
        // runCatching catches any Throwable, including UnsatisfiedLinkError. A missing or
        // unloadable .so therefore yields false instead of an exception, and the flag stays false,
        // so the next call tries again.
        loaded = runCatching { System.loadLibrary("cardeck_protocol"); true }.getOrElse {
            // $it renders the caught throwable through toString, which gives its class name and
            // message.
            SessionController.appendLog("RUST: ⚠ cardeck_protocol 加载失败：$it")
            false
        }
        return loaded
    }

    external fun nativeHello(): String

    external fun nativeIdentificationParamName(paramId: Int): String

    external fun nativePairingDestroy(handle: Long)

    /**
     * The returned Long is the handle taken by the other nativePairingFlow* calls, and
     * nativePairingFlowDestroy takes the same handle.
     */
    external fun nativePairingFlowCreate(peerKnown: Int): Long

    external fun nativePairingFlowDestroy(handle: Long)

    external fun nativePairingFlowNextAction(handle: Long): Int

    external fun nativePairingFlowOnSetupResult(handle: Long, forbidden403: Int, unsupported: Int)

    external fun nativePairingFlowOnVerifyResult(handle: Long, ok: Int)

    /**
     * A ByteArray? result means the native side can return null. Callers must check for null here
     * and at every other nullable return below before using the bytes.
     */
    external fun nativePairingIdentityKeyPair(seed32: ByteArray): ByteArray?

    external fun nativePairingSetupCreate(flags: Int, extra: Long, identifier: ByteArray, privKey32: ByteArray): Long

    /**
     * The setup steps differ in their signatures: M1, M3 and M5 take only the handle and return
     * bytes, M2 and M4 take peer bytes and return Int, and M6 takes bytes and returns bytes.
     */
    external fun nativePairingSetupM1(handle: Long): ByteArray?

    external fun nativePairingSetupM2(handle: Long, m2: ByteArray, password: ByteArray): Int

    external fun nativePairingSetupM3(handle: Long): ByteArray?

    external fun nativePairingSetupM4(handle: Long, m4: ByteArray): Int

    external fun nativePairingSetupM5(handle: Long): ByteArray?

    external fun nativePairingSetupM6(handle: Long, m6: ByteArray): ByteArray?

    external fun nativePairingVerifyCreate(flags: Int, identifier: ByteArray, privKey32: ByteArray): Long

    external fun nativePairingVerifyDeriveKey(handle: Long, salt: ByteArray, info: ByteArray): ByteArray?

    external fun nativePairingVerifyM1(handle: Long): ByteArray?

    external fun nativePairingVerifyM2(handle: Long, m2: ByteArray, peerStaticPub: ByteArray): Int

    external fun nativePairingVerifyM3(handle: Long): ByteArray?

    external fun nativePairingVerifyM4(handle: Long, m4: ByteArray): Int

    external fun nativeVersion(): String

    // ===== Iap2-codec =====

    external fun nativeIap2Checksum(data: ByteArray, len: Int, kind: Int): Int

    external fun nativeIap2IsDetectMarker(data: ByteArray, len: Int): Int

    external fun nativeIap2SynParamDefaults(): ByteArray?

    // 媒体辅助（纯字节变换）
    external fun nativeMediaAdtsHeader(payloadSize: Int, sampleRate: Int, channels: Int): ByteArray?

    external fun nativeMediaAvcC(annexB: ByteArray): ByteArray?

    external fun nativeMediaPackNals(annexB: ByteArray): ByteArray?
    external fun nativeMediaStripAdts(frame: ByteArray): ByteArray?

    external fun nativeMfiChallengeSizeForCertificate(certDer: ByteArray, negotiatedMfi4: Boolean, authVerMajor: Int = 0): Int

    // ===== LinkSession =====

    external fun nativeSessionBtAttached(handle: Long)

    /**
     * The returned Long is the session handle passed to the other nativeSession* functions, and
     * nativeSessionDestroy takes it.
     */
    external fun nativeSessionCreate(deviceEndpoint: Long): Long

    external fun nativeSessionDestroy(handle: Long)

    external fun nativeSessionDispatchRaw(handle: Long, bytes: ByteArray): Int

    external fun nativeSessionFeed(handle: Long, bytes: ByteArray): Int

    /**
     * Text values arrive as ByteArray rather than String, so the caller chooses their encoding and
     * JNI passes the raw bytes without converting them.
     */
    external fun nativeSessionFlowStart(handle: Long, deviceName: ByteArray, bluetoothMac: ByteArray, language: ByteArray, tzOffsetMinutes: Int, dst: Int, wirelessAllowed: Int, carplayPaired: Int)

    external fun nativeSessionLinkReady(handle: Long): Int

    external fun nativeSessionPeerMaxControl(handle: Long): Int

    external fun nativeSessionSendControl(handle: Long, bytes: ByteArray): Int

    external fun nativeSessionSendMediaLibrary(handle: Long, kind: Int, paramsJson: ByteArray): Int
    external fun nativeSessionSendNowPlaying(handle: Long, valuesJson: ByteArray): Int

    external fun nativeSessionSendPowerUpdate(handle: Long, updateType: Int, value: Int): Int

    /**
     * Hands a Kotlin object to native code, which may later call its onEvent. Because EventSink is
     * a fun interface, a lambda can be passed.
     */
    external fun nativeSessionSetEventSink(handle: Long, sink: EventSink)

    external fun nativeSessionStartIdentification(handle: Long): Int

    external fun nativeSessionTakeEvents(handle: Long, kind: Int): String?

    external fun nativeSessionTick(handle: Long): Int

    // ===== 日志与传输桥 =====

    external fun nativeSetLogFile(path: String)

    /**
     * Registers the sender against a handle, and native code can then push outgoing bytes through
     * its send method.
     */
    external fun nativeSetTransport(handle: Long, sender: TransportSender)

    external fun nativeTakeLogs(): ByteArray?

    // ===== net-addr（纯字符串决策）=====
    external fun nativeNetaddrCandidates(addresses: Array<String>): Array<String>

    external fun nativeNetaddrIsIpv4(host: String): Boolean

    /**
     * An absent IPv4 address is passed as null, while having no IPv6 addresses is passed as an
     * empty array, because only localIpv4 is nullable.
     */
    external fun nativeNetaddrIsSameNetwork(host: String, localIpv4: String?, localIpv6: Array<String>): Boolean

    external fun nativeNetaddrStripScope(host: String): String

    /**
     * Being a fun interface lets callers pass a lambda to nativeSessionSetEventSink.
     */
    fun interface EventSink {
        @Throws(JSONException::class)
        fun onEvent(msgId: Int, bytes: ByteArray)
    }

    // ===== AirPlay =====

    external fun nativeAirplayAnnounce(handle: Long, paramsJson: ByteArray): String

    external fun nativeAirplayApplyVolume(handle: Long, dbX100: Int): String

    external fun nativeAirplayAssertModes(handle: Long): String
    external fun nativeAirplayAssertModesControl(handle: Long)

    external fun nativeAirplayTimingRespond(packet: ByteArray, arrivalNanos: Long, transmitNanos: Long, epochSecsUnix: Long): ByteArray?

    external fun nativeAirplayAudioCandidates(handle: Long, preferCompat: Int): String
    external fun nativeAirplayAudioPhaseTs(handle: Long, sampleRate: Int): Long

    external fun nativeAirplayAudioPlanFromInfo(handle: Long, preferCompat: Int, controlPort: Int): String

    /**
     * Takes no handle: the key and the nonce counter come in as arguments on every call.
     */
    external fun nativeAirplayAudioSealPacket(key: ByteArray, seq: Int, timestamp: Int, payloadType: Int, marker: Int, nonceCounter: Long, payload: ByteArray, pcmSwapBe: Int): ByteArray?

    external fun nativeAirplayAudioSyncPacket(seq: Int, currentTs: Int, nextTs: Int, uptimeNanos: Long, first: Int, epochNtpSecs: Int): ByteArray?
    external fun nativeAirplayBeginSdpAfterControl(handle: Long, timingPort: Int, controlPort: Int, announceJson: ByteArray): String

    external fun nativeAirplayBeginSdpSequence(handle: Long, timingPort: Int, controlPort: Int, announceJson: ByteArray): String

    external fun nativeAirplayChachaOpen(key: ByteArray, nonce12: ByteArray, aad: ByteArray, sealed: ByteArray): ByteArray?

    external fun nativeAirplayControlSetup(handle: Long): String
    /**
     * The returned Long is the AirPlay handle that most nativeAirplay* calls take, and
     * nativeAirplayDestroy takes the same handle.
     */
    external fun nativeAirplayCreate(flags: Int, identifier: ByteArray, privateKey: ByteArray, clientName: ByteArray, peerKnown: Int, setupCode: ByteArray): Long

    external fun nativeAirplayCtrlKind(request: ByteArray): String?
    external fun nativeAirplayCtrlRespond(request: ByteArray): ByteArray?

    external fun nativeAirplayDestroy(handle: Long)
    // events
    external fun nativeAirplayEventCreate(handle: Long, writeKey: ByteArray, readKey: ByteArray): Int

    external fun nativeAirplayEventIapBind(handle: Long, linkHandle: Long)

    external fun nativeAirplayEventOnBytes(handle: Long, bytes: ByteArray): String

    external fun nativeAirplayEventTakeOutbound(handle: Long): ByteArray?

    external fun nativeAirplayFeaturesParse(txt: String): Long

    external fun nativeAirplayFetchVolume(handle: Long): String
    /**
     * Returns a separate flow handle. nativeAirplayFlowStep and nativeAirplayFlowDestroy take that
     * handle, not the AirPlay handle.
     */
    external fun nativeAirplayFlowBegin(noPairingHint: Int): Long

    external fun nativeAirplayFlowDestroy(flowHandle: Long)

    external fun nativeAirplayFlowStep(flowHandle: Long, reportJson: ByteArray): String

    /**
     * The descriptor may be null, while the report must be given, and the result can be null.
     */
    external fun nativeAirplayHidDispatch(descriptor: ByteArray?, report: ByteArray): String?
    external fun nativeAirplayInfo(handle: Long): String

    external fun nativeAirplayKeepAlive(handle: Long): String

    // KPLV 保活、重传请求解析
    external fun nativeAirplayKplvPingFrame(keepAliveType: Int): ByteArray?

    external fun nativeAirplayKplvValidate(frame: ByteArray): Boolean
    external fun nativeAirplayMarkPlanModes(handle: Long): String

    external fun nativeAirplayModesScreen(handle: Long, toIos: Int): String

    external fun nativeAirplayOnBytes(handle: Long, bytes: ByteArray): String

    external fun nativeAirplayParseRetransmitRequest(packet: ByteArray): Int

    external fun nativeAirplayPlanFromInfo(handle: Long, preferCompat: Int, withTunnel: Int, controlPort: Int): String
    external fun nativeAirplayProvidePin(handle: Long, pin: ByteArray): String

    external fun nativeAirplayRequestCarUi(handle: Long): String

    external fun nativeAirplayScreenBuildConfigHeader(handle: Long, bodyLen: Int, width: Int, height: Int, nowNanos: Long, epochNtpSecs: Int): ByteArray?

    external fun nativeAirplayScreenKeepAliveFrame(withStats: Int, frames: Int, bytesPerSecond: Double, fps: Int): ByteArray?
    external fun nativeAirplayScreenSealFrame(handle: Long, payload: ByteArray, ptsNanos: Long, epochNtpSecs: Int): ByteArray?
    external fun nativeAirplaySdpPorts(handle: Long): String

    /**
     * JSON inputs here and in setup, plan and announce calls are passed as ByteArray, so the
     * caller encodes them, and most results return as String.
     */
    external fun nativeAirplaySendCommand(handle: Long, bodyJson: ByteArray): String

    external fun nativeAirplaySendFlush(handle: Long, streamId: Long, seq: Int, rtpTime: Int): String

    external fun nativeAirplaySendHidSetInputMode(handle: Long, uuid: ByteArray, mode: Int): String

    external fun nativeAirplaySendIap(handle: Long, data: ByteArray): String
    external fun nativeAirplaySendIapControl(handle: Long, data: ByteArray)

    external fun nativeAirplaySendSetPeers(handle: Long, bodyJson: ByteArray, extended: Int): String
    external fun nativeAirplaySetAuthType(handle: Long, authType: Int)

    external fun nativeAirplaySetIdentity(handle: Long, deviceId: ByteArray, correlationUuid: ByteArray, osName: ByteArray, osVersion: ByteArray)

    external fun nativeAirplaySetIdentityEx(handle: Long, deviceId: ByteArray, macAddress: ByteArray, model: ByteArray, name: ByteArray, osBuildVersion: ByteArray, correlationUuid: ByteArray, osName: ByteArray, osVersion: ByteArray)

    external fun nativeAirplaySetPeerPublicKey(handle: Long, pubkey: ByteArray)

    external fun nativeAirplaySetStreamUrlBase(handle: Long, base: ByteArray)
    external fun nativeAirplaySetTimingPort(handle: Long, port: Int)

    external fun nativeAirplaySetupAuto(handle: Long, announceJson: ByteArray): String

    external fun nativeAirplaySetupPlan(handle: Long, streamsJson: ByteArray, afterControl: Int): String

    external fun nativeAirplayStartPairing(handle: Long): String

    external fun nativeAirplayStreamSetup(handle: Long, streamJson: ByteArray): String

    /**
     * Takes a Long of the kind nativeAirplayFeaturesParse returns from TXT text.
     */
    external fun nativeAirplaySupportsPairing(features: Long): Boolean
    external fun nativeAirplayTakeOutbound(handle: Long): ByteArray?

    external fun nativeAirplayTeardown(handle: Long): String

    // iap2 隧道
    external fun nativeAirplayTunnelAttach(airplayHandle: Long, iap2Handle: Long): Int
    /**
     * Attach takes both the AirPlay handle and the iAP2 handle, but detach, drain and feed take
     * only the iAP2 handle.
     */
    external fun nativeAirplayTunnelDetach(iap2Handle: Long)

    external fun nativeAirplayTunnelDrain(iap2Handle: Long): ByteArray?

    external fun nativeAirplayTunnelFeed(iap2Handle: Long, rawTcp: ByteArray): ByteArray?

    fun interface TransportSender {
        // Native code calls this with each outgoing buffer for the handle given to
        // nativeSetTransport.
        fun send(bytes: ByteArray)
    }
}
