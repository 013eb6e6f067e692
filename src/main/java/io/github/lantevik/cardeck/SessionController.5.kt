package io.github.lantevik.cardeck

import android.content.Context
import android.net.Network
import android.os.SystemClock
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.net.WifiSavedNetworks
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.ConcurrentHashMap

object SessionController {

    /** 置位后中止正在进行的连接等待。 */
    @Volatile
    private var connectCancelled = false

    /** 当前进度提示文字。 */
    @Volatile
    private var phaseHint: String? = null

    /** Application context，供 ShizukuGate 查询状态。 */
    @Volatile
    internal var appContext: Context? = null

    /** 当前已绑定的车机热点 ssid。 */
    @Volatile
    private var boundCarSsid: String? = null

    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    private var wifiConnector: WifiCarPlayConnector? = null
    
    /** connect-network 兜底新存的系统网络 ssid，会话末清除。只记 ssid，不记密码。 */
    @Volatile
    private var shellFallbackCleanupSsid: String? = null
    
    /** 已询问过是否清除的系统保存网络 ssid，避免重复追问。 */
    private val forgetPromptHandled = ConcurrentHashMap.newKeySet<String>()
    /** 串行化车机 WiFi 加入。 */
    private val wifiBindLock = Any()

    /** 以应用专属网络加入车机热点；失败时尝试绑定系统现有连接，或用 connect-network 兜底。 */
    private fun joinCarWifiSpecifier(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult {
        // Without a connector nothing is attempted and no hint or log is written.
        val connector = wifiConnector ?: return WifiCarPlayConnector.JoinResult.Unavailable
        phaseHint = "正在加入车机热点 ${wifi.ssid}…（不影响移动数据）"
        appendLog(">>> 以应用专属网络加入 \"${wifi.ssid}\"（不保存为系统 WiFi，其它应用继续走 4G/5G）")
        val result = synchronized(wifiBindLock) {
            // 记录的网络已失效 → 清除记录，重新加入。
            if (boundCarSsid == wifi.ssid && connector.currentNetwork != null && !connector.isBoundNetworkAlive()) {
                appendLog("WIFI: 记录的车机热点网络已失效（系统切回其它网络/网络被回收）——重新加入")
                boundCarSsid = null
            }
            val current = connector.currentNetwork
            if (boundCarSsid == wifi.ssid && current != null && connector.isBoundNetworkAlive()) {
                appendLog("WIFI: 应用专属网络已在位——跳过重复加入")
                // return@synchronized only yields the value to result, so the Joined branch below
                // still runs and re-registers the ctrl advertiser.
                return@synchronized WifiCarPlayConnector.JoinResult.Joined(current)
            }
            // 系统已连着目标热点时直接绑定，不再发起 specifier 请求。
            specifierQuickFallback(wifi)?.let { quick ->
                ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
                appendLog(">>> WiFi 已绑定现有连接（系统已连着热点），ctrl 广播已重新注册")
                // This return leaves the whole function, not just the synchronized block, so the
                // success handling after the block never runs; the ctrl advertiser is
                // re-registered here for that reason.
                return WifiCarPlayConnector.JoinResult.Joined(quick)
            }
            connector.joinCarPlayNetwork(
                ssid = wifi.ssid,
                passphrase = wifi.passphrase,
                securityType = wifi.securityType,
                timeoutMs = 40_000L,
                cancelled = { connectCancelled },
                fallbackNetwork = { specifierQuickFallback(wifi) },
                onPopupPending = {
                    // 提示用户在系统弹窗中确认连接。
                    phaseHint = "请在系统弹窗中确认连接车机热点"
                    appendLog(">>> 请在系统弹窗中点「连接」以加入 \"${wifi.ssid}\"（弹框等待中）")
                },
                shellBindFallback = { joinViaConnectNetwork(wifi) },
            )
        }
        if (result is WifiCarPlayConnector.JoinResult.Joined) {
            boundCarSsid = wifi.ssid
            phaseHint = "已加入车机热点"
            ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
            appendLog(">>> WiFi 已加入车机热点（应用专属网络），ctrl 广播已重新注册，等待车机 ctrl 邀请")
        } else if (!connectCancelled) {
            appendLog("WIFI: 应用专属网络加入未成功（${result.javaClass.simpleName}）")
            // 加入未成功时，若系统当前已连着目标热点，直接绑定现有连接。
            val systemSsid = shellWifiStatus().second
            // This fallback runs outside wifiBindLock.
            if (systemSsid == wifi.ssid) {
                appendLog("WIFI: 系统当前已连着 \"$systemSsid\"——直接绑定现有连接（保存网络自动连上的近路）")
                val current = bindExistingCarWifi(connector, wifi.ssid)
                if (current != null) {
                    boundCarSsid = wifi.ssid
                    phaseHint = "已加入车机热点"
                    ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
                    appendLog(">>> WiFi 已绑定现有 \"${wifi.ssid}\" 连接，ctrl 广播已重新注册")
                    // This reports Joined even though the specifier result was not Joined.
                    return WifiCarPlayConnector.JoinResult.Joined(connector.currentNetwork!!)
                }
                appendLog("WIFI: 绑定现有连接未成功——按失败处理")
            }
        }
        return result
    }

    /** 系统当前已连着车机热点时直接绑定现有连接。 */
    private fun specifierQuickFallback(wifi: Iap2SenderSession.WifiConfiguration): Network? {
        // Shell commands need Shizuku to be READY. Without it, this returns null and the normal
        // specifier join goes ahead.
        if (!shellWifiReady()) return null
        val connector = wifiConnector ?: return null
        val systemSsid = shellWifiStatus().second
        if (systemSsid != wifi.ssid) return null
        appendLog("WIFI: 系统已连着 \"${systemSsid}\"——直接绑定（快速兜底）")
        val net = bindExistingCarWifi(connector, wifi.ssid)
        if (net != null) boundCarSsid = wifi.ssid
        return net
    }

    /** specifier 无回调时的最后兜底：用 `cmd wifi connect-network` 让系统直连车机热点，再绑定该连接。 */
    private fun joinViaConnectNetwork(wifi: Iap2SenderSession.WifiConfiguration): Network? {
        if (!shellWifiReady()) return null
        val connector = wifiConnector ?: return null
        appendLog("WIFI: specifier 两窗均无回调——深度兜底 connect-network 直连 \"${wifi.ssid}\"（本轮窗口大概率已过，为下一轮占位）")
        // 执行前系统是否已保存过该 ssid：决定会话末是否清除。
        val wasPreKnown = savedNetworkIds(wifi.ssid).isNotEmpty()
        // An empty passphrase means an open network. Both ssid and passphrase are quoted so that
        // spaces or shell characters stay one argument.
        val sec = if (wifi.passphrase.isEmpty()) "open" else "wpa2 ${shellQuote(wifi.passphrase)}"
        val connectResult = Shell.exec("cmd wifi connect-network ${shellQuote(wifi.ssid)} $sec", timeoutMs = 10_000)
        if (!connectResult.ok) {
            appendLog("WIFI: connect-network 失败（${connectResult.output.take(80)}）")
            return null
        }
        // 仅本次新存的系统网络登记会话末清除；用户选过保留或此前已保存的不清除。
        if (isUserKept(wifi.ssid)) {
            appendLog("WIFI: \"${wifi.ssid}\" 用户选过保留——不作会话末清除")
        } else if (wasPreKnown) {
            appendLog("WIFI: \"${wifi.ssid}\" 此前已保存但来历不明——保守不自动清除（连接弹窗里选「清除」可解除对 specifier 的毒化）")
        } else {
            shellFallbackCleanupSsid = wifi.ssid
            appendLog("WIFI: connect-network 已执行（新存系统网络，已登记会话末自动清除）")
        }
        // 轮询系统当前连接（最多约 9s），连上目标热点即绑定。
        repeat(30) {
            if (connectCancelled) return null
            Thread.sleep(300)
            if (shellWifiStatus().second == wifi.ssid) {
                val bound = bindExistingCarWifi(connector, wifi.ssid)
                if (bound != null) {
                    boundCarSsid = wifi.ssid
                    appendLog("WIFI: connect-network 已连上 \"${wifi.ssid}\"")
                }
                // This returns on the first match even if binding fails; there is no second bind
                // attempt.
                return bound
            }
        }
        appendLog("WIFI: connect-network 后 9s 未切到车机热点——按失败返回（系统网络已登记，会话末清除）")
        return null
    }

    /** 绑定系统当前已连着的车机热点连接，返回绑定后的网络（失败为 null）。 */
    private fun bindExistingCarWifi(connector: WifiCarPlayConnector, ssid: String): Network? {
        var bindOk = false
        connector.bindCurrentWifi(ssid) { bindOk = it }
        // 等待绑定回调成功或 currentNetwork 就绪，连接取消时中止，最多 3s。
        val deadline = SystemClock.uptimeMillis() + 3_000
        // The loop ends when the callback reports success, a network appears, 3 s pass, or the
        // connection is cancelled. The result is always currentNetwork, so a successful callback
        // without a network still yields null.
        while (!bindOk && connector.currentNetwork == null && SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            Thread.sleep(100)
        }
        return connector.currentNetwork
    }

    /** 会话末异步清除 connect-network 兜底新存的系统网络。 */
    private fun cleanupShellFallbackNetwork() {
        val ssid = shellFallbackCleanupSsid ?: return
        // Clearing the field before the background task starts means a second call finds nothing
        // and cannot schedule a duplicate cleanup.
        shellFallbackCleanupSsid = null
        Bg.run("wifi-fallback-cleanup") {
            val ids = savedNetworkIds(ssid)
            // 按 list-networks 列出的 network_id 逐个清除；查不到 id 时按 ssid 清除。
            val cleaned = if (ids.isNotEmpty()) {
                val rs = ids.map { Shell.exec("cmd wifi forget-network $it", timeoutMs = 5_000) }
                // Several results are merged into one: exit 0 only if every forget succeeded,
                // otherwise 1. Each output is cut to 40 characters, joined with ";".
                Shell.Result(if (rs.all { it.ok }) 0 else 1, rs.joinToString(";") { it.output.take(40) })
            } else {
                Shell.exec("cmd wifi forget-network ${shellQuote(ssid)}", timeoutMs = 5_000)
            }
            appendLog("WIFI: 会话末清除 shell 兜底保存的 \"$ssid\" ok=${cleaned.ok}${if (!cleaned.ok) "（请到 系统设置>WLAN 手动删除）" else ""}")
        }
    }

    /** Shizuku 是否就绪（READY 时才可执行 shell 命令）。 */
    private fun shellWifiReady(): Boolean {
        val ctx = appContext ?: return false
        return ShizukuGate.state(ctx) == ShizukuGate.State.READY
    }

    /**
     * 系统里已保存该 ssid 时询问用户是否清除；每个 ssid 只询问一次。
     * 保留也能正常连接，这里不替用户决定。
     */
    private fun promptForgetSavedNetworkIfAny(ssid: String) {
        // The ssid is marked as handled before the saved-network lookup, so it is never asked
        // about again, even when nothing was saved.
        if (!forgetPromptHandled.add(ssid)) return
        val netIds = savedNetworkIds(ssid)
        if (netIds.isEmpty()) return
        appendLog("WIFI: 系统里已保存热点 \"$ssid\"（netId=${netIds.joinToString(",")}）——询问用户是否清除（保留也能正常连接）")
        val forget = askWifiJoinChoice(
            DialogSpec(
                title = "已保存该车机热点",
                body = "系统里保存过 \"$ssid\"。保留会让手机在进入范围时自动连接它，" +
                    "若该热点没有互联网，可能导致手机无法使用移动数据。\n\n" +
                    "「清除」只是不再自动连接，不影响本次使用；如果车机热点本身提供网络，选「保留」。",
                confirmLabel = "清除保存",
                cancelLabel = "保留",
            ),
        )
        // A cancelled connection leaves the saved network and the keep mark unchanged.
        if (connectCancelled) return
        when (forget) {
            true -> {
                for (id in netIds) {
                    val removed = Shell.exec("cmd wifi forget-network $id", timeoutMs = 5_000)
                    appendLog("WIFI: 已按用户选择清除系统级保存的热点 \"${ssid}\"（netId=$id ok=${removed.ok}）")
                }
                markUserKept(ssid, false)
            }
            false -> {
                markUserKept(ssid, true)
                appendLog("WIFI: 用户选择保留系统保存的 \"$ssid\"——继续以应用专属网络连接")
            }
            null -> { // 无人应答——按保留处理，不替用户清除
                markUserKept(ssid, true)
                appendLog("WIFI: 无人应答是否清除保存的网络——按保留处理（不改用户配置）")
            }
        }
    }

    /** 系统已保存该 ssid 的 network_id 列表（读取 list-networks）。 */
    private fun savedNetworkIds(ssid: String): List<Int> {
        val listed = Shell.exec("cmd wifi list-networks", timeoutMs = 5_000)
        if (!listed.ok) {
            // 读取失败时按无记录处理，跳过检查。
            appendLog("WIFI: 无法读取系统已保存网络（exit=${listed.exitCode}）——跳过检查")
            return emptyList()
        }
        return WifiSavedNetworks.idsOf(listed.output, ssid)
    }
}
