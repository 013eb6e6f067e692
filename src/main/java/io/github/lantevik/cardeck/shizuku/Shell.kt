/*
 * Runs a shell command through the Shizuku server's process API and returns its exit code with the
 * trimmed stdout. exec counts callers on the main thread, drains stderr and reads stdout on Bg
 * threads, and shares one time limit between waiting for output and waiting for the process. A
 * missing binder or any exception gives exit code -1, with a message as the output.
 */
package io.github.lantevik.cardeck.shizuku

import android.os.Looper

import io.github.lantevik.cardeck.util.Bg

import java.io.FileInputStream
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import moe.shizuku.server.IShizukuService

import rikka.shizuku.Shizuku

object Shell {
    class Result(val exitCode: Int, val output: String) {
        /**
         * Every failure path in exec uses -1, so ok is false for all of them.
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
            // The call is counted and reported, but the command still runs on the main thread.
            mainThreadViolations++
            violationSink?.invoke(
                "SHELL: ⚠ 主线程调用 shell（第 $mainThreadViolations 次）cmd=${cmd.take(60)}" +
                "（${timeoutMs} ms 上限）——应改用 Bg.run / 后台线程"
            )
        }
        val binder = Shizuku.getBinder() ?: return Result(-1, "Shizuku 未连接")
        return try {
            val service = IShizukuService.Stub.asInterface(binder)
            val process = service.newProcess(arrayOf("sh", "-c", cmd), null, null)
            // stderr 是独立流，在后台排空，避免写满后阻塞进程
            Bg.run("shell-stderr") {
                try {
                    process.errorStream.use { it.fileDescriptor.let { fd -> FileInputStream(fd).readBytes() } }
                } catch (_: Exception) {}
            }
            // 读 stdout 也在后台，读到 EOF（进程关闭 stdout）为止；timeoutMs 从这里起算，
            // 限住整个命令：等输出与等进程共用同一段时限，超时则输出为空、进程被 destroy。
            val startedAt = System.nanoTime()
            val stdout = Bg.pool.submit(Callable {
                try {
                    process.inputStream.use { it.fileDescriptor.let { fd ->
                        FileInputStream(fd).readBytes().decodeToString().trim()
                    } }
                } catch (_: Exception) { "" }
            })
            val out = try { stdout.get(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: Exception) { "" }
            // Example: with a 6000 ms limit and output finished after 4200 ms, 1800 ms are left
            // for the process wait; a stdout timeout leaves 0.
            val left = (timeoutMs - (System.nanoTime() - startedAt) / 1_000_000).coerceAtLeast(0)
            if (!process.waitForTimeout(left, TimeUnit.MILLISECONDS.toString())) {
                process.destroy()
            }
            // A failing exitValue call, such as for a process that is still running, is reported
            // as -1.
            val code = try { process.exitValue() } catch (_: Exception) { -1 }
            Result(code, out)
        } catch (t: Exception) {
            Result(-1, "命令执行失败：${t.message ?: t.javaClass.simpleName}")
        }
    }
}
