package io.github.lantevik.cardeck

import android.content.Context
import android.os.SystemClock
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.net.WifiConnectCommand
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.util.Bg

/**
 * Single source of truth for the CarPlay session, including joining and binding the car hotspot.
 */
object SessionController {

    // App context, used to check the live Shizuku state before joining the car hotspot.
    @Volatile
    var appContext: Context? = null

    /**
     * Cancellation flag for the connect session. Every long-waiting step checks it and bails
     * out immediately instead of waiting to time out.
     */
    @Volatile
    private var connectCancelled = false

    /** Status hint describing the current connect phase. */
    @Volatile
    private var phaseHint: String? = null

    /** SSID of the car hotspot whose network is currently bound. */
    @Volatile
    private var boundCarSsid: String? = null

    /** connect-network 兜底本次新存的车机热点 SSID，会话末清除；用户选保留或此前已保存的不登记。 */
    @Volatile
    private var shellFallbackCleanupSsid: String? = null

    private var wifiConnector: WifiCarPlayConnector? = null

    // 静默加入车机热点的互斥锁。
    private val wifiBindLock = Any()

    /**
     * 后台自动加入车机热点：先确保 WLAN 已开启，再走 [joinCarWifiSpecifier]；未加入时按结果
     * 尝试静默加入（Shizuku 就绪时），再退回 [legacyJoinCarWifi] 或 [promptSpecifierFailed]。
     */
    private fun autoJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        Bg.run("wifi-auto-join") {
            // 表达前确保 WLAN 已开启
            val gateState = appContext?.let { ShizukuGate.state(it) }
            // half is true only when Shizuku reports READY. It picks the silent shell paths over
            // ones that need the user.
            val half = gateState == ShizukuGate.State.READY
            if (!connectCancelled && shellWifiDisabled()) {
                if (half) {
                    if (!ensureWifiEnabledSilently()) return@run
                } else {
                    if (!waitForWifiEnabled()) return@run
                }
            }
            // Checked again because the WLAN wait above may have ended through cancellation.
            if (connectCancelled) return@run
            val specifierResult = joinCarWifiSpecifier(wifi)
            // 结果三分支：
            //   Joined → 已加入，直接结束
            //   Unsupported → 先试静默加入，再退回系统级加入
            //   Unavailable → 先试静默加入，再提示失败
            when (specifierResult) {
                is WifiCarPlayConnector.JoinResult.Joined -> {}
                WifiCarPlayConnector.JoinResult.Unsupported -> {
                    appendLog("WIFI: 热点安全类型 ${wifi.securityType} 无法用应用专属网络表达——退回系统级加入")
                    if (half && !connectCancelled) {
                        val sr = joinCarWifiSilently(wifi)
                        if (sr is WifiCarPlayConnector.JoinResult.Joined) return@run
                    }
                    legacyJoinCarWifi(wifi, half)
                }
                WifiCarPlayConnector.JoinResult.Unavailable -> {
                    if (connectCancelled) return@run
                    // 已连在车机热点却未能绑定网络：本轮中止，不再走会弹窗的路径。
                    if (shellWifiStatus().second == wifi.ssid) {
                        phaseHint = "已连上车机热点但未能绑定网络——请重新连接"
                        appendLog("WIFI: 已连在 \"${wifi.ssid}\" 但 requestNetwork 未回调——" +
                            "本轮中止（不退回会弹窗的 specifier 路径）")
                        return@run
                    }
                    if (half && !connectCancelled) {
                        val sr = joinCarWifiSilently(wifi)
                        if (sr is WifiCarPlayConnector.JoinResult.Joined) return@run
                    }
                    promptSpecifierFailed(wifi, half)
                }
            }
        }
    }

    /**
     * 加入车机热点：先走 [joinCarWifiSpecifier]；未加入且手机并未连在该热点上时，
     * Shizuku 就绪则再试 [joinCarWifiSilently]。
     */
    private fun joinCarWifi(
        wifi: Iap2SenderSession.WifiConfiguration,
        shellReady: Boolean
    ): WifiCarPlayConnector.JoinResult {
        var result = joinCarWifiSpecifier(wifi)
        if (result is WifiCarPlayConnector.JoinResult.Joined) return result
        // The same rule applies here: if the phone already sits on that SSID, skip the silent join
        // and return the specifier result as is.
        if (!connectCancelled && shellWifiStatus().second == wifi.ssid) return result
        if (shellReady && !connectCancelled) {
            val silentResult = joinCarWifiSilently(wifi)
            // The silent result replaces the specifier result only on Joined. Otherwise the caller
            // still sees Unsupported or Unavailable from the specifier.
            if (silentResult is WifiCarPlayConnector.JoinResult.Joined) {
                result = silentResult
            }
        }
        return result
    }

    /**
     * Silent joins run one at a time under wifiBindLock. A second caller for the same SSID waits,
     * then takes the bound-network shortcut instead of issuing connect-network again.
     */
    private fun joinCarWifiSilently(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult =
        synchronized(wifiBindLock) {
            joinCarWifiSilentlyLocked(wifi)
        }

    /**
     * 经 shell（cmd wifi connect-network）静默加入车机热点并绑定网络通道；须持有 [wifiBindLock]。
     */
    private fun joinCarWifiSilentlyLocked(wifi: Iap2SenderSession.WifiConfiguration): WifiCarPlayConnector.JoinResult {
        val connector = wifiConnector ?: return WifiCarPlayConnector.JoinResult.Unavailable
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        // If the recorded car network has died, forget the bound SSID so the check below cannot
        // return Joined for a dead network and the join runs again.
        if (boundCarSsid == wifi.ssid && connector.currentNetwork != null && !connector.isBoundNetworkAlive()) {
            appendLog("WIFI: 记录的车机热点网络已失效——重新建立网络通道")
            boundCarSsid = null
        }
        val boundNetwork = connector.currentNetwork
        if (boundCarSsid == wifi.ssid && boundNetwork != null && connector.isBoundNetworkAlive()) {
            appendLog("WIFI: 车机热点已就绪且网络通道已绑定——跳过重复加入")
            return WifiCarPlayConnector.JoinResult.Joined(boundNetwork)
        }
        // WLAN must be on before the current SSID is read or connect-network is run.
        if (!ensureWifiEnabledSilently()) return WifiCarPlayConnector.JoinResult.Unavailable
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        val currentSsid = shellWifiStatus().second
        if (currentSsid == wifi.ssid) {
            appendLog("WIFI: 手机已连在车机热点 \"${wifi.ssid}\"——直接建立网络通道并绑定")
        } else {
            phaseHint = "正在静默连接车机热点 ${wifi.ssid}…"
            appendLog(">>> 静默加入车机热点 \"${wifi.ssid}\"（cmd wifi connect-network，0 弹窗；当前 " +
                (currentSsid ?: "未连接") + "）")
            // connect-network 前先快照系统保存表，判断这条网络是否由本次新存
            val noSavedNetworks = savedNetworkIds(wifi.ssid).isEmpty()
            val result = Shell.exec(
                WifiConnectCommand.build(wifi.ssid, wifi.passphrase, wifi.securityType),
                20000L
            )
            if (!result.ok) {
                appendLog("WIFI: connect-network 失败（exit=${result.exitCode} ${result.output.take(80)}）")
                return WifiCarPlayConnector.JoinResult.Unavailable
            }
            // The user's keep choice wins over the snapshot. Only a network with no saved entry
            // before connect-network gets registered for end-of-session removal, so an entry the
            // app did not create is never removed.
            if (isUserKept(wifi.ssid)) {
                appendLog("WIFI: \"${wifi.ssid}\" 用户选过保留——不作会话末清除")
            } else if (!noSavedNetworks) {
                appendLog("WIFI: \"${wifi.ssid}\" 此前已保存但来历不明——保守不自动清除（连接弹窗里选「清除」可解除对 specifier 的毒化）")
            } else {
                shellFallbackCleanupSsid = wifi.ssid
                appendLog("WIFI: connect-network 已执行（新存系统网络，已登记会话末自动清除）")
            }
            // This is a separate 25 s wait after the up-to-20 s command, because connect-network
            // returning ok does not mean the phone has switched yet.
            if (!waitForCarSsid(wifi.ssid, 25000L)) return WifiCarPlayConnector.JoinResult.Unavailable
        }
        if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        val registered = bindCarWifiAndRegister(wifi.ssid)
        val carNetwork = connector.currentNetwork
        // Joined requires both a successful register and a non-null network. Either one missing
        // yields Unavailable.
        return if (registered && carNetwork != null) {
            WifiCarPlayConnector.JoinResult.Joined(carNetwork)
        } else {
            WifiCarPlayConnector.JoinResult.Unavailable
        }
    }

    /** WLAN 未开启时经 Shizuku 打开，并最多等 10 秒；返回 WLAN 是否已开启。 */
    private fun ensureWifiEnabledSilently(): Boolean {
        if (!shellWifiDisabled()) return true
        appendLog("WIFI: WLAN 未开启——经 Shizuku 打开（cmd wifi set-wifi-enabled enabled，免手动）")
        val result = Shell.exec("cmd wifi set-wifi-enabled enabled", 8000L)
        if (!result.ok) {
            appendLog("WIFI: 打开 WLAN 失败（exit=${result.exitCode} ${result.output.take(60)}）")
            return false
        }
        val deadline = SystemClock.uptimeMillis() + 10000L
        // The loop also ends on cancellation. That is why the state is checked once more below.
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            if (!shellWifiDisabled()) return true
            Thread.sleep(500L)
        }
        // This final check means a WLAN that came on at the deadline, or before a cancel, still
        // counts as enabled.
        if (shellWifiDisabled()) {
            appendLog("WIFI: 等待 WLAN 开启超时（10s）")
            return false
        }
        return true
    }

    /** 轮询当前 Wi-Fi，直到连上 [ssid]、超时或连接被取消；每 3 秒记一次进度。 */
    private fun waitForCarSsid(ssid: String, timeoutMs: Long): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        // Starting at 0 makes the first poll log at once, and later ones at most every 3000 ms.
        var lastProgressLogAt = 0L
        var currentSsid: String? = null
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return false
            currentSsid = shellWifiStatus().second
            if (currentSsid == ssid) {
                appendLog("WIFI: 已切到车机热点 \"$ssid\"")
                return true
            }
            val now = SystemClock.uptimeMillis()
            if (now - lastProgressLogAt >= 3000L) {
                phaseHint = "正在切换到车机热点 $ssid…"
                appendLog("WIFI: 等待切换到 \"$ssid\"（当前 ${currentSsid ?: "未连接"}）…")
                lastProgressLogAt = now
            }
            Thread.sleep(500L)
        }
        // currentSsid holds the last polled value. It is null if the deadline had already passed
        // before the first poll.
        appendLog("WIFI: 等待切换到 \"$ssid\" 超时（当前 ${currentSsid ?: "未连接"}）")
        return false
    }
}
