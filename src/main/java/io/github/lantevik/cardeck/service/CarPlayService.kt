/*
 * Keeps the car connection alive as a foreground service. Each ordinary start runs in this order:
 * go foreground with the connectedDevice type, adding the mediaProjection type once a projection
 * exists; take a partial wake lock and a low-latency Wi‑Fi lock; redeem any pending projection
 * grant. The companion's volatile mediaProjection and pendingProjectionResult are process-wide
 * state shared with other code: takeProjection consumes the pending pair, and the projection's
 * onStop callback clears mediaProjection while it still holds that projection. The auto-start
 * action brings up the session on a background task and picks the audio mode from preferences,
 * while auto-stop ends the session or stops the service.
 */
package io.github.lantevik.cardeck.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import io.github.lantevik.cardeck.MainActivity
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.audio.AudioPref
import io.github.lantevik.cardeck.audio.SilentProjectionActivity
import io.github.lantevik.cardeck.launcher.settings.DisplayPrefs
import io.github.lantevik.cardeck.ui.ConnectingBanner
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.DebugFileLog

import kotlin.jvm.Volatile

class CarPlayService : Service() {

    companion object {
        /** 收到后结束会话；会话未运行时直接收起前台服务并自停。 */
        const val ACTION_AUTO_STOP_SESSION = "io.github.lantevik.cardeck.action.AUTO_STOP"
        /** 收到后在后台拉起会话。 */
        const val ACTION_AUTO_START_SESSION = "io.github.lantevik.cardeck.action.AUTO_START"

        private const val CHANNEL_ID = "carplay_connection"
        private const val NOTIFICATION_ID = 1

        /**
         * Because this uses startForegroundService, the ordinary start path in onStartCommand
         * calls startForeground before doing any other work.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, CarPlayService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CarPlayService::class.java))
        }

        /** 当前可用的 MediaProjection；被系统停止时在 onStop 回调里清空。 */
        @Volatile
        var mediaProjection: android.media.projection.MediaProjection? = null

        /** 待兑现的投屏授权结果（resultCode, data），在前台服务里由 takeProjection 兑现。 */
        @Volatile
        var pendingProjectionResult: Pair<Int, Intent>? = null
    }

    /**
     * Both locks are non-reference-counted, so a single release frees each one however many times
     * acquire ran; they live from acquireLocks until releaseLocks in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    private fun acquireLocks() {
        // Repeated start commands return here once both locks are held, so onStartCommand can call
        // this on every start.
        if (wakeLock?.isHeld == true && wifiLock?.isHeld == true) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CarPlaySender:session").apply {
            setReferenceCounted(false)
            acquire()
        }
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "CarPlaySender:wifi").apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * Each release is wrapped separately, so a failure on the wake lock still clears it and still
     * releases the Wi‑Fi lock.
     */
    private fun releaseLocks() {
        runCatching { wakeLock?.release() }
        wakeLock = null
        runCatching { wifiLock?.release() }
        wifiLock = null
    }

