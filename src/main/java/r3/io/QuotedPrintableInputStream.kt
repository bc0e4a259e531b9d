/*
 * Decodes a quoted-printable payload: "=XX" gives the byte XX and "=" at the end of a line is a
 * soft line break that gives nothing. A '\r' before '\n' or before the end of the stream is dropped,
 * and anything that is not a valid escape is passed on literally. The output is exactly as long as
 * the decoded length that MhtmlPack.scan counts for the same bytes, which becomes the part's
 * Content.length.
 */
package r3.io

import java.io.InputStream

class QuotedPrintableInputStream(private val istream: InputStream) : InputStream() {

    private val out = ArrayDeque<Int>()
    // 0=normal, 1=saw '=', 2=saw '=\r', 3=saw '=X' (one hex digit), as in MhtmlPack.scan
    private var state = 0
    private var firstDigit = 0
    private var peeked = -2

    /** The next byte with a '\r' before '\n' or before the end left out. */
    private fun nextByte(): Int {
        val b = if (peeked != -2) peeked.also { peeked = -2 } else istream.read()
        if (b == '\r'.code) {
            val n = istream.read()
            if (n == '\n'.code || n == -1) return n
            peeked = n
        }
        return b
    }

    private fun isHex(c: Int) = Character.digit(c, 16) >= 0

    private fun decode(c: Int) {
        when (state) {
            0 -> if (c == '='.code) state = 1 else out.add(c)
            1 -> {
                state = 0
                when {
                    c == '\r'.code -> state = 2
                    c == '\n'.code -> {}
                    isHex(c) -> { firstDigit = c; state = 3 }
                    else -> { out.add('='.code); out.add(c) }
                }
            }
            2 -> {
                state = 0
                if (c != '\n'.code) { out.add('='.code); out.add('\r'.code) }
            }
            3 -> {
                state = 0
                if (isHex(c)) out.add(Character.digit(firstDigit, 16) * 16 + Character.digit(c, 16))
                else { out.add('='.code); out.add(firstDigit); out.add(c) }
            }
        }
    }

    override fun read(): Int {
        while (out.isEmpty()) {
            val c = nextByte()
            if (c == -1) return -1
            decode(c)
        }
        return out.removeFirst()
    }

    override fun close() = istream.close()
}
