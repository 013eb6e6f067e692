/*
 * Keeps one bound connection to a Shizuku user service that injects keys and switches screen
 * power, and exposes its calls to the rest of the app. Callers use ensure or awaitReady, which
 * route through ensureInternal; it throttles, checks the gate state and calls
 * Shizuku.bindUserService with the shared connection callback. That callback publishes the proxy
 * into the volatile service field, pings it on a background thread, and then kills leftover
 * service processes through Shell. The binder listeners reset the binding flags so that a later
 * ensure can bind again. The wrapper methods return false whenever service is null or throws.
 */
package io.github.lantevik.cardeck.shizuku

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import io.github.lantevik.cardeck.util.Bg

import rikka.shizuku.Shizuku

object CarInputClient {
    private const val TAG = "CarInputClient"

    /**
     * Guards addBinderListeners so that the two Shizuku listeners are registered at most once for
     * the life of this object.
     */
    private var binderListenerAdded = false

    /**
     * Holds the live proxy or null. The connection callback writes it; a disconnect, a failed ping
     * or binder death clears it. Every public method reads it without locking.
     */
    @Volatile var service: ICarInput? = null
        private set
    /**
     * Built on the first bind attempt and reused afterwards, so the version passed to Shizuku is
     * the one computed at that first attempt.
     */
    @Volatile private var userServiceArgs: Shizuku.UserServiceArgs? = null
    /**
     * True from the bindUserService request until the callback arrives or a failure resets it.
     * bindingSince holds the uptime of that request, and 0 means it is not set.
     */
    @Volatile private var binding = false
    @Volatile private var bindingSince = 0L
    private const val BIND_STUCK_TIMEOUT_MS = 8_000L
    /**
     * Uptime of the last message forwarded to logSink, used for the one-per-second limit in diag.
     */
    private var diagAt = 0L
    // 绑定节流：短时间内只发起一次绑定
    @Volatile private var lastBindAttemptAt = 0L
    /**
     * With awaitReady polling every 50 ms, at most one ensure call per 1500 ms window gets past
     * this check and reaches ShizukuGate.
     */
    private const val BIND_THROTTLE_MS = 1_500L

    /** 诊断输出（前缀 SHIZUKU:），未设置时只写 logcat。 */
    @Volatile var logSink: ((String) -> Unit)? = null

