/*
 * Defines the settings home menu as one ordered list of items keyed by integer id. Each id maps to
 * a title and to a freshly built panel fragment. The home screen renders ALL in list order and
 * passes the chosen id to titleOf and createFragment.
 */
package io.github.lantevik.cardeck.launcher.settings

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import io.github.lantevik.cardeck.R

/**
 * 设置主页菜单的中心定义：主页列出各分类入口，点项进子页面时标题复用同一来源，
 * 保证主页与子页标题一致。
 */
object SettingsMenus {
    /** 菜单项编号。与 [createFragment] when 分支对应。 */
    const val DESKTOP = 0
    /**
     * Ids need not be contiguous or in list order, but they must be unique, because titleOf
     * returns the first item whose id matches.
     */
    const val DOCK = 3
    const val DISPLAY = 5
    const val MISC = 6

    /** 仪表盘菜单项编号。 */
    const val DEFAULT_MAP = 4

    /**
     * 主页 "分类入口" 定义项。
     * @param id 用来与 [titleOf]/[createFragment] 路由相互引用。
     * @param title 列表标签，同时做子面板标题。
     * @param desc 选项说明。
     * @param iconRes 图标。
     */
    data class Item(val id: Int, val title: String, val desc: String, @DrawableRes val iconRes: Int)

    /**
     * List order is display order, not id order: DEFAULT_MAP (4) sits between DOCK (3) and DISPLAY
     * (5).
     */
    val ALL: List<Item> = listOf(
        Item(DESKTOP, "管理桌面应用", "勾选显示到车机桌面，并可单独开启应用横屏", R.drawable.ic_menu_grid),
        Item(
            id = DOCK, title = "dock 栏设置", desc = "壁纸暗幕透明度与模糊程度",
            iconRes = R.drawable.ic_menu_dock
        ),
        Item(
            id = DEFAULT_MAP, title = "仪表盘", desc = "仪表盘地图与右侧卡片",
            iconRes = R.drawable.ic_menu_map
        ),
        Item(DISPLAY, "显示", "流分辨率、帧率与虚拟屏密度", R.drawable.ic_menu_display),
        Item(MISC, "杂项设置", "自动连接、触摸节流与调试日志开关", R.drawable.ic_app_settings),
    )

    /** 子面板标题，复用主页标题。
     *  id 未命中 [ALL] 时抛 NoSuchElementException。 */
    fun titleOf(id: Int): String =
        ALL.first { it.id == id }.title

    /** 每次返回一份新的子面板 Fragment，不缓存；未知编号落到仪表盘面板。 */
    fun createFragment(id: Int): Fragment = when (id) {
        DESKTOP -> DesktopPanelFragment()
        DOCK -> DockPanelFragment()
        DISPLAY -> DisplayPanelFragment()
        // DEFAULT_MAP has no branch of its own and reaches the dashboard panel through else, as
        // does any id missing from ALL.
        MISC -> MiscPanelFragment()
        else -> DashboardPanelFragment()
    }
}
