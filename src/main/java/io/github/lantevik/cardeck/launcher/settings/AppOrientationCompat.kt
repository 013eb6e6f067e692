package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.github.lantevik.cardeck.shizuku.Shell

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Per-app forced landscape through the platform compat-framework ChangeIds, toggled with
 * `am compat enable|disable <id> <pkg>`. The user's choice is kept in shared prefs; the
 * system-side state is read back from `dumpsys platform_compat`.
 */
object AppOrientationCompat {

    private const val PREFS = "app_orientation"
    /**
     * Every true boolean in this prefs file is read back as an enabled package by stripping this
     * prefix in enabledPkgs, so the two must stay in step.
     */
    private fun key(pkg: String) = "force_$pkg"

    /** First ChangeId of the pair; always written before [CHANGE_ANY_ORIENTATION]. */
    const val CHANGE_UNDEFINED_TO_NOSENSOR = 265451093

    /** Second ChangeId of the pair. */
    const val CHANGE_ANY_ORIENTATION = 265464455

    /** The ChangeIds exist only from Android 14 on. */
    const val MIN_SUPPORTED_SDK = 34

    /**
     * Single-writer executor, so the two `am compat` shells of one write can't interleave
     * with those of another.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "orientation-compat").apply { isDaemon = true }
    }

    /**
     * Reads only the stored choice, not the system state. A package never written reads as false.
     */
    fun isEnabled(context: Context, pkg: String): Boolean =
        prefs(context).getBoolean(key(pkg), false)

