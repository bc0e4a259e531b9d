/*
 * Passes the wrapped stream through and counts the bytes read or skipped through it, so count is
 * the position in the wrapped stream.
 */
package r3.io

import java.io.FilterInputStream
import java.io.InputStream

class CountingInputStream(istream: InputStream) : FilterInputStream(istream) {

    var count = 0L
        private set

    override fun read(): Int {
        val b = super.read()
        if (b >= 0) count++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) count += n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(n)
        count += skipped
        return skipped
    }

    override fun markSupported() = false
}
