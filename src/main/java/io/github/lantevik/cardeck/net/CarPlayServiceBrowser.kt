package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock

/**
 * Discovers the car unit via mDNS and resolves a connect endpoint.
 *
 * Discovery: browses the given service type, `_airplay._tcp` by default.
 *
 * 解析失败且错误码为 FAILURE_ALREADY_ACTIVE（3）时，间隔 200ms 重试，总共最多尝试 3 次。
 *
 * Each resolved endpoint is logged (host + TXT) and the latest [accept]-ed one is cached; [awaitEndpoint]
 * lets the connect path block (bounded) until such an endpoint is known.
 */
class CarPlayServiceBrowser(
    context: Context,
    private val log: (String) -> Unit,
    /** 解析成功后、是否算"车机"：true 缓存并供 awaitEndpoint，但仍交给 [onEndpoint]。默认全收。 */
    private val accept: (NsdServiceInfo) -> Boolean = { true },
    /** 每个解析成功的端点都回调（含非车机）。 */
    private val onEndpoint: (NsdServiceInfo) -> Unit = {},
) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private var discovering = false

    /** Most recently resolved, accepted car endpoint. */
    @Volatile
    private var resolved: NsdServiceInfo? = null

    /** Forget the cached endpoint (call before a fresh connect). */
    fun resetCache() { resolved = null }

    /** Block until a resolved car endpoint is available or [timeoutMillis] elapses. */
    fun awaitEndpoint(timeoutMillis: Long): NsdServiceInfo? {
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        while (SystemClock.uptimeMillis() < deadline) {
            // Polling every 100 ms means a result can be returned up to about 100 ms after it was
            // cached.
            resolved?.let { return it }
            // An interrupt ends the wait early and clears the thread's interrupt flag. The cached
            // value is still returned.
            try { Thread.sleep(100) } catch (_: InterruptedException) { break }
        }
        return resolved
    }

    fun start(serviceType: String = AIRPLAY_TYPE) {
        if (discovering) { log("NSD: 已在扫描中"); return }
        log("NSD: 开始发现 $serviceType")
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        discovering = true
    }

    fun stop() {
        if (!discovering) return
        // stopServiceDiscovery throws if the listener is not registered, and discovering is
        // cleared either way.
        runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }
        discovering = false
        log("NSD: 停止发现")
    }

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            // Clearing the flag lets start() be called again after an asynchronous start failure.
            discovering = false
            log("NSD: 发现启动失败 code=$errorCode")
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            log("NSD: 停止失败 code=$errorCode")
        }
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            log("NSD: 发现服务 ${serviceInfo.serviceName} (${serviceInfo.serviceType})，解析中…")
            resolveWithRetry(serviceInfo, RESOLVE_RETRIES)
        }
        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            log("NSD: 服务消失 ${serviceInfo.serviceName}")
        }
    }

    private fun resolveWithRetry(serviceInfo: NsdServiceInfo, attemptsLeft: Int) {
        // Each attempt registers a new listener, because NsdManager rejects a listener that is
        // still in use. With RESOLVE_RETRIES = 3 that is one try plus two retries.
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                // 仅 FAILURE_ALREADY_ACTIVE(3) 时稍后重试
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && attemptsLeft > 1) {
                    // The backoff sleep runs on a fresh thread so the NSD callback thread is not
                    // held for 200 ms.
                    Thread {
                        Thread.sleep(RETRY_BACKOFF_MILLIS)
                        resolveWithRetry(info, attemptsLeft - 1)
                    }.start()
                } else {
                    log("NSD: 解析失败 ${info.serviceName} code=$errorCode")
                }
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                val addr = info.host?.hostAddress ?: "no-host"
                // TXT values are decoded as UTF-8 with trailing NUL characters removed
                val txt = info.attributes.entries.joinToString(", ") { (k, v) ->
                    "$k=${v?.let { String(it, Charsets.UTF_8).trimEnd('\u0000') }.orEmpty()}"
                }
                // accept only decides caching. Rejected endpoints still reach onEndpoint.
                val car = accept(info)
                log("NSD: OK ${info.serviceName} -> $addr:${info.port}" +
                        if (car) "" else "（非车机，忽略）")
                if (txt.isNotEmpty()) log("NSD: TXT $txt")
                // The endpoint is cached before onEndpoint runs so a caller blocked in
                // awaitEndpoint sees it without waiting on the callback.
                if (car) resolved = info
                onEndpoint(info)
            }
        }
        nsdManager.resolveService(serviceInfo, listener)
    }

    companion object {
        private const val TAG = "NSD"

        /** Car control service type. */
        const val CARPLAY_CTRL_TYPE = "_carplay-ctrl._tcp"

        /** Default service type for [start]. */
        const val AIRPLAY_TYPE = "_airplay._tcp"

        /** 解析总尝试次数。 */
        private const val RESOLVE_RETRIES = 3

        /** 重试前的等待时间。 */
        private const val RETRY_BACKOFF_MILLIS = 200L
    }
}
