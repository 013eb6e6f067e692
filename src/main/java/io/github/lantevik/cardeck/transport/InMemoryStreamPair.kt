package io.github.lantevik.cardeck.transport

import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream

/**
 * Two in-memory [DuplexStream]s connected back to back: bytes written to one
 * side are read from the other.
 */
class InMemoryStreamPair @Throws(IOException::class) constructor() {
    /**
     * sideA reads from aToB and writes into bToA; sideB does the reverse.
     */
    private val aToB = Pipe()
    private val bToA = Pipe()
    val sideA: DuplexStream = object : DuplexStream {
        @Throws(IOException::class)
        override fun read(buffer: ByteArray): Int = aToB.source.read(buffer)
        @Throws(IOException::class)
        override fun write(bytes: ByteArray) = bToA.writeAndFlush(bytes)
        // A later write from the other side fails, because the source it writes into is closed.
        override fun close() { aToB.close(); bToA.closePartner() }
    }
    val sideB: DuplexStream = object : DuplexStream {
        @Throws(IOException::class)
        override fun read(buffer: ByteArray): Int = bToA.source.read(buffer)
        @Throws(IOException::class)
        override fun write(bytes: ByteArray) = aToB.writeAndFlush(bytes)
        override fun close() { bToA.close(); aToB.closePartner() }
    }

    private class Pipe @Throws(IOException::class) constructor() {
        // PipedInputStream defaults to a 1 KiB internal buffer; a larger one keeps
        // large frames from blocking the writer.
        val source = PipedInputStream(64 * 1024)
        val sink = PipedOutputStream()
        /**
         * Connected at construction, so both ends are usable before either side reads or writes.
         */
        init { sink.connect(source) }
        @Throws(IOException::class)
        fun writeAndFlush(bytes: ByteArray) {
            sink.write(bytes)
            sink.flush()
        }
        fun close() {
            runCatching { sink.close() }
            runCatching { source.close() }
        }
        /** Ends the stream the partner reads: it still reads what is buffered, then end of stream. */
        fun closePartner() {
            runCatching { sink.close() }
        }
    }
}
