/*
 * Reads at most length bytes from the wrapped stream and then reports the end of the stream.
 * Closing it closes the wrapped stream.
 */
package r3.io

import java.io.InputStream

class BoundedInputStream(private val istream: InputStream, length: Long) : InputStream() {

    private var remaining = length

    override fun read(): Int {
        if (remaining <= 0) return -1
        val b = istream.read()
        if (b >= 0) remaining--
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (remaining <= 0) return -1
        val n = istream.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (n > 0) remaining -= n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = istream.skip(minOf(n, remaining))
        remaining -= skipped
        return skipped
    }

    override fun available(): Int = minOf(istream.available().toLong(), remaining).toInt()

    override fun close() = istream.close()
}
