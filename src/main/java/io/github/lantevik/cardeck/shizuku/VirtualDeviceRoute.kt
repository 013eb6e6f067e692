/*
 * Holds the Android version gate, hard-coded VirtualDisplay flag bits and the candidate flag
 * combinations for the virtual display route, as plain constants and pure functions that can be
 * unit tested. Each candidate list is ordered, and the trusted list puts the PUBLIC variant first.
 * Value 1098 appears in both lists.
 */
package io.github.lantevik.cardeck.shizuku

// 虚拟屏路线的端侧门禁、标志常量和可单测的纯逻辑。
object VirtualDeviceRoute {
    // 最低要求 Android 14（API 34）。
    const val MIN_SDK = 34

    // VirtualDisplay 位标志，数值与 framework 常量一致，此处硬编码
    const val FLAG_PUBLIC = 0x1
    const val FLAG_PRESENTATION = 0x2
    const val FLAG_OWN_CONTENT_ONLY = 0x8
    const val FLAG_SUPPORTS_TOUCH = 0x40
    /**
     * Worked example: 1099 = PUBLIC 1 + PRESENTATION 2 + OWN_CONTENT_ONLY 8 + SUPPORTS_TOUCH 64 +
     * this 1024; dropping PUBLIC gives 1098.
     */
    const val FLAG_TRUSTED = 0x400
    const val FLAG_OWN_DISPLAY_GROUP = 0x800
    /**
     * Worked example: 6218 = PRESENTATION 2 + OWN_CONTENT_ONLY 8 + SUPPORTS_TOUCH 64 +
     * OWN_DISPLAY_GROUP 2048 + this 4096.
     */
    const val FLAG_ALWAYS_UNLOCKED = 0x1000

    // 可信虚拟屏的 flags 候选：1099 带 PUBLIC，1098 不带。
    val trustedFlagCandidates = listOf(
        FLAG_PUBLIC or FLAG_PRESENTATION or FLAG_OWN_CONTENT_ONLY or
            FLAG_SUPPORTS_TOUCH or FLAG_TRUSTED,
        FLAG_PRESENTATION or FLAG_OWN_CONTENT_ONLY or FLAG_SUPPORTS_TOUCH or FLAG_TRUSTED, // 1098
    )

    // dock 屏的 flags 候选。
    val dockFlagCandidates = listOf(
        FLAG_PRESENTATION or FLAG_OWN_CONTENT_ONLY or FLAG_SUPPORTS_TOUCH or FLAG_TRUSTED, // 1098
        FLAG_PRESENTATION or FLAG_OWN_CONTENT_ONLY or FLAG_SUPPORTS_TOUCH or
            FLAG_OWN_DISPLAY_GROUP or FLAG_ALWAYS_UNLOCKED, // 6218：不带 TRUSTED
    )

    // 端侧前置门禁，下列任一不满足都不尝试：
    //  - SDK < 34；
    //  - 没设备 MAC；
    //  - 本会话已禁用。
    fun shouldAttempt(sdkInt: Int, companionMac: String?, disabledThisSession: Boolean): Boolean =
        sdkInt >= MIN_SDK && !companionMac.isNullOrBlank() && !disabledThisSession

    // 按空白切分角色持有者输出，判断其中是否包含该包名。
    fun roleHoldersContain(output: String, packageName: String): Boolean =
        output.split(Regex("\\s+")).contains(packageName)
}
