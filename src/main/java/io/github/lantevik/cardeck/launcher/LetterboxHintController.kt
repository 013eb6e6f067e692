/*
 * Decides whether the top app on the visible display is letterboxed and, if so, shows a tappable
 * hint card in one of its black side bars. A probe runs on Bg: it picks a display, reads its size
 * and the user-enabled package set, parses a `dumpsys activity activities` dump, and may write the
 * system override and relaunch before deciding. The card's state, target and hit rectangle live in
 * volatile fields that the overlay and touch code read through isVisible, contains and cardRect. A
 * tap goes through onTap, which starts a restart on Bg that re-probes and either clears the card
 * or shows it in the failed state.
 */
package io.github.lantevik.cardeck.launcher

import android.content.Context
import android.util.Log
import io.github.lantevik.cardeck.launcher.settings.AppOrientationCompat
import io.github.lantevik.cardeck.render.OverlayCard
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.util.Bg
import kotlin.math.min

/**
 * 横屏引导卡的决策与编排:依据 `dumpsys activity activities` 判断当前可见显示上的栈顶应用
 * 是否被 letterbox,在黑边处显示 [LetterboxCardPainter] 渲染的提示卡,点卡强制重启应用后再判一次。
 *
 * 线程:[scheduleProbe] 与重启都在 [Bg] 上跑;卡片命中矩形与状态字段为 volatile,供合成/触摸侧读取。
 */
internal object LetterboxHintController {

    private const val TAG = "LetterboxHint"

    /**
     * Drives both tap handling in onTap and the bitmap variant chosen through toCardState.
     */
    private enum class State { NORMAL, BUSY, FAILED }

    /**
     * A card is treated as visible exactly when target is non-null; the hit rectangle fields are
     * only meaningful then.
     */
    private data class Target(val packageName: String, val component: String, val displayId: Int)

    @Volatile private var target: Target? = null
    @Volatile private var state: State = State.NORMAL
    /**
     * Makes probe return at once while an earlier probe is still running; the finally block resets
     * it even when probe throws.
     */
    @Volatile private var probeInFlight = false

    /** 本会话用户选择不再提示的包,仅存内存。 */
    private val dismissed = HashSet<String>()

    // 卡片命中矩形
    @Volatile private var cardLeft = 0f

    @Volatile private var cardTop = 0f

    @Volatile private var cardRight = 0f

    @Volatile private var cardBottom = 0f

    fun isVisible(): Boolean = target != null

    /** (x, y) 是否落在卡上。 */
    fun contains(x: Float, y: Float): Boolean = target != null && x >= cardLeft && x < cardRight &&
        y >= cardTop && y < cardBottom

    /** 卡片点击:普通态重启应用,忙碌态忽略,失败态本会话不再提示该包。 */
    fun onTap() {
        when (state) {
            State.NORMAL -> target?.let { restart(it) }
            State.BUSY -> Unit
            State.FAILED -> dismiss()
        }
    }

    /** 本会话忽略当前包并清卡。 */
    fun dismiss() {
        // Locked because probes and restarts copy this set from Bg threads.
        target?.let { synchronized(dismissed) { dismissed.add(it.packageName) } }
        clear()
    }

    /**
     * Resets the state to NORMAL and zeroes the rectangle, so a later card starts fresh unless the
     * probe sets FAILED.
     */
    fun clear() {
        target = null
        state = State.NORMAL
        cardLeft = 0f
        cardTop = 0f
        cardRight = 0f
        cardBottom = 0f
        VirtualLauncher.overlayCard = null
    }

    /** 清空本会话的忽略列表并清卡。 */
    fun resetSession() {
        synchronized(dismissed) { dismissed.clear() }
        clear()
    }

    /**
     * 异步触发一次判定:延迟 [delayMs] 后在后台探测,[displayIdHint] 无效时取当前可见显示。
     */
    fun scheduleProbe(context: Context, reason: String, displayIdHint: Int = -1, delayMs: Long = 1200L) {
        // The lambda runs later on a background thread, so only the application context is
        // captured.
        val ctx = context.applicationContext
        Bg.run("letterbox-probe") {
            // The sleep runs on the Bg thread, so the caller never waits; a delay of 0 or less
            // skips it.
            if (delayMs > 0L) Thread.sleep(delayMs)
            // Exceptions are logged with the reason rather than propagated out of the Bg task.
            runCatching { probe(ctx, reason, displayIdHint) }
                .onFailure { Log.w(TAG, "probe failed after $reason", it) }
        }
    }

