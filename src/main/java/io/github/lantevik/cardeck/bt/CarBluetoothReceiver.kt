/*
 * Starts or stops CarPlayService when a Bluetooth ACL connect or disconnect broadcast arrives for
 * a car device. onReceive drops other actions and intents without a device, then checks the
 * AutoConnectPrefs master switch. isCarDevice then decides by the stored target MAC, or by name
 * keywords when no target is set. On connect it honours the
 * SessionController.autoConnectSuppressedUntil cooldown before startCarPlay sends AUTO_START. On
 * disconnect stopCarPlay sends AUTO_STOP with no cooldown check. Failures to start or stop the
 * service are caught so the receiver never throws.
 */
package io.github.lantevik.cardeck.bt

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import io.github.lantevik.cardeck.SessionController
import io.github.lantevik.cardeck.service.CarPlayService
import io.github.lantevik.cardeck.util.DebugFileLog

/**
 * ACL 广播接收器：蓝牙连上车机时主动拉起前台 Service，断开时对称停掉服务。
 *
 * 匹配哪个设备：有设定目标（[TargetDevicePrefs]）就只认那一台；没设则退回名称
 * 关键词粗筛。
 *
 * 注意两点：
 * 1) 总开关：关闭时什么都不做。
 * 2) 后台启动前台服务可能被系统拦截，已用 runCatching 兜住并留日志，
 *    兜底仍是用户手动打开 App 连一次。
 */
class CarBluetoothReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != BluetoothDevice.ACTION_ACL_CONNECTED &&
            action != BluetoothDevice.ACTION_ACL_DISCONNECTED
        ) return
        // deviceOf yields null when EXTRA_DEVICE is missing, and such broadcasts are ignored
        // silently.
        val device = intent.deviceOf() ?: return
        // The application context is used for prefs and logging, while the receiver's own context
        // is used to issue the service intents.
        val appContext = context.applicationContext

        // 1) 总开关：开启才生效。
        if (!AutoConnectPrefs.enabled(appContext)) return

        // 2) 只认车机设备——有设定目标就比对 MAC，没设才退回名称关键词；不是就忽略。
        val address = runCatching { device.address }.getOrNull() ?: return
        // Reading the name can throw without Bluetooth permission, so a failure becomes null,
        // which only matters for the keyword fallback.
        val name = runCatching { device.name }.getOrNull()
        if (!isCarDevice(appContext, address, name)) {
            DebugFileLog.append(appContext, "AUTO: 忽略非车机蓝牙 ${name ?: "?"}（$address）")
            return
        }

        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            // 用户刚主动取消连接，冷却期内的 ACL 连入不再拉起会话。
            val now = SystemClock.uptimeMillis()
            // Both values are on the uptimeMillis clock; e.g. suppressedUntil 10000 and now 7500
            // give remain 2500, logged as "2s" by integer division, and the connect is ignored.
            val remain = SessionController.autoConnectSuppressedUntil - now
            if (remain > 0) {
                DebugFileLog.append(appContext, "AUTO: 用户刚取消连接——本次 ACL 连入忽略（冷却剩余 ${remain / 1000}s）")
                return
            }
            DebugFileLog.append(appContext, "AUTO: 车机蓝牙已连上 ${name ?: "?"}（$address）——自动拉起会话")
            startCarPlay(context, appContext)
        } else {
            DebugFileLog.append(appContext, "AUTO: 车机蓝牙已断开 ${name ?: "?"}（$address）——结束会话")
            // A disconnect always sends the stop request once the device matches; the cooldown
            // applies only to connects.
            stopCarPlay(context)
        }
    }

    /**
     * API 33 and above use the typed getParcelableExtra overload; older versions use the
     * deprecated untyped one.
     */
    private fun Intent.deviceOf(): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= 33) {
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    // 有设定目标 → 只认那一台（MAC 比对）；没设 → 名称关键词粗筛。
    private fun isCarDevice(context: Context, address: String, name: String?): Boolean {
        val target = TargetDevicePrefs.get(context)
        // When a target is set the name is never consulted, so a keyword-matching name with
        // another MAC is rejected.
        if (target != null) return TargetDevicePrefs.matches(target, address)
        // Without a target, an unreadable name means the device cannot be recognised.
        if (name == null) return false
        // This is a case-insensitive substring test, so any name containing a keyword anywhere,
        // such as "My Audi A4", matches.
        return CAR_KEYWORDS.any { name.contains(it, ignoreCase = true) }
    }

    // 后台拉起前台服务可能被系统拦截（失败了用户手动点连接作兜底）。
    private fun startCarPlay(context: Context, appContext: Context) {
        val result = runCatching {
            context.startForegroundService(
                Intent(context, CarPlayService::class.java)
                    .setAction("io.github.lantevik.cardeck.action.AUTO_START")
            )
        }
        // Only a failure is logged; a successful start leaves no log line here.
        result.exceptionOrNull()?.let {
            DebugFileLog.append(
                appContext,
                "AUTO: 自动启动被系统拦截（${it.javaClass.simpleName}: ${it.message}）——请授予「显示在其他应用上层」后重试，或手动打开 App 连接一次",
            )
        }
    }

    private fun stopCarPlay(context: Context) {
        // A failure to deliver the stop intent is discarded without logging.
        runCatching {
            context.startService(
                Intent(context, CarPlayService::class.java).setAction("io.github.lantevik.cardeck.action.AUTO_STOP")
            )
        }
    }

    private companion object {
        // 按各大厂商常见蓝牙名粗筛。
        val CAR_KEYWORDS = listOf(
            "BMW", "MINI", "AUDI", "PORSCHE", "MERCEDES", "BENZ", "VOLVO", "CARPLAY",
        )
    }
}
