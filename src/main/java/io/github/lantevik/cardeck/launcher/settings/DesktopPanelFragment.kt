/*
 * Shows the app list with two checkboxes per row: one toggles whether the app is on the desktop,
 * the other toggles landscape compatibility for that package. Desktop choices live in `selected`
 * and are saved through `DesktopApps` on each toggle. Landscape writes go through
 * `AppOrientationCompat` asynchronously. When the view is created, two background probes fill
 * `supported` and the `systemOn` snapshot. These values drive the greyed column, the per-row hints
 * and a banner listing system-side entries whose package is not in the list. Background results
 * are posted to the UI thread and dropped once the fragment is no longer added or is detached.
 */
package io.github.lantevik.cardeck.launcher.settings

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import io.github.lantevik.cardeck.R
import io.github.lantevik.cardeck.launcher.AppIcons
import io.github.lantevik.cardeck.launcher.DesktopApps
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.util.Bg

/**
 * 设置 →「管理」：应用清单 + 每行两个勾选——
 * 左框=显示到桌面，右框=应用横屏兼容设置。
 * 另有系统侧横屏残留的探测与清除。
 */
class DesktopPanelFragment : SettingsPanelFragment() {

  private lateinit var adapter: DesktopAdapter
  private var countText: TextView? = null
  private var panelView: View? = null
  /**
   * The value is null until the capability probe returns. Every check here compares against false,
   * so null behaves as supported.
   */
  private var supported: Boolean? = null
  /**
   * Until this is true, `systemOn` is still its empty initial value, so `refreshOri` shows no hint
   * rather than reporting a false absence.
   */
  private var systemStateLoaded = false
  /**
   * Holds flattened component strings, the same key form `toggleDesktop` and `bind` use.
   */
  private val selected = mutableSetOf<String>()
  /**
   * Holds entries the system reports as having the landscape override on. These are compared
   * against package names.
   */
  private var systemOn: Set<String> = emptySet()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View = inflater.inflate(R.layout.fragment_panel_desktop, container, false)

  override fun onViewCreated(view: View) {
    panelView = view
    countText = view.findViewById(R.id.settingsCount)
    adapter = DesktopAdapter()
    // The lambda runs once `apps` is populated. It rebuilds `selected` from the stored selection
    // for the current apps.
    setupAppList(view, R.id.appList, R.id.appListIndex, adapter) {
      selected.clear()
      selected.addAll(DesktopApps.selected(requireContext(), apps))
      updateCount()
      // Called here as well because `updateOrphanBanner` does nothing while `apps` is empty. The
      // snapshot may have arrived first.
      updateOrphanBanner()
    }
    // 后台探测本机是否注册了横屏兼容变更 ID
    Bg.run("orientation-capability") {
      val ok = AppOrientationCompat.changeIdsRegistered()
      activity?.runOnUiThread {
        // The probe can finish after the fragment was removed, and touching views or the adapter
        // then would act on a dead UI.
        if (!isAdded || isDetached) return@runOnUiThread
        supported = ok
        applyCapabilityState()
      }
    }
    // 系统侧已开启横屏覆盖的包名快照，供残留探测用
    Bg.run("orientation-system-state") {
      val snap = AppOrientationCompat.systemEnabled()
      activity?.runOnUiThread {
        if (!isAdded || isDetached) return@runOnUiThread
        systemOn = snap
        systemStateLoaded = true
        // Rows are rebound so `refreshOri` now sees `systemStateLoaded` and the real snapshot.
        adapter.notifyDataSetChanged()
        updateOrphanBanner()
      }
    }
  }

  private fun updateCount() {
    countText?.text = "已选 ${selected.size} 个"
  }

  private fun toggleDesktop(entry: VirtualLauncher.AppEntry, on: Boolean) {
    val key = entry.component.flattenToString()
    if (on) selected.add(key) else selected.remove(key)
    // Saves the whole set on each change, not just the one key.
    DesktopApps.save(requireContext(), selected)
    updateCount()
    hostToast(if (on) "「${entry.label}」已显示到桌面" else "「${entry.label}」已从桌面移除")
    // Checkbox images are only set in `bind`, so a rebind is what redraws them.
    adapter.notifyDataSetChanged()
  }

  /**
   * 按当前系统是否支持应用横屏刷新 UI：不支持时显示说明 banner、
   * 横屏列标题降到 0.38，并刷新所有行。
   */
  private fun applyCapabilityState() {
    val root = panelView ?: return
    val banner = root.findViewById<TextView>(R.id.oriUnsupportedBanner) ?: return
    val header = root.findViewById<TextView>(R.id.oriHeaderLabel)
    if (supported == false) {
      banner.visibility = View.VISIBLE
      banner.text =
        "本机系统不支持应用横屏：需要 Android 14 及以上" +
          "（这两个横屏兼容项自 Android 14 起才进入平台）。\n" +
          "当前 Android ${Build.VERSION.RELEASE}（SDK ${Build.VERSION.SDK_INT}）" +
          "，「横屏」列置灰不可用；桌面勾选不受影响。"
      header?.alpha = 0.38f
    } else {
      banner.visibility = View.GONE
      header?.alpha = 1f
    }
    adapter.notifyDataSetChanged()
  }

