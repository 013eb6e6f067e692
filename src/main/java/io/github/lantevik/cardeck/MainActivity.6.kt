package io.github.lantevik.cardeck

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import io.github.lantevik.cardeck.bt.BtProfiles
import io.github.lantevik.cardeck.bt.TargetDevicePrefs
import io.github.lantevik.cardeck.shizuku.Shell
import io.github.lantevik.cardeck.shizuku.ShizukuGate
import io.github.lantevik.cardeck.util.Bg

class MainActivity : AppCompatActivity() {

    private companion object

    // Ready-screen header.
    private lateinit var deviceSubtitle: TextView
    private lateinit var shizukuChip: TextView
    private var targetPicker: AlertDialog? = null
    /**
     * Keyed by address, in discovery order.
     */
    private val scannedTargets = linkedMapOf<String, TargetPickerEntry>()
    // Scan receiver of the target picker; unregistered in stopTargetScan.
    private var targetPickerReceiver: android.content.BroadcastReceiver? = null
    /**
     * Address whose bond result is awaited; null when no pairing is in progress.
     */
    private var pendingBondAddress: String? = null

    /**
     * A device found by the scan: unless it is already bonded or already
     * listed, it is added to "发现的设备" with a「配对」button and the scan
     * status line shows how many unpaired devices were found so far.
     */
    @SuppressLint("MissingPermission")
    private fun onTargetFound(
        dialog: AlertDialog,
        device: BluetoothDevice,
        rssi: Int,
        bondedAddresses: Set<String>,
    ) {
        // A device whose address cannot be read without permission is skipped.
        val address = try { device.address } catch (e: SecurityException) { return }
        // Bonded devices and repeat sightings are skipped. A device therefore gets one row, with
        // the RSSI from its first sighting.
        if (address in bondedAddresses || address in scannedTargets) return
        val name = deviceDisplayName(device)
        scannedTargets[address] = TargetPickerEntry(address, name, rssi, false)

        // The entry is recorded before this check, so it still counts in the status line even if
        // the list view is absent.
        val list = dialog.findViewById<LinearLayout>(R.id.scannedList) ?: return
        val status = dialog.findViewById<TextView>(R.id.scanStatus)
        status?.apply {
            text = "继续扫描中…已发现 ${scannedTargets.size} 台未配对设备"
            setTextColor(getColor(R.color.m3_mono_dim))
            visibility = View.VISIBLE
        }
        list.addView(inflateTargetRow(
            name = name,
            address = "$address · ${rssi}dBm",
            action = "配对",
            highlighted = false,
            iconTint = R.color.m3_amber,
        ) { beginBond(device) })
    }

    @SuppressLint("MissingPermission")
    private fun beginBond(device: BluetoothDevice) {
        val address = try { device.address } catch (e: SecurityException) { return }
        // Stop discovery before bonding; the picker stays open so the result
        // can be shown there.
        stopDiscoveryOnly()
        // Set before createBond so that a bond-state change arriving right after the call is
        // already matched.
        pendingBondAddress = address
        val name = deviceDisplayName(device)
        val initiated = try {
            device.createBond()
        } catch (e: SecurityException) {
            log("BT-PAIR: 配对「$name」失败 - 缺少权限：${e.message}")
            false
        }
        if (initiated) {
            log("BT-PAIR: 已发起与「$name」($address) 的配对——请在系统弹窗确认")
            pickerNotice("正在配对「$name」：请在系统弹窗确认")
        } else {
            // Cleared when createBond returns false, so later bond events for this device are not
            // taken as this attempt's result.
            pendingBondAddress = null
            log("BT-PAIR: 配对「$name」($address) 发起失败（设备可能已配对或蓝牙忙）")
            pickerNotice("无法发起配对——请在系统蓝牙设置中手动配对")
        }
    }

    /** Shows a notice both as a Toast and in the picker's inline status line. */
    private fun pickerNotice(message: String) {
        pickerToast(message)
        updatePickerStatus(message, warn = true)
    }

