/*
 * Turns touch contacts given in stream coordinates into pointer events that are injected on one of
 * several displays: dock, main app, map, pinned or split grid. onContactAsync merges contacts per
 * slot in a locked queue, and a single worker thread drains that queue in order into onContact.
 * onContact scales the point and lets the hint card or a frozen pinned or map pull-back swallow
 * the gesture. It then picks a target display and local coordinates from the dock layout and calls
 * pointerDown, pointerMove or pointerUp on CarInputClient.service. Pointer state lives in pressed,
 * pressedSlot, pressedSlots and pressedDisplay, and reset clears those flags. Map-tile tap
 * confirmation runs its timer on the main looper.
 */
package io.github.lantevik.cardeck.input

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.github.lantevik.cardeck.launcher.CardGesture
import io.github.lantevik.cardeck.launcher.DashSplitPrefs
import io.github.lantevik.cardeck.launcher.LetterboxHintController
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.launcher.resolveCardGesture
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.util.Bg
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import kotlin.math.abs

object TouchRouter {

    // 卡片提示层按住中：后续触点交给卡片手势判定
    @Volatile private var overlayPressed = false
    // pinned frozen 拉回进行中：本次手势不再注入
    @Volatile private var pinnedPullPressed = false
    // 地图 frozen 拉回进行中（与 pinned 对称）
    @Volatile private var mapPullPressed = false
    // 起点在分屏手柄上=本次手势整体投给分屏屏
    @Volatile private var splitHandlePressed = false

    // 正常触摸路径指针状态
    @Volatile private var pressed = false              // 手指仍按住
    /**
     * The primary pointer's slot. Other keys in pressedSlots are secondary pointers and go through
     * their own branch in onContact.
     */
    private var pressedSlot = -1                       // 按住的 slot
    /**
     * A secondary slot is added only after its pointerDown succeeds. The primary slot is added
     * before its pointerDown result is known. The stored display receives the UP even if routing
     * has changed since then.
     */
    private val pressedSlots = HashMap<Int, Int>()     // slot→displayId：正在注入 DOWN 的指针
    /**
     * Compared with each new DOWN's target to detect that the primary pointer has crossed onto
     * another display.
     */
    @Volatile private var pressedDisplay = -1          // 按下时锁定的目标屏
    /**
     * Set by setCoordinateScale. For example, a 960-px-wide view over a 1920-px-wide stream gives
     * 2.0.
     */
    @Volatile private var coordScaleX = 1f             // 流坐标→车机屏坐标换算系数
    @Volatile private var coordScaleY = 1f

