package io.github.lantevik.cardeck

import android.content.Context
import android.net.nsd.NsdServiceInfo
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.AirPlayFeatures
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.video.VideoSender
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CarPlay 会话控制器：接收车机端点（iAP2 / ctrl 邀请），加入车机热点后进入 AirPlay 配对与推流。
 */
object SessionController {
    @Volatile
    internal var appContext: Context? = null

    /** 已绑定的车机热点 SSID。 */
    @Volatile
    private var boundCarSsid: String? = null

    /** 用户主动断开时置位，后台加入热点前检查。 */
    @Volatile
    private var connectCancelled = false

    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    private var endpointBrowser: CarPlayServiceBrowser? = null

    @Volatile
    private var lastCarWifiSsid: String? = null

    @Volatile
    private var lastWifiPsk: String? = null

    @Volatile
    private var phaseHint: String? = null

    @Volatile
    private var ssidSink: ((String) -> Unit)? = null

    @Volatile
    private var videoSender: VideoSender? = null

    private var wifiConnector: WifiCarPlayConnector? = null

    /** 会话在跑防重入——后到端点直接忽略。 */
    private val sessionStarting = AtomicBoolean(false)

    /**
     * 用 mDNS 浏览到的服务补全端点：缺失的地址、AirPlay 端口、pk / deviceid / srcvers / features。
     * 没有任何变化时返回 null。
     */
    private fun enrichEndpointFromBrowser(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
        source: String,
    ): Iap2SenderSession.CarPlayEndpoint? {
        // Uses a zero wait. With no browser or no result there is nothing to enrich, so the method
        // returns null.
        val info = endpointBrowser?.awaitEndpoint(0L) ?: return null
        val hostAddress = info.host?.hostAddress
        // The browsed address is prepended only if EndpointHosts accepts it and it is not already
        // listed. Addresses are compared after stripScope, so scope-only differences count as
        // duplicates.
        var enriched = if (hostAddress != null &&
            EndpointHosts.candidates(listOf(hostAddress)).isNotEmpty() &&
            endpoint.ipAddresses.none { EndpointHosts.stripScope(it) == EndpointHosts.stripScope(hostAddress) }
        ) {
            // 浏览到的地址放在最前
            endpoint.copy(ipAddresses = listOf(hostAddress) + endpoint.ipAddresses)
        } else {
            endpoint
        }
        // Each field is filled only when missing. Values already on the endpoint always win.
        if (enriched.airPlayPort <= 0 && info.port > 0) {
            enriched = enriched.copy(airPlayPort = info.port)
        }
        if (enriched.publicKey == null) {
            txtValue(info, "pk")?.let { enriched = enriched.copy(publicKey = it) }
        }
        if (enriched.deviceIdentifier == null) {
            txtValue(info, "deviceid")?.let { enriched = enriched.copy(deviceIdentifier = it) }
        }
        if (enriched.sourceVersion == null) {
            txtValue(info, "srcvers")?.let { enriched = enriched.copy(sourceVersion = it) }
        }
        if (enriched.advertisedFeatures == null) {
            AirPlayFeatures.parse(txtValue(info, "features"))?.let { enriched = enriched.copy(advertisedFeatures = it) }
        }
        // Data-class equality is used here, so null means nothing changed.
        if (enriched == endpoint) return null
        appendLog(
            ">>> [$source] \u914d\u5bf9\u671f\u95f4 mDNS \u5237\u65b0\u7aef\u70b9 \u2192 " +
                "${enriched.ipAddresses.firstOrNull()}:${enriched.airPlayPort}"
        )
        return enriched
    }

    /** 读取 TXT 记录值（去掉尾部 NUL），空值视为缺失。 */
    private fun txtValue(info: NsdServiceInfo, key: String): String? =
        info.attributes[key]?.toString(Charsets.UTF_8)?.trimEnd('\u0000')?.takeIf { it.isNotEmpty() }

    private fun onCarInvite(peerIp: String) {
        if (videoSender?.isRunning == true) {
            appendLog(">>> [\u8f66\u673a ctrl \u9080\u8bf7] \u63a8\u6d41\u4e2d\u2014\u2014\u5ffd\u7565\uff08\u540c 0x4301 \u5197\u4f59\u7aef\u70b9\u53e3\u5f84\uff09")
            return
        }
        // 邀请只带对端地址：热点信息沿用上次记下的，端口用默认 7000
        val endpoint = Iap2SenderSession.CarPlayEndpoint(
            lastCarWifiSsid ?: "",
            lastWifiPsk ?: "",
            0,
            0,
            7000,
            null,
            null,
            null,
            listOf(peerIp),
        )
        // With no remembered SSID this sends an empty one, which onCarPlayEndpoint resolves from
        // the bound network or else rejects.
        onCarPlayEndpoint(endpoint, "\u8f66\u673a ctrl \u9080\u8bf7")
    }

