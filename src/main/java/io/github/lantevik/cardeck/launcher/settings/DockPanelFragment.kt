/*
 * Builds the dock settings panel from three SeekBars, each paired with a TextView label, loaded
 * from DockPrefs and wired to write back to it. Width uses a stepped mapping from bar progress to
 * percent. Scrim and blur use the bar progress as the percent directly. Every listener ignores
 * changes that did not come from the user, so the initial progress values set in onViewCreated
 * neither rewrite preferences nor replace labels.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.DockPrefs

/**
 * Dock 栏设置面板：壁纸暗幕、模糊程度、栏宽。
 *
 * 栏宽在松手后保存并提示一次，下次连接起效；暗幕与模糊拖动时即保存。
 */
class DockPanelFragment : SettingsPanelFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_panel_dock, container, false)

    override fun onViewCreated(view: View) {
        val scrim = view.findViewById<SeekBar>(R.id.dockScrimSeek)
        val scrimValue = view.findViewById<TextView>(R.id.dockScrimValue)
        val blur = view.findViewById<SeekBar>(R.id.dockBlurSeek)
        val blurValue = view.findViewById<TextView>(R.id.dockBlurValue)
        val width = view.findViewById<SeekBar>(R.id.dockWidthSeek)
        val widthValue = view.findViewById<TextView>(R.id.dockWidthValue)

        // 栏宽映射：percent = progress * 5 + 50，初值反向取 (percent - 50) / 5。
        val initialWidth = DockPrefs.widthPercent(requireContext())
        // For example, 80% gives progress 6, and 6 * 5 + 50 maps back to 80. A stored width off
        // the 5% grid is truncated: 83 gives progress 6 and is labelled 83%, but it is saved as 80
        // once the user drags and releases.
        width.setProgress((initialWidth - 50) / 5)
        widthValue.text = "$initialWidth%"
        width.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips programmatic changes such as the setProgress above, so only user drags
                // relabel the bar.
                if (!fromUser) return
                widthValue.text = "${progress * 5 + 50}%"
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Reads the bar's final position instead of tracking a value from
                // onProgressChanged, so the saved percent always matches what the bar shows on
                // release.
                val percent = width.progress * 5 + 50
                DockPrefs.setWidthPercent(requireContext(), percent)
                hostToast("Dock 栏宽度 $percent% 已保存，下次连接起效")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
        })

        // Progress is stored as the opacity percent unchanged, so the bar's range in the layout is
        // the range that can be saved.
        scrim.progress = DockPrefs.scrimOpacity(requireContext())
        scrimValue.text = "${scrim.progress}%"
        scrim.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // A save happens on every user step, so one drag issues many apply() writes.
                // Programmatic sets are skipped.
                if (!fromUser) return
                scrimValue.text = "$progress%"
                DockPrefs.setScrimOpacity(requireContext(), progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // Uses the same direct mapping and save-while-dragging scheme as the scrim bar.
        blur.progress = DockPrefs.blur(requireContext())
        blurValue.text = "${blur.progress}%"
        blur.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!fromUser) return
                blurValue.text = "$progress%"
                DockPrefs.setBlur(requireContext(), progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }
}