  /** 系统快照里有、但应用列表中不存在的横屏条目即为残留；有残留时显示 banner，点击可清除。 */
  private fun updateOrphanBanner() {
    val root = panelView ?: return
    val banner = root.findViewById<TextView>(R.id.oriOrphanBanner) ?: return
    // An empty list means the apps have not loaded yet. Without this check, every system entry
    // would show as an orphan.
    if (apps.isEmpty()) return
    val installedPkgs = apps.map { it.component.packageName }.toSet()
    // For example, if `systemOn` is {a, b, c} and the list holds b, the orphans are [a, c].
    // Sorting keeps the banner order stable.
    val orphans = systemOn.filter { it !in installedPkgs }.sorted()
    if (orphans.isEmpty()) {
      banner.visibility = View.GONE
      return
    }
    banner.visibility = View.VISIBLE
    // For example, with 5 orphans this gives the first three, each cut at any '/', joined by "、",
    // then " 等 5 个". With 3 or fewer, no suffix is added.
    val sample = orphans.take(3).joinToString("、") { it.substringBefore('/') } +
      if (orphans.size > 3) " 等 ${orphans.size} 个" else ""
    banner.text = "另有 ${orphans.size} 个列表外的横屏残留：$sample\n点击清除"
    // The listener captures this call's `orphans` list and is replaced on each recompute.
    banner.setOnClickListener {
      val host = activity ?: return@setOnClickListener
      DarkMessageDialog.show(
        host,
        "清除横屏残留",
        "以下条目已不在应用列表，但系统侧横屏覆盖仍开着：\n" +
          orphans.joinToString("\n") { "· $it" } +
          "\n\n清除会立即重启在运行的这些应用（未保存的界面状态会丢失）；" +
          "已卸载的条目不受影响。是否继续？",
        listOf(
          DarkMessageDialog.Action("取消") {},
          DarkMessageDialog.Action("清除", DarkMessageDialog.Emphasis.DANGER) {
            Bg.run("orientation-orphan-clear") {
              var ok = 0
              // Clears the packages one by one on the background thread. `ok` counts only the
              // calls that returned true.
              orphans.forEach { if (AppOrientationCompat.clearSystemOnly(it)) ok++ }
              activity?.runOnUiThread {
                if (!isAdded || isDetached) return@runOnUiThread
                hostToast("已清除 $ok/${orphans.size} 个横屏残留")
                // The whole shown orphan set is removed from the local snapshot, whatever `ok`
                // counted. The banner is then recomputed from that.
                systemOn = systemOn - orphans.toSet()
                adapter.notifyDataSetChanged()
                updateOrphanBanner()
              }
            }
          }
        )
      )
    }
  }

  private inner class DesktopAdapter :
    AppRowsAdapter(this@DesktopPanelFragment, R.layout.item_app_manage, { apps }) {
    override fun onCreateAppHolder(row: View): AppRowsAdapter.AppHolder = ManageHolder(row)
  }

