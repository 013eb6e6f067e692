@file:JvmName("ShizukuKt")

package io.github.lantevik.cardeck.shizuku

// 绑定超时后是否需要重绑 Shizuku 服务（纯逻辑）：
//  - 没有绑定上，或者已经等过容忍窗口 → 需要重绑；
//  - 绑定着且还没等到超时 → 继续等，不重绑。
fun shouldRebind(binding: Boolean, waitedMs: Long, stuckTimeoutMs: Long): Boolean =
    !binding || waitedMs >= stuckTimeoutMs
