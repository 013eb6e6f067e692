/*
 * Joins one chosen Wi-Fi network, or adopts the Wi-Fi network already connected, and binds this
 * process's sockets to it. Two atomic references hold the shared state: the single registered
 * network callback and the network that is currently bound. Callbacks set the bound network on
 * onAvailable and clear it on onLost, and release() undoes both. joinCarPlayNetwork runs a staged
 * wait with optional fallbacks, while bindCurrentWifi only reports its result asynchronously. The
 * address getters read the bound network and give null or empty when nothing is bound.
 */
package io.github.lantevik.cardeck.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * CarPlay WiFi 连接器：用 [ConnectivityManager.requestNetwork] + [WifiNetworkSpecifier]
 * 请求加入指定 SSID 的 WiFi 网络，并用 bindProcessToNetwork 把 **本进程** 的套接字绑到该网络。
 *
 * 请求新的网络前先 release 旧 callback 与进程绑定。
 */
class WifiCarPlayConnector(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds at most one registered callback. Every registration path unregisters or releases the
     * previous one first, so callbacks are not left stacked on the system.
     */
    private val callback = AtomicReference<ConnectivityManager.NetworkCallback?>(null)
    /**
     * Non-null means the process is bound to this network. It is set only in onAvailable and
     * cleared by onLost (only when it matches) or by release().
     */
    private val boundNetwork = AtomicReference<Network?>(null)

    /** 绑定网络断开时的回调，参数为 SSID。 */
    @Volatile
    var onNetworkLost: ((ssid: String) -> Unit)? = null

    /** 当前绑定的 Android Network 句柄，尚未 bind 成功时为 null。 */
    val currentNetwork: Network?
        get() = boundNetwork.get()

    /** 当前是否持有一个有效的绑定网络。 */
    val isBoundNetworkAlive: Boolean
        get() {
            val network = boundNetwork.get() ?: return false
            // getNetworkCapabilities returns null once the system no longer knows the network, so
            // a handle kept after loss reads as not alive.
            return connectivityManager.getNetworkCapabilities(network) != null
        }

    /** 当前绑定网络的默认网关地址；没有则为 null。 */
    fun gatewayAddress(): String? {
        val network = boundNetwork.get() ?: return null
        return try {
            // Takes the gateway of the first default route, so a link with no default route gives
            // null.
            connectivityManager.getLinkProperties(network)
                ?.routes
                ?.firstOrNull { it.isDefaultRoute }
                ?.gateway
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    /** 当前绑定网络的 IPv4 地址（去掉 `/` 之后的部分）；没有则为 null。 */
    fun localIpv4Address(): String? {
        val network = boundNetwork.get() ?: return null
        return try {
            connectivityManager.getLinkProperties(network)
                ?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                ?.firstNotNullOfOrNull { address ->
                    address.takeIf { '.' in it && ':' !in it }?.substringBefore('/')
                }
        } catch (_: Exception) {
            null
        }
    }

    /** 当前绑定网络上的 IPv6 地址列表（去掉 `%` scope id 与 `/` 前缀长度）。 */
    fun localIpv6Addresses(): List<String> {
        val network = boundNetwork.get() ?: return emptyList()
        return try {
            // Example: "fe80::1%wlan0" becomes "fe80::1", and IPv4 entries are dropped by the
            // colon filter.
            connectivityManager.getLinkProperties(network)
                ?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                ?.filter { it.contains(':') }
                ?.map { it.substringBefore('%').substringBefore('/') }
                .orEmpty()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * 用 [WifiNetworkSpecifier] 请求加入 CarPlay 热点，分三个阶段：
     *
     * 1. 首窗（至多 5s）等待 `onAvailable`。
     * 2. 首窗无结果时先试 [quickFallback]；无果则保持同一 specifier 请求，调用一次
     *    [onPendingHint] 后再等至多 8s 的弹框应答窗。
     * 3. 仍无结果则释放请求并尝试 [deepFallback]；都无果时返回 [JoinResult.Unavailable]。
     *
     * [isCancelled] 在各等待间隙被检查。
     *
     * @param ssid CarPlay 热点 SSID
     * @param passphrase 口令（可空串）
     * @param securityType 0 开放 / 1 WEP（不支持）/ 4 WPA3，其余按 WPA2
     * @param timeoutMillis 总等待上限，首窗与应答窗从中划分
     * @param isCancelled 返回 true 时尽快结束等待
     * @param quickFallback 首窗无结果时尝试的回退，返回 null 表示无果
     * @param onPendingHint 进入应答窗前调用一次
     * @param deepFallback 释放 specifier 请求后尝试的回退，返回 null 表示无果
     */
    fun joinCarPlayNetwork(
        ssid: String,
        passphrase: String,
        securityType: Int,
        timeoutMillis: Long = 120_000L,
        isCancelled: () -> Boolean = { false },
        quickFallback: (() -> Network?)? = null,
        onPendingHint: (() -> Unit)? = null,
        deepFallback: (() -> Network?)? = null,
    ): JoinResult {
        // Returns before release(), so an unbuildable specifier (WEP, missing passphrase, builder
        // error) leaves any existing binding untouched.
        val specifier = buildSpecifier(ssid, passphrase, securityType)
            ?: return JoinResult.Unsupported

        // 先 release 清掉旧 callback，再注册新的。
        release()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // 首窗至多 5s；应答窗取剩余时长，至多 8s。
        val firstWindowMs = minOf(timeoutMillis, 5000L)
        // With the default 120000 the windows are 5000 and 8000. With 3000 they are 3000 and 0,
        // which skips every later stage. With 10000 they are 5000 and 5000.
        val fallbackWindowMs = minOf(timeoutMillis - firstWindowMs, 8000L).coerceAtLeast(0L)
        // Checked before each later stage; a true value stops the quick wait, the prompt wait and
        // the deep fallback.
        val failureReported = AtomicBoolean(false)
        // The callback registered here stays registered after a timeout, so a late onAvailable
        // still fills boundNetwork for awaitSameRequest to see.
        var joined = requestAndAwait(ssid, request, firstWindowMs, isCancelled, failureReported)
        if (joined == null && !isCancelled() && !failureReported.get() && fallbackWindowMs > 0L) {
            if (!isCancelled() && quickFallback != null) {
                // A quick result is returned as is: it is not stored in boundNetwork, and the
                // specifier callback is left registered.
                val quick = quickFallback()
                if (quick != null) {
                    log("WiFi: 快速兜底入网成功（$quick）——跳过弹框应答窗")
                    return JoinResult.Joined(quick)
                }
            }
            // 保持同一个 specifier 请求，等待用户应答系统弹框。
            if (!isCancelled()) {
                log("WiFi: 首窗 ${firstWindowMs / 1000}s 零回调——保持 specifier 请求，提示用户应答系统弹框（${fallbackWindowMs / 1000}s）")
                onPendingHint?.invoke()
                // Registers nothing new; it only polls boundNetwork, which the first window's
                // callback sets when the user approves.
                joined = awaitSameRequest(request, failureReported, fallbackWindowMs, isCancelled)
            }
            // 同一请求仍无果时释放它，再试深度兜底。
            if (joined == null && !isCancelled() && !failureReported.get()) {
                // Unregisters the specifier callback and unbinds, so a late approval can no longer
                // bind while the deep fallback runs.
                release()
                if (!isCancelled() && deepFallback != null) {
                    // Like the quick path, the deep result is not recorded in boundNetwork.
                    val fresh = deepFallback()
                    if (fresh != null) {
                        log("WiFi: 深度兜底入网成功（$fresh）")
                        return JoinResult.Joined(fresh)
                    }
                }
            }
        }
        // Also reached on cancellation or when the request could not be issued; release() then
        // drops any pending request.
        if (joined == null) {
            log("WiFi: 等待加入 \"$ssid\" 失败（首窗 ${firstWindowMs / 1000}s + 弹框应答窗 ${fallbackWindowMs / 1000}s + 深度兜底）")
            release()
            return JoinResult.Unavailable
        }
        return JoinResult.Joined(joined)
    }

    /** 发起一次 WifiNetworkSpecifier 请求并等待回调，至多 [timeoutMillis]；失败返回 null。 */
    private fun requestAndAwait(
        ssid: String,
        request: NetworkRequest,
        timeoutMillis: Long,
        isCancelled: () -> Boolean,
        failureReported: AtomicBoolean,
    ): Network? {
        // Counted down by onAvailable or onUnavailable. resultHolder tells them apart, because it
        // stays null on unavailable.
        val latch = java.util.concurrent.CountDownLatch(1)
        val resultHolder = AtomicReference<Network?>(null)

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The process is bound and boundNetwork is set before the latch opens, so the
                // waiter never sees a result without a binding.
                val bound = connectivityManager.bindProcessToNetwork(network)
                boundNetwork.set(network)
                resultHolder.set(network)
                log("WiFi: 已加入应用专属网络 \"$ssid\"（$network bindProcessToNetwork=$bound）——不影响其它应用联网")
                latch.countDown()
            }

            override fun onUnavailable() {
                log("WiFi: 系统未允许加入 \"$ssid\"（用户拒绝或热点不在范围内）")
                failureReported.set(true)
                latch.countDown()
            }

            override fun onLost(network: Network) {
                // compareAndSet makes only the loss of the currently bound network unbind the
                // process. Losses of networks already replaced or released are ignored.
                if (boundNetwork.compareAndSet(network, null)) {
                    connectivityManager.bindProcessToNetwork(null)
                    log("WiFi: 应用专属网络 \"$ssid\" 已断开（$network）")
                    onNetworkLost?.invoke(ssid)
                }
            }
        }

        // 防重复注册：先注销旧的 callback。
        val prev = callback.getAndSet(null)
        if (prev != null) {
            // Unregistering a callback that is not registered throws, so failures here are
            // swallowed.
            runCatching { connectivityManager.unregisterNetworkCallback(prev) }
        }
        callback.set(cb)

        try {
            connectivityManager.requestNetwork(request, cb)
        } catch (e: Exception) {
            log("WiFi: 发起应用专属网络请求失败（${e.message}）——可能需要位置权限或系统不支持")
            return null
        }

        // 超时不取消请求——callback 仍保持注册，稍后的 onAvailable 仍会绑定网络。
        val deadline = android.os.SystemClock.uptimeMillis() + timeoutMillis
        // Polls every 200 ms against an uptime deadline, so cancellation is noticed within about
        // 200 ms. A 5000 ms window is about 25 polls.
        while (android.os.SystemClock.uptimeMillis() < deadline) {
            if (isCancelled()) return null
            try {
                // Breaks on either callback. After onUnavailable the result is still null.
                if (latch.await(200, java.util.concurrent.TimeUnit.MILLISECONDS)) break
            } catch (_: InterruptedException) {
                // An interrupt is treated as no result.
                return null
            }
        }
        // After a timeout this is null unless onAvailable ran just before the read.
        return resultHolder.get()
    }

    /**
     * 同一个 specifier request 的第二个等待窗口：轮询绑定的网络，直到绑定成功、
     * 被取消或超时。
     */
    private fun awaitSameRequest(
        request: NetworkRequest,
        failureReported: AtomicBoolean,
        timeoutMillis: Long,
        isCancelled: () -> Boolean,
    ): Network? {
        val deadline = android.os.SystemClock.uptimeMillis() + timeoutMillis
        while (android.os.SystemClock.uptimeMillis() < deadline) {
            // failureReported is checked on every poll, so a reported failure ends the window
            // early.
            if (isCancelled() || failureReported.get()) return null
            val bound = boundNetwork.get()
            // Returns whichever network any registered callback has bound.
            if (bound != null) return bound
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                return null
            }
        }
        return null
    }

    /**
     * 构造 [WifiNetworkSpecifier]。有口令且不是 WPA3 时一律按 WPA2 口令加入；
     * WEP、缺口令或构造失败时返回 null。
     */
    private fun buildSpecifier(ssid: String, passphrase: String, securityType: Int): WifiNetworkSpecifier? {
        return try {
            val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
            // Any non-empty passphrase with a type other than 4 becomes WPA2, including type 0 and
            // type 1.
            if (passphrase.isNotEmpty() && securityType != 4) {
                builder.setWpa2Passphrase(passphrase)
                return builder.build()
            }
            // Reached only when the passphrase is empty or the type is 4.
            when (securityType) {
                0 -> {
                    // 开放网络——不设密码。
                }
                1 -> {
                    // WEP 不支持。
                    return null
                }
                4 -> {
                    // Type 4 without a passphrase cannot be built.
                    if (passphrase.isEmpty()) return null
                    builder.setWpa3Passphrase(passphrase)
                }
                else -> {
                    // An unknown type with no passphrase yields null.
                    if (passphrase.isEmpty()) return null
                    builder.setWpa2Passphrase(passphrase)
                }
            }
            // For type 0 this builds an open-network specifier with only the SSID.
            builder.build()
        } catch (e: Exception) {
            // Builder errors are logged and turned into null, which joinCarPlayNetwork reports as
            // Unsupported.
            log("WiFi: 构造应用专属网络参数失败（${e.message}）")
            null
        }
    }

    /**
     * 把本进程绑到当前已连接的 WiFi 网络（不要求具备 INTERNET 能力），不申请新网络。
     * 结果经 [onResult] 只回报一次；5 秒内仍未绑定时记录提示日志。
     */
    fun bindCurrentWifi(
        ssidHint: String? = null,
        onResult: (Boolean) -> Unit = {},
    ) {
        release()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Guards onResult so that repeated onAvailable calls, or onUnavailable after success,
        // report only once. The watchdog also reads it.
        val reported = AtomicBoolean(false)

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                boundNetwork.set(network)
                val bound = connectivityManager.bindProcessToNetwork(network)
                log("WiFi: 已绑定当前WiFi网络 $network bindProcessToNetwork=$bound")
                if (reported.compareAndSet(false, true)) {
                    onResult(true)
                }
            }

            override fun onUnavailable() {
                log("WiFi: 没有可用的WiFi连接——请先在系统设置里加入接收端热点")
                if (reported.compareAndSet(false, true)) {
                    onResult(false)
                }
            }

            override fun onLost(network: Network) {
                if (boundNetwork.compareAndSet(network, null)) {
                    connectivityManager.bindProcessToNetwork(null)
                    log("WiFi: 绑定的 WiFi 网络已断开（$network）")
                    // The lost listener fires only when a ssidHint was given.
                    ssidHint?.let { onNetworkLost?.invoke(it) }
                }
            }
        }

        callback.set(cb)
        // Not wrapped in try, so a failure to request propagates to the caller.
        connectivityManager.requestNetwork(request, cb)

        // Only logs a hint after 5 s. The request stays registered, so a later connection still
        // completes the binding.
        Bg.run("wifi-bind-watchdog") {
            try {
                Thread.sleep(5000L)
            } catch (_: InterruptedException) {
                return@run
            }
            if (!reported.get()) {
                log("WiFi: 5 秒尚未绑定（手机可能还没连上热点）——请到 设置>WLAN 加入接收端热点，加入后本轮绑定会自动完成")
            }
        }
    }

    /** 注销当前 callback，并解除本进程与绑定网络的绑定。 */
    fun release() {
        // getAndSet ensures that when calls overlap, only one caller unregisters a given callback.
        val prev = callback.getAndSet(null)
        if (prev != null) {
            runCatching { connectivityManager.unregisterNetworkCallback(prev) }
        }
        // Unbinds only if a network was bound, so calling release() again does nothing more.
        if (boundNetwork.getAndSet(null) != null) {
            connectivityManager.bindProcessToNetwork(null)
        }
    }

    /** [joinCarPlayNetwork] 的结果。 */
    sealed interface JoinResult {
        /**
         * Also carries networks from the fallbacks, which are not bound through boundNetwork.
         */
        data class Joined(val network: Network) : JoinResult

        /**
         * Returned when every stage fails, when the caller cancels, or when the request cannot be
         * issued.
         */
        data object Unavailable : JoinResult

        /**
         * Returned when no specifier can be built, before any existing binding is released.
         */
        data object Unsupported : JoinResult
    }
}
