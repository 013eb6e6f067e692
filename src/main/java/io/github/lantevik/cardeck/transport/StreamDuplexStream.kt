/*
 * Adapts a separate input and output stream into one DuplexStream, flushing each write at once so
 * bytes are not held in the output's buffer.
 */
package io.github.lantevik.cardeck.transport

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class StreamDuplexStream(
    private val input: InputStream,
    private val output: OutputStream,
    private val onClose: () -> Unit = {}
) : DuplexStream {
    @Throws(IOException::class)
    override fun read(buffer: ByteArray): Int = input.read(buffer)
    @Throws(IOException::class)
    override fun write(bytes: ByteArray) { output.write(bytes); output.flush() }
    override fun close() {
        // Close errors are swallowed, so the output is still closed and onClose still runs even if
        // closing the input fails.
        runCatching { input.close() }
        runCatching { output.close() }
        onClose()
    }
}
