/*
 * Builds the display settings panel and binds each control to DisplayPrefs: the saved value sets
 * the control's starting state, and a user action writes the new value back. Resolution scale and
 * the per-screen density baselines are only stored. The frame rate is also passed to
 * VirtualLauncher, and to SessionController when a video sender is running. The always-on dim
 * toggle drives ScreenDimmer at once, and the screen-off toggle is handed straight to
 * SessionController. The wallpaper picker is registered as a field, because activity-result
 * launchers must be registered while the fragment is being created.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.ui.ScreenDimmer
import io.github.lantevik.cardeck.ui.WallpaperStore

/**
 * 设置「显示」面板：上传壁纸、重置默认、分辨率缩放、屏密度基准、帧率、常亮+暗幕、连接时熄屏。
 *
 * 各项写入 DisplayPrefs；帧率在会话运行时实时生效，分辨率 / 屏密度下次连接起效。
 */
class DisplayPanelFragment : SettingsPanelFragment() {

    /** 系统照片选择器选图 -> 保存为壁纸。 */
    private val wallpaperPicker: ActivityResultLauncher<PickVisualMediaRequest> =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // setFromUri reports success as a Boolean, which picks the toast text.
                hostToast(if (WallpaperStore.setFromUri(requireContext(), uri)) "壁纸已更新（会话进行中约 1 秒内上车）" else "保存失败")
            } else {
                // The picker returns a null uri when the user leaves without choosing an image.
                hostToast("未选择图片")
            }
        }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_panel_display, container, false)

    override fun onViewCreated(view: View) {
        val ctx = requireContext()

        // ---- 分辨率缩放（滑条起点 30%，每步 5%）----
        val seek = view.findViewById<SeekBar>(R.id.displayScaleSeek)
        val value = view.findViewById<TextView>(R.id.displayScaleValue)
        val note = view.findViewById<TextView>(R.id.displayScaleNote)
        // The two helpers convert between slider progress and percent. With a minimum of 30 and a
        // step of 5, progress 8 maps to 70%. Going back, integer division rounds down: a stored
        // 72% gives progress 8, so the slider shows 70%.
        fun percentOf(progress: Int) = DisplayPrefs.SCALE_MIN + progress * DisplayPrefs.SCALE_STEP
        fun progressOf(percent: Int) = (percent - DisplayPrefs.SCALE_MIN) / DisplayPrefs.SCALE_STEP
        fun refreshNote() {
            // A null videoSender counts as not running.
            val live = SessionController.videoSender?.isRunning == true
            note.text = if (live) "保存后下次连接起效；当前连接按 ${SessionController.activeScalePercent}% 运行"
                        else "保存后下次连接起效"
        }
        // Initial progress is set before the listener is attached, so opening the panel saves
        // nothing.
        val savedScale = DisplayPrefs.scalePercent(ctx)
        seek.progress = progressOf(savedScale)
        value.text = "$savedScale%"
        refreshNote()
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags update the label; programmatic progress changes leave it alone.
                if (fromUser) value.text = "${percentOf(progress)}%"
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {}
            // The value is saved once, when the finger lifts, rather than on every step of the
            // drag.
            override fun onStopTrackingTouch(sb: SeekBar?) {
                val p = percentOf(seek.progress)
                DisplayPrefs.setScalePercent(ctx, p)
                hostToast("分辨率 ${p}% 已保存，下次连接起效")
                refreshNote()
            }
        })

        // ---- 帧率 30 / 60 ----
        val fps30 = view.findViewById<TextView>(R.id.btnFps30)
        val fps60 = view.findViewById<TextView>(R.id.btnFps60)
        // The two buttons always show opposite states, so exactly one appears selected.
        fun setFpsSelect(is60: Boolean) {
            // 选中档用 bg_segment_sel + 白字，未选档用 bg_segment + 灰字
            fps60.setBackgroundResource(if (is60) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            fps60.setTextColor(if (is60) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            fps30.setBackgroundResource(if (is60) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            fps30.setTextColor(if (is60) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        // Any stored rate of 60 or more highlights 60; anything lower, for example 45, highlights
        // 30.
        setFpsSelect(DisplayPrefs.fps(ctx) >= 60)
        // Saves, restyles and forwards to VirtualLauncher unconditionally; the session's
        // activeTargetFps is updated only when a sender is running.
        fun applyFps(fps: Int) {
            DisplayPrefs.setFps(ctx, fps)
            setFpsSelect(fps >= 60)
            VirtualLauncher.setStreamFps(fps)
            val live = SessionController.videoSender?.isRunning == true   // 会话在跑才实时生效
            hostToast("帧率已切换为 ${fps}fps" + if (live) "（实时生效）" else "")
            if (live) SessionController.activeTargetFps = fps
        }
        fps30.setOnClickListener { applyFps(30) }
        fps60.setOnClickListener { applyFps(60) }

        // ---- 屏密度基准（应用屏 / 地图屏 / 固定应用屏，mdpi/hdpi/xhdpi/xxhdpi），下次连接生效 ----
        val section = view.findViewById<LinearLayout>(R.id.baselineSection)
        // Pixel sizes below are dp values times this factor; at density 3, the 4dp row padding
        // becomes 12px.
        val density = resources.displayMetrics.density        // 手机 dp/px
        // Shared by every row, so a click in one row can restyle all of them.
        val refreshers = mutableListOf<() -> Unit>()
        // Pairs a row label with the getter and setter for that screen's baseline in DisplayPrefs.
        data class BaselineRow(
            val label: String,
            val getter: (Context) -> Int,
            val setter: (Context, Int) -> Unit,
        )
        val rows = listOf(
            BaselineRow("应用屏", DisplayPrefs::appDisplayBaseline, DisplayPrefs::setAppDisplayBaseline),
            BaselineRow("地图屏", DisplayPrefs::mapDisplayBaseline, DisplayPrefs::setMapDisplayBaseline),
            BaselineRow("固定应用屏", DisplayPrefs::pinnedDisplayBaseline, DisplayPrefs::setPinnedDisplayBaseline),
        )
        // Indexed by each tier's position in BASELINE_TIERS, so that list must not have more than
        // four entries, or the label lookup throws.
        val tierLabels = listOf("mdpi", "hdpi", "xhdpi", "xxhdpi")
        rows.forEach { row ->
            val rowLayout = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                setPadding(0, (4 * density).toInt(), 0, (4 * density).toInt())
            }
            // 标签（左列，标识该屏）
            rowLayout.addView(TextView(ctx).apply {
                text = row.label
                setTextColor(0xFFF5F5F7.toInt())
                textSize = 13f
                // Zero width with weight 1 lets the label fill the remaining space, which pushes
                // the segment group to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // 选择器（右列 mdpi/hdpi/xhdpi/xxhdpi 分段按钮组）
            val segWrap = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = ctx.getDrawable(R.drawable.bg_segment)
                setPadding((3 * density).toInt(), (3 * density).toInt(),
                           (3 * density).toInt(), (3 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            val btns = mutableListOf<Pair<Int, TextView>>()
            DisplayPrefs.BASELINE_TIERS.forEachIndexed { i, tier ->
                val b = TextView(ctx).apply {
                    text = tierLabels[i]
                    textSize = 12f
                    setPadding((10 * density).toInt(), (5 * density).toInt(),
                               (10 * density).toInt(), (5 * density).toInt())
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        // The 2dp gap goes only between buttons, never before the first one.
                        if (i > 0) leftMargin = (2 * density).toInt()
                    }
                }
                // Keeps each tier value with its button so the refresher can compare them against
                // the stored tier.
                btns.add(tier to b)
                segWrap.addView(b)
                b.setOnClickListener {
                    row.setter(ctx, tier)
                    // Each refresher rereads its own getter. runCatching keeps one failing row
                    // from stopping the rest, and the list also includes rows built after this
                    // one, because the lambda reads the list at click time.
                    refreshers.forEach { runCatching { it() } }   // 切一项刷新全部行（选中态联动）
                    hostToast("${row.label}密度基准：${tierLabels[i]}（下次连接生效）")
                }
            }
            rowLayout.addView(segWrap)
            section.addView(rowLayout)
            // 刷新：当前档位用选中样式，其余用未选样式
            val refresher: () -> Unit = {
                val cur = row.getter(ctx)
                btns.forEach { (tier, b) ->
                    val on = (tier == cur)
                    b.setBackgroundResource(if (on) R.drawable.bg_segment_sel else R.drawable.bg_segment)
                    b.setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
                }
            }
            // Styles this row right away; it is then registered so that later clicks restyle it
            // too.
            refresher()
            refreshers.add(refresher)
        }
        // Restyles every row once more after all rows exist, ignoring individual failures.
        refreshers.forEach { runCatching { it() } }

        // ---- 上传壁纸 / 重置默认 ----
        view.findViewById<TextView>(R.id.btnWallpaperPick).setOnClickListener {
            // 系统照片选择器，仅选图片
            wallpaperPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // resetToDefault also returns a Boolean, which chooses the success or failure toast.
        view.findViewById<TextView>(R.id.btnWallpaperReset).setOnClickListener {
            hostToast(if (WallpaperStore.resetToDefault(requireContext())) "已恢复默认壁纸" else "恢复失败")
        }

        // ---- 常亮+暗幕 ----
        // 改即存并立刻生效；开启时需悬浮窗权限，未授权只保存并提示。
        val alwaysOnOn = view.findViewById<TextView>(R.id.btnAlwaysOnOn)
        val alwaysOnOff = view.findViewById<TextView>(R.id.btnAlwaysOnOff)
        fun refreshAlwaysOnDim(on: Boolean) {
            alwaysOnOn.setBackgroundResource(if (on) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            alwaysOnOn.setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            alwaysOnOff.setBackgroundResource(if (on) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            alwaysOnOff.setTextColor(if (on) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        refreshAlwaysOnDim(DisplayPrefs.alwaysOnDim(ctx))
        fun applyAlwaysOnDim(on: Boolean) {
            // Compares against the stored preference, so clicking the already-selected side does
            // nothing, not even a toast.
            if (on == DisplayPrefs.alwaysOnDim(ctx)) return   // 幂等
            DisplayPrefs.setAlwaysOnDim(ctx, on)
            // enabled is set before attach or detach is called, in both directions.
            ScreenDimmer.enabled = on
            refreshAlwaysOnDim(on)
            // 关闭时：应用屏会话进行中只撤暗幕，否则整体 detach
            if (on) {
                // Without overlay permission the setting stays saved and enabled, but nothing is
                // attached; the user then sees this prompt followed by the final toast.
                if (Settings.canDrawOverlays(ctx)) ScreenDimmer.attach(ctx)
                else hostToast("已开启——还需授予悬浮窗权限（回到手机首页按提示授予）")
            } else if (VirtualLauncher.appDisplayId >= 0) {
                ScreenDimmer.disableDim()
            } else {
                ScreenDimmer.detach()
            }
            hostToast(if (on) "已开启：常亮 + 暗幕" else "已关闭：常亮 + 暗幕")
        }
        alwaysOnOn.setOnClickListener { applyAlwaysOnDim(true) }
        alwaysOnOff.setOnClickListener { applyAlwaysOnDim(false) }

        // ---- 连接时熄灭手机屏幕 ----
        val screenOffOn = view.findViewById<TextView>(R.id.btnScreenOffOn)
        val screenOffOff = view.findViewById<TextView>(R.id.btnScreenOffOff)
        // Local cache of the preference. Unlike the dim toggle, later changes are compared against
        // this cache rather than rereading DisplayPrefs.
        var screenOffEnabled = DisplayPrefs.screenOffOnConnect(ctx)   // 连接时是否物理熄屏
        fun refreshScreenOff(on: Boolean) {
            screenOffOn.setBackgroundResource(if (on) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            screenOffOn.setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            screenOffOff.setBackgroundResource(if (on) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            screenOffOff.setTextColor(if (on) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        fun applyScreenOffOnConnect(on: Boolean) {
            // Clicking the already-selected side does nothing, so no repeated save or toast.
            if (on == screenOffEnabled) return   // 幂等
            screenOffEnabled = on
            DisplayPrefs.setScreenOffOnConnect(ctx, on)
            refreshScreenOff(on)
            // 立即把新偏好交给会话控制
            SessionController.applyScreenOffPreference(on)
            hostToast(if (on) "已开启：连接时物理息屏" else "已关闭：连接时只用暗幕")
        }
        // Applies the initial highlight before the listeners are attached.
        refreshScreenOff(screenOffEnabled)
        screenOffOn.setOnClickListener { applyScreenOffOnConnect(true) }
        screenOffOff.setOnClickListener { applyScreenOffOnConnect(false) }
    }
}
