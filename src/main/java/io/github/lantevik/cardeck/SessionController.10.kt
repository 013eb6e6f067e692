package io.github.lantevik.cardeck

import android.content.Context
import android.os.SystemClock
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayServiceBrowser
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

object SessionController {
    /**
     * Written from AirPlay callbacks and the rejoin thread, so it is volatile.
     */
    @Volatile private var boundCarSsid: String? = null
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    private var wifiConnector: WifiCarPlayConnector? = null

    // 单线程执行车机热点的重新加入，避免并发加入
    private val wifiRejoinExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "wifi-rejoin").apply { isDaemon = true }
    }

    // 构建 AirPlay 连接，并挂接 WiFi 重新加入、连接失败、403、媒体键/导航键与 modes 回调。
    private fun newAirPlayClient(
        endpoint: Ref.ObjectRef<Iap2SenderSession.CarPlayEndpoint>,
        ctx: Context,
        expectedSsid: String,
        rejoinInFlight: AtomicBoolean,
    ): AirPlayLink {
        // The endpoint is read through endpoint.element on every callback, so if the ref is
        // reassigned later, rejoins and logs use the latest SSID and passphrase.
        val client = AirPlayLink(
            endpoint = endpoint.element,
            log = { appendLog(it) },
            androidContext = ctx.applicationContext,
            fetchMdnsTxt = { current -> enrichEndpointFromBrowser(current, expectedSsid) },
            onRetry = { attemptCount ->
                // 绑定网络已失效或当前 SSID 与目标不符时，在重试回路内重新加入车机热点
                val wc = wifiConnector
                val currentSsid = if (wc != null && boundCarSsid != null) shellWifiStatus().second else null
                val wrongSsid = currentSsid != null && currentSsid != endpoint.element.ssid
                if (wc != null && boundCarSsid != null && (!wc.isBoundNetworkAlive() || wrongSsid)) {
                    // The status is queried again for this log line, so the logged values can
                    // differ from the ones that triggered the rejoin.
                    appendLog("WIFI: 检测到网络失效/不符（绑定网络存活=${wc.isBoundNetworkAlive()} 当前 SSID=${shellWifiStatus().second ?: "null"} 目标=${endpoint.element.ssid}）——重试回路内重新加入")
                    // The retry and 403-signal checks both require boundCarSsid to be non-null.
                    // Clearing it stops them from queuing another rejoin until it is set again.
                    boundCarSsid = null  // 清除绑定记录，强制重新加入
                    // All four rejoin triggers share rejoinInFlight, so at most one join is queued
                    // or running at a time. Resetting it in finally keeps a throwing join from
                    // blocking every later rejoin.
                    if (rejoinInFlight.compareAndSet(false, true)) {
                        wifiRejoinExecutor.execute {
                            try {
                                joinCarWifiSpecifier(
                                Iap2SenderSession.WifiConfiguration(
                                    ssid = endpoint.element.ssid,
                                    passphrase = endpoint.element.passphrase,
                                    channel = endpoint.element.channel,
                                    securityType = endpoint.element.securityType,
                                ),
                            )
                            } finally { rejoinInFlight.set(false) }
                        }
                    }
                }
                // 在当前网络上重新公告 ctrl 端点
                ctrlAdvertiser?.ensureForNetwork(endpoint.element.ssid, allowDualRadioBridge = true, activeNetwork = wifiConnector?.currentNetwork)
                appendLog(
                    "AIRPLAY: 重试 #$attemptCount —— 已重新公告 ctrl；车机邀请=${ctrlAdvertiser?.inviteCount ?: 0} 次，" +
                        "mDNS _airplay._tcp=${endpointBrowser?.awaitEndpoint(0L)?.let { "${it.host?.hostAddress ?: "null"}:${it.port}" } ?: "未发现"}",
                )
            },
        )
        // 连接失败原因指向网络不通或超时 ⇒ 清除绑定记录并重新加入车机热点；15s 冷却节流，
        // 节流时钟用 SystemClock.uptimeMillis()。
        var lastFailRejoinMs = 0L
        // The check is a plain substring match over the error list. One matching entry is enough,
        // and an empty list never triggers a rejoin.
        client.onConnectFailed = { errors ->
            val staleCarSsid = errors.any { err ->
                "ENONET" in err || "ENETUNREACH" in err || "EHOSTUNREACH" in err ||
                    "ETIMEDOUT" in err || "after " in err
            }
            val now = SystemClock.uptimeMillis()
            if (staleCarSsid && now - lastFailRejoinMs >= 15_000L) {
                // The throttle is per client and starts at zero. With failures at 100000 ms and
                // 110000 ms, only the first rejoins; one at 115000 ms would pass again.
                lastFailRejoinMs = now
                appendLog("WIFI: 连接失败=网络不对（系统可能已切回其它 WiFi）——清记录重新加入热点")
                boundCarSsid = null
                // A failure that passes the cooldown but finds a join already running is dropped,
                // and the cooldown still restarts from it.
                if (rejoinInFlight.compareAndSet(false, true)) {
                    wifiRejoinExecutor.execute {
                        try {
                            joinCarWifiSpecifier(
                            Iap2SenderSession.WifiConfiguration(
                                ssid = endpoint.element.ssid,
                                passphrase = endpoint.element.passphrase,
                                channel = endpoint.element.channel,
                                securityType = endpoint.element.securityType,
                            ),
                        )
                        } finally { rejoinInFlight.set(false) }
                    }
                }
            }
        }
        // 403 信号：系统当前网络与目标 SSID 不符时，清记录重新加入热点
        client.onForbiddenSignal = { error ->
            if ("403" in error && boundCarSsid != null) {
                // A null SSID counts as "unknown", not as a mismatch, so no rejoin happens.
                val currentSsid = shellWifiStatus().second
                if (currentSsid != null && currentSsid != endpoint.element.ssid) {
                    appendLog("WIFI: 403 且当前网络不符（$currentSsid ≠ ${endpoint.element.ssid}）——清记录重新加入热点")
                    boundCarSsid = null
                    if (rejoinInFlight.compareAndSet(false, true)) {
                        wifiRejoinExecutor.execute {
                            try {
                                joinCarWifiSpecifier(
                                Iap2SenderSession.WifiConfiguration(
                                    ssid = endpoint.element.ssid,
                                    passphrase = endpoint.element.passphrase,
                                    channel = endpoint.element.channel,
                                    securityType = endpoint.element.securityType,
                                ),
                            )
                            } finally { rejoinInFlight.set(false) }
                        }
                    }
                }
            }
        }
        // 连续 403：清记录重新加入热点
        client.onForbiddenStreak = {
            appendLog("WIFI: 连续 403=疑似网络不对（双网直连）——清记录重新加入热点")
            boundCarSsid = null
            if (rejoinInFlight.compareAndSet(false, true)) {
                wifiRejoinExecutor.execute {
                    try {
                        joinCarWifiSpecifier(
                        Iap2SenderSession.WifiConfiguration(
                            ssid = endpoint.element.ssid,
                            passphrase = endpoint.element.passphrase,
                            channel = endpoint.element.channel,
                            securityType = endpoint.element.securityType,
                        ),
                    )
                    } finally { rejoinInFlight.set(false) }
                }
            }
        }
        client.onMediaKey = { keyCode ->
            dispatchMediaKey(keyCode)
            appendLog("EVENT: 车机媒体键（iAP2 0x6802）→ keyCode=$keyCode 已注入")
        }
        // 车机导航键 → 注入导航按键
        client.onNavKey = { keyCode -> injectNavigationKey(keyCode) }
        // 起流后在后台线程重申 modesChanged：先宣告 modes，再置 screen [1,1]
        client.onStreamingStarted = {
            Bg.run("modes-assert") {
                // Modes are announced before screen [1,1]. Each step checks cancelled separately,
                // so a cancel between them skips the second. Both run on Bg, so the streaming
                // callback is not blocked.
                if (!client.cancelled && client.assertModes()) {
                    appendLog("AIRPLAY: 起流——modesChanged 宣告完成（固件事件驱动）")
                }
                if (!client.cancelled && client.modesScreen(true)) {
                    appendLog("AIRPLAY: 起流重申——modesChanged screen→iOS [1,1]（起步×2 同构）")
                }
            }
        }
        client.onModesRestored = {
            Bg.run("modes-restored") {
                if (!client.cancelled && client.assertModes()) {
                    appendLog("AIRPLAY: 资源归还——modesChanged 补发完成（固件事件驱动）")
                }
            }
        }
        return client
    }

}
