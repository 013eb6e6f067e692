/*
 * Runs the settings screen in one of two layouts, chosen at creation from the screen size in dp.
 * Both layouts show each menu as a fragment in the shared settingsContainer. Wide mode ties fixed
 * sidebar rows to menu ids and restyles them on every selection. Narrow mode lists
 * SettingsMenus.ALL in a RecyclerView and swaps that list for a detail pane. currentMenu is the
 * shared state that back handling and saved state read, and the static current field lets other
 * code reach the live instance.
 */
package io.github.lantevik.cardeck.launcher

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.settings.DashboardPanelFragment
import io.github.lantevik.cardeck.launcher.settings.DesktopPanelFragment
import io.github.lantevik.cardeck.launcher.settings.DisplayPanelFragment
import io.github.lantevik.cardeck.launcher.settings.DockPanelFragment
import io.github.lantevik.cardeck.launcher.settings.MiscPanelFragment
import io.github.lantevik.cardeck.launcher.settings.SettingsMenus
import io.github.lantevik.cardeck.launcher.settings.SettingsToastHost

/**
 * Settings screen.
 *
 * Two layouts, picked from the current screen width/height in dp:
 * - wide -> a left sidebar of menus + a content area
 * - narrow -> a full-width list that drills into one menu, with a back button
 *
 * Each menu is a fragment in one shared container, so both layouts render identical panels.
 * Toasts push into a view owned by the visible layout via [SettingsToastHost].
 */
class SettingsActivity : AppCompatActivity(), SettingsToastHost {

    /**
     * Pairs a sidebar row with the menu id passed to SettingsMenus.createFragment; collectMenus
     * fills the list in wide mode only.
     */
    private data class MenuEntry(val view: LinearLayout, val menuId: Int)
    private val menus = mutableListOf<MenuEntry>()
    /**
     * -1 means nothing is selected. In narrow mode that is the list view, and in wide mode it
     * makes the next showMenu call always replace the fragment.
     */
    private var currentMenu = -1
    private var isWide = false
    /**
     * Toast target found in whichever layout was inflated; showToast returns early while it is
     * still null.
     */
    private var toastView: TextView? = null
    /**
     * The fade-out posted by the last showToast, kept so the next toast can remove it before it
     * runs.
     */
    private var toastFadeOut: Runnable? = null

    companion object {
        /**
         * Bundle keys: the layout choice, and the narrow detail that was open.
         */
        const val KEY_WIDE = "wide"
        const val KEY_MENU = "menu"

        /** Smallest content area treated as a sidebar layout. Below this, list->detail. */
        const val WIDE_MIN_WIDTH_DP = 600
        const val WIDE_MIN_HEIGHT_DP = 400

        /** The live settings instance. */
        @Volatile
        var current: SettingsActivity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this
        val conf = resources.configuration
        // Both limits must hold. For example, 800x480 dp is wide, while 800x360 dp and 540x900 dp
        // are narrow.
        isWide = conf.screenWidthDp >= WIDE_MIN_WIDTH_DP && conf.screenHeightDp >= WIDE_MIN_HEIGHT_DP
        // A saved choice overrides the recomputed one, so a recreate keeps the layout that was in
        // use before it.
        savedInstanceState?.let { isWide = it.getBoolean(KEY_WIDE, isWide) }
        if (isWide) {
            setupWide()
            // On first launch menu 0 opens. After a recreate the fragment manager has already put
            // the old panel back, so only the sidebar state is derived again from it.
            if (savedInstanceState == null) showMenu(0) else restoreCurrentMenu()
        } else {
            setupNarrow(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_WIDE, isWide)
        // Only narrow mode stores the menu id; wide mode recovers it from the restored fragment in
        // restoreCurrentMenu.
        if (!isWide) outState.putInt(KEY_MENU, currentMenu)
    }

    override fun onDestroy() {
        // Identity check, so an older instance destroyed after a newer one's onCreate does not
        // clear the newer reference.
        if (current === this) current = null
        super.onDestroy()
    }

    /* ====================== Wide (sidebar) layout ====================== */

    private fun setupWide() {
        setContentView(R.layout.activity_settings)
        toastView = findViewById(R.id.settingsToast)
        // Here btnBack is a TextView; the narrow layout's btnBack is an ImageView, and both close
        // the screen.
        findViewById<TextView>(R.id.btnBack).setOnClickListener { close() }
        collectMenus()
    }

    /**
     * Sidebar views map to menu ids 0, 3, 4, 5 and 6. restoreCurrentMenu maps panel types back to
     * the same numbers, so the two lists must change together.
     */
    private fun collectMenus() {
        listOf(
            R.id.menuDesktopApps to 0,
            R.id.menuDock to 3,
            R.id.menuDefaultMap to 4,
            R.id.menuDisplay to 5,
            R.id.menuMisc to 6
        ).forEach { (resId, id) ->
            menus.add(MenuEntry(findViewById(resId), id))
        }
        menus.forEach { entry -> entry.view.setOnClickListener { showMenu(entry.menuId) } }
    }

    private fun showMenu(id: Int) {
        // Selecting the menu that is already open only restyles the sidebar and keeps the existing
        // fragment.
        if (id == currentMenu) {
            applyMenuStyle(id)
            return
        }
        currentMenu = id
        applyMenuStyle(id)
        replaceContainer(SettingsMenus.createFragment(id))
    }

    /** Recreated wide: re-bind the sidebar style to whatever panel survived the recreate. */
    private fun restoreCurrentMenu() {
        // Clearing currentMenu makes the next showMenu skip its same-id shortcut. It therefore
        // restyles the sidebar and also replaces the restored panel with a new fragment for that
        // id.
        currentMenu = -1
        val f = supportFragmentManager.findFragmentById(R.id.settingsContainer)
        // An empty container or an unlisted panel type falls back to menu 0.
        val id = when (f) {
            is DesktopPanelFragment -> 0
            is DockPanelFragment -> 3
            is DashboardPanelFragment -> 4
            is DisplayPanelFragment -> 5
            is MiscPanelFragment -> 6
            else -> 0
        }
        showMenu(id)
    }

    private fun applyMenuStyle(selectedId: Int) {
        // Unselected items get the theme's ripple; null if it can't be resolved.
        val ripple: Drawable? = runCatching {
            val tv = TypedValue()
            // resolveAttribute fills tv.resourceId; if resolving or loading fails, runCatching
            // yields null and unselected rows get no background.
            theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
            getDrawable(tv.resourceId)
        }.getOrNull()
        // The selected row gets bg_menu_item and the others get the ripple. Every direct TextView
        // child is recoloured and bolded to match; other children are left alone.
        menus.forEach { entry ->
            val selected = entry.menuId == selectedId
            entry.view.background = if (selected) getDrawable(R.drawable.bg_menu_item)
            else ripple
            for (i in 0 until entry.view.childCount) {
                val child = entry.view.getChildAt(i)
                if (child is TextView) {
                    child.setTextColor(if (selected) 0xFFF5F5F7.toInt() else 0xFF8E8E93.toInt())
                    child.paint.isFakeBoldText = selected
                }
            }
        }
    }

    /* ====================== Narrow (list -> detail) layout ====================== */

    private fun setupNarrow(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_settings_narrow)
        toastView = findViewById(R.id.settingsToast)
        // btnBack leaves settings, and btnBackDetail returns from a detail to the list.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { close() }
        findViewById<ImageView>(R.id.btnBackDetail).setOnClickListener { backToList() }
        findViewById<RecyclerView>(R.id.menuList).apply {
            layoutManager = LinearLayoutManager(this@SettingsActivity)
            adapter = MenuAdapter()
        }
        // A saved -1 (the list was showing) keeps the list; any other id opens that menu's detail
        // again.
        savedInstanceState?.getInt(KEY_MENU, -1)?.let {
            if (it >= 0) showDetail(it)
        }
    }