    private fun onCarPlayEndpoint(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        val context = appContext ?: return
        // Checked before the slot is claimed, so redundant endpoints that arrive while streaming
        // leave sessionStarting untouched.
        if (videoSender?.isRunning == true) {
            appendLog(">>> [$source] \u4f1a\u8bdd\u63a8\u6d41\u4e2d\u2014\u2014\u5ffd\u7565\u5197\u4f59\u7aef\u70b9\uff08\u63a5\u6536\u7aef\u5468\u671f\u91cd\u8fde\u7684\u91cd\u590d 0x4301\uff09")
            return
        }
        // Claim the single session slot. Every path that gives up below must reset
        // sessionStarting, or all later endpoints are dropped. It stays set once pairing is handed
        // to the background.
        if (!sessionStarting.compareAndSet(false, true)) {
            appendLog(">>> [$source] \u5df2\u6709\u4f1a\u8bdd\u5728\u5904\u7406\u4e2d\uff0c\u5ffd\u7565\u672c\u6b21\u7aef\u70b9\uff08\u7b49\u5f85\u4e0a\u4e00\u8f6e\u7ed3\u675f\uff09")
            return
        }
        // Cleared per attempt so that an earlier user disconnect does not cancel this new session.
        connectCancelled = false
        var current = endpoint
        // An endpoint without an SSID can proceed only if a bound SSID exists and the connector
        // still holds a network. Otherwise the round is abandoned.
        if (current.ssid.isEmpty()) {
            val boundSsid = boundCarSsid
            if (boundSsid != null && wifiConnector?.currentNetwork != null) {
                appendLog(">>> [$source] \u7aef\u70b9\u65e0 wifi \u57df\u2014\u2014\u6cbf\u7528\u5df2\u7ed1\u5b9a\u8f66\u673a\u7f51\u7edc $boundSsid \u76f4\u8fde")
                current = current.copy(ssid = boundSsid)
            } else {
                appendLog(">>> [$source] \u7aef\u70b9\u65e0 wifi \u57df\u4e14\u672a\u7ed1\u5b9a\u8f66\u673a\u7f51\u7edc\u2014\u2014\u65e0\u6cd5\u52a0\u5165\u70ed\u70b9\uff0c\u672c\u8f6e\u653e\u5f03\uff08\u7b49 0x5703/\u91cd\u53d1 0x4301\uff09")
                phaseHint = "\u8f66\u673a\u7aef\u70b9\u7f3a\u5c11\u70ed\u70b9\u4fe1\u606f\uff080x4301 \u7ec41\uff09\uff0c\u7b49\u5f85\u91cd\u53d1\u2026"
                sessionStarting.set(false)
                return
            }
        }
        appendLog(
            ">>> [$source] \u62ff\u5230\u63a5\u6536\u7aef\u70ed\u70b9\uff1aSSID=${current.ssid}\uff1b\u5bc6\u7801=" +
                if (current.passphrase.isEmpty()) "(\u7a7a)" else "\u5df2\u83b7\u53d6"
        )
        phaseHint = "\u84dd\u7259\u5df2\u8fde\u4e0a\u8f66\u673a\uff0c\u89e3\u6790\u70ed\u70b9\u5730\u5740\u2026"
        ssidSink?.invoke(current.ssid)
        // A blank SSID is not remembered. The PSK is kept only when non-empty, so an endpoint with
        // an empty passphrase never erases the stored one that onCarInvite reuses.
        if (current.ssid.isNotBlank()) {
            lastCarWifiSsid = current.ssid
            if (current.passphrase.isNotEmpty()) {
                lastWifiPsk = current.passphrase
            }
        }

        // 端点诊断：地址族、features、HomeKit 配对声明
        val ipAddresses = current.ipAddresses
        val hasIpv4 = ipAddresses.any { EndpointHosts.isIpv4(it) }
        val pairing = AirPlayFeatures.supportsPairing(current.advertisedFeatures)
        val shownAddresses = ipAddresses.ifEmpty { listOf("(\u65e0)") }
        // Any IPv4 entry makes the family IPv4. An empty list and an IPv6-only list are reported
        // separately.
        val family = if (hasIpv4) "IPv4" else if (ipAddresses.isEmpty()) "\u65e0\u5730\u5740" else "\u4ec5 IPv6"
        // The value is shown in hex, e.g. 255 becomes "0xff".
        val features = current.advertisedFeatures?.let { "0x" + it.toString(16) } ?: "\u672a\u77e5"
        val pairingText = when (pairing) {
            true -> "\u58f0\u660e\u652f\u6301"
            false -> "\u672a\u58f0\u660e\uff08\u6309 pre-HomeKit \u660e\u6587\u4f1a\u8bdd\u5904\u7406\uff09"
            null -> "\u672a\u77e5\uff08\u6309\u9700\u914d\u5bf9\uff09"
        }
        appendLog(">>> [$source] \u7aef\u70b9\u8bca\u65ad\uff1a\u5730\u5740=$shownAddresses\uff08$family\uff09 features=$features HomeKit\u914d\u5bf9=$pairingText")

        // 手机已在车机热点上时继续：刷新 ctrl 广播与 mDNS 浏览，再后台配对
        val onBound: (Boolean) -> Unit = { bound ->
            if (!bound) {
                phaseHint = "\u624b\u673a\u4e0d\u5728\u8f66\u673a\u70ed\u70b9\u2014\u2014\u8bf7\u5230 WLAN \u8bbe\u7f6e\u52a0\u5165 " + current.ssid
                appendLog(">>> [$source] \u624b\u673a\u5f53\u524d\u4e0d\u5728\u8be5\u70ed\u70b9\u2014\u2014\u8bf7\u5230 \u8bbe\u7f6e>WLAN \u52a0\u5165 \"${current.ssid}\" \u540e\u65ad\u5f00\u91cd\u8fde")
                // Released so that a resent endpoint can retry after the user joins manually.
                sessionStarting.set(false)
            } else {
                ctrlAdvertiser?.ensureForNetwork(current.ssid, true, wifiConnector?.currentNetwork)
                endpointBrowser?.resetCache()
                endpointBrowser?.start()
                // Pairing runs off the caller's thread, and the sessionStarting slot stays held.
                Bg.run("airplay-pairing") { runAirPlaySession(context, current, source) }
            }
        }

        val wifi = Iap2SenderSession.WifiConfiguration(
            current.ssid,
            current.passphrase,
            current.channel,
            current.securityType,
        )
        val currentSsid = shellWifiStatus().second
        // Rejoining is skipped only when the bound record, the connector's network and the live
        // SSID all agree.
        if (boundCarSsid == current.ssid && wifiConnector?.currentNetwork != null && currentSsid == current.ssid) {
            appendLog(">>> [$source] \u5df2\u7ed1\u5b9a\u8f66\u673a\u70ed\u70b9 ${current.ssid}\uff08\u5f53\u524d SSID \u6821\u9a8c\u4e00\u81f4\uff09\uff0c\u8df3\u8fc7\u91cd\u590d\u7ed1\u5b9a")
            onBound(true)
            return
        }
        // The record matches but the live SSID differs. This only logs and falls through to a real
        // join.
        if (boundCarSsid == current.ssid && currentSsid != current.ssid) {
            appendLog(">>> [$source] \u7ed1\u5b9a\u8bb0\u5f55\u4e0e\u5f53\u524d\u7f51\u7edc\u4e0d\u7b26\uff08\u8bb0\u5f55=${current.ssid} \u5f53\u524d=$currentSsid\uff09\u2014\u2014\u4e0d\u8d70\u8df3\u8fc7\uff0c\u76f4\u63a5\u52a0\u5165")
        }
        Bg.run("wifi-join-on-endpoint") {
            // Re-checked on the background thread, since the user may have disconnected after the
            // endpoint arrived.
            if (connectCancelled) {
                sessionStarting.set(false)
            } else {
                // Counts as false when appContext is null or Shizuku is not READY.
                val shellReady = appContext?.let { ShizukuGate.state(it) == ShizukuGate.State.READY } == true
                when (joinCarWifi(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> onBound(true)
                    WifiCarPlayConnector.JoinResult.Unsupported ->
                        waitForManualWifiThenContinue(wifi) { onBound(it) }
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        promptSpecifierFailed(wifi, shellReady)
                        // 加入失败但仍绑定在同一车机网络上时照常继续
                        if (boundCarSsid == wifi.ssid && wifiConnector?.currentNetwork != null) {
                            onBound(true)
                        } else {
                            sessionStarting.set(false)
                        }
                    }
                }
            }
        }
    }
}
