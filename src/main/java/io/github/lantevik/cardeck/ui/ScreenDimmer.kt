/*
 * Keeps the screen awake during a casting session, covers it with a nearly opaque overlay after a
 * period with no touches, and while the overlay is up asks CarInputClient's service to cut
 * physical panel power. attach creates a main-looper handler, a 1x1 overlay touch watcher and a
 * screen-off/unlock receiver, while enabled and setSessionActive decide whether stay-awake and the
 * idle timer run. Touches seen by the watcher and clicks on the overlay go to onUserInteraction,
 * which restores the panel, removes the overlay and re-posts the delayed showRunnable. The
 * screen-timeout and panel-power changes are handed to Bg.run. The original timeout is stored in
 * the "settings" shared preferences so restoreTimeout can write it back.
 */
package io.github.lantevik.cardeck.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.util.Bg

/**
 * 常亮 / 暗幕 / 触摸探针：
 *  · 常亮：会话期间把 `screen_off_timeout` 设为永不，结束后恢复原值；
 *  · 暗幕：45s 无操作后盖上近乎不透明的遮罩，并尝试经 car_input 断开面板电源（假息屏），点击恢复；
 *  · 触摸：常驻 1px 探针窗口，只观察不消费，手指按下（含窗外）即重排 45s 定时。
 */
object ScreenDimmer {
    private const val TAG = "ScreenDimmer"
    /**
     * schedule posts showRunnable with this delay, and every touch re-posts it, so the overlay
     * appears 45 s after the last touch.
     */
    private const val IDLE_TIMEOUT_MS = 45_000L   // 无操作多久后显示暗幕
    /**
     * enableStayAwake backs up only values below this one, so a timeout that is already "never" is
     * not kept as the value to restore.
     */
    private const val TIMEOUT_MAX = Int.MAX_VALUE // 写入 screen_off_timeout 的"永不"值

    /** 用户开「常亮／暗幕」。**默认关**。false→只保留触摸探针，不常亮、不显示暗幕。 */
    @Volatile var enabled = false
    /** 投屏会话是否进行中。enabled 与 sessionActive 皆真才常亮/自动暗幕。 */
    @Volatile private var sessionActive = false

    /**
     * The flag is stored before the context check, so a call made before attach still records the
     * session, and attach later acts on it. Calling again with the same value returns at once, so
     * stay-awake and restore are not repeated.
     */
    fun setSessionActive(active: Boolean) {
        if (sessionActive == active) return
        sessionActive = active
        val ctx = appContext ?: return
        val h = handler
        if (active) {
            // sessionActive stays true here, so a later attach call made with enabled set will
            // start stay-awake and the timer.
            if (!enabled) return                // 未开常亮/暗幕→不处理
            enableStayAwake(ctx)      // 业务开始→常亮（settings 永不）
            h?.post { schedule() }    // + 自动暗幕：45s 无操作后显示（点一下恢复）
            Log.i("CarPlaySender", "DIMMER: 会话开始——常亮/自动暗幕生效（45s 无操作后变暗）")
        } else {
            // The pending showRunnable is removed first so the timer cannot put the overlay back
            // after the session has ended.
            h?.removeCallbacks(showRunnable)
            h?.post { hideDim() }       // 取消待暗 + 撤遮罩
            // This only acts when panelOffByUs is set, which needs an earlier successful
            // setPanelPower(false).
            restorePanelIfNeeded()      // 面板被我们断电 → 恢复面板电源
            restoreTimeout(ctx)         // 业务结束→恢复原超时
            Log.i("CarPlaySender", "DIMMER: 会话结束——自动暗幕已停、屏幕超时已恢复")
        }
    }
    /**
     * Set only after addView succeeds and cleared in hideDim, so showDim never adds a second
     * overlay.
     */
    @Volatile private var dimShown = false        // 暗幕是否已显示
    /** 是否允许自动暗幕；force 显示不受此限。 */
    @Volatile var autoDimAllowed = true
    /**
     * A non-null appContext is what attach treats as already attached.
     */
    private var appContext: Context? = null
    private var handler: Handler? = null
    private var receiver: BroadcastReceiver? = null

