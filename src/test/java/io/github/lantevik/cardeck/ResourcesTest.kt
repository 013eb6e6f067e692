/*
 * Checks that the app's layouts and resources match what its code relies on. table maps each
 * layout to the view classes the code casts to and the ids it looks up as each class. One test
 * inflates every layout and checks each id against its class, another checks nesting, starting
 * visibility, backgrounds and seek ranges. The last two compare selected resource ids with the
 * values resolved by name at run time and decode two bundled assets.
 */
package io.github.lantevik.cardeck

import android.graphics.BitmapFactory
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import io.github.lantevik.cardeck.ui.SignalWavesView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.reflect.KClass

/**
 * Runs under Robolectric so layouts inflate with real Android resources on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Wrapping the application in the app theme lets theme attributes used by the layouts resolve
     * during inflation.
     */
    private val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_CarPlaySender)

    /**
     * The FrameLayout parent only supplies layout params; with attachToRoot false the layout's own
     * root view is returned.
     */
    private fun inflate(layout: Int): View = LayoutInflater.from(ctx).inflate(layout, FrameLayout(ctx), false)

    /**
     * Turns the vararg IntArray into a List so it fits the table's value type.
     */
    private fun ids(vararg id: Int) = id.toList()

    /** Per layout: the class each looked-up view is cast to, and the ids the code looks up as that class. */
    private val table: Map<Int, Map<out KClass<out View>, List<Int>>> = mapOf(
        R.layout.activity_main to mapOf(
            TextView::class to ids(R.id.appVersionFooter, R.id.deviceSubtitle, R.id.shizukuChip, R.id.shizukuDesc,
                R.id.shizukuBadge, R.id.hubCaption, R.id.heroStateText, R.id.btnResidualCleanup, R.id.heroSubline,
                R.id.heroStats, R.id.ctaLabel, R.id.audioTag, R.id.readyCount, R.id.ssidValue, R.id.btDesc, R.id.btBadge,
                R.id.btnPickTarget, R.id.audioDesc, R.id.shellStateText, R.id.snackbar, R.id.btnWifi),
            SignalWavesView::class to ids(R.id.signalWaves),
            FrameLayout::class to ids(R.id.hubPlate, R.id.contentArea),
            ImageView::class to ids(R.id.hubCar, R.id.ctaIcon, R.id.advChevron, R.id.logChevron, R.id.btnLogBottom,
                R.id.btnClearLog, R.id.btnCopyLog, R.id.btnExportLog),
            View::class to ids(R.id.heroProgress, R.id.rowAudio, R.id.advBody, R.id.advHeader, R.id.btnShellRefresh,
                R.id.btnShellReset, R.id.logBody, R.id.logHeader, R.id.heroWaveFrame),
            LinearLayout::class to ids(R.id.ctaButton, R.id.contentRow, R.id.heroCard, R.id.detailColumn, R.id.btnDisclaimer,
                R.id.btnBridgeSetup, R.id.rowShizuku, R.id.rowDim, R.id.btnCarSettings),
            SwitchCompat::class to ids(R.id.switchAudio, R.id.switchLog),
            RecyclerView::class to ids(R.id.logList),
            ScrollView::class to ids(R.id.mainScroll),
        ),
        R.layout.dialog_target_picker to mapOf(
            TextView::class to ids(R.id.btnCancelPicker, R.id.btnRescan, R.id.bondedEmpty, R.id.scanStatus),
            LinearLayout::class to ids(R.id.bondedList, R.id.autoRowContainer, R.id.scannedList),
            ScrollView::class to ids(R.id.pickerScroll),
        ),
        R.layout.item_target_device to mapOf(
            TextView::class to ids(R.id.devName, R.id.devAddr, R.id.devAction),
            ImageView::class to ids(R.id.devIcon),
        ),
        R.layout.dialog_message to mapOf(
            TextView::class to ids(R.id.msgTitle, R.id.msgBody),
            ScrollView::class to ids(R.id.msgScroll),
            LinearLayout::class to ids(R.id.msgActions),
        ),
        R.layout.dialog_disclaimer to mapOf(
            TextView::class to ids(R.id.disclaimerSubtitle, R.id.disclaimerBlockHint, R.id.btnDecline, R.id.btnAccept),
            ScrollView::class to ids(R.id.disclaimerScroll),
            LinearLayout::class to ids(R.id.disclaimerSections),
        ),
        R.layout.activity_grid to mapOf(
            ViewPager2::class to ids(R.id.gridPager),
            LinearLayout::class to ids(R.id.dotsRow),
        ),
        R.layout.item_grid_page to mapOf(),
        R.layout.item_app_cell to mapOf(
            ImageView::class to ids(R.id.cellIcon),
            TextView::class to ids(R.id.cellLabel),
        ),
        R.layout.view_dashboard to mapOf(
            View::class to ids(R.id.dashScrim),
            ImageView::class to ids(R.id.dashWallpaper, R.id.dashPlayPause, R.id.dashCover, R.id.dashPrev, R.id.dashNext),
            TextView::class to ids(R.id.dashMediaTitle, R.id.dashMediaArtist, R.id.dashMediaTime),
            ProgressBar::class to ids(R.id.dashMediaProgress),
        ),
        R.layout.activity_settings to mapOf(
            TextView::class to ids(R.id.settingsToast, R.id.btnBack),
            LinearLayout::class to ids(R.id.menuDesktopApps, R.id.menuDock, R.id.menuDefaultMap, R.id.menuDisplay, R.id.menuMisc),
            ViewGroup::class to ids(R.id.settingsContainer),
        ),
        R.layout.activity_settings_narrow to mapOf(
            TextView::class to ids(R.id.settingsToast, R.id.contentTitle),
            ImageView::class to ids(R.id.btnBack, R.id.btnBackDetail),
            RecyclerView::class to ids(R.id.menuList),
            View::class to ids(R.id.narrowList, R.id.narrowDetail),
            ViewGroup::class to ids(R.id.settingsContainer),
        ),
        R.layout.item_phone_settings_menu to mapOf(
            ImageView::class to ids(R.id.menuIcon),
            TextView::class to ids(R.id.menuTitle, R.id.menuDesc),
        ),
        R.layout.fragment_panel_desktop to mapOf(
            TextView::class to ids(R.id.settingsCount, R.id.listLoading, R.id.oriUnsupportedBanner, R.id.oriHeaderLabel,
                R.id.oriOrphanBanner),
            RecyclerView::class to ids(R.id.appList),
            LinearLayout::class to ids(R.id.appListIndex),
        ),
        R.layout.item_app_manage to mapOf(
            ImageView::class to ids(R.id.manageIcon, R.id.manageOriCheck, R.id.manageDesktopCheck),
            TextView::class to ids(R.id.manageName, R.id.manageHint),
        ),
        R.layout.item_section_header to mapOf(),
        R.layout.fragment_panel_display to mapOf(
            SeekBar::class to ids(R.id.displayScaleSeek),
            TextView::class to ids(R.id.displayScaleValue, R.id.displayScaleNote, R.id.btnFps30, R.id.btnFps60,
                R.id.btnWallpaperPick, R.id.btnWallpaperReset, R.id.btnAlwaysOnOn, R.id.btnAlwaysOnOff,
                R.id.btnScreenOffOn, R.id.btnScreenOffOff),
            LinearLayout::class to ids(R.id.baselineSection),
        ),
        R.layout.fragment_panel_dock to mapOf(
            SeekBar::class to ids(R.id.dockScrimSeek, R.id.dockBlurSeek, R.id.dockWidthSeek),
            TextView::class to ids(R.id.dockScrimValue, R.id.dockBlurValue, R.id.dockWidthValue),
        ),
        R.layout.fragment_panel_map to mapOf(
            LinearLayout::class to ids(R.id.mapOptions, R.id.cardOptions),
            TextView::class to ids(R.id.btnRatioFree, R.id.btnRatioFixed, R.id.ratioValue, R.id.ratioNote,
                R.id.btnTapFullYes, R.id.btnTapFullNo),
            View::class to ids(R.id.ratioSeekRow),
            SeekBar::class to ids(R.id.ratioSeek),
        ),
        R.layout.item_map_option to mapOf(
            ImageView::class to ids(R.id.mapOptionIcon, R.id.mapOptionRadio),
            TextView::class to ids(R.id.mapOptionName),
        ),
        R.layout.fragment_panel_misc to mapOf(
            TextView::class to ids(R.id.btnAutoConnectOn, R.id.btnAutoConnectOff, R.id.btnHidRawOn, R.id.btnHidRawOff,
                R.id.btnTouchFullOn, R.id.btnTouchFullOff, R.id.btnAudioReclaimOn, R.id.btnAudioReclaimOff,
                R.id.btnKeepDisplaysOn, R.id.btnKeepDisplaysOff, R.id.btnKeepOriOn, R.id.btnKeepOriOff,
                R.id.btnAudioCapProjection, R.id.btnAudioCapSubmix, R.id.retentionRetriesLabel,
                R.id.retentionRetriesValue, R.id.retentionNote, R.id.keepOriNote, R.id.audioCapNote),
            SeekBar::class to ids(R.id.retentionRetriesSeek),
        ),
    ) + listOf(R.layout.activity_dock_bar, R.layout.activity_dock_sidebar).associateWith {
        // Both dock layouts get the same expectations; associateWith builds their entries, and +
        // adds them to the map above.
        mapOf(
            TextView::class to ids(R.id.dockClock, R.id.dockBatteryText),
            View::class to ids(R.id.dockBatteryBar, R.id.dockScrim, R.id.dockBatteryFill),
            LinearLayout::class to ids(R.id.dockApps),
            ImageView::class to ids(R.id.dockWallpaper, R.id.dockHome),
        )
    }

    @Test
    fun everyLayoutInflatesWithTheViewsItsCodeLooksUp() {
        // 20 layouts in the literal plus the 2 dock layouts; the count catches a layout dropped
        // from the table, or two entries merged because one key was written twice.
        assertEquals(22, table.size)
        for ((layout, views) in table) {
            val root = inflate(layout)
            for ((cls, idList) in views) for (id in idList) {
                // A missing id gives null, and isInstance(null) is false, so an absent view fails
                // as surely as one of the wrong class.
                val v = root.findViewById<View>(id)
                // The failure message names the layout and the id by entry name and shows the view
                // found, or null.
                assertTrue("${ctx.resources.getResourceEntryName(layout)}/${ctx.resources.getResourceEntryName(id)}: $v",
                    cls.isInstance(v))
            }
        }
    }

    @Test
    fun layoutsNestAndStartTheWayTheCodeExpects() {
        val main = inflate(R.layout.activity_main)
        val row = main.findViewById<LinearLayout>(R.id.contentRow)
        // the landscape move takes heroCard out of contentRow's first slot and puts it back there
        assertSame(main.findViewById(R.id.heroCard), row.getChildAt(0))
        assertSame(row, main.findViewById<View>(R.id.detailColumn).parent)
        assertSame(main.findViewById(R.id.contentArea), main.findViewById<View>(R.id.mainScroll).parent)
        // These views start hidden, so the code has to show them when needed.
        for (id in ids(R.id.btnResidualCleanup, R.id.advBody, R.id.logBody, R.id.snackbar, R.id.btnBridgeSetup))
            assertEquals(View.GONE, main.findViewById<View>(id).visibility)
        for (id in ids(R.id.hubPlate, R.id.shizukuBadge, R.id.btBadge))
            // These views need a background set in XML.
            assertTrue(main.findViewById<View>(id).background != null)
        // Index 0 of compoundDrawablesRelative is the start drawable.
        assertTrue(main.findViewById<TextView>(R.id.shizukuChip).compoundDrawablesRelative[0] != null)

        // scanStatus must lie inside the picker scroll's child, which the scroll-into-view walks up to
        val picker = inflate(R.layout.dialog_target_picker)
        var p = picker.findViewById<View>(R.id.scanStatus).parent
        // Climbs from scanStatus's parent until it reaches the scroll's single child. If
        // scanStatus lay outside it, the walk would run off the top, and the cast or the null
        // parent would fail the test.
        while (p !== picker.findViewById<ScrollView>(R.id.pickerScroll).getChildAt(0)) p = (p as View).parent
        assertEquals(View.GONE, picker.findViewById<View>(R.id.scanStatus).visibility)

        // These two layouts are inflated straight as their root type, so the root itself must be a
        // GridLayout or a TextView.
        assertTrue(inflate(R.layout.item_grid_page) is GridLayout)
        assertTrue(inflate(R.layout.item_section_header) is TextView)
        assertTrue(inflate(R.layout.item_app_cell).findViewById<View>(R.id.cellIcon).parent is LinearLayout)
        assertTrue(inflate(R.layout.activity_dock_bar).findViewById<View>(R.id.dockBatteryFill).parent is FrameLayout)
        assertTrue(inflate(R.layout.activity_dock_sidebar).findViewById<View>(R.id.dockWallpaper).parent is FrameLayout)
        assertEquals(View.GONE, inflate(R.layout.activity_settings_narrow).findViewById<View>(R.id.narrowDetail).visibility)
        // The settings toast starts fully transparent.
        assertEquals(0f, inflate(R.layout.activity_settings).findViewById<View>(R.id.settingsToast).alpha)
        val desktop = inflate(R.layout.fragment_panel_desktop)
        // The desktop panel starts showing its loading text with the orphan banner hidden.
        assertEquals(View.VISIBLE, desktop.findViewById<View>(R.id.listLoading).visibility)
        assertEquals(View.GONE, desktop.findViewById<View>(R.id.oriOrphanBanner).visibility)
        // seek ranges the panels map progress from
        assertEquals(26, inflate(R.layout.fragment_panel_display).findViewById<SeekBar>(R.id.displayScaleSeek).max)
        assertEquals(10, inflate(R.layout.fragment_panel_dock).findViewById<SeekBar>(R.id.dockWidthSeek).max)
        assertEquals(60, inflate(R.layout.fragment_panel_map).findViewById<SeekBar>(R.id.ratioSeek).max)
        assertEquals(9, inflate(R.layout.fragment_panel_misc).findViewById<SeekBar>(R.id.retentionRetriesSeek).max)
        assertEquals(1000, inflate(R.layout.view_dashboard).findViewById<ProgressBar>(R.id.dashMediaProgress).max)
    }

    @Test
    fun idsAtRunTimeKeepTheCommittedValues() {
        val res = ctx.resources
        val pkg = ctx.packageName
        val sample = listOf(
            Triple("layout", "activity_main", R.layout.activity_main),
            Triple("layout", "view_dashboard", R.layout.view_dashboard),
            Triple("id", "heroCard", R.id.heroCard),
            Triple("id", "touchFullNote", R.id.touchFullNote),
            Triple("drawable", "bg_cta_fill", R.drawable.bg_cta_fill),
            Triple("drawable", "sw_track_on", R.drawable.sw_track_on),
            Triple("color", "m3_primary", R.color.m3_primary),
            Triple("string", "car_settings", R.string.car_settings),
            Triple("style", "Theme.CarPlaySender.SilentTranslucent", R.style.Theme_CarPlaySender_SilentTranslucent),
            Triple("mipmap", "ic_launcher", R.mipmap.ic_launcher),
            Triple("attr", "layoutManager", androidx.recyclerview.R.attr.layoutManager),
            Triple("dimen", "fastscroll_margin", androidx.recyclerview.R.dimen.fastscroll_margin),
            Triple("id", "item_touch_helper_previous_elevation", androidx.recyclerview.R.id.item_touch_helper_previous_elevation),
        )
        // Each compiled constant from R must equal the id found by type and name in the app
        // package, the recyclerview library's resources included.
        for ((type, name, committed) in sample)
            assertEquals("$type/$name", committed, res.getIdentifier(name, type, pkg))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun assetsDecode() {
        val assets = ctx.assets
        // use closes the asset stream once it is decoded.
        val sheet = assets.open("connecting_anim_sheet.webp").use { BitmapFactory.decodeStream(it) }
        // 6 columns by 5 rows of square frames
        assertEquals(sheet.width / 6, sheet.height / 5)
        val wallpaper = assets.open("wallpaper_default.jpg").use { BitmapFactory.decodeStream(it) }
        // Only checks that the default wallpaper decodes to a non-empty image.
        assertTrue(wallpaper.width > 0)
    }
}
