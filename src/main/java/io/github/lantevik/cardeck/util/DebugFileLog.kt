/*
 * Keeps a debug log file in app storage, marks where each process's output begins, and lets
 * callers read the whole file, only the latest session, or its last bytes. Every write goes
 * through append, which guards file access with one lock and restarts the file with a fresh marker
 * once it passes 2,000,000 bytes. It also hands each line to an optional tap with a rising
 * sequence number. Read failures return null, and write failures are swallowed.
 */
package io.github.lantevik.cardeck.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object DebugFileLog {

    private const val LOG_FILE = "main_debug.log"

    const val SESSION_MARKER = "===== CarDeck 进程启动（本次日志起点）====="

    @Volatile
    var tap: ((seq: Long, line: String) -> Unit)? = null

    /**
     * SimpleDateFormat is not thread-safe, so each format call is made while holding lock.
     */
    private val timestamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val lock = Any()
    private val sequence = AtomicLong(0L)
    private val sessionMarked = AtomicBoolean(false)

    val lastSeq: Long
        get() = sequence.get()

    fun markSessionStart(context: Context) {
        // Goes through append. The first-write flag is already set by then, so this does not
        // recurse, and the marker is tapped like any other line.
        append(context, SESSION_MARKER)
    }

    fun read(context: Context, currentSessionOnly: Boolean): String? {
        return try {
            val full = File(context.filesDir, LOG_FILE).readText(Charsets.UTF_8)
            if (currentSessionOnly) currentSessionSlice(full) else full
        } catch (t: Throwable) {
            null
        }
    }

    fun readTail(context: Context, maxBytes: Int): ByteArray? {
        return try {
            val file = File(context.filesDir, LOG_FILE)
            if (!file.isFile) return null
            // For a 5,000-byte file and maxBytes 1,000, reading starts at offset 4,000, and a
            // smaller file is read from 0; the cut can split a multi-byte UTF-8 character.
            val start = maxOf(0L, file.length() - maxBytes)
            FileInputStream(file).use { input ->
                input.channel.position(start)
                input.readBytes()
            }
        } catch (t: Throwable) {
            null
        }
    }

    internal fun currentSessionSlice(text: String): String {
        val idx = text.lastIndexOf(SESSION_MARKER)
        // Returns what follows the last marker, starting with the rest of that marker's line; with
        // no marker, the whole text is returned.
        return if (idx < 0) text else text.substring(idx + SESSION_MARKER.length)
    }

    fun append(context: Context, message: String) = append(context, message, System.currentTimeMillis())

    fun append(context: Context, message: String, atMs: Long) {
        // The first line this process writes is preceded by the session marker.
        if (sessionMarked.compareAndSet(false, true)) markSessionStart(context)
        try {
            synchronized(lock) {
                val file = File(context.filesDir, LOG_FILE)
                if (file.length() > 2_000_000L) {
                    file.delete()
                    FileWriter(file, true).use { w ->
                        w.appendLine("[${timestamp.format(Date(atMs))}] $SESSION_MARKER")
                    }
                }
                FileWriter(file, true).use { w ->
                    w.appendLine("[${timestamp.format(Date(atMs))}] $message")
                }
            }
            // The sequence only advances while a tap is set, so lastSeq counts tapped lines, not
            // lines in the file.
            tap?.let { t ->
                val line = "[${synchronized(lock) { timestamp.format(Date(atMs)) }}] $message"
                runCatching { t(sequence.incrementAndGet(), line) }
            }
        } catch (_: Throwable) {
            // 记录失败绝不能影响业务
        }
    }
}