    /** 挂载：安装触摸探针与熄屏/解锁广播接收器；已挂载时只在需要时重新常亮并排程。 */
    fun attach(context: Context) {
        if (appContext != null) {
            if (enabled && sessionActive) {
                enableStayAwake(context); handler?.post { schedule() }
            }
            return
        }
        if (!Settings.canDrawOverlays(context)) {
            // 无悬浮窗权限：不装探针、不显示暗幕
            android.util.Log.w(TAG, "缺少悬浮窗权限，暗幕/触摸探针不可用（常亮不可用）")
            // The handler is created but windowManager stays null, so isAttached is false and
            // shouldAutoDim blocks automatic dimming. enterDimNow can still build the window
            // manager later if permission has been granted.
            appContext = context.applicationContext; windowManager = null; handler = Handler(Looper.getMainLooper())
            return
        }
        appContext = context.applicationContext
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        handler = Handler(Looper.getMainLooper())
        if (enabled && sessionActive) enableStayAwake(context)   // 显示+会话都开 → settings 永不（常亮）
        // Adding the watcher, registering the receiver and scheduling all run in one main-thread
        // post, in that order.
        handler?.post { addWatcher(); registerScreenOffReceiver(context); if (enabled && sessionActive) schedule() }
        if (!enabled) android.util.Log.i("CarPlaySender", "DIMMER: 触摸探针已启动（常亮/暗幕关闭）")
        else if (sessionActive) android.util.Log.i("CarPlaySender", "DIMMER: 已启动（常亮 + 45s 无操作后暗幕，点击恢复）")
        else android.util.Log.i("CarPlaySender", "DIMMER: 触摸探针已启动（未在投屏——常亮/自动暗幕待会话开始后生效）")
    }

    /** 关「常亮/暗幕」：恢复屏幕超时 + 撤暗幕/恢复面板；**保留**触摸探针与广播接收器。 */
    fun disableDim() {
        enabled = false
        val ctx = appContext ?: return
        restoreTimeout(ctx); handler?.removeCallbacks(showRunnable); handler?.post { hideDim() }
        restorePanelIfNeeded()
        Log.i("CarPlaySender", "DIMMER: 常亮/暗幕已关闭（触摸探针保留）")
    }

    /** 释放探针与暗幕、注销接收器并恢复屏幕超时。 */
    fun detach() {
        // The handler field is cleared first so onUserInteraction and enterDimNow return early
        // from now on, while the local h is still used for the final posts.
        val h = handler; handler = null
        sessionActive = false
        restorePanelIfNeeded()            // 面板被我们断电 → 恢复面板电源
        val ctx = appContext
        if (ctx != null) unregisterScreenOffReceiver(ctx)
        // Pending showRunnable and earlier posts are dropped before the view-removal post is
        // queued, so the overlay cannot be re-added after teardown.
        h?.removeCallbacksAndMessages(null)        // 清掉待执行的任务
        val wm = windowManager; val dv = dimView; val wv = watchView
        // Fields are cleared at once, while the views are held in locals so the posted removal can
        // still reach them.
        dimView = null; watchView = null; dimShown = false; windowManager = null
        // removeView 需在主线程执行
        h?.post { if (dv != null) runCatching { wm?.removeView(dv) }; if (wv != null) runCatching { wm?.removeView(wv) } }
        val ctx2 = appContext; appContext = null
        if (ctx2 != null) restoreTimeout(ctx2)           // 停止 → 恢复屏幕超时
        Log.i("CarPlaySender", "DIMMER: 已停止（屏幕超时恢复）")
    }

    /**
     * True only when attach got overlay permission or enterDimNow built the window manager.
     */
    val isAttached: Boolean get() = handler != null && windowManager != null

    /** 立即显示暗幕（跳过会话/开关判断）；缺 windowManager 时先补建并装探针。 */
    fun enterDimNow() {
        // Needs a handler, so it does nothing before attach or after detach.
        val h = handler ?: return
        if (windowManager == null) {
            val ctx = appContext ?: return
            if (!Settings.canDrawOverlays(ctx)) return    // 无悬浮窗权限→遮罩/探针不可用
            windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The watcher post is queued before the showDim post below, so the watcher is added
            // first.
            h.post { addWatcher() }
        }
        // The overlay is forced, but the timeout is changed only when the user has enabled the
        // feature.
        appContext?.let { ctx -> if (enabled) enableStayAwake(ctx) }
        h.post { showDim(force = true) }                 // 直接显示暗幕（不用排程）
    }

    /** 触摸/点击 → 恢复面板、撤暗幕 + 重排 45s。 */
    fun onUserInteraction() {
        if (handler == null) return
        if (panelOffByUs) restorePanelIfNeeded()
        if (dimShown) hideDim()
        if (enabled && sessionActive) schedule()
    }

