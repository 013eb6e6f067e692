package io.github.lantevik.cardeck.shizuku

import android.os.Looper

import io.github.lantevik.cardeck.util.Bg

import java.io.FileInputStream
import java.util.concurrent.TimeUnit

import moe.shizuku.server.IShizukuService

import rikka.shizuku.Shizuku

object Shell {
    class Result(val exitCode: Int, val output: String) {
        /**
         * Local failures such as a missing binder or an exception are reported as -1.
         */
        val ok get() = exitCode == 0
    }

    /** 主线程调用 shell 的次数（shell 命令会阻塞，主线程调用可能触发 ANR）。 */
    @Volatile var mainThreadViolations: Int = 0
        private set

    /** 主线程调用 shell 时的诊断输出。 */
    @Volatile var violationSink: ((String) -> Unit)? = null

    fun exec(cmd: String, timeoutMs: Long = 6000): Result {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The call is counted and reported but still runs.
            mainThreadViolations++
            violationSink?.invoke(
                "SHELL: ⚠ 主线程调用 shell（第 $mainThreadViolations 次）cmd=${cmd.take(60)}" +
                "（${timeoutMs} ms 上限）——应改用 Bg.run / 后台线程"
            )
        }
        val binder = Shizuku.getBinder() ?: return Result(-1, "Shizuku 未连接")
        return try {
            val service = IShizukuService.Stub.asInterface(binder)
            // Runs through sh -c so cmd may use pipes and other shell syntax.
            val process = service.newProcess(arrayOf("sh", "-c", cmd), null, null)
            // stderr 是独立流，在后台排空，避免写满后阻塞进程
            Bg.run("shell-stderr") {
                try {
                    process.errorStream.use { it.fileDescriptor.let { fd -> FileInputStream(fd).readBytes() } }
                } catch (_: Exception) {}
            }
            // 读 stdout — blocks until EOF (process stdout closed = process done).
            val out = try {
                process.inputStream.use { it.fileDescriptor.let { fd ->
                    FileInputStream(fd).readBytes().decodeToString().trim()
                } }
            } catch (_: Exception) { "" }
            // The timeout starts only after stdout reaches EOF. Reading stdout above has no limit
            // of its own.
            if (!process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS.toString())) {
                process.destroy()
            }
            // exitValue throws if the process has not ended, which gives -1.
            val code = try { process.exitValue() } catch (_: Exception) { -1 }
            Result(code, out)
        } catch (t: Exception) {
            Result(-1, "命令执行失败：${t.message ?: t.javaClass.simpleName}")
        }
    }
}
