package io.github.lantevik.cardeck

import android.content.Context
import android.graphics.Rect
import io.github.lantevik.cardeck.airplay.AirPlayLink
import io.github.lantevik.cardeck.audio.AudioSender
import io.github.lantevik.cardeck.bt.BtSessionGate
import io.github.lantevik.cardeck.capture.HiddenDisplaySource
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.input.TouchRouter
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.net.AirPlayFeatures
import io.github.lantevik.cardeck.net.EndpointHosts
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.video.VideoSender
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * 串联蓝牙和 AirPlay 流程的会话编排器。
 */
object SessionController {
    @Volatile
    private var uiHintSink: ((String) -> Unit)? = null

    @Volatile
    internal var appContext: Context? = null

    /** 当前连接环节的提示文案。 */
    @Volatile
    private var phaseHint: String? = null

    private val sessionStarting = AtomicBoolean(false)

    private val orientationRestorePending = AtomicBoolean(false)

    internal val displayRetentionActive = AtomicBoolean(false)

    /**
     * One-shot flag: consumed at the next session end to skip display retention once.
     */
    private val suppressRetentionOnce = AtomicBoolean(false)

    @Volatile private var currentSharedSecret: ByteArray? = null

    @Volatile private var audioEnabledForSession: Boolean = false

    @Volatile private var audioSender: AudioSender? = null

    @Volatile private var currentClient: AirPlayLink? = null

    @Volatile private var currentAudioHost: String? = null

    @Volatile private var videoSender: VideoSender? = null

    @Volatile private var currentHiddenSource: HiddenDisplaySource? = null

    /** 用户取消连接的标志。 */
    @Volatile private var connectCancelled: Boolean = false

    /** 当前活跃会话的推流参数。 */
    @Volatile
    private var activeScalePercent: Int = 100

    @Volatile
    private var activeTargetFps: Int = 30

