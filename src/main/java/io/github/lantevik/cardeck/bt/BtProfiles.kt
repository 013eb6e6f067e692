/*
 * Finds and drops Bluetooth audio links across the three profiles in profiles, using profile
 * proxies that proxy() gets by blocking on the getProfileProxy callback and then caches.
 * connectedNames and connectedAudioDevices ask each proxy for its connected devices and swallow
 * errors one profile at a time. disconnect first records the linked profile names, then calls each
 * profile's hidden disconnect by reflection, then polls connectedNames until the address is gone,
 * with a device-level reflective disconnect as a fallback. The proxies map is shared by callers
 * and listener callbacks and is only touched under its own lock. On the main thread only proxies
 * that are already cached can be used.
 */
package io.github.lantevik.cardeck.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 探测/断开当前经 HFP、A2DP、LE Audio 连着的蓝牙设备。
 */
object BtProfiles {
    private const val TAG = "BT-PROFILE"
    /** HFP / A2DP / LE Audio */
    private val profiles = listOf(
        BluetoothProfile.HEADSET,
        BluetoothProfile.A2DP,
        22, // BluetoothProfile.LE_AUDIO
    )

    /** 已建立的 profile 代理缓存（拿到代理后写入，服务断开时移除） */
    private val proxies = HashMap<Int, BluetoothProfile>()

    /**
     * disconnect turns these labels back into profile ids by matching text, so each label must
     * stay distinct.
     */
    private fun profileName(p: Int) = when (p) {
        BluetoothProfile.HEADSET -> "通话(HFP)"
        BluetoothProfile.A2DP -> "音频(A2DP)"
        22 -> "低功耗音频(LE)" // BluetoothProfile.LE_AUDIO（API<33 没常量，直接给数）
        else -> "profile#$p"
    }

    /**
     * 返回该地址已连接的 profile 名字（空=没有）。单个 profile 查询抛错时只跳过它，
     * 不影响其他 profile。
     */
    @SuppressLint("MissingPermission")
    fun connectedNames(context: Context, address: String): List<String> {
        val out = mutableListOf<String>()
        for (p in profiles) {
            val prof = proxy(context, p)
            // Addresses are compared ignoring case. A missing proxy or a query that throws counts
            // as not connected, so the list can be empty while a link exists, for example on the
            // main thread before any proxy is cached.
            val ok = prof != null && runCatching {
                prof.connectedDevices.any { it.address.equals(address, true) }
            }.getOrDefault(false)
            if (ok) {
                out.add(profileName(p))
            }
        }
        return out
    }

    /**
     * 聚合 HFP / A2DP / LE Audio 三个 profile 的已连接设备，按 address 去重。
     */
    @SuppressLint("MissingPermission")
    fun connectedAudioDevices(context: Context): List<BluetoothDevice> {
        // The result follows the order of profiles, so a headset on both HFP and A2DP is listed
        // under HFP first.
        val all = profiles.flatMap { p ->
            val prof = proxy(context, p)
            if (prof == null) emptyList<BluetoothDevice>()
            else runCatching { prof.connectedDevices }.getOrDefault(emptyList())
        }
        // distinctBy keeps the first device for each address. Devices whose address read throws
        // all map to null, so they collapse into one entry.
        return all.distinctBy { runCatching { it.address }.getOrNull() }
    }

    /**
     * 断开指定 BT 设备在当前已连 profile 上的链路。**返回断开前已连的 profile
     * 名字列表**（空=本来就没连），便于写日志。
     */
    @SuppressLint("MissingPermission")
    fun disconnect(context: Context, device: BluetoothDevice): List<String> {
        // If the address cannot be read for lack of permission, nothing is attempted and the empty
        // list means the same as "not connected".
        val address = try { device.address } catch (e: SecurityException) { return emptyList() }
        // 先记已连 profile 名字，用于回执
        val before = connectedNames(context, address)
        if (before.isEmpty()) return emptyList()
        // 按 profile 分别 disconnect
        for (p in profiles) {
            // Only profiles that were linked are touched, matched by label; for example "音频(A2DP)"
            // selects A2DP.
            if (before.contains(profileName(p))) {
                val prof = proxy(context, p) ?: continue
                // The Boolean result is ignored; the polling below decides whether the link
                // actually dropped.
                disconnectProfile(prof, device)
            }
        }
        // 短轮询确认真断开（最多 1.5s）；仍连着就再反射调设备级 disconnect() 兜底
        if (!awaitDisconnected(context, address, 1500L)) {
            runCatching {
                BluetoothDevice::class.java.getMethod("disconnect").invoke(device)
            }
            awaitDisconnected(context, address, 500L)
        }
        return before
    }