    /**
     * Non-blocking write: do the shell work on the single-writer [executor], report back on
     * the main thread. A thrown error is reported as [WriteResult.FAILED].
     */
    fun setEnabledAsync(context: Context, pkg: String, enable: Boolean, onResult: (WriteResult) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            // Every outcome, thrown or not, reaches onResult exactly once on the main thread.
            val r = runCatching { setEnabled(app, pkg, enable) }.getOrDefault(WriteResult.FAILED)
            Handler(Looper.getMainLooper()).post { onResult(r) }
        }
    }

    /**
     * UNSUPPORTED means a permanent rejection, and the stored choice is left as it was. FAILED
     * keeps the new choice in prefs.
     */
    enum class WriteResult { OK, UNSUPPORTED, FAILED }

    fun setEnabled(context: Context, pkg: String, enable: Boolean): WriteResult {
        val verb = if (enable) "enable" else "disable"
        val undefined = Shell.exec("am compat $verb $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4000)
        // If the first write failed, don't spend a shell round on the second.
        val anyOrient = if (undefined.ok)
            Shell.exec("am compat $verb $CHANGE_ANY_ORIENTATION $pkg", 4000)
        else undefined
        val ok = undefined.ok && anyOrient.ok
        if (ok) {
            prefs(context).edit().putBoolean(key(pkg), enable).apply()
            return WriteResult.OK
        }
        // Either ChangeId's output can mark the failure as permanent. When the first write failed,
        // anyOrient is the same result, so its output is checked twice.
        val permanent = isPermanentRejection(undefined.output) || isPermanentRejection(anyOrient.output)
        // Keep the user's choice after a failed write, unless the device rejects the change
        // permanently.
        if (!permanent) prefs(context).edit().putBoolean(key(pkg), enable).apply()
        // The line holds the first ChangeId's exit code and at most 160 characters of its output.
        diagSink?.invoke(
            "ORIENTATION: compat $verb ${if (permanent) "本机不支持" else "失败"} " +
                "pkg=$pkg change=$CHANGE_UNDEFINED_TO_NOSENSOR " +
                "exit=${undefined.exitCode} out=${undefined.output.take(160)}" +
                if (permanent) "（${describeUnsupported()}）" else ""
        )
        return if (permanent) WriteResult.UNSUPPORTED else WriteResult.FAILED
    }

    /**
     * Null means the answer isn't known yet. Volatile because the executor thread and callers both
     * read and write it.
     */
    @Volatile private var cachedRegistered: Boolean? = null

    /**
     * Whether the platform knows both ChangeIds. `dumpsys platform_compat` prints
     * `ChangeId(<id>; name=<NAME>; ...)` for a registered change, so both lines must carry
     * `name=`. A conclusive answer is cached for the rest of the process.
     */
    fun changeIdsRegistered(): Boolean {
        cachedRegistered?.let { return it }
        // Below SDK 34 the answer is cached as false without running any shell.
        if (Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK) return false.also { cachedRegistered = it }
        val undefined = changeIdLine(CHANGE_UNDEFINED_TO_NOSENSOR)
        val anyOrient = changeIdLine(CHANGE_ANY_ORIENTATION)
        val registered = undefined.contains("name=") && anyOrient.contains("name=")
        // An empty dump is inconclusive: report "not registered" but don't cache it.
        if (undefined.isNotBlank() || anyOrient.isNotBlank()) cachedRegistered = registered
        return registered
    }

    /**
     * The trailing semicolon keeps one id from matching a longer id that starts with it. A missing
     * change or a failed shell gives a blank string.
     */
    private fun changeIdLine(id: Int): String =
        Shell.exec("dumpsys platform_compat | grep -F 'ChangeId($id;' | head -1", 6000).output

    /** Why forcing can't work here, for the diag line. */
    private fun describeUnsupported(): String = when {
        Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK ->
            "Android ${Build.VERSION.RELEASE}（SDK ${Build.VERSION.SDK_INT}）低于 14——这两个 ChangeId 自 Android 14 起才进平台"
        // With nothing cached, this can run the dumpsys shell again.
        !changeIdsRegistered() ->
            "SDK ${Build.VERSION.SDK_INT} 但该 ROM 未注册这两个 ChangeId（疑似 OEM 裁剪）"
        else -> "ChangeId 已注册，但 user build 不允许修改非 debuggable 应用"
    }

    private fun isPermanentRejection(output: String): Boolean =
        classifyCompatFailure(output) == WriteResult.UNSUPPORTED

    /**
     * Re-apply every enabled package on the [executor] and log how many were applied.
     * A thrown error counts as zero.
     */
    fun applyAllAsync(context: Context, log: (String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val done = runCatching { applyAll(app) }.getOrDefault(0)
            if (done > 0) log("ORIENTATION: 已为 ${done} 个应用启用强制横屏（会话期间生效）")
        }
    }

    /**
     * Reset every enabled package on the [executor] and log how many were reset.
     * A thrown error counts as zero.
     */
    fun resetAllAsync(context: Context, log: (String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val done = runCatching { resetAll(app) }.getOrDefault(0)
            if (done > 0) log("ORIENTATION: 已复原 ${done} 个应用的显示设置")
        }
    }

    /** Block on the compat executor until earlier work drains, bounded by [timeoutMs].
     *  Returns true if it drained in time. */
    fun awaitPending(timeoutMs: Long = 6000): Boolean {
        val latch = CountDownLatch(1)
        // The executor runs one task at a time in order, so this latch opens only after every task
        // queued before it has finished. A timeout or an interrupt returns false, and an interrupt
        // is re-flagged on the thread.
        executor.execute { latch.countDown() }
        return try { latch.await(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) {
            Thread.currentThread().interrupt(); false
        }
    }

    /** Enable both ChangeIds for every enabled package; returns how many packages succeeded. */
    fun applyAll(context: Context): Int {
        val enabled = enabledPkgs(context)
        if (enabled.isEmpty()) return 0
        if (!changeIdsRegistered()) {
            diagSink?.invoke(
                "ORIENTATION: 本机 ROM 未注册横屏兼容 ChangeId——跳过本次全部覆盖" +
                    "（名单 ${enabled.size} 个应用；该机型不支持强制横屏）",
            )
            return 0
        }
        // Only write packages whose override the system doesn't already report as on.
        val live = systemEnabled()
        val missing = enabled.filter { it !in live }
        if (missing.size < enabled.size) diagSink?.invoke(
            "ORIENTATION: ${enabled.size - missing.size}/${enabled.size} 个应用覆盖已生效" +
                "——跳过写入（不杀运行中应用）" +
                if (missing.isEmpty()) "，本次无需写入" else "",
        )
        var done = 0
        for (pkg in missing) {
            // Per package, a permanent rejection ends the whole run with 0. Any other failure
            // skips to the next package without counting it.
            val undefined = Shell.exec("am compat enable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4000)
            // A permanent rejection applies to the whole list, so stop at the first one.
            if (!undefined.ok) {
                if (isPermanentRejection(undefined.output)) {
                    diagSink?.invoke(
                        "ORIENTATION: 系统限制——user 版本只允许修改可调试(debuggable)" +
                            "应用的兼容设置，跳过本次全部横屏覆盖（名单 ${enabled.size} 个应用）",
                    )
                    return 0
                }
                continue
            }
            // A package counts only when the second enable also succeeds. If only the second
            // fails, the first ChangeId stays enabled for it.
            if (Shell.exec("am compat enable $CHANGE_ANY_ORIENTATION $pkg", 4000).ok) done++
        }
        return done
    }

    fun resetAll(context: Context): Int {
        // When the setting says to keep orientation for running apps, leave their overrides.
        val keepAlive = DisplayPrefs.keepOrientationForAliveApps(context)
        var done = 0
        var kept = 0
        for (pkg in enabledPkgs(context)) {
            // Running packages are only counted as kept, so their overrides stay in place.
            if (keepAlive && isProcessAlive(pkg)) { kept++; continue }
            // Exit results are ignored here, so done counts every package tried, not every one
            // reset.
            Shell.exec("am compat disable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4000)
            Shell.exec("am compat disable $CHANGE_ANY_ORIENTATION $pkg", 4000)
            done++
        }
        if (kept > 0) diagSink?.invoke(
            "ORIENTATION: $kept 个应用仍在运行——跳过横屏复原（保留覆盖，避免杀进程打断使用）",
        )
        return done
    }

    /** A blank-or-failed `pidof` counts as not alive. */
    private fun isProcessAlive(pkg: String): Boolean {
        val r = Shell.exec("pidof $pkg", 2000)
        return r.ok && r.output.isNotBlank()
    }

    /**
     * Packages the system reports as overridden for either ChangeId, parsed from
     * `dumpsys platform_compat`: every `pkg=true` entry inside a `packageOverrides={...}`
     * or `rawOverrides={...}` block.
     */
    fun systemEnabled(): Set<String> =
        Shell.exec(
            "dumpsys platform_compat | grep -E " +
                "'ChangeId\\($CHANGE_UNDEFINED_TO_NOSENSOR;|ChangeId\\($CHANGE_ANY_ORIENTATION;'",
            6000,
        ).output
            .lineSequence()
            .flatMap { line ->
                Regex("(?:packageOverrides|rawOverrides)=\\{([^}]*)\\}")
                    .findAll(line).flatMap { m ->
                        Regex("([^=,{}\\s]+)=true").findAll(m.groupValues[1])
                            .map { it.groupValues[1] }
                    }
            }.toSet()

    /** True when the system reports [pkg] as overridden (not the prefs record). */
    fun isSystemEnabledFor(pkg: String): Boolean = pkg in systemEnabled()

    /**
     * Clear only the system-side override; the prefs record is kept. Returns true only if
     * both disables succeeded.
     */
    fun clearSystemOnly(pkg: String): Boolean {
        // Both disables always run. Unlike setEnabled, the second is not skipped when the first
        // fails.
        val undef = Shell.exec("am compat disable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4000)
        val any = Shell.exec("am compat disable $CHANGE_ANY_ORIENTATION $pkg", 4000)
        return undef.ok && any.ok
    }

    /**
     * Values that aren't Boolean true, including false, are dropped.
     */
    private fun enabledPkgs(context: Context): List<String> =
        prefs(context).all.filterValues { it == true }.keys.map { it.removePrefix("force_") }

    /** The packages the user has enabled, from prefs only. */
    fun enabledPackages(context: Context): Set<String> = enabledPkgs(context).toSet()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Receives one diagnostic line per failed or skipped write. */
    @Volatile var diagSink: ((String) -> Unit)? = null
}

/**
 * What an `am compat` failure means, from the raw shell output: the known permanent
 * rejections are UNSUPPORTED, anything else is FAILED.
 */
fun classifyCompatFailure(output: String): AppOrientationCompat.WriteResult = when {
    "non-debuggable app and user build" in output ||
        "default enabled/disabled change on a user build" in output ||
        "is not known yet" in output -> AppOrientationCompat.WriteResult.UNSUPPORTED
    else -> AppOrientationCompat.WriteResult.FAILED
}
