/*
 * Builds the dashboard settings panel. It has four sections: the map app for the left card, the
 * right card (music or a fixed app), how the split ratio is controlled, and whether tapping the
 * map card goes full screen. Each section reads its current state from a prefs object, and user
 * actions write the new value back before telling VirtualLauncher so the live dashboard can
 * follow. Map rows keep a redraw closure in their view tag, and refreshAll runs every one of them
 * after each change. The right-card rows share the refreshCardRows closure. Both app pickers share
 * the appPickerActive guard, which enterAppPicker sets and which is cleared when the dialog is
 * dismissed or there is nothing to list.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.AppIcons
import io.github.lantevik.cardeck.launcher.DashCardPrefs
import io.github.lantevik.cardeck.launcher.DashSplitPrefs
import io.github.lantevik.cardeck.launcher.DefaultMapPrefs
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import kotlin.math.roundToInt

/**
 * 仪表盘面板：左侧地图卡片、右侧内置音乐卡或指定应用、
 * 两者占宽比例（固定 20%~80% / 松手生效的自由拖把手）、点击地图卡片是否切全屏。
 */
class DashboardPanelFragment : SettingsPanelFragment() {

    /** 右侧卡片各行的刷新闭包，切换模式或列表弹窗确认后调它 */
    private var refreshCardRows: (() -> Unit)? = null
    /** 防连点防叠弹窗：只挡重入，不阻塞装载 */
    private var appPickerActive = false

    /**
     * The inflated layout must contain every id the four builders look up: mapOptions, cardOptions
     * and the ratio and tap buttons.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_panel_map, container, false)

    /**
     * This is the one-argument hook from SettingsPanelFragment. Each builder draws its own initial
     * state from prefs, so the sections do not depend on each other's order.
     */
    override fun onViewCreated(view: View) {
        buildMapSection(view.findViewById(R.id.mapOptions))
        buildCardSection(view.findViewById(R.id.cardOptions))
        buildRatioSection(view)
        buildTapSection(view)
    }

    // ---- 卡片比例（固定 20%~80% / 拖把手自由） ----

