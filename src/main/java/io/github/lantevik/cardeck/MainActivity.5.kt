package io.github.lantevik.cardeck

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.shizuku.ShizukuGate

class MainActivity : AppCompatActivity() {

    // ── Views ──────────────────────────────────────────────────────────────
    private lateinit var readyCount: TextView
    private lateinit var btBadge: TextView
    private lateinit var btDesc: TextView
    private lateinit var shizukuBadge: TextView
    private lateinit var shizukuDesc: TextView
    private lateinit var btnPickTarget: TextView

    // ── State ──────────────────────────────────────────────────────────────
    /** 已打开的蓝牙目标设备选择对话框 */
    private var targetPicker: AlertDialog? = null

    /** 正在等待配对结果的设备地址 */
    private var pendingBondAddress: String? = null

    /** 请求扫描权限；授予后继续等待中的扫描 */
    private val targetScanPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val dialog = targetPicker
            // Resume only if a scan was deferred for this permission and the picker is still open;
            // after a dismissal targetPicker is null and nothing starts.
            if (granted && pendingTargetScan && dialog != null) {
                pendingTargetScan = false
                startTargetScan(dialog)
            }
        }

    // ════════════════════════════════════════════════════════════════════════
    // 就绪自检：4 项，蓝牙这项查真实配对数
    // ════════════════════════════════════════════════════════════════════════

    private fun updateReadyRow() {
        val ctx = this
        var ready = 0
        val total = 4

        // ① Shizuku
        val shz = ShizukuGate.state(ctx)
        if (shz == ShizukuGate.State.READY) ready++
        updateShizukuRow(shz)

        // ② Wi-Fi SSID
        if (currentSsid().isNotEmpty()) ready++

        // ③ 蓝牙 — 真实配对设备数；无权限或出错时为 -1
        val btGranted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED
        // -1 means no permission, no adapter or a SecurityException; 0 means none paired. The two
        // cases drive different UI below.
        val pairedCount: Int = if (btGranted) {
            try {
                @Suppress("MissingPermission")
                (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
                    .adapter?.bondedDevices?.size ?: -1
            } catch (e: SecurityException) {
                -1
            }
        } else -1
        // Only a positive count is ready; 0 and -1 both leave the item unready.
        if (pairedCount > 0) ready++

        // ④ 投屏授权
        if (CarPlayService.mediaProjection != null) ready++

        // ── 刷新蓝牙行 ──
        btBadge.visibility = if (pairedCount >= 0) View.VISIBLE else View.GONE
        // With -1 the Bluetooth badge and the pick button are hidden, because the paired state
        // can't be read.
        if (pairedCount >= 0) {
            val target = TargetDevicePrefs.get(ctx)
            when {
                pairedCount > 0 -> {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_ok_dot))
                    btBadge.text = "就绪"
                    btDesc.text = if (target != null)
                        "目标「${target.name}」· 只向该设备发请求"
                    else if (pairedCount > 1)
                        "已配对 $pairedCount 台 · 未指定目标将逐个尝试"
                    else
                        "已与 $pairedCount 台设备配对 · 连接自动回连"
                }
                else -> {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_amber))
                    btBadge.text = "未配对"
                    btDesc.text = "尚未配对——点「选择设备」扫描并配对车机"
                }
            }
            // 目标失效检测：指定的设备已不在配对列表
            if (target != null && pairedCount > 0) {
                // A SecurityException counts as still paired, so a permission failure never shows
                // "需重选". A missing adapter or device list gives false.
                val stillPaired = try {
                    @Suppress("MissingPermission")
                    val bonded = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager)
                        .adapter?.bondedDevices
                    bonded?.any { TargetDevicePrefs.matches(target, it.address) } == true
                } catch (e: SecurityException) { true }
                // This overrides the "就绪" badge set above when the saved target is no longer
                // bonded.
                if (!stillPaired) {
                    btBadge.background.mutate().setTint(getColor(R.color.m3_amber))
                    btBadge.text = "需重选"
                    btDesc.text = "目标「${target.name}」已不在配对列表——请重新选择设备"
                }
            }
            btnPickTarget.visibility = View.VISIBLE
        } else {
            btnPickTarget.visibility = View.GONE
        }

        refreshAudioSwitch()
        // For example, Shizuku ready and a paired device but no SSID or projection shows "2/4".
        readyCount.text = "$ready/$total"
    }

    private fun updateShizukuRow(state: ShizukuGate.State) {
        val ready = state == ShizukuGate.State.READY
        shizukuBadge.background.mutate()
            .setTint(getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        shizukuBadge.setTextColor(getColor(if (ready) R.color.m3_ok else R.color.m3_on_sec_container))
        shizukuBadge.text = if (ready) "就绪" else "未就绪"
        shizukuDesc.text = when (state) {
            ShizukuGate.State.NOT_RUNNING -> "服务未运行——点此查看怎么启动"
            ShizukuGate.State.UNAUTHORIZED -> "未授权本应用——点此请求授权"
            ShizukuGate.State.NOT_INSTALLED -> "未安装 Shizuku——点此查看说明"
            ShizukuGate.State.READY -> "shell 权限已就绪 · 虚拟屏与触摸可用"
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 蓝牙目标设备选择
    // ════════════════════════════════════════════════════════════════════════

    private val scannedTargets = linkedMapOf<String, TargetPickerEntry>()
    private var targetPickerReceiver: BroadcastReceiver? = null
    /** 缺少扫描权限时记下的待启动扫描 */
    private var pendingTargetScan = false

    /** 弹出蓝牙设备选择对话框 */
    private fun showTargetPicker() {
        // Any failure to get the adapter is handled like Bluetooth being off.
        val adapter = try {
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } catch (e: Exception) {
            null
        }
        if (adapter == null || !adapter.isEnabled) {
            snack("蓝牙未开启——请先开启蓝牙")
            return
        }
        val view = layoutInflater.inflate(R.layout.dialog_target_picker, null)
        val dlg = AlertDialog.Builder(this).setView(view).create()
        // Each dialog starts with empty scan results and no pending bond. The dismiss listener
        // clears them again.
        targetPicker = dlg
        scannedTargets.clear()
        pendingBondAddress = null

        view.findViewById<TextView>(R.id.btnCancelPicker).setOnClickListener { dlg.dismiss() }
        view.findViewById<TextView>(R.id.btnRescan).setOnClickListener { startTargetScan(dlg) }

        renderBondedGroup(view)

        // Dismissing always stops discovery and unregisters the receiver, then refreshes the ready
        // row so a changed target shows at once.
        dlg.setOnDismissListener {
            stopTargetScan()
            targetPicker = null
            pendingBondAddress = null
            updateReadyRow()
        }
        dlg.setOnShowListener {
            dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog takes 92% of the screen width; a 1080 px wide screen gives 993 px.
            val w = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            dlg.window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        dlg.show()
        // The scan finds scannedList through the dialog, so it starts after show().
        startTargetScan(dlg)
    }

    /** 渲染「已配对的设备」组 */
    private fun renderBondedGroup(view: View) {
        val bondedList = view.findViewById<LinearLayout>(R.id.bondedList)
        val bondedEmpty = view.findViewById<TextView>(R.id.bondedEmpty)
        bondedList.removeAllViews()

        val current = TargetDevicePrefs.get(this)

        // 自动行（不指定目标）
        val autoRowContainer = view.findViewById<LinearLayout>(R.id.autoRowContainer)
        autoRowContainer.removeAllViews()
        autoRowContainer.addView(inflateTargetRow(
            name = "自动（不指定目标）",
            address = "逐个尝试 · 接受任一设备连入",
            actionLabel = if (current == null) "当前" else "选择",
            highlighted = current == null,
            iconTintRes = R.color.m3_outline,
        ) {
            // A null target is the automatic mode: outgoing requests try each paired device, and
            // any device may connect in.
            TargetDevicePrefs.set(this, null)
            log("TARGET: 已取消目标指定——出站逐个尝试已配对设备，入站接受任一设备")
            targetPicker?.dismiss()
            snack("已切换为自动（不指定目标）")
        })

        val bonded = bondedDevices()
        bondedEmpty.visibility = if (bonded.isEmpty()) View.VISIBLE else View.GONE
        for (dev in bonded) {
            val addr = dev.address
            val name = deviceDisplayName(dev)
            // Uses TargetDevicePrefs.matches rather than plain equality, so "current" follows the
            // same rule as the stale-target check.
            val isCurrent = current != null && TargetDevicePrefs.matches(current, addr)
            bondedList.addView(inflateTargetRow(
                name = name,
                address = addr,
                actionLabel = if (isCurrent) "当前" else "选择",
                highlighted = isCurrent,
                iconTintRes = R.color.m3_primary,
                onClick = { setTarget(dev, name, true) },
            ))
        }
    }

    /** 填充一行目标设备视图 */
    private fun inflateTargetRow(
        name: String, address: String, actionLabel: String,
        highlighted: Boolean, @ColorRes iconTintRes: Int,
        onClick: () -> Unit,
    ): View {
        val v = layoutInflater.inflate(R.layout.item_target_device, null)
        val ctx = this
        v.background = ContextCompat.getDrawable(
            ctx,
            if (highlighted) R.drawable.bg_bt_device_row_current else R.drawable.bg_bt_device_row,
        )
        val devName = v.findViewById<TextView>(R.id.devName).apply {
            text = name
            setTextColor(getColor(if (highlighted) R.color.m3_primary else R.color.m3_on_surface))
        }
        v.findViewById<TextView>(R.id.devAddr).text = address
        val action = v.findViewById<TextView>(R.id.devAction).apply {
            if (highlighted) {
                text = "✓ $actionLabel"
                setTextColor(getColor(R.color.m3_surface))
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_pill_current)
            } else {
                text = actionLabel
                setTextColor(getColor(R.color.m3_primary))
                background = ContextCompat.getDrawable(ctx, R.drawable.bg_tbtn)
            }
            val h = paddingLeft; val vp = paddingTop
            val re = paddingRight; val bo = paddingBottom
            setPadding(h, vp, re, bo)
        }
        v.findViewById<ImageView>(R.id.devIcon).setColorFilter(getColor(iconTintRes))
        v.setOnClickListener { onClick() }
        return v
    }

    /** 启动蓝牙扫描 */
    private fun startTargetScan(dialog: AlertDialog) {
        // Without an adapter the scan returns silently and shows no status.
        val adapter = try {
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        } catch (e: Exception) { null } ?: return

        val ctx = this
        val granted = ContextCompat.checkSelfPermission(
            ctx, Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
        // The flag lets the permission callback start this scan once access is granted.
        if (!granted) {
            pendingTargetScan = true
            updatePickerStatus("需要「附近的设备」权限才能扫描…", warn = true)
            targetScanPermissionLauncher.launch(Manifest.permission.BLUETOOTH_SCAN)
            return
        }

        val scannedList = dialog.findViewById<LinearLayout>(R.id.scannedList) ?: return
        // This is a snapshot of bonded addresses taken when the scan starts. Devices bonded during
        // the scan are not in it.
        val bondedSet = bondedDevices().map { it.address }.toSet()
        // A rescan drops earlier results so the list only shows this discovery's devices.
        scannedTargets.clear()
        scannedList.removeAllViews()
        updatePickerStatus("正在扫描附近的蓝牙设备…")

        // Stops any previous scan before registering the new receiver. This keeps only one
        // receiver registered, and stopTargetScan on dismiss can always reach it.
        stopTargetScan()
        targetPickerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // RSSI defaults to 0 when the extra is missing.
                        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, 0).toInt()
                        onTargetFound(dialog, dev, rssi, bondedSet)
                    }
                    BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                        // A missing bond state is treated as BOND_NONE.
                        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                            BluetoothDevice.BOND_NONE)
                        onBondStateChanged(dialog, dev, state)
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(ctx, targetPickerReceiver, filter, ContextCompat.RECEIVER_EXPORTED)

        // A false return or a SecurityException only changes the status text. The receiver stays
        // registered until stopTargetScan.
        val started = try {
            @Suppress("MissingPermission")
            adapter.startDiscovery()
        } catch (e: SecurityException) { false }
        if (!started) {
            updatePickerStatus("扫描启动失败——请确认蓝牙已开启后点「重新扫描」", warn = true)
        } else {
            log("BT-SCAN: 开始扫描附近蓝牙设备")
        }
    }
}
