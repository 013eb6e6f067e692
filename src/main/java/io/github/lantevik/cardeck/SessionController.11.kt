package io.github.lantevik.cardeck

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.input.ConsumerKeys
import io.github.lantevik.cardeck.input.Contact
import io.github.lantevik.cardeck.input.HidNavigation
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.protocol.NativeBridge
import io.github.lantevik.cardeck.video.VideoSender
import org.json.JSONObject

object SessionController {
    @Volatile private var connectCancelled: Boolean = false
    @Volatile private var phaseHint: String? = null
    @Volatile private var touchLogCount: Int = 0
    @Volatile private var touchSummaryAt: Long = 0L
    @Volatile private var touchSummaryPending: Int = 0
    @Volatile private var uiHintSink: ((String) -> Unit)? = null

    @Volatile private var videoSender: VideoSender? = null

    /** Handles one command coming from the car-side endpoint: HID reports, UI requests, key-frame requests. */
    private fun handleEndpointCommand(ctx: Context, setup: AirPlayLink.SetupInfo, map: Map<String, Any?>) {
        when (map["type"]) {
            "hidSendReport" -> {
                val uuid = map["uuid"]?.toString()
                val report = map["hidReport"] as? ByteArray ?: return
                // An absent or unknown uuid passes a null descriptor to the native decoder.
                val raw = NativeBridge.nativeAirplayHidDispatch(uuid?.let { setup.hidDescriptors[it] }, report)
                if (raw != null && HidNavigation.rawLogEnabled) appendLog("HID-RAW: uuid=$uuid bytes=" +
                    report.joinToString(" ") { String.format("%02X", it) } + " → $raw")
                // A null result means no event came back for this report. Nothing is dispatched or
                // logged.
                raw ?: return
                val json = JSONObject(raw)
                when (json.getString("kind")) {
                    "nav" -> {
                        val mask   = json.getInt("mask")
                        // An absent or JSON-null delta becomes null. A missing hat key also counts
                        // as null.
                        val delta  = if (json.has("delta") && !json.isNull("delta")) json.getInt("delta") else null
                        val hat    = if (!json.isNull("hat")) json.getInt("hat") else null
                        val codes  = HidNavigation.handleRaw(uuid.orEmpty(), mask, delta, hat)
                        if (codes.isNotEmpty()) {
                            for (c in codes) injectNavigationKey(c)
                            appendLog("EVENT: 旋钮/导航键 " +
                                codes.joinToString("+") { HidNavigation.nameOf(it) } + "（uuid=$uuid）")
                        }
                    }
                    "media" -> {
                        val usages = json.getJSONArray("usages")
                        for (i in 0 until usages.length()) {
                            val usage = usages.getInt(i)
                            val keyCode = ConsumerKeys.keyCodeFor(usage)
                            if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                                dispatchMediaKey(keyCode)
                                appendLog("EVENT: 车机媒体键 " + ConsumerKeys.nameOf(usage) +
                                    String.format("（uuid=$uuid usage=0x%02x → keyCode=$keyCode）", usage))
                            } else {
                                appendLog("EVENT: 车机媒体键 " + ConsumerKeys.nameOf(usage) +
                                    String.format("（uuid=$uuid usage=0x%02x）无对应 Android 键，忽略", usage))
                            }
                        }
                    }
                    else -> {
                        // Any kind other than nav or media is handled as touch and needs a
                        // contacts array.
                        val contacts = json.getJSONArray("contacts")
                        if (TouchRouter.fullLogEnabled) {
                            // The first 31 touch events (count 0–30) are logged, then only every
                            // 50th: 50, 100, 150 and so on.
                            if (touchLogCount <= 30 || touchLogCount % 50 == 0) {
                                appendLog("EVENT: 触摸 " + (0 until contacts.length()).joinToString {
                                    val c = contacts.getJSONObject(it)
                                    "#" + c.getInt("slot") + "(" + c.getInt("x") + "," + c.getInt("y") + ")" +
                                        if (c.getBoolean("down")) "↓" else "↑"
                                })
                            }
                            touchLogCount++
                        } else {
                            // Without full logging, touches are only counted and summarised every 5 s
                            touchSummaryPending++
                            val now = SystemClock.uptimeMillis()
                            // Zero marks "no window yet", so the first touch opens the first
                            // window.
                            if (touchSummaryAt == 0L) touchSummaryAt = now
                            // The summary is written only when a touch arrives at least 5 s after
                            // the window opened. Touches after the last summary stay pending until
                            // the next touch.
                            if (now - touchSummaryAt >= 5_000L) {
                                appendLog("EVENT: 触摸 ×$touchSummaryPending（近5s 汇总；完整坐标日志可在 车机设置→杂项 开启）")
                                touchSummaryPending = 0
                                touchSummaryAt = now
                            }
                        }
                        // Contacts are forwarded in array order whether or not they were logged.
                        for (i in 0 until contacts.length()) {
                            val c = contacts.getJSONObject(i)
                            TouchRouter.onContactAsync(ctx.applicationContext, Contact(
                                slot = c.getInt("slot"), x = c.getInt("x"), y = c.getInt("y"), down = c.getBoolean("down")))
                        }
                    }
                }
            }
            "requestUI" -> {
                appendLog("EVENT: 车机 Request UI 入站 → modes screen→iOS [1,1] + 屏流恢复")
                oemReturn()
            }
            "forceKeyFrame" -> {
                // A missing sender counts as not ready.
                val ok = videoSender?.requestKeyFrame() == true
                appendLog("EVENT: 车机请求关键帧（forceKeyFrame）→ " +
                    if (ok) "已强制编码 I 帧" else "编码器未就绪，等周期 I 帧")
            }
            "changeModes" -> Unit // not logged
            else -> {
                // Byte arrays are shown as hex. Other values are cut to 240 chars, and the whole
                // preview to 600.
                val preview = map.entries.filter { it.key != "type" }
                    .joinToString(" ") { (k, v) ->
                        val s = if (v is ByteArray) v.joinToString("") { b -> String.format("%02x", b) }
                                else v.toString().take(240)
                        "$k=$s"
                    }.take(600)
                appendLog("EVENT: 命令 type=${map["type"]} $preview")
            }
        }
    }

    data class DialogSpec(
        val title: String,
        val message: String,
        val positive: String,
        val negative: String
    )

    /**
     * This blocks the calling thread for up to about 46 s with one-second sleeps. onBound is
     * called exactly once: with the bind result on an SSID match, or with false on timeout or
     * cancellation.
     */
    private fun waitForManualWifiThenContinue(cfg: Iap2SenderSession.WifiConfiguration, onBound: (Boolean) -> Unit) {
        // Waits up to 45 s for the user to join the car hotspot in the system WLAN settings,
        // polling the current SSID once a second and binding as soon as it matches.
        // Every 5 s the hint is refreshed and the WLAN settings are opened again.
        val deadline = SystemClock.uptimeMillis() + 45_000L
        /**
         * Starting from now means the first nudge comes after more than 5 s, not on the first
         * poll.
         */
        var lastNudge = SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            val cur = shellWifiStatus().second
            if (cur == cfg.ssid) { onBound(bindCarWifiAndRegister(cfg.ssid)); return }
            if (SystemClock.uptimeMillis() - lastNudge > 5000) {
                lastNudge = SystemClock.uptimeMillis()
                phaseHint = "等待手机加入车机热点 ${cfg.ssid}…"
                appendLog("WIFI: 等待用户在系统 WLAN 中加入车机热点（当前 ${cur ?: "未连接"}）…")
                openWlanSettings()
            }
            // Cancellation is noticed within about a second.
            Thread.sleep(1000)
        }
        // Timed out without the user joining: tell the user how to join the hotspot manually
        if (!connectCancelled) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${cfg.ssid}"
            appendLog(">>> 等待车机热点超时——请到 设置>WLAN 加入 \"${cfg.ssid}\" 后重新连接")
            uiHintSink?.invoke("未连上车机热点 \"${cfg.ssid}\"——请到 WLAN 设置中主动连接")
        }
        /**
         * This is reached both on timeout and on cancellation. Only the timeout path shows the
         * hint first.
         */
        onBound(false)
    }
}