    /**
     * Runs one full connect attempt. Every exit, including the early cancel returns and any thrown
     * error, goes through the finally block, which clears sessionStarting.
     */
    private fun continueCarPlayEndpoint(
        context: Context,
        endpointRef: Ref.ObjectRef<Iap2SenderSession.CarPlayEndpoint>,
        advisedHost: String?,
    ) {
        try {
            // Checked before any state changes, so a cancel here needs no teardown.
            if (connectCancelled) {
                appendLog("AIRPLAY: 用户已取消——中止配对")
                return
            }
            val clientReady = AtomicBoolean(false)
            // Set before the overrides are applied so that session end knows to undo them. The
            // compareAndSet in onSessionEnded makes the reset happen at most once.
            orientationRestorePending.set(true)
            appContext?.let { AppOrientationCompat.applyAllAsync(it, ::appendLog) }
            // The previous session is retired before the gate is marked active. keepDisplays
            // follows the retention flag, so a retained virtual display survives the new attempt.
            retireSession(keepDisplays = displayRetentionActive.get())
            BtSessionGate.setSessionActive(true)
            phaseHint = "AirPlay 连接中…"

            val client = newClient(endpointRef, context, advisedHost, clientReady)
            currentClient = client
            // Only an explicit false counts as unsupported. A null (unknown) result still attempts
            // pairing.
            val pairingUnsupported = AirPlayFeatures.supportsPairing(client.currentEndpoint.advertisedFeatures) == false
            val session = client.runFlow(120_000L, pairingUnsupported)
            // A cancel that arrives while runFlow is blocking tears down the new client too. The
            // finally block then releases the Bluetooth gate, because no video is running.
            if (connectCancelled) {
                retireSession()
                appendLog("AIRPLAY: 用户已取消——中止连接")
                return
            }
            val connection = client.lastKeys
            if (session != null) {
                phaseHint = "建立 CarPlay 会话…"
                if (connection != null) {
                    appendLog("AIRPLAY: ✓ 配对完成（flow 决策机）")
                } else {
                    appendLog("AIRPLAY: 明文会话建立（et=NONE + AES-CTR 屏幕流）")
                }
                val sharedSecret = connection?.sharedSecret
                // 明文会话时事件通道无密钥
                val eventsWriteKey = connection?.eventsWriteKey
                val eventsReadKey = connection?.eventsReadKey
                currentSharedSecret = sharedSecret
                // Falls back to the first candidate endpoint address when the client has no active
                // host.
                currentAudioHost = client.activeHost
                    ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                client.connectEventChannel(
                    eventsWriteKey,
                    eventsReadKey,
                    session,
                    { command -> onCommand(context, session, command) },
                )
                client.assertModes()
                for (hidUuid in session.hidDeviceUuids) client.sendHidSetInputMode(hidUuid, 0)
                appendLog("TUNNEL: 接收端 enabledFeatures=${session.enabledFeatures}")

                // A null profile means no audio stream is requested in the setup plan.
                val audioProfile = if (audioEnabledForSession) client.audioCandidates().firstOrNull() else null
                val sinkCtrl = client.ensureAudioControlSocket()
                // The logging callback is only attached when a control socket was actually opened.
                if (sinkCtrl > 0) {
                    client.onAudioControlPacket = { index, size, from ->
                        appendLog("AUDIO-CTRL: 车机→控制口 #$index ${size}B from $from")
                    }
                }
                val planJson = client.endpointPlanJsonFromInfo(
                    hasKeepAlive = true,
                    audioControlPort = sinkCtrl,
                )
                // A plan derived from the endpoint info is preferred. The display-UUID plan is
                // used only when that yields null.
                val setupPlanResult = client.runFirmwareSetupPlan(
                    planJson ?: client.setupPlanJson(session.displayUuid, audioProfile),
                )
                // 流类型 110 为屏幕镜像流
                val mirrorStream = setupPlanResult?.streams?.get(110)
                val screenStreamInfo = mirrorStream?.let(client::screenStreamInfoFromEvent)
                val audioPair = audioProfile?.let { profile ->
                    setupPlanResult?.streams?.get(profile.streamType.toInt())?.let { streamEvent ->
                        client.audioStreamInfoFromEvent(streamEvent, profile)
                    }?.let { streamInfo -> profile to streamInfo }
                }
                // Without the mirror stream event, nothing below starts: no keep-alive, no video
                // and no audio.
                if (screenStreamInfo != null) {
                    val keepHost = client.activeHost ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                    // With no host, the sizes stay 0 and no VideoSender is built.
                    if (keepHost != null && session.keepAlivePort != null) {
                        client.startKeepAlive(keepHost, session.keepAlivePort!!)
                    }
                    client.startFeedbackLoop()
                    // 缩放比例作用在流分辨率上
                    var displayW = 0
                    var displayH = 0
                    var dotsPerInchX = 0
                    var targetFps = 30
                    if (keepHost != null) {
                        val percent = appContext?.let { DisplayPrefs.scalePercent(it) } ?: 100
                        val scale = percent / 100f
                        // For example, 1920x720 at 75% gives 1440x540. The minimums 320 and 180
                        // are even, so rounding down to even never drops below them.
                        val scaledWidth = (session.displayWidth * scale).toInt().coerceAtLeast(320)
                        val scaledHeight = (session.displayHeight * scale).toInt().coerceAtLeast(180)
                        // 编码画布尺寸取偶数
                        displayW = scaledWidth / 2 * 2
                        // An odd result loses one pixel, so 801 becomes 800.
                        displayH = scaledHeight / 2 * 2
                        targetFps = appContext?.let { DisplayPrefs.fps(it) } ?: 30
                        activeScalePercent = percent
                        activeTargetFps = targetFps
                        // Touches arrive in receiver coordinates and are mapped onto the scaled
                        // canvas.
                        TouchRouter.setCoordinateScale(session.displayWidth, session.displayHeight, displayW, displayH)
                        appendLog("DISPLAY: 流 ${session.displayWidth}x${session.displayHeight} → " +
                            "${displayW}x${displayH}（${percent}%）@${targetFps}fps")
                        // 接收端下发的安全区
                        session.safeArea?.let { safe ->
                            VirtualLauncher.setSafeAreaRect(Rect(
                                safe["x"] ?: 0,
                                safe["y"] ?: 0,
                                (safe["x"] ?: 0) + (safe["w"] ?: 0),
                                (safe["y"] ?: 0) + (safe["h"] ?: 0),
                            ))
                            // Only the exact value 1 enables drawing outside the safe area.
                            VirtualLauncher.setSafeAreaDrawOutside(safe["drawOutside"] == 1)
                        } ?: VirtualLauncher.setSafeAreaRect(null)
                    }
                    if (keepHost != null) {
                        // 按流尺寸推算虚拟屏密度：短边 540 对应 420
                        dotsPerInchX = (minOf(displayW, displayH) * 420f / 540f).toInt().coerceIn(120, 1680)
                        val sink = screenStreamInfo
                        videoSender = VideoSender(
                            deviceIp = keepHost,
                            dataPort = sink.dataPort,
                            pumpHandle = client.sessionPumpHandle,
                            ntpEpochAnchorSecs = client.ntpEpochAnchorSecs,
                            displayWidth = displayW,
                            displayHeight = displayH,
                            targetFps = targetFps,
                            onSessionEnded = {
                                appendLog(">>> CarPlay 会话结束（推流终止）——恢复蓝牙探测")
                                BtSessionGate.setSessionActive(false)
                                ScreenDimmer.setSessionActive(false)
                                restorePhoneScreen(sleepIfCarSide = true)
                                val keptViaShare = suppressRetentionOnce.getAndSet(false)
                                if (!keptViaShare && enterDisplayRetention()) {
                                    // 保留虚拟屏，只收掉音频与控制通道
                                    audioSender?.stop()
                                    audioSender = null
                                    // The client is flagged as cancelled before it is closed.
                                    currentClient?.isCancelled = true
                                    currentClient?.close()
                                    currentClient = null
                                    appendLog("SESSION: 保留分支收口音频/控制通道（虚拟屏不动）")
                                } else if (orientationRestorePending.compareAndSet(true, false)) {
                                    appContext?.let { AppOrientationCompat.resetAllAsync(it, ::appendLog) }
                                }
                                cleanupShellFallbackNetwork()
                            },
                            logLine = { line -> appendLog(line) },
                            keepAliveSendStatsAsBody = session.keepAliveSendStatsAsBody,
                        )
                        // The data port is opened before start, so it exists when the surface
                        // callback runs.
                        videoSender?.openDataPort()
                    }
                    if (keepHost != null) {
                        videoSender?.start(onSurfaceReady = { surface ->
                            val source = HiddenDisplaySource(
                                context.applicationContext,
                                { appendLog(it) },
                            )
                            currentHiddenSource = source
                            val opened = source.attach(surface, displayW, displayH, dotsPerInchX)
                            appendLog("MODE: 隐形屏 ${if (opened) "已启动（高德车机版优先）" + "display=${source.displayId}" else "启动失败（Shizuku 就绪？）"}")
                            if (opened) {
                                // Retention is left, and the phone-side relays start, only once
                                // the hidden display actually opened.
                                exitDisplayRetention()
                                ScreenDimmer.setSessionActive(true)
                                client.onStreamingStarted?.invoke()
                                registerBatteryRelay()
                                registerNowPlayingRelay()
                                if (DisplayPrefs.screenOffOnConnect(context)) enterPhoneScreenOff()
                                else appendLog("SCREEN: 「连接时真息屏」已关闭——本次仅用暗幕")
                            }
                        })
                    }
                    // Audio was wanted but its stream event is missing, so audio is skipped. When
                    // no audio was requested, the channel is still started with a null pair.
                    if (audioProfile != null && audioPair == null) {
                        appendLog("AUDIO: SetupPlan 音频流事件缺失——检查 plan 时序")
                    } else {
                        // The boolean tells the audio channel whether this is a paired (keyed)
                        // session.
                        startAudioChannel(context, client, sharedSecret != null, keepHost, audioPair)
                    }
                }
            } else {
                phaseHint = "接收端拒绝了会话建立（SETUP 未通过）"
                appendLog("AIRPLAY: 会话建立失败——主动关闭控制通道，本轮结束")
                uiHintSink?.invoke("接收端拒绝了会话建立（SETUP）——请查看日志中的 deviceID 提示")
                // A failing close must not replace the rejection path with the generic error log.
                runCatching { client.close() }
            }
        } catch (throwable: Throwable) {
            // Errors are logged and not rethrown. The finally block still restores the gate.
            appendLog("AIRPLAY: 配对线程异常 - ${throwable.message ?: throwable.javaClass.simpleName}")
        } finally {
            sessionStarting.set(false)
            // 推流已起则保持会话锁，否则回蓝牙探测
            if (videoSender?.isRunning() != true) BtSessionGate.setSessionActive(false)
        }
    }
}