    private fun probe(context: Context, reason: String, displayIdHint: Int) {
        if (probeInFlight) return
        probeInFlight = true
        try {
            // A hint is used only if hintDisplaySize knows that display. For example, with the
            // default hint of -1 the visible display is used, and with no visible display the card
            // is cleared.
            val displayId = if (displayIdHint >= 0 && VirtualLauncher.hintDisplaySize(displayIdHint) != null) {
                displayIdHint
            } else visibleDisplayId() ?: run {
                // 没有可见的显示 → 清卡
                if (isVisible()) clear()
                return
            }
            val measured = VirtualLauncher.hintDisplaySize(displayId) ?: run {
                if (isVisible()) clear()
                return
            }
            val (dispW, dispH) = measured
            // Waits for pending AppOrientationCompat work before the enabled package set is read.
            AppOrientationCompat.awaitPending()
            val userEnabled = AppOrientationCompat.enabledPackages(context)
            if (userEnabled.isEmpty()) {
                // 用户没有启用任何包 → 不显示卡
                if (isVisible()) clear()
                return
            }
            val dump = Shell.exec("dumpsys activity activities", 4000L).output
            // The measured display size is passed in so the parser can compare the activity bounds
            // against the full display.
            val activity = parseTopLetterboxActivity(displayId, dump, dispW, dispH) ?: run {
                if (isVisible()) clear()
                return
            }
            // Works on a copy taken under the lock, so the check sees a fixed set.
            val dismissedNow = synchronized(dismissed) { HashSet(dismissed) }
            if (!shouldShowLetterboxHint(activity, userEnabled, dismissedNow)) {
                // 不再满足提示条件 → 清卡
                if (isVisible()) {
                    VirtualLauncher.logSink?.invoke(
                        "HINT: 清除提示（${reason}）——letterbox=${activity.letterboxed} reason=${activity.letterboxReason}",
                    )
                    clear()
                }
                return
            }

            // The override counts as supported only when its change IDs are registered and the
            // system already enables it for this package.
            val changeRegistered = AppOrientationCompat.changeIdsRegistered()
            var supported = changeRegistered && AppOrientationCompat.isSystemEnabledFor(activity.packageName)
            var effective = activity
            // 补写覆盖并重启后仍 letterbox → 卡片以失败态显示
            var rewriteFailed = false
            // When the IDs are registered but the package is not enabled, the override is written,
            // the app is relaunched and the top activity is parsed again before a card is shown.
            if (!supported && changeRegistered) {
                val wrote = AppOrientationCompat
                    .setEnabled(context, activity.packageName, true) == AppOrientationCompat.WriteResult.OK
                supported = wrote || AppOrientationCompat.isSystemEnabledFor(activity.packageName)
                VirtualLauncher.logSink?.invoke(
                    "HINT: 「${activity.packageName}」系统侧横屏覆盖缺失——补写${if (wrote) "成功" else "失败"}",
                )
                if (supported) {
                    Thread.sleep(600L)
                    val relaunch = Shell.exec(
                        "am start -n ${activity.component} --display $displayId -f 0x18000000",
                        8000L,
                    )
                    VirtualLauncher.logSink?.invoke(
                        "HINT: 补写后重启 「${activity.packageName}」ok=" +
                            (relaunch.ok && relaunch.output.contains("Starting:", ignoreCase = true)),
                    )
                    // Set before the re-check. If the app is no longer letterboxed the method
                    // returns early, so the flag only matters when the card goes on to show in
                    // FAILED.
                    rewriteFailed = true
                    // Gives the relaunched app 2200 ms before a fresh dump is taken and parsed.
                    Thread.sleep(2200L)
                    val redump = Shell.exec("dumpsys activity activities", 4000L).output
                    val afterWrite = parseTopLetterboxActivity(displayId, redump, dispW, dispH) ?: run {
                        if (isVisible()) clear()
                        return
                    }
                    val dismissedAfterWrite = synchronized(dismissed) { HashSet(dismissed) }
                    if (!shouldShowLetterboxHint(afterWrite, userEnabled, dismissedAfterWrite)) {
                        if (isVisible()) clear()
                        VirtualLauncher.logSink?.invoke(
                            "HINT: 补写覆盖并重启后「${activity.packageName}」已横屏",
                        )
                        return
                    }
                    // The card is placed using the bounds measured after the relaunch.
                    effective = afterWrite
                }
            }
            // Without override support a restart cannot help, so no card is shown.
            if (!supported) {
                VirtualLauncher.logSink?.invoke(
                    "HINT: 「${activity.packageName}」letterbox，但本机不支持横屏覆盖——不提示重启（changeIds=$changeRegistered）",
                )
                if (isVisible()) clear()
                return
            }
            // Lets the log line below fire only when the card first appears, not on each refresh.
            val alreadyVisible = isVisible()
            state = if (rewriteFailed) State.FAILED else State.NORMAL
            target = Target(effective.packageName, effective.component, displayId)
            // Target is set before rendering so the card is visible at once; it is rolled back to
            // null when the bars are too narrow or rendering fails.
            if (!showCard(effective, state)) {
                target = null
            } else if (!alreadyVisible) {
                VirtualLauncher.logSink?.invoke(
                    "HINT: 「${effective.packageName}」横屏未生效（${reason}） 内窗=${effective.inner.width}x${effective.inner.height}" +
                        " 外框=${effective.full.width}x${effective.full.height} 黑边 左=${effective.inner.left - effective.full.left}" +
                        "/右=${effective.full.right - effective.inner.right}",
                )
            }
        } finally {
            probeInFlight = false
        }
    }

