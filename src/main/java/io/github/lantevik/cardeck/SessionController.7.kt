package io.github.lantevik.cardeck

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.audio.AudioProfile
import io.github.lantevik.cardeck.audio.AudioSender
import io.github.lantevik.cardeck.audio.AudioTuning
import io.github.lantevik.cardeck.bt.BtProfiles
import io.github.lantevik.cardeck.bt.Iap2BluetoothClient
import io.github.lantevik.cardeck.bt.Iap2BluetoothServer
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.media.MediaSessionsState
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.ui.ConnectingBanner
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object SessionController {

    // ===================== CarPlay (AirPlay) 会话 =====================

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var uiHintSink: ((String) -> Unit)? = null

    @Volatile
    private var audioEnabledForSession = false
    @Volatile
    private var audioSender: AudioSender? = null
    private var onAudioSenderChanged: (() -> Unit)? = null
    @Volatile
    private var bluetoothServer: Iap2BluetoothServer? = null
    private var bluetoothClient: Iap2BluetoothClient? = null

    // 音频路由被抢占兜底的限频状态。
    private var audioRouteReclaimLastAtMs = 0L
    private var audioRouteReclaimAttempts = 0

    @Volatile
    private var dialogSink: ((DialogSpec, (Boolean?) -> Unit) -> Unit)? = null

    /**
     * 在主线程弹出对话框并阻塞等待用户选择（最多 90 秒）；
     * 没有对话框接收方或超时未选时返回 null。
     */
    private fun askWifiJoinChoice(spec: DialogSpec): Boolean? {
        // Never call this on the main thread. The posted block would wait behind the await, so the
        // dialog would open only after the 90-second timeout and the result would be null. The
        // latch also makes the main thread's write to result visible here; a choice made after the
        // timeout is ignored.
        val latch = CountDownLatch(1)
        var result: Boolean? = null
        Handler(Looper.getMainLooper()).post {
            val sink = dialogSink
            if (sink == null) { latch.countDown(); return@post }
            sink(spec) { choice -> result = choice; latch.countDown() }
        }
        latch.await(90, TimeUnit.SECONDS)
        return result
    }

    private fun openWlanSettings() {
        val ctx = appContext ?: return
        Handler(Looper.getMainLooper()).post {
            runCatching { ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /**
     * 在主线程把热点密码写入系统剪贴板，并提示用户粘贴到密码框。
     */
    private fun copyHotspotPsk(psk: String) {
        val ctx = appContext ?: return
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("carplay-wifi", psk))
                uiHintSink?.invoke("热点密码已复制（${psk.length} 位）——粘贴到密码框即可")
            }
        }
    }

    /**
     * 通过 shell 执行 `cmd wifi status` 判定 Wi-Fi 开关。
     * 返回 (enabled, currentSsid)；currentSsid 为当前连接的网络名，取不到时为 null。
     */
    private fun shellWifiStatus(): Pair<Boolean, String?> {
        val r = Shell.exec("cmd wifi status", 5_000)
        if (!r.ok) return true to null               // shell 执行失败：按已开启处理
        val enabled = !r.output.contains("Wifi is disabled")
        // The greedy group runs to the last quote on that same line; with no match the SSID is
        // null while enabled keeps its value.
        val cur = Regex("""connected to "(.*)"""").find(r.output)?.groupValues?.get(1)
        return enabled to cur
    }
        private fun shellWifiDisabled(): Boolean = !shellWifiStatus().first

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it as one literal word, e.g. it's becomes 'it'\''s'.
     */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /**
     * 断开蓝牙 iAP2 服务端与客户端当前的会话。
     */
    private fun detachActiveBtSessions() {
        bluetoothServer?.detachCurrentSession()
        bluetoothClient?.detachCurrentSession()
    }

    /**
     * 媒体在播而采集疑似被抢占时（需开启「audio_route_reclaim」设置），
     * 断开已连接的蓝牙音频设备，让音频路由回落本地。
     */
    private fun maybeReclaimAudioRoute() {
        val ctx = appContext ?: return
        if (!DisplayPrefs.audioRouteReclaim(ctx)) return
        val np = MediaSessionsState.nowPlaying ?: return
        if (!np.playing) return
        val now = SystemClock.elapsedRealtime()
        // 限频：两次间隔至少 30 秒，累计最多 5 次。
        if (now - audioRouteReclaimLastAtMs < 30_000L) return
        if (audioRouteReclaimAttempts >= 5) return
        // The throttle is updated before the background work runs, so a try that finds no devices
        // or fails still uses up one of the five slots. A try at 10 s blocks the next until 40 s.
        audioRouteReclaimLastAtMs = now
        audioRouteReclaimAttempts += 1

        Bg.run("audio-route-reclaim") {
            val appCtx = appContext ?: return@run
            val devices = BtProfiles.connectedAudioDevices(appCtx)
            if (devices.isEmpty()) {
                appendLog("AUDIO: 采集全零且媒体在播，但无蓝牙音频设备在线——非路由抢占（查捕获权限/媒体音量）")
                return@run
            }
            // Reading a device name may throw; that device is then listed as "?" and is still
            // disconnected.
            val name = devices.joinToString("、") { runCatching { it.name }.getOrNull() ?: "?" }
            appendLog("AUDIO: ⚠ 音频路由被蓝牙设备抢占（$name）——断开以恢复车机侧声音")
            devices.forEach { BtProfiles.disconnect(appCtx, it) }
            appendLog("AUDIO: 蓝牙音频设备已断开——路由回落本地，采集自动恢复")
        }
    }

    /**
     * 启动音频通道：按设置与投屏权限选用 REMOTE_SUBMIX 或 MediaProjection 播放捕获，
     * 建 AudioSender 向接收端推音频。通道未启动时返回 false。
     */
    fun startAudioChannel(
        context: Context,
        client: AirPlayLink,
        paired: Boolean,
        host: String?,
        preNegotiated: Pair<AudioProfile, AirPlayLink.AudioStreamInfo>? = null,
    ): Boolean {
        if (!isSessionRunning()) ConnectingBanner.maybeShow(context)
        // 本次会话未开启车机侧声音：不起音频通道，只推视频。
        if (!audioEnabledForSession) {
            appendLog("AUDIO: 本次连接未开启车机侧声音（「启动连接」弹窗选择）——仅推视频")
            return false
        }
        if (!paired) {
            appendLog("AUDIO: 明文会话（未配对）——跳过音频通道")
            return false
        }
        if (host == null) {
            appendLog("AUDIO: 无接收端可用地址，跳过音频通道")
            return false
        }
        return try {
            val tuning = AudioTuning.RAW_SPF
            // The return inside run leaves startAudioChannel itself, with false and no sender
            // created.
            val (audioProfile, status) = preNegotiated ?: run {
                appendLog("AUDIO: 无预协商音频流——本次仅推视频")
                return false
            }
            // A null capture means MediaProjection playback capture; a preferred submix that fails
            // to start also falls through to that path below.
            val activeCapture = if (DisplayPrefs.audioCapturePreferSubmix(context)) {
                startSubmixFd(status)?.also { appendLog("AUDIO: 采集走 REMOTE_SUBMIX（设置首选）") }
                    ?: run {
                        appendLog("AUDIO: REMOTE_SUBMIX 不可用——回退播放捕获（MediaProjection）")
                        null
                    }
            } else if (CarPlayService.mediaProjection != null) {
                appendLog("AUDIO: 采集走播放捕获（MediaProjection，默认首选）")
                null
            } else {
                appendLog("AUDIO: 无投屏权限——回退 REMOTE_SUBMIX")
                startSubmixFd(status)
            }
            val sender = AudioSender(
                host,
                status.dataPort,
                status.streamKey,
                { line -> appendLog(line) },
                context.applicationContext,
                status.sampleRate,
                audioProfile.codec,
                audioProfile.streamType,
                client.ntpEpochAnchorSecs,
                tuning.adts,
                status.controlPort,
                { client.audioPhaseTs(status.sampleRate) },
            )
            audioSender = sender
            // 重传请求转给当前的 AudioSender。
            client.setOnRetransmitRequest { seq -> audioSender?.resend(seq.toInt()) }
            if (status.controlPort > 0) {
                client.startControlPortProbe(status.controlPort)
            }
            client.fetchVolume()
            sender.onRouteHijackSuspect = { maybeReclaimAudioRoute() }

            // Stopping submix also runs when capture used MediaProjection; runCatching keeps a
            // missing or failing service from throwing here.
            sender.onStopped = {
                runCatching { CarInputClient.service?.stopSubmixAudio() }
            }
            val ok = if (activeCapture != null) {
                // The stream owns the descriptor from here and closes it when the stream is
                // closed.
                sender.start(ParcelFileDescriptor.AutoCloseInputStream(activeCapture))
            } else {
                val mp = CarPlayService.mediaProjection
                if (mp == null) {
                    appendLog("AUDIO: REMOTE_SUBMIX 不可用且缺少投屏权限（播放捕获依赖 MediaProjection）——音频通道未启动。现在点「申请投屏权限」也可即时补启（无需重连）；注意「断开连接」会停服务并连带失效投屏授权")
                    false
                } else {
                    appendLog("AUDIO: REMOTE_SUBMIX 不可用——回退投影播放捕获（会话中静音手机媒体音量）")
                    sender.start(mp)
                }
            }
            onAudioSenderChanged?.invoke()
            if (!ok) {
                audioSender = null
                // 启动失败：停掉可能已起的 REMOTE_SUBMIX 采集。
                runCatching { CarInputClient.service?.stopSubmixAudio() }
            }
            ok
        } catch (e: Exception) {
            appendLog("AUDIO: 通道启动异常 - ${e.message}")
            audioSender = null
            runCatching { CarInputClient.service?.stopSubmixAudio() }
            false
        }
    }

    /** 起 REMOTE_SUBMIX 采集；服务不可用或启动抛出时返回 null，异常记入日志。 */
    private fun startSubmixFd(status: AirPlayLink.AudioStreamInfo): ParcelFileDescriptor? {
        // runCatching is called on the service, so a throw from startSubmixAudio becomes null; a
        // missing service gives null with no log line.
        return CarInputClient.service
            ?.runCatching { startSubmixAudio(status.sampleRate) }
            ?.onFailure { appendLog("AUDIO: REMOTE_SUBMIX 启动异常：${it.message}") }
            ?.getOrNull()
    }

}