    private fun buildRatioSection(view: View) {
        // The listeners below capture this context and use it for every pref read and write.
        val ctx = requireContext()
        val btnFree = view.findViewById<TextView>(R.id.btnRatioFree)
        val btnFixed = view.findViewById<TextView>(R.id.btnRatioFixed)
        val seekRow = view.findViewById<View>(R.id.ratioSeekRow)
        val seek = view.findViewById<SeekBar>(R.id.ratioSeek)
        val valText = view.findViewById<TextView>(R.id.ratioValue)
        val note = view.findViewById<TextView>(R.id.ratioNote)

        // Rounded: p * 0.01f + 0.2f lands just below whole percents (0.79999995 for 80%).
        fun pctText(f: Float): String = "${(f * 100).roundToInt()}%"

        // Reads the fixed flag on each call and restyles both segments from it. The seek row is
        // shown only in fixed mode, so free mode hides the bar.
        fun refreshMode() {
            val isFixed = DashSplitPrefs.fixedMode(ctx)
            segmentStyle(!isFixed).let { btnFree.setBackgroundResource(it.first); btnFree.setTextColor(it.second) }
            segmentStyle(isFixed).let { btnFixed.setBackgroundResource(it.first); btnFixed.setTextColor(it.second) }
            seekRow.visibility = if (isFixed) View.VISIBLE else View.GONE
            note.text = if (isFixed) {
                "比例=左侧（地图）卡片占主轴的百分比，范围 20%~80%；拖动中只更新数字，松手才生效（车机立即 resize）。"
            } else {
                "自由模式：在车机仪表盘拖动分屏把手调整比例，松手落定并记住（下次连接沿用）。"
            }
        }

        // Called at build time and again when switching to fixed, so the bar never shows a value
        // left over from before it was hidden.
        fun refreshSeekFromPrefs() {
            val f = DashSplitPrefs.fixedFraction(ctx)
            // 进度 0 对应 20%，每格 1%
            seek.progress = ((f - 0.2f) / 0.01f).roundToInt()
                .coerceIn(0, seek.max)
            // The existing mapping is applied in reverse here. A stored fraction of 0.35 gives
            // (0.35 - 0.2) / 0.01 = 15. coerceIn pins values outside the bar's range to its ends.
            // The label shows the stored fraction itself, not the snapped progress.
            valText.text = pctText(f)
        }

        // Tapping the segment that is already active returns early: no pref write, no apply call
        // and no toast. The pref is written before applyDashSplitMode runs with the same context.
        btnFree.setOnClickListener {
            if (!DashSplitPrefs.fixedMode(ctx)) return@setOnClickListener
            DashSplitPrefs.setFixedMode(ctx, false)
            VirtualLauncher.applyDashSplitMode(ctx)
            refreshMode()
            hostToast("卡片比例：自由（车机侧拖把手调整）")
        }
        // The bar is resynced here too, because the stored fraction may have changed while the row
        // was hidden in free mode.
        btnFixed.setOnClickListener {
            if (DashSplitPrefs.fixedMode(ctx)) return@setOnClickListener
            DashSplitPrefs.setFixedMode(ctx, true)
            VirtualLauncher.applyDashSplitMode(ctx)
            refreshMode(); refreshSeekFromPrefs()
            hostToast("卡片比例：固定（拖动条控制，松手生效）")
        }

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
                // Progress set from code (refreshSeekFromPrefs) is ignored here; that function
                // already sets the label from the stored fraction.
                if (!fromUser) return
                // Updates only the label while dragging. For example, p = 30 gives 30 * 0.01 + 0.2
                // = 0.5, shown as "50%". Nothing is stored until the finger lifts.
                valText.text = pctText(p * 0.01f + 0.2f)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            // On release the fraction is rebuilt from the final progress and passed through
            // clampDashSplitFraction. That clamped value is what gets stored, applied and shown,
            // so the label matches the stored value even if the clamp changed it.
            override fun onStopTrackingTouch(s: SeekBar) {
                val f = VirtualLauncher.clampDashSplitFraction(seek.progress * 0.01f + 0.2f)
                DashSplitPrefs.setFixedFraction(ctx, f)
                VirtualLauncher.applyFixedDashSplitFraction(ctx, f)
                valText.text = pctText(f)
                hostToast("卡片比例 ${pctText(f)} 已生效")
            }
        })

        // Initial draw, done after the listeners are attached. Setting progress here does not
        // touch the label path because fromUser is false.
        refreshMode(); refreshSeekFromPrefs()
    }

    /**
     * Returns a pair of background drawable and text color. The active segment gets the selected
     * background and opaque white text; the inactive one gets the plain background and the second
     * color.
     */
    private fun segmentStyle(active: Boolean): Pair<Int, Int> = if (active) {
        R.drawable.bg_segment_sel to 0xFFFFFFFF.toInt()
    } else {
        R.drawable.bg_segment to 0xFF8E8E93.toInt()
    }

    // ---- 点击地图卡片切全屏地图 ----

    private fun buildTapSection(view: View) {
        val ctx = requireContext()
        val btnYes = view.findViewById<TextView>(R.id.btnTapFullYes)
        val btnNo = view.findViewById<TextView>(R.id.btnTapFullNo)
        // Same two-segment pattern as the ratio buttons, driven by the tapMapCardFullscreen flag.
        fun refresh() {
            val on = DashSplitPrefs.tapMapCardFullscreen(ctx)
            segmentStyle(on).let { btnYes.setBackgroundResource(it.first); btnYes.setTextColor(it.second) }
            segmentStyle(!on).let { btnNo.setBackgroundResource(it.first); btnNo.setTextColor(it.second) }
        }
        // Repeat taps on the active choice are ignored. Otherwise the pref is written, the segment
        // is redrawn and a toast is shown.
        btnYes.setOnClickListener {
            if (DashSplitPrefs.tapMapCardFullscreen(ctx)) return@setOnClickListener
            DashSplitPrefs.setTapMapCardFullscreen(ctx, true); refresh()
            hostToast("点击地图卡片：进入全屏地图")
        }
        btnNo.setOnClickListener {
            if (!DashSplitPrefs.tapMapCardFullscreen(ctx)) return@setOnClickListener
            DashSplitPrefs.setTapMapCardFullscreen(ctx, false); refresh()
            hostToast("点击地图卡片：不切全屏（仅操作卡片内地图）")
        }
        refresh()
    }

    // ---- 地图 ----

    private fun buildMapSection(container: LinearLayout) {
        val ctx = requireContext()
        // Keeps the order of MAP_PACKAGES_PRIORITY and drops any package with no launch intent. If
        // the label lookup throws, the package name is used as the label.
        val candidates = VirtualLauncher.MAP_PACKAGES_PRIORITY.mapNotNull { pkg ->
            ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return@mapNotNull null
            val label = runCatching {
                ctx.packageManager.getApplicationInfo(pkg, 0).loadLabel(ctx.packageManager).toString()
            }.getOrDefault(pkg)
            pkg to label
        }
        // With no candidates only a hint is added. The custom-app row is still built below, so a
        // map app can still be chosen.
        if (candidates.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = "未安装白名单地图应用（高德/百度车机版、高德/百度/腾讯手机版）——可用下方「自定义应用」选任意应用"
                setTextColor(0xFF8E8E93.toInt()); textSize = 13f
            })
        }
        // 现有地图卡片 + 自定义应用，合并单选
        var selected = DefaultMapPrefs.manualPackage(ctx) ?: candidates.firstOrNull()?.first

        // At this point selected is the manually stored package if there is one, otherwise the
        // first candidate. Each row's refresh reads it when the closure runs, so later
        // reassignments show up.
        for ((pkg, label) in candidates) {
            val row = layoutInflater.inflate(R.layout.item_map_option, container, false)
            // Converts 34 dp to pixels. For example, density 2.0 gives 68 px.
            val iconPx = (34 * resources.displayMetrics.density).toInt()
            // If the icon lookup fails, the row keeps whatever icon the layout provides.
            runCatching { ctx.packageManager.getApplicationIcon(pkg) }.getOrNull()?.let { ic ->
                row.findViewById<ImageView>(R.id.mapOptionIcon).setImageBitmap(AppIcons.rounded(ic, iconPx))
            }
            row.findViewById<TextView>(R.id.mapOptionName).text = label
            val radio = row.findViewById<ImageView>(R.id.mapOptionRadio)
            fun refresh() = radio.setImageResource(
                if (pkg == selected) R.drawable.bg_radio_on else R.drawable.bg_radio_off)
            refresh()
            // A click updates the shared selection and the pref, then refreshAll redraws every
            // row. That turns off the previous radio, including the custom row's.
            row.setOnClickListener {
                selected = pkg
                DefaultMapPrefs.set(ctx, pkg)
                refreshAll(container)
                hostToast("默认地图：$label")
            }
            // 注册一个"刷新自己"闭包，refreshAll 遍历各行 tag 统一刷新
            row.tag = { refresh() }
            // Rows are added in priority order, and the custom row is added after them.
            container.addView(row)
        }

        // 自定义应用行：手动指定任意应用作地图卡片
        val customRow = layoutInflater.inflate(R.layout.item_map_option, container, false)
        // A missing or failing drawable leaves the custom row with the layout's default icon.
        runCatching {
            ctx.getDrawable(R.drawable.ic_app_settings)?.let { ic ->
                customRow.findViewById<ImageView>(R.id.mapOptionIcon)
                    .setImageBitmap(AppIcons.rounded(ic, (34 * resources.displayMetrics.density).toInt()))
            }
        }
        val customName = customRow.findViewById<TextView>(R.id.mapOptionName)
        val customRadio = customRow.findViewById<ImageView>(R.id.mapOptionRadio)
        // The custom radio is on only when a manual package is stored and it is not one of
        // MAP_PACKAGES_PRIORITY. This also resets selected from prefs; refreshAll reaches this row
        // last, after the list rows have been drawn.
        fun refreshCustom() {
            val manual = DefaultMapPrefs.manualPackage(ctx)
            val isCustomSelected = manual != null && manual !in VirtualLauncher.MAP_PACKAGES_PRIORITY
            selected = manual ?: candidates.firstOrNull()?.first
            customRadio.setImageResource(
                if (isCustomSelected) R.drawable.bg_radio_on else R.drawable.bg_radio_off)
            // isCustomSelected is true only when manual is non-null, so the non-null assertion
            // holds in this branch.
            customName.text = if (isCustomSelected) "自定义应用（${ctx.appLabel(manual!!)}）"
            else "自定义应用…（选任意应用作地图卡片）"
        }
        refreshCustom()
        // Opens the picker and, on confirm, runs the same steps as a list row: set selected, store
        // the pref, redraw all rows and show a toast.
        customRow.setOnClickListener { showMapAppPicker { pkg -> selected = pkg; DefaultMapPrefs.set(ctx, pkg); refreshAll(container); hostToast("默认地图：${ctx.appLabel(pkg)}") } }
        // 白名单行被点时也要把自定义行的单选点灭：统一刷新
        customRow.tag = { refreshCustom() }
        container.addView(customRow)
    }

    /**
     * Resolves the display label for a package, falling back to the package name if the lookup
     * throws.
     */
    private fun Context.appLabel(pkg: String): String = runCatching {
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrDefault(pkg)

    /** 调用每一行 tag 上登记的刷新闭包 */
    @Suppress("UNCHECKED_CAST")
    private fun refreshAll(container: LinearLayout) {
        // Children whose tag is not a function, such as the no-candidates hint, are skipped by the
        // safe cast.
        for (i in 0 until container.childCount) {
            (container.getChildAt(i).tag as? () -> Unit)?.invoke()
        }
    }

    /** 选任意应用作地图卡片：列表手选（排除右侧卡片正在用的应用）。 */
    private fun showMapAppPicker(onPick: (String) -> Unit) {
        // Returns without doing anything while another picker is loading or open.
        if (!enterAppPicker()) return
        loadApps {
            val ctx = requireContext()
            // Leaves out the package that the right card currently resolves to, so the same app
            // cannot fill both cards.
            val cardPkg = DashCardPrefs.resolve(ctx)?.packageName
            val mapApps = apps.filter { it.component.packageName != cardPkg }
            // No dialog will be shown, so its dismiss listener cannot clear the guard; it is
            // cleared here instead.
            if (mapApps.isEmpty()) { appPickerActive = false; hostToast("没有可选的应用"); return@loadApps }
            val themed = ContextThemeWrapper(ctx, androidx.appcompat.R.style.Theme_AppCompat)
            // Preselects the stored manual package. If that package is not in the list, no radio
            // is lit, and confirming without a tap leaves tempSelected unchanged.
            var tempSelected = DefaultMapPrefs.manualPackage(ctx)
            val list = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL
                val p = (10 * resources.displayMetrics.density).toInt(); setPadding(p, p / 2, p, p) }
            val iconPx = (34 * resources.displayMetrics.density).toInt()
            val radios = mutableListOf<Pair<String, ImageView>>()
            val scroll = ScrollView(themed)
            for (app in mapApps) {
                val pkg = app.component.packageName
                val row = layoutInflater.inflate(R.layout.item_map_option, list, false)
                row.findViewById<ImageView>(R.id.mapOptionIcon).setImageBitmap(AppIcons.rounded(app.icon, iconPx))
                row.findViewById<TextView>(R.id.mapOptionName).text = app.label
                radios += pkg to row.findViewById<ImageView>(R.id.mapOptionRadio)
                row.setOnClickListener { tempSelected = pkg; refreshRadios(radios, tempSelected) }
                list.addView(row)
            }
            refreshRadios(radios, tempSelected)
            scroll.addView(list)
            // Confirm passes tempSelected to onPick only when it is non-null. The guard is cleared
            // on dismiss, which covers confirm, cancel and closing the dialog any other way.
            AlertDialog.Builder(themed)
                .setTitle("选择地图应用").setView(scroll)
                .setPositiveButton("确定") { _, _ -> tempSelected?.let(onPick) }
                .setNegativeButton("取消", null)
                .setOnDismissListener { appPickerActive = false }
                .show()
        }
    }

    /**
     * Lights only the row whose package equals sel. A null sel leaves every radio off.
     */
    private fun refreshRadios(rows: List<Pair<String, ImageView>>, sel: String?) =
        rows.forEach { (p, r) -> r.setImageResource(if (p == sel) R.drawable.bg_radio_on else R.drawable.bg_radio_off) }

    // ---- 右侧卡片：音乐 / 指定应用 ----

    /** 防连点防叠加：不阻塞装载，只挡重入/同帧双击。 */
    private fun enterAppPicker(): Boolean {
        // The check and the set happen together, so a second tap arriving before the first dialog
        // appears is rejected. The loading toast is shown only when there is no cache or the cache
        // is empty.
        if (appPickerActive) return false
        appPickerActive = true
        val hasCache = VirtualLauncher.peekCachedApps()?.isNotEmpty() == true
        if (!hasCache) hostToast("正在加载应用列表…")
        return true
    }

    private fun buildCardSection(container: LinearLayout) {
        val ctx = requireContext()
        // One 34 dp icon size is shared by all three rows and by later redraws through
        // refreshCard.
        val iconPx = (34 * resources.displayMetrics.density).toInt()
        val rowMusic = layoutInflater.inflate(R.layout.item_map_option, container, false).also {
            runCatching {
                ctx.getDrawable(R.drawable.ic_music)?.let { ic ->
                    it.findViewById<ImageView>(R.id.mapOptionIcon).setImageBitmap(AppIcons.rounded(ic, iconPx))
                }
            }
            it.findViewById<TextView>(R.id.mapOptionName).text = "音乐卡片"
        }
        val rowApp = layoutInflater.inflate(R.layout.item_map_option, container, false).also {
            runCatching {
                ctx.getDrawable(R.drawable.ic_app_settings)?.let { ic ->
                    it.findViewById<ImageView>(R.id.mapOptionIcon).setImageBitmap(AppIcons.rounded(ic, iconPx))
                }
            }
            it.findViewById<TextView>(R.id.mapOptionName).text = "指定应用"
        }
        val rowPickApp = layoutInflater.inflate(R.layout.item_map_option, container, false).also {
            // The third row is an entry for picking an app and changing it. INVISIBLE, not GONE,
            // keeps the radio's space so its text lines up with the rows above.
            it.findViewById<ImageView>(R.id.mapOptionRadio).visibility = View.INVISIBLE
        }
        container.addView(rowMusic); container.addView(rowApp); container.addView(rowPickApp)
        // Draws the initial radio state before any click listener is attached.
        refreshCard(ctx, rowMusic, rowApp, rowPickApp, iconPx)

        rowMusic.setOnClickListener {
            // Passes the current pinnedPackage to set together with music mode, not null.
            applyCardMode(ctx, "music", DashCardPrefs.pinnedPackage(ctx), "音乐卡片")
        }
        // If an app already resolves, this switches to app mode with it directly, using its label
        // or its package name. Otherwise the picker opens to choose one.
        rowApp.setOnClickListener {
            val app = DashCardPrefs.resolve(ctx)
            if (app != null) {
                applyCardMode(ctx, "app", app.packageName, runCatching {
                    ctx.packageManager.getApplicationLabel(ctx.packageManager
                        .getApplicationInfo(app.packageName, 0)).toString()
                }.getOrDefault(app.packageName))
            } else showAppPicker()
        }
        // Always opens the picker, even when an app is already pinned, so the app can be changed.
        rowPickApp.setOnClickListener { showAppPicker() }

        // 刷新状态闭包（供应用选择后调用复用）
        refreshCardRows = { refreshCard(ctx, rowMusic, rowApp, rowPickApp, iconPx) }
    }

    /** 应用模式的真实图标：无则 null 让调用处保留原图标。 */
    private fun appIcon(ctx: Context, pkg: String?) =
        pkg?.let { runCatching { ctx.packageManager.getApplicationIcon(it) }.getOrNull() }

    /**
     * The steps shared by the direct row taps: store mode and package, notify VirtualLauncher,
     * redraw the rows, then show a toast.
     */
    private fun applyCardMode(ctx: Context, mode: String, pkg: String?, toastLabel: String) {
        DashCardPrefs.set(ctx, mode, pkg)
        VirtualLauncher.applyDashCardChanged()
        refreshCardRows?.invoke()
        hostToast("右侧卡片：$toastLabel")
    }

    private fun refreshCard(ctx: Context, rowMusic: View, rowApp: View, rowPick: View, iconPx: Int) {
        // The radios follow resolve(), not mode. Music is lit whenever no app resolves, even when
        // mode is "app".
        val app = DashCardPrefs.resolve(ctx)
        val mode = DashCardPrefs.mode(ctx)
        rowMusic.findViewById<ImageView>(R.id.mapOptionRadio)
            .setImageResource(if (app == null) R.drawable.bg_radio_on else R.drawable.bg_radio_off)
        rowApp.findViewById<ImageView>(R.id.mapOptionRadio)
            .setImageResource(if (app != null) R.drawable.bg_radio_on else R.drawable.bg_radio_off)
        // The extra row appears when an app resolves, or in app mode to say the app is gone. It
        // shows that app's icon and label, and tapping it reopens the picker to change the app.
        rowPick.visibility = if (app != null || mode == "app") View.VISIBLE else View.GONE
        // Icon and label come from the resolved app. If the icon lookup fails, the previous icon
        // stays.
        if (app != null) {
            appIcon(ctx, app.packageName)?.let { icon ->
                rowPick.findViewById<ImageView>(R.id.mapOptionIcon)
                    .setImageBitmap(AppIcons.rounded(icon, iconPx))
            }
            rowPick.findViewById<TextView>(R.id.mapOptionName).text = runCatching {
                ctx.packageManager.getApplicationLabel(ctx.packageManager
                    .getApplicationInfo(app.packageName, 0)).toString()
            }.getOrDefault(app.packageName)
        }
        // 应用模式选中但该应用已移除时，名字行提示"不可用（回退音乐）"
        if (mode == "app" && app == null) {
            // Covers app mode with nothing resolving. The row stays visible so the user can pick
            // again.
            rowPick.findViewById<TextView>(R.id.mapOptionName).text = "所选应用不可用，已回退音乐卡片"
        }
    }

    private fun showAppPicker() {
        // Uses the same reentry guard as the map picker, so only one of the two pickers can be
        // active.
        if (!enterAppPicker()) return
        loadApps {
            val ctx = requireContext()
            // 排除地图应用自身；其余全候选（含音乐类）
            val fixedApps = apps.filter { !VirtualLauncher.isMapPackage(ctx, it.component.packageName) }
            // Clears the guard here because no dialog, and so no dismiss listener, will follow.
            if (fixedApps.isEmpty()) { appPickerActive = false; hostToast("没有可选的应用"); return@loadApps }

            // dialog 用 AppCompat theme 的 ContextThemeWrapper
            val themed = ContextThemeWrapper(ctx, androidx.appcompat.R.style.Theme_AppCompat)
            // Preselects the app currently in use. When nothing resolves, no radio is lit until a
            // row is tapped.
            var tempSelected: String? = DashCardPrefs.resolve(ctx)?.packageName
            val list = LinearLayout(themed).apply { orientation = LinearLayout.VERTICAL
                val p = (10 * resources.displayMetrics.density).toInt(); setPadding(p, p / 2, p, p) }
            val iconPx = (34 * resources.displayMetrics.density).toInt()
            val radios = mutableListOf<Pair<String, ImageView>>()
            val scroll = ScrollView(themed)
            for (app in fixedApps) {
                val pkg = app.component.packageName
                val row = layoutInflater.inflate(R.layout.item_map_option, list, false).also {
                    it.findViewById<ImageView>(R.id.mapOptionIcon).setImageBitmap(AppIcons.rounded(app.icon, iconPx))
                    it.findViewById<TextView>(R.id.mapOptionName).text = app.label
                }
                radios += pkg to row.findViewById<ImageView>(R.id.mapOptionRadio)
                row.setOnClickListener { tempSelected = pkg; refreshRadios(radios, tempSelected) }
                list.addView(row)
            }
            refreshRadios(radios, tempSelected)
            scroll.addView(list)
            AlertDialog.Builder(themed)
                .setTitle("选择固定应用")
                .setView(scroll)
                .setPositiveButton("确定") { _, _ ->
                    val pkg = tempSelected ?: return@setPositiveButton
                    // Confirm repeats the steps of applyCardMode, but the toast label comes from
                    // the loaded list.
                    DashCardPrefs.set(ctx, "app", pkg)
                    VirtualLauncher.applyDashCardChanged()
                    refreshCardRows?.invoke()
                    // Falls back to the package name if the package is not in the list.
                    val label = fixedApps.firstOrNull { it.component.packageName == pkg }?.label
                    hostToast("右侧卡片：${label ?: pkg}")
                }
                .setNegativeButton("取消", null)
                .setOnDismissListener { appPickerActive = false }
                .show()
        }
    }
}
