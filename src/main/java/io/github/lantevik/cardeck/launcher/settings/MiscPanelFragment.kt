/*
 * Builds the miscellaneous settings panel, where each option is a pair of segment buttons bound to
 * a stored flag in AutoConnectPrefs or DisplayPrefs, plus one slider for the retention retry
 * count. Every option follows the same flow. The stored value is read first, and a local refresh
 * helper paints the button pair from it. On a click, a local apply helper ignores a tap on the
 * side already selected; otherwise it writes the new value, repaints and reports the change
 * through hostToast. The helpers are local functions of onViewCreated, so their captured views and
 * variables live only as long as this view.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.bt.AutoConnectPrefs

/**
 * 杂项设置页：上车自动连接、HID 原始日志、完整触摸日志、音频路由自愈、
 * 断开后保留虚拟屏（含重试窗口数）、断开后保留应用横屏、音频采集通道。
 *
 * HID 原始日志：控制 [DisplayPrefs.hidRawLog]。
 */
class MiscPanelFragment : SettingsPanelFragment() {

    /**
     * Inflates the panel layout with attachToRoot false, because the fragment machinery attaches
     * the returned view to the container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_panel_misc, container, false)

    /**
     * Runs after inflation and wires every control; each lookup below relies on an id in
     * fragment_panel_misc.
     */
    override fun onViewCreated(view: View) {
        val ctx = requireContext()

        val acOn = view.findViewById<TextView>(R.id.btnAutoConnectOn)
        val acOff = view.findViewById<TextView>(R.id.btnAutoConnectOff)
        // Local copy of the stored flag; applyAutoConnect compares taps against it and updates it
        // before writing the preference, so the two stay in step.
        var autoConnect = AutoConnectPrefs.enabled(ctx)
        // Marks exactly one of the two segments as selected: that side gets bg_segment_sel and the
        // bright text colour, the other gets bg_segment and the muted colour. It is called once
        // for the initial state and again after each accepted change.
        fun refreshAutoConnect(enabled: Boolean) {
            acOn.setBackgroundResource(if (enabled) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            acOn.setTextColor(if (enabled) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            acOff.setBackgroundResource(if (enabled) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            acOff.setTextColor(if (enabled) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        refreshAutoConnect(autoConnect)
        fun applyAutoConnect(v: Boolean) {
            // A tap on the side already selected does nothing: no write, no repaint and no toast.
            if (v == autoConnect) return
            autoConnect = v
            AutoConnectPrefs.setEnabled(ctx, v)
            refreshAutoConnect(v)
            hostToast(if (v) "已开启：上车自动连接" else "已关闭：上车不再自动启动")
        }
        acOn.setOnClickListener { applyAutoConnect(true) }
        acOff.setOnClickListener { applyAutoConnect(false) }

        val rawOn = view.findViewById<TextView>(R.id.btnHidRawOn)
        val rawOff = view.findViewById<TextView>(R.id.btnHidRawOff)
        // Same cached-copy pattern as autoConnect, backed by DisplayPrefs.hidRawLog; the toast
        // asks for it to be switched off after calibration.
        var hidRaw = DisplayPrefs.hidRawLog(ctx)
        fun refreshHidRaw(v: Boolean) {
            rawOn.setBackgroundResource(if (v) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            rawOn.setTextColor(if (v) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            rawOff.setBackgroundResource(if (v) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            rawOff.setTextColor(if (v) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        refreshHidRaw(hidRaw)
        fun applyHidRaw(v: Boolean) {
            if (v == hidRaw) return
            hidRaw = v
            DisplayPrefs.setHidRawLog(ctx, v)
            refreshHidRaw(v)
            hostToast(if (v) "已开启 HID 原始日志（校准完请关掉）" else "已关闭 HID 原始日志")
        }
        rawOn.setOnClickListener { applyHidRaw(true) }
        rawOff.setOnClickListener { applyHidRaw(false) }

        // 完整触摸日志：开启 → 逐条记录坐标；关闭 → 只出 5s 汇总。
        val touchOn = view.findViewById<TextView>(R.id.btnTouchFullOn)
        val touchOff = view.findViewById<TextView>(R.id.btnTouchFullOff)
        // Cached like the flags above; only the preference write below reaches whatever reads the
        // touch log setting.
        var touchFull = DisplayPrefs.touchFullLog(ctx)
        fun refreshTouchFull(v: Boolean) {
            touchOn.setBackgroundResource(if (v) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            touchOn.setTextColor(if (v) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            touchOff.setBackgroundResource(if (v) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            touchOff.setTextColor(if (v) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        refreshTouchFull(touchFull)
        fun applyTouchFull(v: Boolean) {
            if (v == touchFull) return
            touchFull = v
            DisplayPrefs.setTouchFullLog(ctx, v)
            refreshTouchFull(v)
            hostToast(if (v) "已开启完整触摸日志（逐条坐标；排查完请关掉）" else "已关闭完整触摸日志（只出 5s 汇总）")
        }
        touchOn.setOnClickListener { applyTouchFull(true) }
        touchOff.setOnClickListener { applyTouchFull(false) }

        val reclaimOn = view.findViewById<TextView>(R.id.btnAudioReclaimOn)
        val reclaimOff = view.findViewById<TextView>(R.id.btnAudioReclaimOff)
        // Audio route reclaim flag; per the off toast, turning it off stops the automatic
        // headphone disconnect.
        var reclaim = DisplayPrefs.audioRouteReclaim(ctx)
        fun refreshReclaim(v: Boolean) {
            reclaimOn.setBackgroundResource(if (v) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            reclaimOn.setTextColor(if (v) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            reclaimOff.setBackgroundResource(if (v) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            reclaimOff.setTextColor(if (v) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
        }
        refreshReclaim(reclaim)
        fun applyReclaim(v: Boolean) {
            if (v == reclaim) return
            reclaim = v
            DisplayPrefs.setAudioRouteReclaim(ctx, v)
            refreshReclaim(v)
            hostToast(if (v) "已开启：音频路由自愈" else "已关闭：音频路由自愈（不再自动断开耳机）")
        }
        reclaimOn.setOnClickListener { applyReclaim(true) }
        reclaimOff.setOnClickListener { applyReclaim(false) }

        // 意外断开保留
        val keepOn = view.findViewById<TextView>(R.id.btnKeepDisplaysOn)
        val keepOff = view.findViewById<TextView>(R.id.btnKeepDisplaysOff)
        val seekLabel = view.findViewById<TextView>(R.id.retentionRetriesLabel)
        val seek = view.findViewById<SeekBar>(R.id.retentionRetriesSeek)
        val seekValue = view.findViewById<TextView>(R.id.retentionRetriesValue)
        val retentionNote = view.findViewById<TextView>(R.id.retentionNote)
        // Read once for the initial paint only; applyKeep rereads the preference on every tap
        // instead of updating this value.
        val keepOnUnexpected = DisplayPrefs.keepDisplaysOnUnexpectedDisconnect(ctx)
        val curRetries = DisplayPrefs.displayRetentionRetries(ctx)

        // Besides the segment colours, this also swaps the explanatory note and dims the retry
        // controls, so both must be refreshed together.
        fun refreshKeep(v: Boolean) {
            keepOn.setBackgroundResource(if (v) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            keepOn.setTextColor(if (v) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            keepOff.setBackgroundResource(if (v) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            keepOff.setTextColor(if (v) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
            // With the option off, the retry label, slider and value text are drawn at 35%
            // opacity; only their alpha changes.
            val alpha = if (v) 1f else 0.35f
            seekLabel.alpha = alpha; seek.alpha = alpha; seekValue.alpha = alpha
            retentionNote.text = if (v)
                "任何断开（手动/意外）后保留虚拟屏，屏上应用原样存活、页面状态分毫不动；重连成功即恢复原样。每 60s 一个重试窗口，连续 N 窗未恢复则销毁（屏上应用自动挪回手机继续运行）。重装 CarDeck 后重进也能按快照复用。"
            else
                "已关闭：任何断开都立即销毁虚拟屏（屏上应用退出），重连后全新重建。"
        }
        refreshKeep(keepOnUnexpected)
        // The slider is zero-based while the stored count starts at 1: a stored 3 sets progress 2
        // and shows "3 窗". This runs before the listener is attached, so it triggers no callback.
        seek.progress = curRetries - 1
        seekValue.text = "$curRetries 窗"

        fun applyKeep(v: Boolean) {
            // Compares against the stored preference rather than a cached variable, so a value
            // changed elsewhere is respected.
            if (v == DisplayPrefs.keepDisplaysOnUnexpectedDisconnect(ctx)) return
            DisplayPrefs.setKeepDisplaysOnUnexpectedDisconnect(ctx, v)
            refreshKeep(v)
            hostToast(if (v) "已开启：断开后保留虚拟屏与应用，重连原样恢复" else "已关闭：断开立即销毁虚拟屏")
        }
        keepOn.setOnClickListener { applyKeep(true) }
        keepOff.setOnClickListener { applyKeep(false) }
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, fromUser: Boolean) {
                // Ignores changes not made by the user; during a drag only the label follows the
                // thumb, so progress 4 shows "5 窗" and nothing is saved yet.
                if (!fromUser) return
                seekValue.text = "${p + 1} 窗"
            }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            // Persists once when the drag ends, using the final progress plus one. The toast maps
            // windows to minutes one for one, in line with the 60 s window described in the note.
            override fun onStopTrackingTouch(s: SeekBar?) {
                val n = seek.progress + 1
                DisplayPrefs.setDisplayRetentionRetries(ctx, n)
                hostToast("保留期重试窗口：$n（约 $n 分钟）")
            }
        })

        // 断开后保留应用横屏：关 → 断开时复原全部应用方向。
        val keepOriOn = view.findViewById<TextView>(R.id.btnKeepOriOn)
        val keepOriOff = view.findViewById<TextView>(R.id.btnKeepOriOff)
        val keepOriNote = view.findViewById<TextView>(R.id.keepOriNote)
        fun refreshKeepOri(v: Boolean) {
            keepOriOn.setBackgroundResource(if (v) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            keepOriOn.setTextColor(if (v) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            keepOriOff.setBackgroundResource(if (v) R.drawable.bg_segment else R.drawable.bg_segment_sel)
            keepOriOff.setTextColor(if (v) 0xFF8E8E93.toInt() else 0xFFFFFFFF.toInt())
            keepOriNote.text = if (v)
                "断开会话时，屏上应用（如导航）会自动挪回手机继续运行——不退出、页面状态保留，名单内应用不撤销横屏覆盖、不重启；已退出的应用照常复原。在「管理桌面应用」里手动关闭某应用横屏仍会立即生效（应用会重启）。"
            else
                "已关闭：断开时撤销名单内所有应用的横屏覆盖（仍在运行的会被重启）；应用本身仍会挪回手机继续运行。"
        }
        // No cached copy: the preference is read here for the initial paint and again in
        // applyKeepOri on each tap.
        refreshKeepOri(DisplayPrefs.keepOrientationForAliveApps(ctx))
        fun applyKeepOri(v: Boolean) {
            // A tap on the already active side returns before any write, so the orientation note
            // and toast stay unchanged.
            if (v == DisplayPrefs.keepOrientationForAliveApps(ctx)) return
            DisplayPrefs.setKeepOrientationForAliveApps(ctx, v)
            refreshKeepOri(v)
            hostToast(if (v) "已开启：断开后仍在运行的应用保留横屏（不重启）"
            else "已关闭：断开时复原全部应用横屏（运行中的应用会重启）")
        }
        keepOriOn.setOnClickListener { applyKeepOri(true) }
        keepOriOff.setOnClickListener { applyKeepOri(false) }

        // 音频采集通道：播放捕获（默认）/ REMOTE_SUBMIX（需 Shizuku）。
        val capProjection = view.findViewById<TextView>(R.id.btnAudioCapProjection)
        val capSubmix = view.findViewById<TextView>(R.id.btnAudioCapSubmix)
        val capNote = view.findViewById<TextView>(R.id.audioCapNote)
        // The parameter is true when REMOTE_SUBMIX is preferred, so the projection button is
        // highlighted on the inverse condition; the note text switches with it.
        fun refreshAudioCap(preferSubmix: Boolean) {
            capProjection.setBackgroundResource(if (!preferSubmix) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            capProjection.setTextColor(if (!preferSubmix) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            capSubmix.setBackgroundResource(if (preferSubmix) R.drawable.bg_segment_sel else R.drawable.bg_segment)
            capSubmix.setTextColor(if (preferSubmix) 0xFFFFFFFF.toInt() else 0xFF8E8E93.toInt())
            capNote.text = if (preferSubmix)
                "REMOTE_SUBMIX：shell 管道直采（需 Shizuku 在场），接管手机媒体路由、手机本地静音；不可用时自动回退播放捕获。下次连接生效。"
            else
                "播放捕获（默认）：走 MediaProjection 投屏授权；无投屏权限时自动回退 REMOTE_SUBMIX。下次连接生效。"
        }
        refreshAudioCap(DisplayPrefs.audioCapturePreferSubmix(ctx))
        fun applyAudioCap(preferSubmix: Boolean) {
            // The check reads the preference directly, as in the keep-orientation option, so there
            // is no local state to keep in sync.
            if (preferSubmix == DisplayPrefs.audioCapturePreferSubmix(ctx)) return
            DisplayPrefs.setAudioCapturePreferSubmix(ctx, preferSubmix)
            refreshAudioCap(preferSubmix)
            hostToast(if (preferSubmix) "音频采集首选：REMOTE_SUBMIX（下次连接生效）" else "音频采集首选：播放捕获（下次连接生效）")
        }
        // The projection button stores false and the submix button stores true; the notes say the
        // choice only applies from the next connection.
        capProjection.setOnClickListener { applyAudioCap(false) }
        capSubmix.setOnClickListener { applyAudioCap(true) }
    }
}