    /** Show a short Toast. */
    private fun pickerToast(message: String) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }

    /** Write the given message into the picker's inline status line, amber
     *  when [warn] is set, mono otherwise, and scroll it into view if it is
     *  outside the visible part of the picker. */
    private fun updatePickerStatus(message: String, warn: Boolean = false) {
        val dialog = targetPicker ?: return
        val status = dialog.findViewById<TextView>(R.id.scanStatus) ?: return
        status.text = message
        status.setTextColor(getColor(if (warn) R.color.m3_amber else R.color.m3_mono_dim))
        status.visibility = View.VISIBLE
        // Defer one frame so the new text has laid out, then scroll the row
        // into view if it's outside the visible ScrollView window.
        status.post {
            val scroll = dialog.findViewById<android.widget.ScrollView>(R.id.pickerScroll) ?: return@post
            val root = scroll.getChildAt(0) ?: return@post
            val y = offsetWithin(status, root)
            val visibleTop = scroll.scrollY
            val visibleBottom = scroll.scrollY + scroll.height
            // Scrolls when either the top or the bottom of the status row is outside the window.
            if (y < visibleTop || y + status.height > visibleBottom) {
                // 12 dp of headroom above the row; at density 2.0 this is 24 px. The target is
                // clamped at 0 so it never scrolls above the top.
                val pad = (12 * resources.displayMetrics.density).toInt()
                scroll.smoothScrollTo(0, (y - pad).coerceAtLeast(0))
            }
        }
    }

    /** Sum offsetTop walking parents until we reach [ancestor]. */
    private fun offsetWithin(child: View?, ancestor: View): Int {
        var sum = 0
        var v: View? = child
        // v.top is relative to the direct parent, so the offsets are summed up the chain. If
        // [ancestor] is never reached, the walk stops at the first non-View parent.
        while (v != null && v !== ancestor) { sum += v.top; v = v.parent as? View }
        return sum
    }

    /** Bond result of the pending pairing. On success the picker closes, the
     *  device becomes the target and the profile connections the bond brought
     *  up are dropped, so the car stays paired only. A failed or cancelled
     *  bond is reported and the picker stays open for a retry. */
    @SuppressLint("MissingPermission")
    private fun onBondStateChanged(dialog: AlertDialog, device: BluetoothDevice, state: Int) {
        val address = try { device.address } catch (e: SecurityException) { return }
        // Bond broadcasts for any other device are ignored; only the address set in beginBond is
        // acted on.
        if (address != pendingBondAddress) return
        when (state) {
            BluetoothDevice.BOND_BONDED -> {
                pendingBondAddress = null
                val name = deviceDisplayName(device)
                log("BT-PAIR: ✓ 已与「$name」($address) 完成配对——自动设为目标")
                dialog.dismiss()
                setTarget(device, name)
                // The background task holds the application context rather than the activity.
                val appContext = applicationContext
                // Drop whatever the bond auto-connected, in two passes 1.5 s apart.
                Bg.run("bt-pair-only") {
                    // The sleep runs only after the first pass, so the second pass starts about
                    // 1.5 s after the first. An interrupt during the sleep ends the task without a
                    // second pass.
                    repeat(2) { i ->
                        val still = BtProfiles.disconnect(appContext, device)
                        if (still.isNotEmpty()) log("BT-PAIR: 已断开配对后自动建立的 ${still.joinToString("/")} 连接（保持仅配对，避免车机拒绝 CarPlay）")
                        if (i == 0) {
                            try {
                                Thread.sleep(1500)
                            } catch (_: InterruptedException) {
                                return@run
                            }
                        }
                    }
                }
            }
            BluetoothDevice.BOND_NONE -> {
                // BOND_BONDING has no branch, so only the final BOND_BONDED or BOND_NONE clears
                // the pending address.
                pendingBondAddress = null
                log("BT-PAIR: 与 $address 配对未完成（用户取消或失败）")
                pickerNotice("配对未完成——可再点「配对」重试，或到系统蓝牙设置手动配对")
            }
        }
    }
    /** Set [device] as the target, log the change, confirm it with a snack
     *  and refresh the Ready screen. */
    private fun setTarget(device: BluetoothDevice, name: String, closePicker: Boolean = false) {
        if (closePicker) targetPicker?.dismiss()
        val previous = TargetDevicePrefs.get(this)
        TargetDevicePrefs.set(this, TargetDevicePrefs.Target(device.address, name))
        log("TARGET: 目标车机已设为「$name」(${device.address})" +
            "——出站只连该设备、入站拒绝其它设备" +
            if (previous != null && previous.address != device.address) "（原目标「${previous.name}」）" else "")
        snack("目标已设为「$name」——只向该设备发请求")
        updateReadyRow()
    }

    /** Cancel discovery and unregister the picker's receiver. */
    private fun stopTargetScan() {
        stopDiscoveryOnly()
        targetPickerReceiver?.let {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            runCatching { unregisterReceiver(it) }
            targetPickerReceiver = null
        }
    }

    /** Cancel discovery only; the picker's receiver stays registered. */
    private fun stopDiscoveryOnly() {
        try {
            val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter ?: return
            // A missing adapter, a missing permission or any other failure leaves discovery
            // untouched without an error.
            adapter.cancelDiscovery()
        } catch (_: Exception) { }
    }

    /** Currently bonded (paired) devices, empty if BT is off / permission denied. */
    private fun bondedDevices(): List<BluetoothDevice> {
        return try {
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.bondedDevices?.toList() ?: emptyList()
        } catch (_: SecurityException) { emptyList() }
    }

    @SuppressLint("MissingPermission")
    private fun deviceDisplayName(device: BluetoothDevice): String =
        try {
            // A blank name falls back to the address. If the name lookup throws, the address is
            // tried again before "未知设备" is used.
            device.name?.takeIf { it.isNotBlank() } ?: device.address
        } catch (e: SecurityException) {
            try { device.address } catch (_: SecurityException) { "未知设备" }
        }

    /** The "ro.product.marketname" system property when set, Build.MODEL otherwise. */
    private fun deviceName(): String = try {
        // Reflective access to a hidden class; any failure falls back to Build.MODEL.
        val cls = Class.forName("android.os.SystemProperties")
        val get = cls.getMethod("get", String::class.java)
        (get.invoke(null, "ro.product.marketname") as? String)?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null } ?: Build.MODEL

    private fun updateShizukuChip() {
        val ready = ShizukuGate.state(this) == ShizukuGate.State.READY
        shizukuChip.text = if (ready) "车机服务在线" else "Shizuku 未就绪"
        shizukuChip.compoundDrawables.getOrNull(0)?.let {
            // mutate() keeps the tint from changing other users of the same drawable state.
            DrawableCompat.setTint(it.mutate(), getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        }
        deviceSubtitle.text = "${deviceName()} · " +
            if (ready) "Shizuku 就绪" else "Shizuku 未就绪"
        deviceSubtitle.compoundDrawables.getOrNull(0)?.let {
            DrawableCompat.setTint(it.mutate(), getColor(if (ready) R.color.m3_ok_dot else R.color.m3_amber))
        }
    }

    fun log(message: String) = SessionController.appendLog(message)

    // ── Shell execution ──────────────────────────────────────────────────────────────

    private fun shExec(cmd: String, timeoutMs: Long = 4000): Shell.Result =
        Shell.exec(cmd, timeoutMs)

    /**
     * Uses the default 4000 ms timeout.
     */
    private fun sh(cmd: String): String = shExec(cmd).output
}
