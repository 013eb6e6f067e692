/*
 * Attaches a screen to a hidden virtual display through VirtualLauncher, but only once ShizukuGate
 * reports Shizuku installed, running and authorized. attach checks that state, briefly waits for
 * the Shizuku user service, then delegates and records the display id; detach and release both
 * tear down and reset it.
 */
package io.github.lantevik.cardeck.capture

import android.content.Context
import android.view.Surface
import io.github.lantevik.cardeck.launcher.VirtualLauncher
import io.github.lantevik.cardeck.shizuku.CarInputClient
import io.github.lantevik.cardeck.shizuku.ShizukuGate

/**
 * 借助 Shizuku 与 [VirtualLauncher] 提供隐形屏画面来源。
 */
class HiddenDisplaySource(
    private val context: Context,
    private val log: (String) -> Unit = {},
) : ScreenSource {

    override val name = "隐形屏"

    // -1 means nothing is attached; it takes VirtualLauncher.appDisplayId only after a successful
    // attach.
    var displayId: Int = -1
        private set

    override fun attach(surface: Surface, width: Int, height: Int, densityDpi: Int): Boolean {
        when (ShizukuGate.state(context)) {
            ShizukuGate.State.NOT_INSTALLED -> {
                log("SHIZUKU: 未安装 Shizuku App（shizuku.rikka.app）")
                return false
            }
            ShizukuGate.State.NOT_RUNNING -> {
                log("SHIZUKU: 服务未运行——打开 Shizuku App 点「启动」（手机重启后需重新启动）")
                return false
            }
            ShizukuGate.State.UNAUTHORIZED -> {
                log("SHIZUKU: 未授权本应用——已发起授权请求，请在弹窗中点「允许」后重连")
                // The permission result isn't awaited, so this attach fails and the caller must
                // attach again after approval.
                ShizukuGate.requestPermission()
                return false
            }
            ShizukuGate.State.READY -> Unit
        }
        // 等待 UserService 就绪；超时只记录日志，仍继续挂接。
        if (CarInputClient.awaitReady(context, timeoutMs = USER_SERVICE_WAIT_MS) == null) {
            log("SHIZUKU: UserService 在 3000ms 内未就绪——将回退应用侧 PUBLIC 屏（触摸可能不可用，请检查 Shizuku 是否被系统冻结）")
        }
        val ok = VirtualLauncher.attach(context, surface, width, height, densityDpi, log)
        displayId = if (ok) VirtualLauncher.appDisplayId else -1
        return ok
    }

    override fun detach() {
        VirtualLauncher.detach()
        displayId = -1
    }

    override fun release() = detach()

    private companion object {
        // The log message hardcodes 3000ms, so changing this needs that text updated too.
        const val USER_SERVICE_WAIT_MS = 3000L
    }
}