    /**
     * Reset to 0 as soon as a service is obtained, so the streak counts only consecutive failures.
     */
    private var failStreak = 0                         // 注入服务连续不可用计数
    /**
     * A single timestamp shared by every diag message, so one message suppresses any other for the
     * next second.
     */
    private var diagAt = 0L
    @Volatile var logSink: ((String) -> Unit)? = null  // 日志回调
    @Volatile var fullLogEnabled = false               // 开=每次注入记完整坐标；关=5s汇总
    private var injectedCount = 0                      // 汇总计数
    private var injectSummaryAt = 0L                   // 上次汇总时刻
    /**
     * A single thread, so contacts are injected in exactly the order drain takes them from the
     * queue.
     */
    private val touchExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "touch-inject") }  // 注入异步执行
    private val queueLock = Any()              // 注入队列锁
    private val queue = ArrayDeque<Contact>()  // 注入队列：同slot未处理DOWN合并，UP前清掉同slot多余DOWN
    /**
     * Read and written only under queueLock. It is true while a drain task is scheduled or
     * running.
     */
    private var draining = false               // drain线程在跑标志

    // 诊断日志，1s 限频
    private fun diag(msg: String) {
        val now = SystemClock.uptimeMillis()
        // Messages inside the 1000 ms window are dropped, not deferred.
        if (now - diagAt < 1000L) return
        diagAt = now
        logSink?.invoke("TOUCH: $msg")
    }
    /**
     * Main-looper handler. The confirmation Runnable runs there, while the tap fields are written
     * by onContact on its calling thread.
     */
    private val tapHandler = Handler(Looper.getMainLooper())  // 地图卡片点击(tap)确认计时器
    private var tapArmSlot = -1           // 当前tap追踪的slot（-1=无）
    /**
     * Blocks a tap on this slot until its UP arrives, then is cleared.
     */
    private var tapDragSlot = -1          // 已判为拖动(非tap)的slot：其UP不触发tap
    private var tapDownAt = 0L            // tap按下时刻
    private var tapX = 0                  // tap按下 tileX
    private var tapY = 0                  // tap按下 y
    private var tapConfirm: Runnable? = null

    /**
     * Press-to-release limit. A longer press is not a tap even without movement.
     */
    private const val TAP_MAX_MS = 400L   // 判为单击的最大时长
    /**
     * Compared with the Manhattan distance |dx|+|dy| between the down and current points.
     */
    private const val TAP_MAX_MOVE_PX = 30 // 判为单击的最大移动像素
    /**
     * A second press in the tile within this window cancels the fullscreen switch.
     */
    private const val TAP_CONFIRM_MS = 300L // 单击→地图全屏的确认窗（等双击）

    /**
     * A zero or negative view size keeps the factor at 1. For example, viewW 1280 and streamW 1920
     * give 1.5.
     */
    fun setCoordinateScale(viewW: Int, viewH: Int, streamW: Int, streamH: Int) {
        coordScaleX = if (viewW > 0) streamW.toFloat() / viewW else 1f
        coordScaleY = if (viewH > 0) streamH.toFloat() / viewH else 1f
    }

    // 入口：合并入队，由注入线程按序 drain
    fun onContactAsync(context: Context, contact: Contact) {
        // An UP at exactly (0,0) is discarded; a DOWN at (0,0) is still processed.
        if (!contact.down && contact.xPixels == 0 && contact.yPixels == 0) return
        val appCtx = context.applicationContext
        synchronized(queueLock) {
            // The scan finds the first and last queued DOWN for this slot that come after its last
            // queued UP.
            var firstDownIdx = -1
            var lastDownIdx = -1
            for (i in queue.indices) {
                // 同slot已排队的UP之前的DOWN属于上一次手势，不参与合并
                if (queue[i].slot == contact.slot && !queue[i].down) { firstDownIdx = -1; lastDownIdx = -1 }
                if (queue[i].slot == contact.slot && queue[i].down) {
                    if (firstDownIdx < 0) firstDownIdx = i
                    lastDownIdx = i
                }
            }
            // A pending DOWN for the same slot after its last queued UP is only a position, so it is
            // overwritten with the newest one; a burst of moves collapses to the latest point.
            if (contact.down) {
                // 同slot最后一个未处理DOWN被新DOWN替换
                if (lastDownIdx >= 0) queue[lastDownIdx] = contact
                else queue.addLast(contact)
            } else {
                // UP：保留同slot第一个未处理DOWN，删掉其后的同slot DOWN
                if (firstDownIdx >= 0) for (i in queue.size - 1 downTo firstDownIdx + 1) {
                    // The loop walks backwards so that removing an entry does not shift the
                    // indices still to be visited. The first pending DOWN is kept, so a press
                    // still comes before the release.
                    if (queue[i].slot == contact.slot && queue[i].down) queue.removeAt(i)
                }
                queue.addLast(contact)
            }
            // Only one drain task is started at a time. draining is set under the same lock that
            // drain uses to clear it.
            if (!draining) {
                draining = true
                touchExecutor.execute { drain(appCtx) }
            }
        }
    }

    private fun drain(ctx: Context) {
        while (true) {
            // Each contact is taken under the lock, but onContact runs outside it, so new contacts
            // can be queued meanwhile.
            val c = synchronized(queueLock) {
                val n = queue.removeFirstOrNull()
                if (n == null) draining = false   // 与入队同锁置false，避免漏启drain
                n
            } ?: return
            try {
                onContact(ctx, c)
            } catch (e: Throwable) {
                logSink?.invoke("TOUCH: onContact 异常 ${e.message}")
            }
        }
    }

    /**
     * Public, so it can also be called directly; it repeats the (0,0) UP filter for that reason.
     */
    fun onContact(context: Context, contact: Contact) {
        if (!contact.down && contact.xPixels == 0 && contact.yPixels == 0) return
        // 流坐标→目标屏坐标
        val x = (contact.xPixels * coordScaleX).toInt().coerceAtLeast(0)
        val y = (contact.yPixels * coordScaleY).toInt().coerceAtLeast(0)

        val overlay = LetterboxHintController.isVisible()
        val inCard = overlay && LetterboxHintController.contains(x.toFloat(), y.toFloat())
        // TAP clears the overlay press and fires onTap. CONSUME swallows the contact and records
        // whether the finger is still down. NOT_HANDLED clears the flag and lets routing continue.
        when (resolveCardGesture(overlay, overlayPressed, contact.down, inCard, pressed)) {
            CardGesture.TAP -> {
                overlayPressed = false
                LetterboxHintController.onTap()
                return
            }
            CardGesture.CONSUME -> { overlayPressed = contact.down; return }  // 卡片层吞掉触点，不注入
            CardGesture.NOT_HANDLED -> overlayPressed = false
        }

        val launcher = VirtualLauncher
        val dockW = launcher.dockWidthPx
        // Nothing is routed until dock width and both display ids are known.
        if (dockW <= 0 || launcher.appDisplayId < 0 || launcher.dockDisplayId < 0) return
        // With the dock at the bottom the split is by y against appHeightPx; otherwise it is by x
        // against the dock width.
        val onDock = if (launcher.dockAtBottom) y >= launcher.appHeightPx else x < dockW

        // pinned frozen：点中 pinned 区域即拉回，本次手势不注入
        if (launcher.pinnedFrozen && launcher.pinnedDisplayId >= 0) {
            // && binds tighter than ||, so pinnedFullscreen alone is enough. Otherwise the point
            // must hit the pinned card in dashboard mode with the tile slide settled (≤0.01) and
            // the map not fullscreen.
            if (!onDock && (launcher.pinnedFullscreen || launcher.dashboardMode &&
                    launcher.tileSlideFraction <= 0.01f && !launcher.mapFullscreen &&
                    launcher.pinnedCardHit(x, y))) {
                // The pull-back starts only on a fresh DOWN with no gesture in progress, and it
                // runs on Bg rather than this thread.
                if (contact.down && !pressed && !pinnedPullPressed) {
                    pinnedPullPressed = true
                    Bg.run("pinned-pull") { VirtualLauncher.pullBackPinnedApp() }
                }
                // Once set, every contact is swallowed until the UP clears the flag.
                if (pinnedPullPressed) { if (!contact.down) pinnedPullPressed = false; return }
            }
        } else if (pinnedPullPressed) {
            // 拉回已结束而手指仍按住：余下触点照样吞掉，直到 UP
            if (!contact.down) pinnedPullPressed = false
            return
        }

        // 地图 frozen：点中地图卡片（非分屏手柄）即拉回
        if (launcher.mapFrozen && launcher.mapDisplayId >= 0) {
            if (!onDock) {
                val fx = x.toFloat()
                val fy = y.toFloat()
                // The split handle is excluded so that dragging it still reaches the split-handle
                // routing below.
                if (launcher.mapTileHit(fx, fy) && !launcher.dashHandleHit(fx, fy)) {
                    if (contact.down && !pressed && !mapPullPressed) {
                        mapPullPressed = true
                        Bg.run("map-pull") { VirtualLauncher.pullBackMapApp() }
                    }
                    if (mapPullPressed) { if (!contact.down) mapPullPressed = false; return }
                }
            }
        } else if (mapPullPressed) {
            if (!contact.down) mapPullPressed = false
            return
        }

        // If no service is bound, a background rebind is requested and the field is read once more
        // before giving up on this contact.
        val svc = CarInputClient.service ?: run {
            Bg.run("touch-rebind") { CarInputClient.ensure(context) }  // 后台重连注入服务
            CarInputClient.service
        } ?: run {
            // The message is raised on failures 1, 200, 400 and so on, and diag's one-second limit
            // still applies.
            if (++failStreak == 1 || failStreak % 200 == 0) diag("注入服务不可用（连续 $failStreak 次，后台重绑中；若持续失效请打开 Shizuku App 或在系统设置中允许其后台运行）")  // 首次必报+周期提示
            return
        }
        failStreak = 0

        var targetDisplay = -1
        var injectX = 0
        var injectY = 0
        val dockSide: Boolean
        // A handle drag begins only on a fresh DOWN on the handle. splitHandlePressed then keeps
        // the whole gesture on this route until an UP sets it false.
        if (splitHandlePressed || (contact.down && !pressed && launcher.dashHandleHit(x.toFloat(), y.toFloat()))) {
            // 分屏手柄拖动：整段手势投给分屏屏
            splitHandlePressed = contact.down
            // Falls back to the active app display when no grid display exists.
            targetDisplay = if (launcher.gridDisplayId >= 0) launcher.gridDisplayId else launcher.activeAppDisplayId()
            if (launcher.dockAtBottom) { injectX = x; injectY = y }
            else {
                val s = launcher.gridScale().coerceAtLeast(1f)
                // Example: x=500, dockW=100, s=1.5 gives injectX=600. The scale is clamped to at
                // least 1.
                injectX = ((x - dockW) * s).toInt()
                injectY = (y * s).toInt()
            }
            dockSide = false
        } else if (launcher.dockAtBottom) {
            // 底横dock：上面=app区(地图/pinned/主应用)，下面=dock屏。按Y分
            val appHeight = launcher.appHeightPx
            // Points at or below appHeightPx belong to the dock display.
            dockSide = y >= appHeight
            var mapRouted = false
            var pinnedRouted = false
            if (!dockSide && launcher.mapDisplayId >= 0 &&
                (launcher.mapFullscreen || launcher.dashboardMode) &&
                launcher.tileSlideFraction <= 0.01f &&
                x < launcher.appAreaWidth &&
                (launcher.mapFullscreen || y >= 16 && y < launcher.mapTileHeight + 16)) {
                targetDisplay = launcher.mapDisplayId
                val ms = launcher.mapDisplayScale()
                // The 16 px inset is removed before scaling. For example, x=116 with ms=2 gives
                // 200.
                injectX = ((if (launcher.mapFullscreen) x else x - 16) * ms).toInt()
                injectY = ((if (launcher.mapFullscreen) y else y - 16) * ms).toInt()
                mapRouted = true
            }
            if (!mapRouted && !dockSide) {
                // Returns the on-screen origin of the pinned card under the point, or null;
                // coordinates are made relative to it and scaled.
                val origin = launcher.pinnedCardRouteOrigin(x, y)
                if (origin != null) {
                    targetDisplay = launcher.pinnedDisplayId
                    val ps = launcher.pinnedDisplayScale()
                    injectX = ((x - origin.first) * ps).toInt()
                    injectY = ((y - origin.second) * ps).toInt()
                    pinnedRouted = true
                }
            }
            if (!mapRouted && !pinnedRouted) {
                targetDisplay = if (dockSide) launcher.dockDisplayId else launcher.activeAppDisplayId()
                if (dockSide) {
                    // 下面=dock屏
                    injectX = x
                    // Dock display coordinates start at the top edge of the dock, without scaling.
                    injectY = y - appHeight
                } else {
                    val s = launcher.activeAppScale().coerceAtLeast(1f)
                    injectX = (x * s).toInt()
                    injectY = (y * s).toInt()
                }
            }
        } else {
            // 左竖dock：左=dock屏，右=app区(地图/pinned/主应用)。按X分
            dockSide = x < dockW
            var mapRouted = false
            var pinnedRouted = false
            if (!dockSide && launcher.mapDisplayId >= 0 &&
                (launcher.mapFullscreen || launcher.dashboardMode) &&
                launcher.tileSlideFraction <= 0.01f) {
                val localX = x - dockW
                // Fullscreen map: every x right of the dock goes to the map.
                val limit = if (launcher.mapFullscreen) Int.MAX_VALUE else launcher.mapTileWidth
                if (localX >= 0 && localX < limit) {
                    targetDisplay = launcher.mapDisplayId
                    val ms = launcher.mapDisplayScale()
                    injectX = ((if (!launcher.mapFullscreen) localX - 16 else localX) * ms).toInt()
                    injectY = ((if (launcher.mapFullscreen) y else y - 16) * ms).toInt()
                    mapRouted = true
                }
            }
            if (!mapRouted && !dockSide) {
                val origin = launcher.pinnedCardRouteOrigin(x, y)
                if (origin != null) {
                    targetDisplay = launcher.pinnedDisplayId
                    val ps = launcher.pinnedDisplayScale()
                    injectX = ((x - origin.first) * ps).toInt()
                    injectY = ((y - origin.second) * ps).toInt()
                    pinnedRouted = true
                }
            }
            if (!mapRouted && !pinnedRouted) {
                targetDisplay = if (dockSide) launcher.dockDisplayId else launcher.activeAppDisplayId()
                // The dock display is not scaled; the app area is scaled by at least 1 after the
                // dock width is subtracted.
                val s = if (dockSide) 1f else launcher.activeAppScale().coerceAtLeast(1f)
                injectY = (y * s).toInt()
                injectX = if (dockSide) x else ((x - dockW) * s).toInt()
            }
        }

        // Still -1 when every chosen display id is negative, for example activeAppDisplayId.
        if (targetDisplay < 0) {
            diag("目标屏无效 dock=${launcher.dockDisplayId} app=${launcher.appDisplayId}")
            return
        }
        try {
            val slot = contact.slot
            // An untracked slot is ignored on UP. While other pointers are down, a new one is
            // accepted only on the display of one existing entry, and it is recorded only if
            // pointerDown succeeds.
            if (!pressedSlots.containsKey(slot)) {
                if (!contact.down) return
                if (pressedSlots.isNotEmpty()) {
                    // 多指：新指针只允许落在已按下指针的同一屏
                    if (targetDisplay != pressedSlots.values.first()) return
                    if (svc.pointerDown(slot, targetDisplay, injectX, injectY)) pressedSlots[slot] = targetDisplay
                    return
                }
            } else if (slot != pressedSlot) {
                // 次指针：沿用按下时的屏
                val display = pressedSlots[slot]
                if (display != null) {
                    if (!contact.down) {
                        // The UP goes to the display recorded at DOWN, whatever the current
                        // routing, and the entry is removed.
                        svc.pointerUp(slot, display, injectX, injectY)
                        pressedSlots.remove(slot)
                        return
                    }
                    // Moves whose routing now points at another display are dropped.
                    if (targetDisplay != display) return
                    svc.pointerMove(slot, targetDisplay, injectX, injectY)
                }
                return
            }
            // The primary path: the first pointer of a gesture, or the tracked primary slot.
            val ok = if (contact.down && !pressed) {
                pressed = true
                pressedSlot = slot
                pressedSlots[slot] = targetDisplay
                pressedDisplay = targetDisplay
                svc.pointerDown(slot, targetDisplay, injectX, injectY)
            } else if (contact.down && pressedDisplay != targetDisplay) {
                // 目标屏中途变化：旧屏抬起，新屏重新按下
                runCatching { svc.pointerUp(slot, pressedDisplay, 0, 0) }
                pressedSlots[slot] = targetDisplay
                pressedDisplay = targetDisplay
                svc.pointerDown(slot, targetDisplay, injectX, injectY)
            } else if (contact.down) {
                svc.pointerMove(slot, targetDisplay, injectX, injectY)
            } else {
                pressed = false
                pressedSlot = -1
                val display = pressedSlots.remove(slot)
                pressedDisplay = -1
                // If no DOWN was recorded for this slot, the release counts as successful without
                // injecting anything.
                if (display != null) svc.pointerUp(slot, display, injectX, injectY) else true
            }
            if (!ok) diag("注入被拒 disp=$targetDisplay ($injectX,$injectY) down=${contact.down} pressed=$pressed pressedDisplay=$pressedDisplay")
            else if (contact.down) {
                if (fullLogEnabled) diag("注入OK disp=$targetDisplay ($injectX,$injectY)")
                else {
                    injectedCount++
                    val now = SystemClock.uptimeMillis()
                    // In summary mode successful DOWN or move injections are counted and logged at
                    // most every 5 s, and the count resets after each log.
                    if (now - injectSummaryAt >= 5_000L) {
                        logSink?.invoke("TOUCH: 注入 ×$injectedCount（近5s 汇总；完整坐标日志可在 车机设置→杂项 开启）")
                        injectedCount = 0
                        injectSummaryAt = now
                    }
                }
            }
        } catch (e: Exception) {
            diag("注入异常：${e.message}")
        }
        // True only for contacts routed to the map display while the map is a dashboard tile.
        val inTile = !dockSide && targetDisplay == launcher.mapDisplayId &&
            launcher.dashboardMode && !launcher.mapFullscreen
        // The tile x passed on is x-16 with the dock at the bottom and x-dockW with the dock on
        // the left. The tap logic compares it with tile-relative positions.
        updateMapTileTap(context.applicationContext, launcher, contact, inTile, if (launcher.dockAtBottom) x - 16 else x - dockW)
    }

    /**
     * Clears pointer and gesture flags, cancels any pending tap confirmation and returns the
     * coordinate scale to 1. It does not touch the injection queue or failStreak.
     */
    fun reset() {
        pressed = false
        pressedSlot = -1
        pressedDisplay = -1
        pressedSlots.clear()
        overlayPressed = false
        splitHandlePressed = false
        pinnedPullPressed = false
        mapPullPressed = false
        cancelMapTileTap()
        tapDragSlot = -1
        coordScaleX = 1f
        coordScaleY = 1f
    }

    // 地图卡片单击：卡片内按下、快速抬起且无拖动 → 延时确认后地图全屏
    private fun updateMapTileTap(context: Context, launcher: VirtualLauncher, contact: Contact, inTile: Boolean, tileX: Int) {
        val now = SystemClock.uptimeMillis()
        // With no visible map tile, any pending confirmation is cancelled.
        if (!launcher.dashboardMode || launcher.mapFullscreen) { cancelMapTileTap(); return } // 地图卡片不可见=无 tap→全屏
        if (contact.down) {
            // A second press in the tile while confirmation is pending is treated as a double tap
            // and cancels the fullscreen switch.
            if (inTile && tapConfirm != null) { cancelMapTileTap(); return } // 双击：第2下取消全屏定时
            // Arms tracking only when no slot is armed or marked as dragging. tapY is stored from
            // the unscaled contact y.
            if (tapArmSlot < 0 && inTile && tapDragSlot < 0) {
                tapArmSlot = contact.slot; tapDownAt = now; tapX = tileX; tapY = contact.yPixels
            } else if (tapArmSlot >= 0 && (!inTile || contact.slot != tapArmSlot || abs(tileX - tapX) + abs(contact.yPixels - tapY) > TAP_MAX_MOVE_PX)) {
                tapDragSlot = tapArmSlot; cancelMapTileTap() // 拖动/换slot/移出→判拖，阻止tap
            }
        } else {
            // The dragging slot's UP only clears the mark. An UP from another slot is ignored
            // while a drag is marked.
            if (tapDragSlot >= 0) { if (contact.slot == tapDragSlot) tapDragSlot = -1; return } // 拖动手势UP→清拖判，不判tap
            if (tapArmSlot >= 0 && contact.slot == tapArmSlot) {
                // Both the 400 ms and the 30 px limits must hold at release, and the finger must
                // still be in the tile.
                val isTap = inTile && now - tapDownAt <= TAP_MAX_MS && abs(tileX - tapX) + abs(contact.yPixels - tapY) <= TAP_MAX_MOVE_PX
                cancelMapTileTap()
                // The Runnable re-checks dashboard mode, the fullscreen state and the preference
                // when it fires 300 ms later, because these may have changed.
                if (isTap) tapConfirm = Runnable {
                    tapConfirm = null
                    if (launcher.dashboardMode && !launcher.mapFullscreen && DashSplitPrefs.tapMapCardFullscreen(context)) { // 单击→地图全屏(开关控)
                        logSink?.invoke("LAUNCHER: 地图卡片点按 → 全屏地图")
                        launcher.mapFullscreen = true
                    }
                }.also { tapHandler.postDelayed(it, TAP_CONFIRM_MS) }
            }
        }
    }

    /**
     * Disarms the tracked slot and removes the pending Runnable, if any. tapDragSlot is left as it
     * is.
     */
    private fun cancelMapTileTap() {
        tapArmSlot = -1
        tapConfirm?.let { tapHandler.removeCallbacks(it) }
        tapConfirm = null
    }
}
