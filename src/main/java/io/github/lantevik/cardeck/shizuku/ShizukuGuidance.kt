package io.github.lantevik.cardeck.shizuku

// 一条 Shizuku 引导卡片的展示数据。
data class ShizukuGuidance(
    val title: String,
    val message: String,
    val primaryLabel: String?,
)
