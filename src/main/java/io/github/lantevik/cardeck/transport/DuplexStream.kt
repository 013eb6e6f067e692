/*
 * Abstracts a closeable two-way byte channel whose reads and writes may throw IOException.
 */
package io.github.lantevik.cardeck.transport

import java.io.Closeable
import java.io.IOException

// 双工字节流：阻塞读 + 写 + 关闭。
interface DuplexStream : Closeable {
    override fun close()

    @Throws(IOException::class)
    fun read(buffer: ByteArray): Int

    @Throws(IOException::class)
    fun write(bytes: ByteArray)
}