    /**
     * 读当前已连接的 profile 名字列表。与 [connectedNames] 同一数据源。
     */
    fun stillConnected(context: Context, address: String): List<String> =
        connectedNames(context, address)

    /** 最多等 [totalTimeoutMs] 毫秒，周期看 connectedNames 是否清空 */
    private fun awaitDisconnected(context: Context, address: String, totalTimeoutMs: Long): Boolean {
        // uptimeMillis is not changed by wall-clock adjustments. Each round queries all three
        // profiles and then sleeps 120 ms, so a 1500 ms budget gives about a dozen checks.
        val deadline = SystemClock.uptimeMillis() + totalTimeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectedNames(context, address).isEmpty()) return true
            // An interrupt ends the wait and reports "still connected".
            try { Thread.sleep(120) } catch (e: InterruptedException) { return false }
        }
        // One last check after the deadline catches a link that dropped during the final sleep.
        return connectedNames(context, address).isEmpty()
    }

    /**
     * 拿 BluetoothProfile 代理——把 getProfileProxy 的异步回调包成同步调用。
     *
     * 在主线程上调用时直接返回 null：回调会投递到主线程，在这里等待只会超时。
     */
    private fun proxy(context: Context, profile: Int): BluetoothProfile? {
        // Fast path: a cached proxy is returned before the main-thread check, so main-thread
        // callers still get proxies bound earlier.
        synchronized(proxies) { proxies[profile]?.let { return it } }
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return null
        val adapter = mgr.adapter ?: return null
        // Either callback releases the latch. A disconnect callback leaves got null, so the call
        // returns null.
        val latch = CountDownLatch(1)
        val got = AtomicReference<BluetoothProfile?>(null)
        // A false result or an exception from getProfileProxy is treated as having no proxy.
        val requested = runCatching {
            adapter.getProfileProxy(
                context.applicationContext,
                object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                        // Cached here too, so a proxy that arrives after a main-thread call or the
                        // timeout serves the next call instead of binding again.
                        synchronized(proxies) { proxies[profile] = proxy }
                        got.set(proxy)
                        latch.countDown()
                    }
                    override fun onServiceDisconnected(profile: Int) {
                        synchronized(proxies) { proxies.remove(profile) }
                        latch.countDown()
                    }
                },
                profile,
            )
        }.getOrDefault(false)
        if (!requested) return null
        // 主线程盲等 → 回调 post 回主线程 → 自死锁——直接退 null，不 await。
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "proxy() 在主线程调用——getProfileProxy 回调会被阻塞，返回 null")
            return null
        }
        // Each profile waits up to 1200 ms, so a first connectedNames call with no cached proxies
        // can block for about 3.6 s.
        if (!latch.await(1200, TimeUnit.MILLISECONDS)) return null
        return got.get()?.also { p -> synchronized(proxies) { proxies[profile] = p } }
    }

    /**
     * 反射调隐藏的 disconnect(BluetoothDevice)。返回值不是 Boolean 时视为成功，
     * 任何抛错都返回 false。
     */
    @SuppressLint("MissingPermission")
    private fun disconnectProfile(prof: BluetoothProfile, device: BluetoothDevice): Boolean {
        return runCatching {
            // getMethod looks only at public methods. If the proxy class has no public
            // disconnect(BluetoothDevice), the lookup throws and the result is false.
            val m = prof.javaClass.getMethod("disconnect", BluetoothDevice::class.java)
            (m.invoke(prof, device) as? Boolean) ?: true
        }.getOrDefault(false)
    }
}