    /** 重排 45s 自动暗幕定时器；仅会话进行中才排。 */
    private fun schedule() {
        // Outside a session this does nothing, so unlock or attach calls start no timer.
        if (!sessionActive) return
        // Removing before re-posting keeps at most one pending showRunnable.
        handler?.removeCallbacks(showRunnable)
        handler?.postDelayed(showRunnable, IDLE_TIMEOUT_MS)
    }

    /**
     * A single stored instance lets removeCallbacks find and cancel it.
     */
    private val showRunnable: Runnable = Runnable { showDim() }

    private var dimView: View? = null

    /** 显示暗幕 + 面板断电。force=true 时跳过开关/会话/autoDimAllowed 判断。 */
    private fun showDim(force: Boolean = false) {
        // The timer path must pass the enabled, session and attached checks and then
        // autoDimAllowed. force=true skips all four.
        if (!force && !shouldAutoDim(enabled, sessionActive, isAttached)) return
        if (!force && !autoDimAllowed) return
        val ctx = appContext ?: run { android.util.Log.w(TAG, "showDim: appContext 为空（attach 未执行）"); return }
        val wm = windowManager ?: run { android.util.Log.w(TAG, "showDim: windowManager 为空（悬浮窗权限缺失？）"); return }
        if (dimShown) return
        val view = View(ctx).apply {
            // Alpha 248 of 255 leaves the overlay very slightly see-through. Being clickable makes
            // it take taps and route them to onUserInteraction.
            setBackgroundColor(Color.argb(248, 0, 0, 0)); isClickable = true   // 近乎不透明的黑色遮罩
            setOnClickListener { onUserInteraction() }                                      // 点击=恢复 + 重排 45s
        }
        // MATCH_PARENT with LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS covers the full display.
        // NOT_FOCUSABLE leaves key focus with other windows.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.OPAQUE)
        val r = runCatching { wm.addView(view, lp) }   // 添加失败只记日志
        // Panel power is cut only after the overlay is really on screen, so a failed addView never
        // leaves the panel dark and uncovered.
        if (r.isSuccess) { dimView = view; dimShown = true; Log.i("CarPlaySender", "DIMMER: 暗幕已显示"); setPanelPower(false) }
        r.exceptionOrNull()?.let { Log.w(TAG, "暗幕添加失败：${it.message}") }
    }

    private fun hideDim() {
        // With no overlay this returns at once, so it is safe to call when nothing is shown.
        val v = dimView ?: return
        dimView = null; dimShown = false
        runCatching { windowManager?.removeView(v) }
    }

