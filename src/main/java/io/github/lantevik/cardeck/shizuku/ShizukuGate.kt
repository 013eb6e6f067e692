/*
 * Classifies how far the Shizuku setup has progressed into one of four states, and maps each state
 * to user-facing guidance text. The state function checks installation first, then whether the
 * service is reachable, then permission, so an earlier failure hides any later one. The guidanceOf
 * function turns that state into card content, and requestPermission is the follow-up for the
 * unauthorized case, with the answer delivered asynchronously elsewhere. The object keeps no
 * mutable state, so every call can simply be repeated after each retry.
 */
package io.github.lantevik.cardeck.shizuku

import android.content.Context
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

// Shizuku（moe.shizuku.privileged.api）是本应用连接车机依赖的底层，必须先装好、授权好。
// 本文件把"我现在的状态"判成一个明确枚举，方便上层给出准确的下一步指引。
object ShizukuGate {
    const val PACKAGE_NAME = "moe.shizuku.privileged.api"
    /**
     * A result listener can match this value to recognize the answer to requestPermission's
     * prompt.
     */
    const val PERMISSION_REQUEST_CODE = 101

    // 判一下 Shizuku 到了哪个阶段：没装 -> 服务没起 -> 没授权 -> 就绪。
    // 注意：ping/checkSelfPermission 在 Shizuku 服务没启动时可能抛异常，这里统一兜住。
    fun state(context: Context): State {
        try {
            // Flags 0 only checks that the package exists; the returned info is discarded.
            context.packageManager.getPackageInfo(PACKAGE_NAME, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            return State.NOT_INSTALLED
        }
        return try {
            when {
                // The ping comes before the permission check, so a dead service reports
                // NOT_RUNNING rather than UNAUTHORIZED.
                !Shizuku.pingBinder() -> State.NOT_RUNNING
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED -> State.READY
                else -> State.UNAUTHORIZED
            }
        } catch (_: Throwable) {
            // Every exception here maps to NOT_RUNNING, not just binder failures.
            State.NOT_RUNNING
        }
    }

    // Shizuku 运行中时弹窗向用户请求授权；结果通过 OnRequestPermissionResultListener 异步回来，
    // 这里不解析结果。
    fun requestPermission() {
        try {
            Shizuku.requestPermission(PERMISSION_REQUEST_CODE)
        } catch (_: Throwable) {
            // 请求失败时静默忽略，用户可以再点一次"重试检查"
        }
    }

    // 每个状态对应一条面向用户的中文指引，告诉用户下一步该做什么。
    // primaryLabel 为 null 表示这个状态没有主按钮。
    internal fun guidanceOf(state: State): ShizukuGuidance = when (state) {
        State.NOT_INSTALLED -> ShizukuGuidance(
            title = "需要先安装 Shizuku",
            message = "连接车机依赖 Shizuku 提供的 shell 权限：创建虚拟屏、注入触摸、读取窗口状态都要经过它。\n\n请先安装 Shizuku App 并按官方说明启动服务（无线调试激活，免 root），完成后回到这里点「重试检查」。",
            primaryLabel = null,
        )
        State.NOT_RUNNING -> ShizukuGuidance(
            title = "Shizuku 服务未运行",
            message = "Shizuku 已安装，但服务当前没有运行，此时连接会失败（车机没有画面、触摸也不可用）。\n\n请打开 Shizuku App 点「启动」启动服务（手机重启后需要重新启动一次），然后回来点「重试检查」。",
            primaryLabel = "打开 Shizuku",
        )
        State.UNAUTHORIZED -> ShizukuGuidance(
            title = "未授权本应用使用 Shizuku",
            message = "Shizuku 服务已在运行，但本应用还没有获得授权，此时连接会失败（车机没有画面、触摸也不可用）。\n\n点「请求授权」并在弹出的窗口中点「允许」；若之前拒绝过，请到 Shizuku App →「授权应用」里手动允许本应用。",
            primaryLabel = "请求授权",
        )
        // READY returns an empty message and a null primaryLabel, so it has no button.
        State.READY -> ShizukuGuidance(
            title = "Shizuku 就绪",
            message = "",
            primaryLabel = null,
        )
    }

    enum class State { NOT_INSTALLED, NOT_RUNNING, UNAUTHORIZED, READY }
}