    /** 当前可见的显示:全屏地图的显示优先,其次是活动应用的显示;都没有返回 null。 */
    private fun visibleDisplayId(): Int? {
        // A fullscreen map takes priority, but only when its display id is valid.
        if (VirtualLauncher.mapFullscreen && VirtualLauncher.mapDisplayId >= 0) return VirtualLauncher.mapDisplayId
        val activeAppDisplayId = VirtualLauncher.activeAppDisplayId()
        return if (activeAppDisplayId >= 0) activeAppDisplayId else null
    }

    /** 渲染卡片并放入覆盖层,记下命中矩形。黑边放不下卡时返回 false。 */
    private fun showCard(activity: LetterboxActivity, cardState: State): Boolean {
        val appRect = VirtualLauncher.appAreaRect() ?: return false
        val (dispW, _) = VirtualLauncher.hintDisplaySize(activity.displayId) ?: return false
        if (dispW <= 0 || appRect.width() <= 0f) return false
        // Converts display pixels to app-area pixels. For example, a 2000 px wide display shown in
        // a 1000 px wide area gives a scale of 0.5, so a 300 px bar becomes 150.
        val scale = appRect.width() / dispW
        val leftBar = (activity.inner.left - activity.full.left) * scale
        val rightBar = (activity.full.right - activity.inner.right) * scale
        val density = VirtualLauncher.uiDensity()
        val margin = LetterboxCardPainter.marginPx(density)
        // A side is only chosen if its bar fits the minimum card width plus a margin on each side.
        val side = chooseLetterboxSide(
            leftBar, rightBar, LetterboxCardPainter.minWidthPx(density) + 2f * margin,
        ) ?: return false
        val barWidth = if (side == LetterboxSide.LEFT) leftBar else rightBar
        // With a 150 px bar and an 8 px margin the card is 134 px wide, unless the painter's
        // maximum width is smaller.
        val cardW = min(LetterboxCardPainter.maxWidthPx(density), barWidth - 2f * margin).toInt()
        val card = LetterboxCardPainter.render(density, cardW, appRect.height().toInt(), cardState.toCardState())
            ?: return false
        state = cardState
        // Centres the card within the chosen bar. The left bar starts at appRect.left and the
        // right bar ends at appRect.right; the card is also centred vertically in the app area.
        val left = (if (side == LetterboxSide.LEFT) appRect.left else appRect.right - barWidth) +
            (barWidth - card.width) / 2f
        val top = appRect.top + (appRect.height() - card.height) / 2f
        cardLeft = left
        cardTop = top
        cardRight = left + card.width
        cardBottom = top + card.height
        VirtualLauncher.logSink?.invoke(
            "HINT: 卡片 bitmap=${card.width}x${card.height} rect=(${cardLeft.toInt()},${cardTop.toInt()}-${cardRight.toInt()},${cardBottom.toInt()}) bar=$barWidth density=$density widthPx=$cardW",
        )
        VirtualLauncher.overlayCard = OverlayCard(card, cardLeft, cardTop, cardRight, cardBottom)
        return true
    }