    /** 常驻触摸探针：1px、不抢焦点、接收窗外触摸通知，只观察不消费。 */
    private fun addWatcher() {
        val ctx = appContext ?: return; val wm = windowManager ?: return
        val v = View(ctx).apply {
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH, and NOT_TOUCH_MODAL lets
            // touches outside the 1px window pass on to the windows below it.
            setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_OUTSIDE) onUserInteraction()
                false }   // false=不消费
        }
        val lp = WindowManager.LayoutParams(1, 1,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT).apply { gravity = android.view.Gravity.TOP or android.view.Gravity.START; x = 0; y = 0 }
        val r = runCatching { wm.addView(v, lp) }   // 添加失败只记日志
        if (r.isSuccess) watchView = v
        r.exceptionOrNull()?.let { Log.w(TAG, "触摸探针添加失败：${it.message}") }
    }
    private var watchView: View? = null

    private var windowManager: WindowManager? = null

    // === 面板电源：经 car_input 的 setScreenPower ===
    /** true=面板电源是我们断开的。 */
    @Volatile private var panelOffByUs = false

    /** 在后台线程切换面板电源；UserService 未就绪或调用失败时仅保留暗幕。 */
    private fun setPanelPower(on: Boolean) {
        Bg.run("dimmer-panel") {
            val service = CarInputClient.service
            if (service == null) {
                Log.i(TAG, "面板电源跳过（UserService 未就绪，仅暗幕）")
                return@run
            }
            // An exception and a false return are both handled by getOrDefault(false), and in both
            // cases panelOffByUs is left as it was.
            val r = runCatching { service.setPhysicalScreenPower(on) }
            r.exceptionOrNull()?.let { Log.w(TAG, "setScreenPower($on) 调用失败：$it") }
            if (r.getOrDefault(false)) {
                // The flag follows the last successful call: turning power off sets it and turning
                // power on clears it.
                panelOffByUs = !on
                Log.i("CarPlaySender", "DIMMER: 面板电源 ${if (on) "恢复" else "断开"}（真·假息屏）")
            } else {
                Log.i(TAG, "面板电源 $on 失败（ROM 不支持？保持暗幕态）")
            }
        }
    }

    private fun restorePanelIfNeeded() {
        if (panelOffByUs) setPanelPower(true)
    }

    /** 退出假息屏：撤暗幕并恢复面板电源。 */
    fun exitPanelOff() {
        val h = handler ?: return
        // The flag is cleared before the post, so onUserInteraction will not also try to restore
        // while this power-on request is pending.
        panelOffByUs = false
        h.post {
            if (dimShown) hideDim()
            setPanelPower(true)
        }
    }

    /** SCREEN_OFF→面板交还系统、撤暗幕；USER_PRESENT→重排自动暗幕定时。 */
    private fun registerScreenOffReceiver(context: Context) {
        // Prevents registering twice when this runs again.
        if (receiver != null) return
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    android.content.Intent.ACTION_USER_PRESENT -> {
                        if (enabled && sessionActive && isAttached) {
                            schedule(); Log.i(TAG, "解锁——重新排程自动假息屏计时")
                        }
                    }
                    android.content.Intent.ACTION_SCREEN_OFF -> {
                        // After a real sleep the system owns panel power, so the flag is cleared
                        // without calling setPanelPower(true).
                        if (panelOffByUs) { panelOffByUs = false; Log.i(TAG, "系统真休眠——面板交还系统电源管理（假息屏标记已清）") }
                        // The pending timer is cancelled too, so the overlay does not come back
                        // while the screen is off.
                        if (dimShown) { handler?.removeCallbacks(showRunnable); hideDim(); Log.i(TAG, "真休眠——暗幕已撤（锁屏接管遮蔽职责）") }
                    }
                }
            }
        }
        val f = IntentFilter().apply {
            addAction(android.content.Intent.ACTION_SCREEN_OFF)
            addAction(android.content.Intent.ACTION_USER_PRESENT)
        }
        // 注册在 application context 上，detach 才能用 appContext 注销
        context.applicationContext.registerReceiver(receiver, f)
    }
    private fun unregisterScreenOffReceiver(context: Context) {
        // runCatching absorbs the error if the receiver was never registered on this context.
        receiver?.let { runCatching { context.unregisterReceiver(it) } }; receiver = null
    }

    /** 备份当前屏幕超时（仅首次、且不是"永不"时）并设为永不。 */
    private fun enableStayAwake(ctx: Context) {
        Bg.run("dimmer-stayawake") {
            // The result is null when the shell output is not a number, and then nothing is
            // changed.
            val current = Shell.exec("settings get system screen_off_timeout").output.trim().toIntOrNull()
            if (current == null) {
                Log.w(TAG, "读取屏幕超时失败（Shizuku 未就绪？）")
                return@run
            }
            val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // The value is backed up only once: with 30000 and no backup, 30000 is saved, and a
            // later run that reads 2147483647 leaves that backup in place.
            if (current < TIMEOUT_MAX && !prefs.contains("screen_off_timeout_backup")) {
                prefs.edit().putInt("screen_off_timeout_backup", current).apply()
            }
            Shell.exec("settings put system screen_off_timeout $TIMEOUT_MAX")
            Log.i("CarPlaySender", "DIMMER: 屏幕超时设为永不（原值 $current）")
        }
    }

    /** 有备份时恢复屏幕超时并清除备份。 */
    private fun restoreTimeout(ctx: Context) {
        Bg.run("dimmer-restore") {
            val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            if (!prefs.contains("screen_off_timeout_backup")) return@run
            val saved = prefs.getInt("screen_off_timeout_backup", 60_000)
            // The backup is removed before the write, so a second restore call finds no key and
            // does nothing.
            prefs.edit().remove("screen_off_timeout_backup").apply()
            Shell.exec("settings put system screen_off_timeout $saved")
            Log.i("CarPlaySender", "DIMMER: 屏幕超时恢复为 $saved")
        }
    }

    /**
     * A pure check with no side effects, used by showDim to gate automatic dimming.
     */
    fun shouldAutoDim(enabled: Boolean, sessionActive: Boolean, attached: Boolean) = enabled && sessionActive && attached
}
