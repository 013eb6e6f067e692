/*
 * Turns the app list into rows: desktop apps come under one header, then the rest are grouped by
 * index letter in the order the letters first appear. setupIndexBar makes one clickable letter per
 * letter_ header and rebuilds them on every adapter change.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.DesktopApps
import io.github.lantevik.cardeck.launcher.VirtualLauncher

/**
 * App 行列表构建 + 共享 UI 构建器（字母索引条 + 分组标题）。
 */
object SettingsRows {

    /** 构建排序/分组后的 App 行列表：先展示「在桌面的应用」，再按首字母分组的「不在桌面的应用」。 */
    fun build(context: Context, apps: List<VirtualLauncher.AppEntry>): List<SettingsRow> {
        // selected holds flattened component strings. Each app lands in exactly one of the two
        // filtered lists, keeping input order.
        val selected = DesktopApps.selected(context, apps)
        val selectedApps = apps.filter { selected.contains(it.component.flattenToString()) }
        val unselectedApps = apps.filter { !selected.contains(it.component.flattenToString()) }
        val rows = ArrayList<SettingsRow>(apps.size * 2)
        // An empty section gets no header. The keys "on" and "off" lack the letter_ prefix, so
        // they never show in the index bar.
        if (selectedApps.isNotEmpty()) {
            rows.add(SettingsRow.Header("在桌面的应用（${selectedApps.size}）", "on"))
            rows.addAll(selectedApps.map { SettingsRow.App(it) })
        }
        if (unselectedApps.isNotEmpty()) {
            rows.add(SettingsRow.Header("不在桌面的应用（${unselectedApps.size}）", "off"))
            rows.addAll(letterRows(unselectedApps))
        }
        return rows
    }

    /** 把未选中的 App 按首字母分组，每组一个 Header + App 行。 */
    private fun letterRows(group: List<VirtualLauncher.AppEntry>): List<SettingsRow> {
        // Insertion order is kept and nothing is sorted. If indexLetterOf gives B, A, B for three
        // apps, the rows are the B header, two apps, the A header, one app.
        val byLetter = LinkedHashMap<String, MutableList<VirtualLauncher.AppEntry>>()
        for (e in group) {
            val l = VirtualLauncher.indexLetterOf(e.label)
            byLetter.getOrPut(l) { mutableListOf() }.add(e)
        }
        val rows = ArrayList<SettingsRow>(group.size + byLetter.size)
        for ((letter, items) in byLetter) {
            // The letter_ key prefix is what setupIndexBar looks for and jumps to.
            rows.add(SettingsRow.Header(letter, "letter_$letter"))
            rows.addAll(items.map { SettingsRow.App(it) })
        }
        return rows
    }

    /** 构建右侧字母索引条：点击 → 滚动到对应分组首项。 */
    fun setupIndexBar(
        fragment: Fragment,
        bar: LinearLayout,
        list: RecyclerView,
        rowsProvider: () -> List<SettingsRow>
    ) {
        // Converts the 1.5 dp vertical padding to pixels, for example 3 px at density 2.
        val density = fragment.resources.displayMetrics.density
        fun rebuild() {
            // Cleared first so that repeated rebuilds don't stack duplicate letters.
            bar.removeAllViews()
            val headers = rowsProvider().filterIsInstance<SettingsRow.Header>()
            // toSet drops repeats while keeping first-seen order.
            val letters = headers.mapNotNull { h ->
                if (h.key.startsWith("letter_")) h.key.removePrefix("letter_") else null
            }.toSet()
            for (letter in letters) {
                val tv = TextView(fragment.requireContext()).apply {
                    text = letter
                    textSize = 9f
                    setTextColor(0xFF8E8E93.toInt())
                    setPadding(0, (1.5f * density).toInt(), 0, (1.5f * density).toInt())
                    setOnClickListener {
                        // Rows are read again at click time, so the position matches the current
                        // data.
                        val rows = rowsProvider()
                        val target = rows.indexOfFirst { it is SettingsRow.Header && it.key == "letter_$letter" }
                        // indexOfFirst gives -1 once the letter's header is gone, and then nothing
                        // scrolls.
                        if (target >= 0) {
                            (list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(target, 0)
                        }
                    }
                }
                bar.addView(tv)
            }
        }
        rebuild()
        // The adapter must already be set, as setupAppList does. Otherwise no observer is
        // registered and the bar stays as first built.
        list.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = rebuild()
            override fun onItemRangeChanged(p: Int, c: Int) = rebuild()
            override fun onItemRangeInserted(p: Int, c: Int) = rebuild()
            override fun onItemRangeRemoved(p: Int, c: Int) = rebuild()
            override fun onItemRangeMoved(f: Int, t: Int, c: Int) = rebuild()
        })
    }

    /** 编辑列表里的分组标题行。 */
    class HeaderHolder(val title: TextView) : RecyclerView.ViewHolder(title) {
        fun bind(text: String) { title.text = text }
    }

    /**
     * The layout's root must be a TextView or the cast throws. The view is not attached here,
     * which leaves that to the RecyclerView.
     */
    fun inflateHeader(parent: ViewGroup): TextView =
        LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false) as TextView
}