  private inner class ManageHolder(private val row: View) :
    AppRowsAdapter.AppHolder(row) {
    private val icon: ImageView = row.findViewById(R.id.manageIcon)
    private val name: TextView = row.findViewById(R.id.manageName)
    private val hint: TextView = row.findViewById(R.id.manageHint)
    private val oriCheck: ImageView = row.findViewById(R.id.manageOriCheck)
    private val desktopCheck: ImageView = row.findViewById(R.id.manageDesktopCheck)
    private lateinit var entry: VirtualLauncher.AppEntry
    /**
     * This is the row's own view of the landscape state. It is flipped before the write finishes
     * and restored if the write does not succeed.
     */
    private var oriShown = false

    override fun bind(entry: VirtualLauncher.AppEntry) {
      this.entry = entry
      val key = entry.component.flattenToString()
      // 30 dp in pixels. At a density of 2.75 this is 82 (82.5 truncated).
      val px = (30 * resources.displayMetrics.density).toInt()
      icon.setImageBitmap(AppIcons.rounded(entry.icon, px))
      name.text = entry.label

      refreshDesktop(key in selected)

      val pkg = entry.component.packageName
      // Reads state through the context, separately from the `systemOn` snapshot, which only
      // affects the hint.
      oriShown = AppOrientationCompat.isEnabled(requireContext(), pkg)
      oriCheck.alpha = if (supported == false) 0.38f else 1f
      refreshOri(oriShown)

      oriCheck.setOnClickListener {
        // 系统不支持：静默不响应
        if (supported == false) return@setOnClickListener
        val on = !oriShown
        oriShown = on
        refreshOri(on) // 乐观刷新，失败再回滚
        val target = entry.component.packageName
        AppOrientationCompat.setEnabledAsync(requireContext(), target, on) { r ->
          if (!isAdded || isDetached) return@setEnabledAsync
          // The snapshot is updated before the identity check below, so it stays correct even if
          // this holder now shows another app.
          when (r) {
            AppOrientationCompat.WriteResult.OK ->
              systemOn = if (on) systemOn + target else systemOn - target
            else -> Unit
          }
          // 异步期间列表若被刷新，此行可能已绑到别的 entry：身份核对
          if (this.entry.component != entry.component) return@setEnabledAsync
          when (r) {
            AppOrientationCompat.WriteResult.OK -> {
              refreshOri(on)
              hostToast("「${entry.label}」横屏：${if (on) "开" else "关"}——应用将以新设置重启")
            }
            // Rolls back the checkbox and sets `supported` to false for the whole page. The rebind
            // greys every row, and later clicks are ignored.
            AppOrientationCompat.WriteResult.UNSUPPORTED -> {
              oriShown = !on
              refreshOri(oriShown)
              // 整页降级为不支持；是否注册了变更 ID 决定提示文案
              supported = false
              applyCapabilityState()
              // Registered change IDs mean the platform has the feature but refused the write.
              // Missing IDs mean the OS lacks it.
              hostToast(
                if (AppOrientationCompat.changeIdsRegistered()) {
                  "系统限制：user 版本只能修改可调试(debuggable)应用的兼容设置"
                } else {
                  "本机系统不支持该功能（需 Android 14 及以上）"
                }
              )
            }
            // `supported` is left unchanged here, so the user can try the write again.
            AppOrientationCompat.WriteResult.FAILED -> {
              oriShown = !on
              refreshOri(oriShown)
              hostToast("写入失败（Shizuku 未就绪或超时）——可稍后重试")
            }
          }
        }
      }
      // 整行与桌面勾选框都切换桌面显示
      row.setOnClickListener { toggleDesktopFromRow(entry, key) }
      // `key` is captured at bind time. `toggleDesktopFromRow` reads `selected` when clicked, so
      // each click inverts the current membership.
      desktopCheck.setOnClickListener { toggleDesktopFromRow(entry, key) }
    }

    private fun toggleDesktopFromRow(entry: VirtualLauncher.AppEntry, key: String) =
      toggleDesktop(entry, key !in selected)

    private fun refreshDesktop(on: Boolean) {
      desktopCheck.setImageResource(if (on) R.drawable.bg_checkbox_on else R.drawable.bg_checkbox_off)
    }

    /**
     * Reads `entry` on each access, so after a rebind it gives the new app's package.
     */
    private val pkg get() = entry.component.packageName

    private fun refreshOri(on: Boolean) {
      oriCheck.setImageResource(if (on) R.drawable.bg_checkbox_on else R.drawable.bg_checkbox_off)
      // 系统快照加载后且包名在系统侧已开启时才显示提示：
      // 已勾选为开启确认，未勾选为可点击清除的残留
      val residual = systemStateLoaded && pkg in systemOn
      // For example, if the package is in the snapshot and the box is unticked, the red clickable
      // residual hint is shown. If it is ticked, grey confirmation text is shown.
      when {
        residual && on -> {
          hint.text = "已开启横屏"
          hint.setTextColor(0xFF8E8E93.toInt()) // 灰字：开启确认
          hint.visibility = View.VISIBLE
          // Holders are reused, so the clear-residual listener from an earlier binding is removed
          // here.
          hint.setOnClickListener(null)
          hint.isClickable = false
        }
        residual -> {
          hint.text = "系统残留：横屏仍在生效 · 点击清除"
          hint.setTextColor(0xFFFF6B6B.toInt()) // 红字：残留告警
          hint.visibility = View.VISIBLE
          hint.isClickable = true
          hint.setOnClickListener {
            val host = activity ?: return@setOnClickListener
            // 弹窗期间列表刷新可能把此行重绑到别的应用：确认时仍清除弹窗所示的这个
            val shown = entry
            DarkMessageDialog.show(
              host,
              "清除横屏残留",
              "「${shown.label}」的系统侧横屏覆盖仍在生效（可能是卸载前的残留）。\n\n" +
                "清除会立即重启该应用（正在运行的应用会丢失未保存的界面状态）。是否继续？",
              listOf(
                DarkMessageDialog.Action("取消") {},
                DarkMessageDialog.Action("清除", DarkMessageDialog.Emphasis.DANGER) {
                  Bg.run("orientation-row-clear") {
                    // Clears only the system-side override. `oriShown` and the app-side state are
                    // not changed here.
                    val ok = AppOrientationCompat.clearSystemOnly(shown.component.packageName)
                    activity?.runOnUiThread row@{
                      if (!isAdded || isDetached) return@row
                      if (ok) {
                        systemOn = systemOn - shown.component.packageName
                        // With the package now gone from `systemOn`, this recompute hides the
                        // hint.
                        refreshOri(oriShown)
                        hostToast("「${shown.label}」横屏残留已清除——应用将重启")
                      } else {
                        hostToast("清除失败（Shizuku 异常）")
                      }
                    }
                  }
                }
              )
            )
          }
        }
        else -> {
          // This also covers the time before the snapshot loads, and packages not in the snapshot.
          hint.visibility = View.GONE
          hint.setOnClickListener(null)
        }
      }
    }
  }
}