    private fun State.toCardState(): LetterboxCardState = when (this) {
        State.NORMAL -> LetterboxCardState.NORMAL
        State.BUSY -> LetterboxCardState.BUSY
        State.FAILED -> LetterboxCardState.FAILED
    }

    /** 点重启:强停后重新启动 → 等待后再判一次 → 仍 letterbox 则显示失败卡。 */
    private fun restart(t: Target) {
        // State changes to BUSY on the calling thread before any Bg work starts, so repeated taps
        // are ignored through onTap.
        state = State.BUSY
        reRenderBusy()
        VirtualLauncher.logSink?.invoke("HINT: 强制重启 ${t.packageName}（display=${t.displayId}）")
        Bg.run("letterbox-restart") {
            runCatching {
                AppOrientationCompat.awaitPending()
                // The app is force-stopped and, after a 400 ms pause, started again on the same
                // display it was on.
                Shell.exec("am force-stop ${t.packageName}", 8000L)
                Thread.sleep(400L)
                val spawn = Shell.exec(
                    "am start -n ${t.component} --display ${t.displayId} -f 0x18000000",
                    8000L,
                )
                // A failed start is only logged; the result is still checked against a fresh dump
                // after the wait.
                if (!spawn.ok) {
                    VirtualLauncher.logSink?.invoke(
                        "HINT: 重启 ${t.packageName} 失败 exit=${spawn.exitCode} out=${spawn.output.take(120)}",
                    )
                }
                Thread.sleep(2000L) // 等应用启动稳定后再判
                // 显示或上下文已不在：与探测一样清卡，卡片不再停在忙碌态
                val measured = VirtualLauncher.hintDisplaySize(t.displayId) ?: return@runCatching clear()
                val context = VirtualLauncher.appContext() ?: return@runCatching clear()
                val dump = Shell.exec("dumpsys activity activities", 4000L).output
                val after = parseTopLetterboxActivity(
                    t.displayId, dump, measured.first, measured.second,
                )?.takeIf { it.packageName == t.packageName }
                if (after != null && shouldShowLetterboxHint(
                        after,
                        AppOrientationCompat.enabledPackages(context),
                        synchronized(dismissed) { HashSet(dismissed) },
                    )
                ) {
                    // In FAILED the next tap dismisses the package for the session instead of
                    // restarting it.
                    state = State.FAILED
                    if (!showCard(after, State.FAILED)) clear()
                    VirtualLauncher.logSink?.invoke(
                        "HINT: 重启后「${t.packageName}」仍然 letterbox（reason=${after.letterboxReason}）",
                    )
                } else {
                    clear()
                    VirtualLauncher.logSink?.invoke("HINT: 重启后「${t.packageName}」已横屏")
                }
            }.onFailure {
                // Puts the state back to NORMAL so a later tap can try the restart again.
                state = State.NORMAL
                VirtualLauncher.logSink?.invoke("HINT: 重启异常 ${it.message}")
            }
        }
    }

    /**
     * Redraws the card in the busy variant at the current width. It keeps the left edge and the
     * vertical centre, and leaves the old card in place if rendering returns null.
     */
    private fun reRenderBusy() {
        val density = VirtualLauncher.uiDensity()
        val width = (cardRight - cardLeft).toInt()
        // Falls back to a height of 0 when there is no app area rect.
        val height = VirtualLauncher.appAreaRect()?.height()?.toInt() ?: 0
        val busy = LetterboxCardPainter.render(density, width, height, LetterboxCardState.BUSY) ?: return
        val centerY = (cardTop + cardBottom) / 2f
        cardTop = centerY - busy.height / 2f
        cardBottom = cardTop + busy.height
        cardRight = cardLeft + busy.width
        VirtualLauncher.overlayCard = OverlayCard(busy, cardLeft, cardTop, cardRight, cardBottom)
    }

    fun currentPackage(): String? = target?.packageName
    fun isProbing(): Boolean = probeInFlight
    /**
     * Returns a new array holding the four edges: left, top, right, bottom.
     */
    fun cardRect(): FloatArray = floatArrayOf(cardLeft, cardTop, cardRight, cardBottom)
}
