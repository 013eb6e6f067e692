/*
 * Exports the app's logs as a text file in the shared Downloads/CarDeck folder through MediaStore.
 * export first builds the whole text with buildContent: a header, then the DebugFileLog text or
 * the caller's fallback buffer, then the native log added by appendNativeLog. The MediaStore entry
 * is inserted as pending, written, then marked finished. Any failure deletes the entry and returns
 * null. Scope drives every step: the file name tag, the header label, and how much of each log is
 * kept.
 */
package io.github.lantevik.cardeck.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

/**
 * 把日志导出为 `Downloads/CarDeck/CarDeck-log-<时间戳><范围标记>.txt`。
 * 通过 MediaStore 写入公共下载目录。
 *
 * 导出内容两段:
 *   1. Java 侧 —— 读 DebugFileLog; 文件日志不可用时改用调用方传入的界面缓冲。
 *   2. Rust 原生日志 —— 读 filesDir/native_debug.log。
 */
object LogExporter {

    /**
     * bytes is the length of the encoded text written to the file, not its character count.
     */
    data class Result(
        val uri: Uri,
        val fileName: String,
        val displayPath: String,
        val bytes: Long,
        val scope: Scope,
    )

    enum class Scope(val label: String, val fileNameTag: String) {
        /**
         * The empty tag leaves the file name without a suffix, while ALL gives names like
         * CarDeck-log-<stamp>-all.txt.
         */
        CURRENT_SESSION("仅本次启动", ""),
        ALL("全部历史日志", "-all"),
    }

    /**
     * This is a path relative to the volume root; it is stored as RELATIVE_PATH and reused to
     * build displayPath.
     */
    private val RELATIVE_DIR = Environment.DIRECTORY_DOWNLOADS + "/CarDeck"

    /** 返回给用户显示的路径前缀。 */
    private const val DISPLAY_ROOT = "/storage/emulated/0"

    /**
     * @param fallbackText —— 文件日志不可用时导出的界面缓冲日志
     * @return Result 成功路径; null 表示写入失败
     */
    fun export(context: Context, fallbackText: String, scope: Scope = Scope.CURRENT_SESSION): Result? {
        val content = buildContent(context, fallbackText, scope)
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        val fileName = "CarDeck-log-" +
            java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(java.util.Date()) + scope.fileNameTag + ".txt"

        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DIR)
            // The entry stays pending while the bytes are written, and is only released by the
            // update after the write.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // If insert yields no row, nothing is written and export returns null.
        val uri = resolver.insert(collection, values) ?: return null
        return try {
            val bytes = content.toByteArray()
            // use closes the stream; a null stream becomes an exception, so the catch below
            // removes the empty entry.
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("openOutputStream 返回 null")
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
            Result(
                uri = uri,
                fileName = fileName,
                displayPath = "$DISPLAY_ROOT/$RELATIVE_DIR/$fileName",
                bytes = bytes.size.toLong(),
                scope = scope,
            )
        } catch (_: Exception) {
            // runCatching stops a failing delete from escaping, so the result is still null.
            runCatching { resolver.delete(uri, null, null) }   // 写一半, 清掉
            null
        }
    }

    private fun buildContent(context: Context, fallbackText: String, scope: Scope): String = buildString {
        appendLine("CarDeck 运行日志")
        appendLine("导出时间: " +
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(java.util.Date()))
        appendLine("应用版本: ${versionName(context)}")
        appendLine("导出范围: ${scope.label}")
        appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL} | " +
            "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        appendLine("==================================================")
        // The flag is true only for CURRENT_SESSION.
        val fileLog = DebugFileLog.read(context, scope == Scope.CURRENT_SESSION)
        // A null or blank file log both fall back to the caller's buffer.
        if (fileLog.isNullOrBlank()) {
            appendLine("（文件日志不可用——导出界面缓冲，可能不完整）")
            append(fallbackText)
        } else {
            if (scope == Scope.CURRENT_SESSION) {
                appendLine("（仅本次进程启动之后的日志；需要历史请点「导出全部」）")
            } else {
                appendLine("（全部文件日志；文件最多 2MB，超出时系统只保留最近一段）")
            }
            append(fileLog)
            // This forces a trailing newline so the native section starts on its own line.
            if (!fileLog.endsWith('\n')) appendLine()
        }
        appendNativeLog(context, scope)
    }

    /** 原生日志中每轮启动的起点标记; 仅导出本次启动时只保留最后一个标记之后的内容。 */
    private const val NATIVE_SESSION_MARKER =
        "===== CarDeck 原生引擎启动（本轮日志起点）====="

    /**
     * 把 native_debug.log 接在 Java 日志之后。
     *
     * scope 为 CURRENT_SESSION 时: 只取最后一个 [NATIVE_SESSION_MARKER] 之后的内容 ——
     * 与 Java 侧「仅本次启动」对齐。
     */
    private fun StringBuilder.appendNativeLog(context: Context, scope: Scope) {
        val file = java.io.File(context.filesDir, "native_debug.log")
        if (!file.isFile) return
        val currentSessionOnly = scope == Scope.CURRENT_SESSION
        runCatching {
            // The whole file is read into memory at once.
            val raw = file.readText()
            val segment = if (currentSessionOnly) {
                val idx = raw.lastIndexOf(NATIVE_SESSION_MARKER)
                // lastIndexOf picks the newest marker, and the marker itself is cut off. For
                // example, "a\n<marker>\nb" yields "\nb"; with no marker, the whole file is kept.
                if (idx >= 0) raw.substring(idx + NATIVE_SESSION_MARKER.length) else raw
            } else raw
            appendLine()
            appendLine("==================================================")
            appendLine("Rust 原生日志 (native_debug.log)")
            appendLine("文件大小: ${file.length()} 字节（上限 10MB，超出轮转保留最近约 5MB）｜" +
                "导出范围: ${if (currentSessionOnly) "本轮（标记之后）" else "全量"}")
            appendLine("==================================================")
            // Only session mode prints the placeholder; in ALL mode an empty file adds nothing
            // after the header.
            if (currentSessionOnly && segment.isBlank()) {
                appendLine("（本轮尚无 Rust 日志）")
            } else {
                append(segment)
                if (segment.isNotEmpty() && !segment.endsWith('\n')) appendLine()
            }
        }.onFailure { e ->
            appendLine("（Rust 日志读取失败：${e.message}）")
        }
    }

    private fun versionName(context: Context): String =
        runCatching {
            // A null versionName becomes an empty string, and any lookup exception gives "?".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        }.getOrDefault("?")
}
