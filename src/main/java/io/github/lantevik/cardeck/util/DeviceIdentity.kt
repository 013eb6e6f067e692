/*
 * Resolves the Bluetooth MAC through a shell content query first and secure settings second, and
 * caches the first real address for the life of the process. A failed lookup returns
 * PLACEHOLDER_MAC and starts a 10-second quiet period. During that period, calls return the
 * placeholder without any I/O unless forceRetry is set. deviceName reports the adapter's name,
 * with a fixed fallback when it is missing or blank.
 */
package io.github.lantevik.cardeck.util

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import io.github.lantevik.cardeck.shizuku.Shell

object DeviceIdentity {

    private const val RETRY_QUIET_MILLIS = 10_000L

    /** Returned while the real MAC has not been obtained yet. */
    const val PLACEHOLDER_MAC = "02:00:00:00:00:00"

    private val MAC_REGEX = Regex("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")

    @Volatile
    private var cachedMac: String? = null

    @Volatile
    private var lastAttemptAtMillis = 0L

    fun bluetoothMac(context: Context, forceRetry: Boolean = false): String {
        cachedMac?.let { return it }
        val now = SystemClock.uptimeMillis()
        // uptimeMillis is monotonic; for example, a failed attempt at 5,000 ms blocks further
        // attempts until 15,000 ms.
        if (!forceRetry && now - lastAttemptAtMillis < RETRY_QUIET_MILLIS) return PLACEHOLDER_MAC
        synchronized(this) {
            // Re-checked under the lock, so a caller that waited while another thread resolved the
            // address returns it without a second query.
            cachedMac?.let { return it }
            lastAttemptAtMillis = now
            val resolved = resolveViaShizuku() ?: resolveViaSettings(context) ?: PLACEHOLDER_MAC
            // Only a real address is worth caching — a failed attempt must stay retryable.
            if (resolved != PLACEHOLDER_MAC) cachedMac = resolved
            return resolved
        }
    }

    /** The real MAC if it has already been resolved, without triggering any I/O. */
    fun cachedBluetoothMac(): String? = cachedMac

    fun deviceName(context: Context): String {
        return try {
            context.getSystemService(BluetoothManager::class.java)?.adapter?.name
                ?.takeIf { it.isNotBlank() } ?: "iPhone"
        } catch (_: Exception) {
            "iPhone"
        }
    }

    private fun resolveViaShizuku(): String? {
        return try {
            Shell.exec(
                "content query --uri content://settings/secure/bluetooth_address",
                4_000L,
            ).output.let { output -> MAC_REGEX.find(output)?.value?.uppercase() }
        } catch (_: Exception) {
            null
        }
    }

    private fun resolveViaSettings(context: Context): String? {
        return try {
            Settings.Secure.getString(context.contentResolver, "bluetooth_address")
                ?.takeIf { address -> MAC_REGEX.matches(address) }
                ?.uppercase()
        } catch (_: Exception) {
            null
        }
    }
}