    /** 写 logcat；非 [force] 时每秒最多向 [logSink] 转发一条，[force]=true 则无条件转发。 */
    private fun diag(msg: String, force: Boolean = false) {
        Log.i(TAG, msg)
        val now = SystemClock.uptimeMillis()
        // Example: messages at 0, 400 and 1200 ms reach the sink only at 0 and 1200. Forced
        // messages skip this check but still move diagAt.
        if (!force && now - diagAt < 1_000L) return
        diagAt = now
        logSink?.invoke("SHIZUKU: $msg")
    }

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // asInterface on a null binder yields null, so the ping below uses a null-safe call
            // and treats null as not alive.
            val svc = ICarInput.Stub.asInterface(binder)
            service = svc
            binding = false
            bindingSince = 0L
            // ping 走后台线程，避免阻塞主线程
            Bg.run("shizuku-ping") {
                val alive = try { svc?.ping() == true } catch (_: Throwable) { false }
                diag("connected ping=" + alive, force = true)
                if (!alive) {
                    // Identity check: the field is cleared only if no newer connection has
                    // replaced this proxy while the ping was running.
                    if (service === svc) { service = null; binding = false }
                } else {
                    // 服务可用：回收残留的旧 UserService 进程（见 reapStaleUserServices）
                    reapStaleUserServices()
                }
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            diag("service disconnected", force = true)
            service = null
            binding = false
            bindingSince = 0L
        }
    }

    /**
     * 同步等待 UserService 就绪。
     * 调用方须在后台线程执行：已就绪立即返回；未就绪则发起 [ensure] 并在 [timeoutMs] 内
     * 每 50ms 轮询。超时或被中断时返回当前 service（可能为 null）。
     */
    fun awaitReady(context: Context, timeoutMs: Long = 3_000L): ICarInput? {
        service?.let { return it }
        ensure(context)
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            service?.let { return it }
            try {
                Thread.sleep(50)
            } catch (_: InterruptedException) {
                break
            }
            // Calling ensure each round lets a new bind start once the throttle window or the
            // stuck timeout runs out during the wait.
            ensure(context)
        }
        return service
    }

    fun ensure(context: Context) {
        // applicationContext：供 [serviceVersion] 与 [reapStaleUserServices] 使用
        val app = context.applicationContext
        // Stored for the binder-received listener, serviceVersion and reapStaleUserServices, none
        // of which takes a context argument.
        appContext = app
        addBinderListeners()
        // On the main thread the bind is handed to Bg; on any other thread it runs inline on the
        // caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Bg.run("shizuku-bind") { ensureInternal(app) }
        } else {
            ensureInternal(app)
        }
    }

    /**
     * 注册 Shizuku binder 监听（只注册一次）：binder 就绪时重新绑定 UserService，
     * binder 断开时清除缓存的 service。
     */
    private fun addBinderListeners() {
        if (binderListenerAdded) return
        binderListenerAdded = true
        try {
            Shizuku.addBinderReceivedListener(Shizuku.OnBinderReceivedListener {
                diag("Shizuku binder 已就绪——重新绑定 UserService", force = true)
                // 重置进行中/节流状态，强制本次真正发起绑定
                binding = false
                bindingSince = 0L
                lastBindAttemptAt = 0L
                // If ensure has never run, appContext is null and nothing is rebound here; the
                // next ensure call binds instead.
                appContext?.let { a -> Bg.run("shizuku-bind") { ensureInternal(a) } }
            })
            Shizuku.addBinderDeadListener(Shizuku.OnBinderDeadListener {
                diag("Shizuku binder 断开（服务端退出/重启）——触摸注入暂不可用", force = true)
                // 立即清死代理，避免 ensure() 误判“已绑定”而不重连
                service = null
                binding = false
                bindingSince = 0L
            })
        } catch (t: Throwable) { /* 注册失败时忽略 */ }
    }

    @Volatile private var appContext: Context? = null

    private fun ensureInternal(app: Context) {
        // 已有 service 则无需绑定；绑定中超过 [BIND_STUCK_TIMEOUT_MS] 仍未回调则重新发起。
        if (service != null) return
        val now = SystemClock.uptimeMillis()
        // 绑定节流：避免短时间内重复发起
        if (now - lastBindAttemptAt < BIND_THROTTLE_MS) return
        if (binding) {
            // A bindingSince of 0 gives a wait of 0, which never reaches the timeout, so that case
            // keeps waiting.
            val stuck = if (bindingSince == 0L) 0L else now - bindingSince
            // Example: a bind requested 9000 ms ago gives stuck 9000 ≥ 8000, so it is retried; at
            // 5000 ms the method returns and keeps waiting.
            if (!shouldRebind(true, stuck, BIND_STUCK_TIMEOUT_MS)) return
            binding = false
            diag("绑定等待 ${stuck}ms 仍未回调——重新发起（不杀服务进程）", force = true)
        }
        // Stamped before the gate check, so a state that is not READY is also rechecked only after
        // the throttle window.
        lastBindAttemptAt = now
        val state = ShizukuGate.state(app)
        if (state != ShizukuGate.State.READY) {
            diag("绑定暂停：state=" + state)
            return
        }
        // Set before the call, so a callback that arrives quickly on another thread clears these
        // flags after they are set rather than before.
        binding = true
        bindingSince = now
        try {
            val args = userServiceArgs ?: Shizuku.UserServiceArgs(
                ComponentName(app.packageName, CarInputServiceImpl::class.java.name)
            )
                .processNameSuffix("car_input")
                .debuggable(true)
                // 版本化：version 变化时 Shizuku 会启动新的服务进程（见 serviceVersion）
                .version(serviceVersion())
            userServiceArgs = args
            Shizuku.bindUserService(args, conn)
            diag("bindUserService requested（等待回调，超时 ${BIND_STUCK_TIMEOUT_MS}ms）")
        } catch (t: Throwable) {
            binding = false
            bindingSince = 0L
            diag("bindUserService failed: ${t.message}")
        }
    }

    /**
     * UserService 版本号：取本应用安装包的 lastUpdateTime（秒），每次安装/更新都会变化，
     * 使 bindUserService 启动新的服务进程而不复用旧进程。
     */
    private fun serviceVersion(): Int {
        // The millisecond install timestamp is divided by 1000 and truncated to Int. 15 is
        // returned when appContext is null or the package lookup throws.
        var code = 15
        try {
            appContext?.let { app ->
                code = (app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime / 1000L).toInt()
            }
        } catch (_: Throwable) {
            // 取不到包信息不影响绑定，使用默认版本号 15
        }
        return code
    }

    /** 设置物理屏幕电源。未就绪或异常返回 false。 */
    fun setPhysicalScreenPower(on: Boolean): Boolean {
        return try {
            // With no service, the elvis operator yields false and no remote call is made.
            service?.setPhysicalScreenPower(on) ?: false
        } catch (t: Throwable) {
            diag("setPhysicalScreenPower($on) 失败：${t.javaClass.simpleName} ${t.message}")
            false
        }
    }

    /** 向指定 display 注入按键。未就绪或异常返回 false。 */
    fun keyEvent(displayId: Int, keyCode: Int): Boolean {
        return try {
            service?.let { svc -> svc.keyEvent(displayId, keyCode) } ?: false
        } catch (t: Throwable) {
            diag("keyEvent($displayId,$keyCode) 失败：${t.javaClass.simpleName} ${t.message}")
            false
        }
    }

    /**
     * 回收本应用残留的旧 UserService 进程：进程名为 `<包名>:car_input` 且 PID 不是当前服务的。
     * 返回成功 kill 的进程数。
     */
    fun reapStaleUserServices(): Int {
        // Needs a connected service, because its pid is the one kept alive.
        val svc = service ?: return 0
        val keepPid = try {
            svc.pid()
        } catch (t: Throwable) {
            // pid() 不可用时不杀进程，避免误杀当前服务
            diag("reap 跳过：pid() 不可用（${t.javaClass.simpleName}）")
            return 0
        }
        val app = appContext ?: return 0
        val pkg = app.packageName ?: return 0
        val want = "$pkg:car_input"
        // `ps -A -o PID,ARGS`：每行「<pid> <命令行>」，按首个空白切成两段
        val r = Shell.exec("ps -A -o PID,ARGS", timeoutMs = 5_000)
        if (!r.ok) { diag("reap 跳过：ps 失败（${r.output.take(40)}）"); return 0 }
        val stale = r.output.lineSequence()
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"), limit = 2)
                val sPid = parts.getOrNull(0)?.toIntOrNull()
                val name = parts.getOrNull(1)
                // Only an exact name match counts, so a process whose ARGS carry extra arguments
                // is not selected.
                if (sPid != null && name == want && sPid != keepPid) sPid else null
            }
            .toList()
        if (stale.isEmpty()) return 0
        var killed = 0
        for (sPid in stale) {
            // A kill counts only when the shell exits with 0; failures show up as the gap between
            // the two numbers logged below.
            if (Shell.exec("kill -9 $sPid", timeoutMs = 3_000).ok) killed++
        }
        // force = true：回收结果总是进面板，不被 1s 限流吞
        diag("已回收 $killed/${stale.size} 个旧版本 UserService 进程（其残留虚拟屏随之释放）", force = true)
        return killed
    }

}

// 绑定超时后是否需要重绑 Shizuku 服务（纯逻辑）：
//  - 没有绑定上，或者已经等过容忍窗口 → 需要重绑；
//  - 绑定着且还没等到超时 → 继续等，不重绑。
fun shouldRebind(binding: Boolean, waitedMs: Long, stuckTimeoutMs: Long): Boolean =
    !binding || waitedMs >= stuckTimeoutMs
