/*
 * Gathers the local identity and platform values the iAP2 sender session needs, runs that session
 * on the link, and blocks until run() returns. The helpers read the default locale, the time-zone
 * offset and the daylight flag at call time. The Bluetooth MAC comes from a cache or is resolved
 * on the spot with a log line. Earlier pairing is inferred from stored preference keys.
 */
package io.github.lantevik.cardeck.bt

import android.content.Context
import io.github.lantevik.cardeck.iap2.Iap2SenderSession
import io.github.lantevik.cardeck.transport.Iap2LinkChannel
import io.github.lantevik.cardeck.util.DeviceIdentity
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 在该 iAP2 链路上运行发送端会话，会话结束后回调 [onLinkClosed]。 */
fun Iap2LinkChannel.runSenderSession(
    context: Context,
    log: (String) -> Unit,
    onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit,
    onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit,
    onLinkClosed: () -> Unit = {},
) {
    // 必须是真实蓝牙 MAC——车机会校验 0x4300 里的传输标识；解析不到时给出提示，而不是静默发占位值。
    val mac = resolveBluetoothMac(context, log)
    val name = DeviceIdentity.deviceName(context)
    val language = platformLanguage()
    val tzOffsetMinutes = platformTzOffsetMinutes()
    val dstFlag = platformDstFlag()
    val paired = if (platformCarplayPaired(context)) 1 else 0
    Iap2SenderSession(
        this,
        { line -> log(line) },
        mac,
        name,
        language,
        tzOffsetMinutes,
        dstFlag,
        1,
        paired,
        onWifiCredentials,
        onEndpoint,
    ).run()
    // This runs only if run() returns normally; an exception from the session skips it.
    onLinkClosed()
}

fun platformLanguage(): String = Locale.getDefault().toLanguageTag()

/**
 * getOffset includes daylight saving in force right now. For example, 28,800,000 ms divides to 480
 * minutes; zones west of UTC give negative values, and integer division drops leftover seconds.
 */
fun platformTzOffsetMinutes(): Int =
    TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

fun platformDstFlag(): Int =
    if (TimeZone.getDefault().inDaylightTime(Date())) 1 else 0

fun resolveBluetoothMac(context: Context, log: (String) -> Unit): String {
    // 优先用已缓存的 MAC，见 [DeviceIdentity.cachedBluetoothMac]
    DeviceIdentity.cachedBluetoothMac()?.let { return it }
    // 否则现场解析
    val mac = DeviceIdentity.bluetoothMac(context, true)
    // The placeholder only triggers a warning; it is still returned and sent to the session.
    if (mac == DeviceIdentity.PLACEHOLDER_MAC) log("BT: ⚠ 未能解析真实蓝牙 MAC（仍是占位值）——车机会校验 0x4300 的传输标识，占位值可能导致它不下发 0x4301。请确认 Shizuku 已启动并已授权")
    else log("BT: 本机蓝牙 MAC=$mac（0x4300/0x4E0E 与 ctrl 广播 TXT id 同源）")
    return mac
}

fun platformCarplayPaired(context: Context): Boolean {
    // 本机存过任一 "receiverPub:" 开头的键即视为曾配对过。
    val prefs = context.getSharedPreferences("airplay_identity", Context.MODE_PRIVATE)
    // Every stored key is scanned, and any key with this prefix counts, whatever its value.
    return prefs.all.keys.any { it.startsWith("receiverPub:") }
}
