package io.github.lantevik.cardeck

import android.os.SystemClock
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.WifiCarPlayConnector
import io.github.lantevik.cardeck.net.WifiConnectCommand
import io.github.lantevik.cardeck.shizuku.Shell
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object SessionController {
    @Volatile private var connectCancelled: Boolean = false
    @Volatile private var boundCarSsid: String? = null
    @Volatile private var phaseHint: String? = null
    @Volatile private var uiHintSink: ((String) -> Unit)? = null
    private var wifiConnector: WifiCarPlayConnector? = null
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    private val wifiBindLock = Any()

    /**
     * Asks the user to switch WiFi on, then polls for up to 120 s.
     * Returns true only once WiFi is enabled and the connect was not cancelled.
     */
    private fun waitForWifiEnabled(): Boolean {
        val choice = askWifiJoinChoice(
            DialogSpec(
                "WiFi 未开启",
                "连接车机热点需要打开手机 WLAN。是否打开 WLAN 设置？",
                "打开 WLAN 设置",
                "取消",
            ),
        )
        // The dialog blocks, so a cancel made while it was open is checked before acting on the
        // answer.
        if (connectCancelled) return false
        // askWifiJoinChoice yields true for the positive button, false for the negative one and
        // null when nobody answered.
        return when (choice) {
            true -> {
                openWlanSettings()
                uiHintSink?.invoke("请在 WLAN 设置中打开 WiFi 开关")
                var waitedMs = 0
                // Polls every 2 s, at most 60 times. waitedMs counts only sleep time, so time
                // spent in shellWifiDisabled() stretches the real wait past 120 s.
                while (shellWifiDisabled() && waitedMs < 120_000 && !connectCancelled) {
                    if (waitedMs == 0) {
                        phaseHint = "等待打开 WLAN（最长 120 秒，取消连接可中止）"
                        appendLog("WIFI: 等待用户打开 WLAN（最长 120 秒，取消连接可中止）")
                    }
                    Thread.sleep(2_000L)
                    waitedMs += 2_000
                }
                if (connectCancelled) {
                    phaseHint = "已取消连接"
                    return false
                }
                // The loop also ends on timeout, so WiFi state is checked again before reporting
                // success.
                if (shellWifiDisabled()) {
                    phaseHint = "WiFi 未开启——无法连接车机热点"
                    appendLog("WIFI: 等待超时 WiFi 仍未开启——自动加入中止，请打开 WLAN 后重新连接")
                    return false
                }
                true
            }
            false -> {
                phaseHint = "已取消——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 用户取消——自动加入中止（WiFi 未开启）")
                false
            }
            null -> {
                phaseHint = "WiFi 未开启——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 弹窗无人应答——自动加入中止（WiFi 未开启）")
                false
            }
        }
    }

    /**
     * Specifier join failed. Offers the user a retry or a manual join through
     * the system WLAN settings.
     */
    private fun promptSpecifierFailed(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        if (connectCancelled) return
        // Runs before the retry dialog. Cancellation is checked after each blocking prompt.
        promptForgetSavedNetworkIfAny(wifi.ssid)
        if (connectCancelled) return
        val choice = askWifiJoinChoice(
            DialogSpec(
                "未能加入车机热点",
                "自动加入 \"${wifi.ssid}\" 没有成功（热点可能不在范围内，或系统拒绝了连接）。\n\n" +
                    "「重试」会再自动加入一次（先走免弹窗的静默路径，仍不行才会弹系统确认框）；" +
                    "也可以到 WLAN 设置手动连接（密码已复制到剪贴板）。",
                "重试",
                "打开 WLAN 设置",
            ),
        )
        if (connectCancelled) return
        when (choice) {
            true -> {
                when (joinCarWifi(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> Unit
                    // A device without specifier support falls back to the shell join.
                    WifiCarPlayConnector.JoinResult.Unsupported -> legacyJoinCarWifi(wifi, shellReady)
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        phaseHint = "未能加入车机热点——请到 WLAN 设置手动连接"
                        appendLog("WIFI: 重试仍未加入 \"${wifi.ssid}\"——请到系统 WLAN 手动连接")
                    }
                }
            }
            false -> {
                manualJoinCarWifi(wifi)
            }
            null -> {
                phaseHint = "未能加入车机热点——请重新连接"
                appendLog("WIFI: 弹窗无人应答——自动加入中止")
            }
        }
    }

    /**
     * Copies the passphrase, opens the system WLAN settings and polls
     * `shellWifiStatus()` every 5 s for up to 2 min until the phone is on the
     * car hotspot, then binds to it.
     */
    private fun manualJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        copyHotspotPsk(wifi.passphrase)
        openWlanSettings()
        phaseHint = "请在 WLAN 设置中连接 ${wifi.ssid}…"
        appendLog(
            "WIFI: 用户选择手动连接——等待 WLAN 连上 \"${wifi.ssid}\"（最长 120 秒）；" +
                "注意：手动连接会把该热点保存为系统网络，若它没有互联网可能影响移动数据",
        )
        val deadline = SystemClock.uptimeMillis() + 120_000L
        // uptimeMillis is monotonic, so wall-clock changes cannot shorten or extend the 2 min
        // window.
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return
            // The sleep comes first, so the first SSID check is 5 s after opening settings, and a
            // cancel may take up to 5 s to be seen.
            Thread.sleep(5_000L)
            if (shellWifiStatus().second == wifi.ssid) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
        }
        phaseHint = "尚未连接 ${wifi.ssid}——自动加入已中止"
        appendLog("WIFI: 手动连接等待超时——自动加入中止")
    }

    /**
     * Fallback join through the Shizuku shell `connect-network` command, used
     * when the specifier path is unsupported. Without a ready shell the user is
     * pointed to the system WLAN settings instead.
     */
    private fun legacyJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        if (!shellReady) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                ">>> 手机不在车机热点 \"${wifi.ssid}\" 且 Shizuku 未就绪（无法自动加入）——" +
                    "请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）",
            )
            return
        }
        // A phone already on the hotspot skips the dialog and the shell command.
        val current = shellWifiStatus().second
        if (current == wifi.ssid) {
            appendLog("WIFI: 手机已在车机热点 \"$current\"——直接绑定")
            bindCarWifiAndRegister(wifi.ssid)
            return
        }
        if (connectCancelled) return
        val choice = askWifiJoinChoice(
            DialogSpec(
                "连接车机热点",
                "将自动加入 \"${wifi.ssid}\" 热点。该热点无互联网，系统可能自动切回原 WiFi。\n\n" +
                    "出现断连时，请到 WLAN 设置中主动连接 \"${wifi.ssid}\"（手动连接不会被切回）。",
                "继续自动加入",
                "打开 WLAN 设置",
            ),
        )
        if (connectCancelled) return
        if (choice == false) {
            manualJoinCarWifi(wifi)
            return
        }
        if (choice == null) {
            phaseHint = "未能加入车机热点——请重新连接"
            appendLog("WIFI: 弹窗无人应答——自动加入中止")
            return
        }
        phaseHint = "正在自动加入车机热点 ${wifi.ssid}…"
        appendLog(
            ">>> 手机当前 WiFi: ${current ?: "未连接"}（非车机热点）——经 Shizuku 自动切换到 \"${wifi.ssid}\"",
        )
        if (connectCancelled) return
        val result = Shell.exec(
            WifiConnectCommand.build(wifi.ssid, wifi.passphrase, wifi.securityType),
            10_000L,
        )
        if (!result.ok) {
            phaseHint = "自动加入热点失败——请到 WLAN 设置加入 ${wifi.ssid}"
            // Keeps the first 80 characters of output. With no output the exit code is shown
            // instead.
            val detail = result.output.take(80).ifEmpty { "exit=${result.exitCode}" }
            appendLog(
                "WIFI: connect-network 失败（$detail）——请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）",
            )
            return
        }
        phaseHint = "正在加入车机热点 ${wifi.ssid}…若被切回原 WiFi，请在 WLAN 中手动连接"
        appendLog("WIFI: connect-network 已发起（自动保存网络，等待切换…）")
        // About 20 × 800 ms ≈ 16 s of sleep, plus the time taken by each shellWifiStatus() call.
        repeat(20) {
            if (connectCancelled) {
                appendLog("WIFI: 自动加入已取消（用户断开）")
                return
            }
            val active = shellWifiStatus().second
            // An unreadable SSID is treated as a possible join and handed to the binder.
            if (active == null) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
            // A different, readable SSID means the phone is still on another network, so polling
            // continues.
            if (active == wifi.ssid) {
                appendLog("WIFI: 已切到车机热点 ${wifi.ssid}")
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
            Thread.sleep(800L)
        }
        phaseHint = "未能在热点驻留——请到 WLAN 设置手动连接 ${wifi.ssid}"
        uiHintSink?.invoke("未能在热点驻留——请到 WLAN 设置中主动连接 ${wifi.ssid}")
        appendLog(
            ">>> WiFi 自动加入超时（可能被系统切回原 WiFi）——请到 系统设置>WLAN 手动连接 \"${wifi.ssid}\"" +
                "（手动连接不会被自动切回）",
        )
    }

    /**
     * Binds to the car hotspot's `Network` (waiting up to 15 s) and re-registers
     * the ctrl advertiser on it. Returns whether a network is bound.
     */
    private fun bindCarWifiAndRegister(ssid: String): Boolean {
        var bound = false
        synchronized(wifiBindLock) {
            // A bind already held for this SSID with a live network is reused, so repeated calls
            // from the join paths do not rebind.
            if (boundCarSsid == ssid && wifiConnector?.currentNetwork != null) {
                bound = true
            } else {
                val latch = CountDownLatch(1)
                wifiConnector?.bindCurrentWifi(ssid) { ok ->
                    bound = ok
                    latch.countDown()
                }
                val deadline = SystemClock.uptimeMillis() + 15_000L
                while (!connectCancelled && !bound && SystemClock.uptimeMillis() < deadline) {
                    // The latch is awaited in 200 ms slices so a cancel is noticed within about
                    // 200 ms rather than after the full 15 s. If wifiConnector is null no callback
                    // ever arrives, and the wait runs to the deadline or a cancel.
                    if (latch.await(200, TimeUnit.MILLISECONDS)) break
                }
                // The SSID is recorded only on success, so a failed bind is attempted again on the
                // next call.
                if (bound) boundCarSsid = ssid
            }
        }
        // A cancel during the wait suppresses both the success and the failure message and leaves
        // the advertiser untouched.
        if (bound && !connectCancelled) {
            phaseHint = "已加入车机热点"
            // Re-register the advertiser on the freshly bound network.
            ctrlAdvertiser?.ensureForNetwork(ssid, true, wifiConnector?.currentNetwork)
            appendLog(
                ">>> WiFi 已绑定车机热点，ctrl 广播已重新注册，" +
                    "等待车机 ctrl 邀请（随后才回 0x4301）"
            )
        } else if (!connectCancelled) {
            phaseHint = "未能绑定车机热点 $ssid 的网络通道"
            appendLog(
                ">>> 等待 15s 仍未拿到 \"$ssid\" 的 WiFi 网络句柄——" +
                    "请确认 WLAN 已连上该热点后重新连接"
            )
        }
        return bound
    }

}
