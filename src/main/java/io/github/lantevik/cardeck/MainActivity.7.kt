package io.github.lantevik.cardeck

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.lantevik.cardeck.ui.DarkMessageDialog
import io.github.lantevik.cardeck.util.Bg
import io.github.lantevik.cardeck.util.LogExporter
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private companion object

    private lateinit var logList: RecyclerView
    private lateinit var snackbar: TextView
    /** 控制台当前显示的日志行（最多 maxLogLines 行，溢出时淘汰最早的行） */
    private val logLines = ArrayDeque<String>()
    private val logAdapter = LogLineAdapter()
    private val maxLogLines = 50_000
    private val mainHandler = Handler(Looper.getMainLooper())
    /** snack 的 postDelayed 句柄：新 snack 前先移除旧句柄，防止旧 runnable 提前收起新消息 */
    private var snackRunnable: Runnable? = null

    // ── 日志导出 ────────────────────────────────────────────────────────

    /** 把本次启动的日志（仅 App 启动后）或近期完整日志落盘导出给开发者分析（子线程做文件 IO） */
    private fun exportLogFile(scope: LogExporter.Scope) {
        snack(if (scope == LogExporter.Scope.ALL) "正在导出全部日志…" else "正在导出本次启动的日志…")
        // 在当前线程取日志文本，再交后台线程写盘
        val log = SessionController.logText()
        Bg.run("export-log") {
            val r = LogExporter.export(applicationContext, log, scope)
            runOnUiThread {
                // The export may finish after the activity is gone; showing a dialog then would
                // target a dead window.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (r == null) {
                    snack("导出失败——请检查存储空间后重试", 4000)
                    return@runOnUiThread
                }
                log("日志已导出（${scope.label}）: ${r.displayPath}（${r.bytes} 字节）")
                val note = if (scope == LogExporter.Scope.CURRENT_SESSION)
                    "仅含本次 App 启动之后的日志。需要更早的历史，请长按导出按钮。"
                else
                    "包含历史日志（文件上限 2MB，超出时只保留最近一段）。"
                DarkMessageDialog.show(
                    this,
                    title = "日志已导出",
                    message = "文件位置：\n${r.displayPath}\n\n大小：${formatBytes(r.bytes)}\n$note" +
                        "\n\n可在「文件管理 → 下载 → CarDeck」中找到，也可直接分享给开发者排查问题。",
                    actions = listOf(
                        DarkMessageDialog.Action("打开文件", DarkMessageDialog.Emphasis.PRIMARY) {
                            openExportedFile(r.uri, r.displayPath)
                        },
                        DarkMessageDialog.Action("打开文件夹") {
                            openExportFolder(r.displayPath)
                        },
                        DarkMessageDialog.Action("分享文件") {
                            shareExportedFile(r.uri)
                        },
                        DarkMessageDialog.Action("关闭") { }
                    )
                )
            }
        }
    }

    /** 字节数格式化：字节 / KB / MB（日志文件体积提示用） */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "$bytes 字节"
        // Integer division truncates: 1,536 bytes shows "1 KB". Above 1 MB, Locale.US forces a
        // dot, e.g. "2.5 MB".
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(java.util.Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }

    /** 打开导出文件所在目录（用 SAF content:// 定位）：依次试 DocumentsUI 直跳该目录、
     *  任意应用打开该目录、打开主存储根，都失败则 snack 提示自行查找 */
    private fun openExportFolder(displayPath: String) {
        // A path with no '/' is used whole.
        val dir = displayPath.substringBeforeLast('/')
        // The relative path becomes the document ID after "primary:". For example,
        // "/storage/emulated/0/Download/CarDeck" gives "Download%2FCarDeck", because Uri.encode
        // also escapes '/'.
        val rel = Uri.encode(dir.removePrefix("/storage/emulated/0/"))
        val docUri = Uri.parse(
            "content://com.android.externalstorage.documents/document/primary%3A" +
                rel.replace("/", "%2F")
        )
        val intents = listOf(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
                component = ComponentName(
                    "com.android.documentsui",
                    "com.android.documentsui.files.FilesActivity"
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(docUri, DocumentsContract.Document.MIME_TYPE_DIR)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    Uri.parse("content://com.android.externalstorage.documents/root/primary"),
                    DocumentsContract.Document.MIME_TYPE_DIR
                )
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        for (intent in intents) {
            // runCatching covers a missing handler, so the next intent is tried instead of
            // crashing.
            if (runCatching { startActivity(intent) }.isSuccess) {
                // Only the first intent opens the folder itself; the later ones land elsewhere, so
                // the path is shown as a hint.
                if (intent !== intents.first())
                    snack("请按路径打开：$dir", 5000)
                return
            }
        }
        snack("请到「文件管理 → 下载 → CarDeck」查看", 5000)
    }

    /** 打开已导出的日志文件（交给能查看 text/plain 的应用），失败则退而打开主存储根 */
    private fun openExportedFile(uri: Uri, displayPath: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "text/plain")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (runCatching { startActivity(intent) }.isSuccess) return
        // 退而打开主存储根目录
        val root = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                Uri.parse("content://com.android.externalstorage.documents/root/primary"),
                "vnd.android.document/root"
            )
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (runCatching { startActivity(root) }.isSuccess) {
            snack("请按路径打开：$displayPath", 5000)
        } else {
            snack("没有可打开文件的应用——请到文件管理器中按上述路径查找", 5000)
        }
    }

    /** 分享导出的日志文件（系统分享面板） */
    private fun shareExportedFile(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (runCatching { startActivity(Intent.createChooser(intent, "分享日志文件")) }.isFailure)
            snack("没有可分享的应用")
    }

    /** 未贴底时显示「回到底部」按钮，贴底时隐藏（保留占位） */
    private fun updateLogBottomButton() {
        // INVISIBLE keeps the button's space so the layout does not shift.
        findViewById<ImageView>(R.id.btnLogBottom)?.visibility =
            if (consoleAtBottom()) View.INVISIBLE else View.VISIBLE
    }

    /** 控制台是否已贴底（无线性布局管理器时视作贴底） */
    private fun consoleAtBottom(): Boolean {
        val lm = logList.layoutManager as? LinearLayoutManager ?: return true
        val last = lm.findLastVisibleItemPosition()
        // An empty list gives last = -1 and counts as at bottom.
        return last < 0 || last >= logAdapter.itemCount - 1  // 无可见条目或末条可见 → 视作贴底
    }

    /** 滚到底，下一帧再刷新回底按钮（等列表完成本轮布局）*/
    private fun scrollConsoleToBottom() {
        if (logAdapter.itemCount == 0) return
        logList.scrollToPosition(logAdapter.itemCount - 1)
        logList.post { updateLogBottomButton() }
    }

    /** 整体重绘控制台；重绘前已贴底则重绘后继续贴底 */
    private fun renderConsole(text: String) {
        val atBottom = consoleAtBottom()
        logLines.clear()
        if (!SessionController.logEnabled) {
            // 日志已关：控制台只留占位提示
            logLines.addLast("日志采集已关闭（打开「监听日志」开关恢复）")
        } else {
            for (raw in text.lineSequence()) {
                if (raw.isNotEmpty()) logLines.addLast(raw)
            }
            // Keeps only the newest lines: 50,010 parsed lines drop the first 10.
            while (logLines.size > maxLogLines) logLines.removeFirst()
        }
        logAdapter.notifyDataSetChanged()
        // Posted so the scroll runs after the list lays out the new data set.
        logList.post { if (atBottom) scrollConsoleToBottom() else updateLogBottomButton() }
    }

    /** 单行追加：达到上限时先淘汰最早一行；追加前已贴底则继续贴底 */
    private fun appendConsole(line: String) {
        // Bottom state is read before the insert; afterwards the new last row is not yet visible
        // and this would always report false.
        val atBottom = consoleAtBottom()
        // Only trailing newlines are removed; a line with embedded newlines stays one row.
        val clean = line.trimEnd('\n')
        // Blank lines are skipped, matching renderConsole.
        if (clean.isEmpty()) return
        // The removal is notified before the insert so adapter positions stay consistent: at
        // 50,000 lines, row 0 goes and the new row lands at 49,999.
        if (logLines.size >= maxLogLines) {
            logLines.removeFirst()
            logAdapter.notifyItemRemoved(0)
        }
        logLines.addLast(clean)
        logAdapter.notifyItemInserted(logLines.size - 1)
        logList.post { if (atBottom) scrollConsoleToBottom() else updateLogBottomButton() }
    }

    // dp → px
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 肉眼可见的轻量通知：从底部滑入、自动消失 */
    private fun snack(text: String, ms: Long = 2400) {
        snackbar.text = text
        snackbar.visibility = View.VISIBLE
        // 自底滑入：按实测高度把它推出视窗再弹起
        snackbar.translationY = snackbar.height + 60f
        snackbar.animate().translationY(0f).setDuration(260).start()
        // 移除上一条未执行的收起任务，防其提前收起新消息
        snackRunnable?.let { mainHandler.removeCallbacks(it) }
        val r = Runnable {
            snackbar.animate().translationY(snackbar.height + 60f).setDuration(260)
                .withEndAction { snackbar.visibility = View.GONE }.start()
        }
        snackRunnable = r
        mainHandler.postDelayed(r, ms)
    }

    /** 从 dump 文本解析 CarPlay 显示：返回 [(displayId, 种类名)]。
     *  匹配 uniqueId 含 CarPlayDock / CarPlayAppHi / CarPlayApp / CarPlayMap 的条目，
     *  按 displayId 去重（先出现者保留） */
    private fun parseCarPlayDisplays(dump: String): List<Pair<Int, String>> {
        // Alternation order matters: AppHi is tried before App, so "CarPlayAppHi" is reported as
        // AppHi rather than App. A displayId too large for Int makes toInt throw.
        val re = Regex("displayId=(\\d+), uniqueId='[^']*CarPlay(Dock|AppHi|App|Map)")
        return re.findAll(dump)
            .map { it.groupValues[1].toInt() to "CarPlay${it.groupValues[2]}" }
            .distinctBy { it.first }
            .toList()
    }

}