    /**
     * Auto-stop returns START_NOT_STICKY, so the system does not recreate the service afterwards;
     * every other path returns START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 自动结束：会话在跑就断开，否则收起前台服务并自停
        if (intent?.action == ACTION_AUTO_STOP_SESSION) {
            fileLog("SVC: 收到「下车自动结束」——收起会话")
            if (SessionController.isSessionRunning()) {
                SessionController.disconnect(applicationContext)
            } else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            return START_NOT_STICKY
        }

        // 已有 Projection 时带上 mediaProjection 类型；否则只 connectedDevice 类型
        val fgsKind = if (mediaProjection != null)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), fgsKind)
        acquireLocks()

        // 先兑现挂起的授权结果；已有 Projection 时只升级前台服务类型
        if (pendingProjectionResult != null) {
            upgradeToProjection()
            takeProjection()
        } else if (mediaProjection != null) {
            upgradeToProjection()
        }

        // 自动启动：会话未运行时在后台线程拉起会话
        if (intent?.action == ACTION_AUTO_START_SESSION) {
            if (SessionController.isSessionRunning()) {
                fileLog("AUTO: 会话已在进行——忽略本次「上车自动启动」")
            } else {
                fileLog("SVC: 收到「上车自动启动」——拉起会话")
                // onStartCommand returns right after scheduling this, so the possibly long
                // projection request and connection start run off the caller's thread.
                Bg.run("auto-session-start") {
                    SessionController.ensure(applicationContext)
                    // 音频总开关：关 → 本次自动连接仅推视频
                    if (!AudioPref.enabled(applicationContext)) {
                        fileLog("AUTO: 音频开关关闭——本次自动连接仅推视频")
                        SessionController.audioEnabledForSession = false
                    } else if (DisplayPrefs.audioCapturePreferSubmix(applicationContext)) {
                        // REMOTE_SUBMIX 首选：跳过静默投屏领取，直接开启音频
                        fileLog("AUTO: 采集首选 REMOTE_SUBMIX——跳过静默投屏领取")
                        SessionController.audioEnabledForSession = true
                    } else {
                        // 尚无 Projection 时提示用户授权，再静默领取令牌
                        if (mediaProjection == null) {
                            val hint = "车机声音需要投屏授权——请在弹出的窗口点「立即开始」"
                            SessionController.phaseHint = hint
                            ConnectingBanner.holdStatus(hint)
                        }
                        // Audio for this session is on exactly when a usable projection exists
                        // after the silent request.
                        SessionController.audioEnabledForSession = acquireProjectionSilently()
                    }
                    // All three audio branches end here, so the connection always starts after the
                    // session's audio flag is set.
                    SessionController.startConnection(applicationContext)
                }
            }
            return START_STICKY
        }
        return START_STICKY
    }

    /**
     * 通过 SilentProjectionActivity 领取投屏授权并兑现为 MediaProjection。
     * 拿到可用的 MediaProjection 时返回 true；否则返回 false，本次只推视频。
     */
    private fun acquireProjectionSilently(): Boolean {
        // A null result returns false without touching pendingProjectionResult or the foreground
        // type.
        val result = SilentProjectionActivity.request(applicationContext)
            ?: run {
                fileLog("SVC: 静默投屏令牌获取失败——本次自动连接只推视频")
                return false
            }
        // The grant is stored as pending so that it is redeemed through the same upgrade-then-take
        // path that onStartCommand uses.
        pendingProjectionResult = result.resultCode to result.data
        upgradeToProjection()
        takeProjection()
        val ok = mediaProjection != null
        fileLog(if (ok) "SVC: 静默投屏令牌已就绪（自动连接带声音）" else "SVC: 静默投屏令牌无效（getMediaProjection 失败）")
        return ok
    }

    /** 兑现挂起的投屏授权结果，并注册 onStop 回调在系统停止时清空 mediaProjection。 */
    @Synchronized
    private fun takeProjection() {
        // The pending pair is cleared before redeeming it, so a grant that fails or yields null is
        // not retried on the next start.
        val (rc, data) = pendingProjectionResult ?: return
        pendingProjectionResult = null
        try {
            val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                    as android.media.projection.MediaProjectionManager
            val proj = mpm.getMediaProjection(rc, data)
            // The stop callback runs on the main looper; clearing the field there means later
            // start commands fall back to the connectedDevice type only.
            proj?.registerCallback(object : android.media.projection.MediaProjection.Callback() {
                override fun onStop() {
                    // 只清自己：已被新授权替换时，字段里是新的 Projection
                    if (mediaProjection === proj) mediaProjection = null
                    fileLog("SVC: MediaProjection 被系统停止（onStop）——音频/镜像需重新授权")
                }
            }, Handler(Looper.getMainLooper()))
            // A null result is stored too, which leaves mediaProjection null so callers such as
            // acquireProjectionSilently read it as failure.
            mediaProjection = proj
            fileLog(if (proj != null) "SVC: MediaProjection 就绪（投影创建成功）" else "SVC: getMediaProjection 返回 null（授权结果已失效？）")
        } catch (e: Exception) {
            fileLog("SVC: getMediaProjection 失败 - ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** 以 connectedDevice + mediaProjection 类型重新 startForeground；失败只记日志。 */
    private fun upgradeToProjection() {
        // A failure is only logged, and the caller still goes on to takeProjection.
        try {
            ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
        } catch (e: Exception) {
            fileLog("SVC: 升级 mediaProjection FGS 类型失败 - ${e.message}")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Only the locks are released here; the static mediaProjection is left as it is.
     */
    override fun onDestroy() {
        releaseLocks()
        fileLog("SVC: onDestroy（保活服务停止）mediaProjection=${if (mediaProjection != null) "仍在（即将被系统回收）" else "null"}")
        super.onDestroy()
    }

    /** 同时写 logcat 与调试日志文件。 */
    private fun fileLog(text: String) {
        Log.i("CarPlayService", text)
        DebugFileLog.append(this, text)
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every notification build, and re-creating a channel with an existing ID
        // does not change its importance.
        nm.createNotificationChannel(NotificationChannel(
            CHANNEL_ID, "CarDeck 连接", NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持与车机的连接"
            setShowBadge(false)
        })

        // 点通知回到 MainActivity
        val backIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val backPi = PendingIntent.getActivity(this, 0, backIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The notification is ongoing and not auto-cancelled, so it stays visible while the
        // service is in the foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("CarDeck 运行中")
            .setContentText("正在保持与车机的连接，点开应用可查看日志")
            .setContentIntent(backPi)
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