    private fun showDetail(menuId: Int) {
        currentMenu = menuId
        // The title, both pane visibilities and the container fragment switch together; backToList
        // reverses all of them.
        findViewById<TextView>(R.id.contentTitle).setText(SettingsMenus.titleOf(menuId))
        findViewById<View>(R.id.narrowList).visibility = View.GONE
        findViewById<View>(R.id.narrowDetail).visibility = View.VISIBLE
        replaceContainer(SettingsMenus.createFragment(menuId))
    }

    private fun backToList() {
        currentMenu = -1
        findViewById<View>(R.id.narrowDetail).visibility = View.GONE
        findViewById<View>(R.id.narrowList).visibility = View.VISIBLE
        // The panel is removed so the hidden detail pane holds no fragment; the next showDetail
        // adds a new one.
        supportFragmentManager.findFragmentById(R.id.settingsContainer)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    private fun replaceContainer(fragment: Fragment) {
        // replace drops whatever fragment the container holds, so only one panel exists at a time.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settingsContainer, fragment)
            .commit()
    }

    private inner class MenuAdapter : RecyclerView.Adapter<MenuHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder =
            MenuHolder(layoutInflater.inflate(R.layout.item_phone_settings_menu, parent, false))

        override fun getItemCount(): Int = SettingsMenus.ALL.size

        override fun onBindViewHolder(holder: MenuHolder, position: Int) {
            // Position indexes SettingsMenus.ALL directly, and a click opens the detail for
            // item.id, not for the position.
            val item = SettingsMenus.ALL[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.setText(item.title)
            holder.desc.setText(item.desc)
            holder.itemView.setOnClickListener { showDetail(item.id) }
        }
    }

    private class MenuHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.menuIcon)
        val title: TextView = view.findViewById(R.id.menuTitle)
        val desc: TextView = view.findViewById(R.id.menuDesc)
    }

    /* ====================== Navigation + toast ====================== */

    private fun close() = finish()

    /**
     * In wide mode currentMenu always holds a menu id, so the isWide check is what makes back
     * close settings there.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Narrow layout: back from the detail returns to the menu list, not out of settings.
        if (!isWide && currentMenu >= 0) backToList() else close()
    }

    override fun showToast(text: String) {
        // Before setup has found the toast view, the text is dropped.
        val tv = toastView ?: return
        tv.text = text
        // Cancel any running fade and the last toast's pending fade-out, so a new toast restarts
        // from invisible and holds its full time.
        tv.animate().cancel()
        toastFadeOut?.let { tv.removeCallbacks(it) }
        tv.alpha = 0f
        // Fades in over 160 ms, and only then posts the 220 ms fade-out 1250 ms later, so each
        // toast stays fully visible for about 1.25 s.
        tv.animate().alpha(1f).setDuration(160).withEndAction {
            // The runnable is stored in toastFadeOut as it is posted, so a newer toast can cancel
            // it.
            tv.postDelayed(Runnable { tv.animate().alpha(0f).setDuration(220).start() }
                .also { toastFadeOut = it }, 1250)
        }.start()
    }
}
