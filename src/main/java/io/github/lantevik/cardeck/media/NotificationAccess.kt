package io.github.lantevik.cardeck.media

import android.content.ComponentName
import android.content.Context
import io.github.lantevik.cardeck.shizuku.Shell
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grants notification-listener access to [MediaListenerService] through the shell
 * (`cmd notification allow_listener`), then verifies it against `settings get secure`.
 */
object NotificationAccess {

    @Volatile var granted = false
        private set

    private val granting = AtomicBoolean(false)

    /**
     * True once [MediaListenerService] has actually connected to the notification system
     * (onListenerConnected). This is independent of [granted], which only means it was *allowed*:
     * a listener can be allowed but unbound.
     */
    @Volatile private var serviceConnected = false
    /**
     * Like granting, this stops a second caller from running the disallow/allow cycle at the same
     * time; that caller returns at once.
     */
    private val rebinding = AtomicBoolean(false)

    fun componentSpec(ctx: Context): String =
        ComponentName(ctx, MediaListenerService::class.java).flattenToString()

    /** Pure parse — is [componentSpec] present in the colon-separated `enabled_notification_listeners` value? */
    internal fun isGrantedIn(enabledListeners: String?, componentSpec: String): Boolean =
        enabledListeners?.split(':')?.any { it.trim().equals(componentSpec, ignoreCase = true) } == true

    /**
     * Ensure notification-listener access is granted, granting it via shell if needed. Blocking — call
     * off the main thread. Returns true if access is (or becomes) granted.
     */
    fun ensureGranted(ctx: Context, log: (String) -> Unit): Boolean {
        val spec = componentSpec(ctx)
        // A null or non-matching output counts as not granted, so the grant path runs.
        if (isGrantedIn(Shell.exec("settings get secure enabled_notification_listeners", 4_000).output, spec)) {
            granted = true
            // Allowed but not bound? Force a rebind.
            rebindIfNotConnected(ctx, spec, log)
            return true
        }
        // Only one caller runs the grant. A concurrent caller does not wait and returns the
        // current value of granted, which may still be false.
        if (!granting.compareAndSet(false, true)) return granted
        return try {
            val res = Shell.exec("cmd notification allow_listener $spec", 4_000)
            var ok = false
            // The setting may update after the cmd returns, so this reads it up to 4 times with
            // 250 ms between reads, about 750 ms of sleep.
            for (i in 0 until 4) {
                if (i > 0) Thread.sleep(250)
                if (isGrantedIn(Shell.exec("settings get secure enabled_notification_listeners", 4_000).output, spec)) { ok = true; break }
            }
            // This overwrites any earlier true, so a failed check leaves granted false.
            granted = ok
            log(if (ok) "MEDIA: 通知使用权已授予（音乐卡可显示歌名/播放状态）"
                else "MEDIA: 通知使用权未授予（cmd 结果=${res.exitCode}）——音乐卡只显示播放状态、无歌名；可在系统设置「通知使用权」手动开启")
            ok
        } finally { granting.set(false) }
    }

    /**
     * If the listener is allowed but not live according to `dumpsys`, clear it (`disallow`) and
     * re-allow it, then poll `dumpsys` until it shows up as live.
     */
    private fun rebindIfNotConnected(ctx: Context, spec: String, log: (String) -> Unit) {
        // Once the service reports it is connected, the dumpsys check and rebind are skipped.
        if (serviceConnected) return
        if (!rebinding.compareAndSet(false, true)) return
        try {
            fun liveNow() = isLiveIn(Shell.exec("dumpsys notification --noredact", 6_000).output, spec)
            if (liveNow()) { serviceConnected = true; return }                       // bound after all
            log("MEDIA: 通知使用权在列表里但监听器未绑定——触发一次重绑")
            // Disallow then allow makes the system drop and re-bind the listener; the 300 ms pause
            // separates the two calls.
            Shell.exec("cmd notification disallow_listener $spec", 4_000)
            Thread.sleep(300)
            Shell.exec("cmd notification allow_listener $spec", 4_000)
            repeat(6) {                                                              // async rebind — poll up to ~2.4 s
                Thread.sleep(400)
                if (liveNow()) { serviceConnected = true; log("MEDIA: 监听器已重新绑定（音乐卡元数据恢复）"); return }
            }
            log("MEDIA: ⚠ 重绑后监听器仍未连上——音乐卡可能只显示播放状态")
        } catch (e: Exception) {
            // Shell failures are ignored.
        } finally { rebinding.set(false) }
    }

    /**
     * Pure parse — is [componentSpec] bound (live) according to `dumpsys notification`? We slice from
     * the "Live notification listeners" line to the next section so we only ever read the live set.
     */
    internal fun isLiveIn(dump: String, componentSpec: String): Boolean {
        val sec = dump.indexOf("Live notification listeners")
        if (sec < 0) return false
        // Without the Snoozed section marker, the block runs to the end of the dump.
        val block = dump.substring(sec).substringBefore("Snoozed notification listeners")
        return block.contains(componentSpec, ignoreCase = true)
    }

    // ── service hooks ────────────────────────────────────────────────────────
    internal fun markGranted() { granted = true }
    internal fun markConnected() { serviceConnected = true }
    internal fun markDisconnected() { serviceConnected = false }
}
