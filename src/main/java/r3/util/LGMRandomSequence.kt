/*
 * A deterministic byte sequence from a seed: block i is SHA-256 of the seed followed by i, so the
 * same seed always gives the same bytes and different seeds give different ones.
 */
package r3.util

import java.nio.ByteBuffer
import java.security.MessageDigest

class LGMRandomSequence(private val seed: ByteArray) {

    private var counter = 0L
    private var block = ByteArray(0)
    private var pos = 0

    fun getByteArray(n: Int): ByteArray {
        val arr = ByteArray(n)
        for (i in 0 until n) {
            if (pos == block.size) {
                val md = MessageDigest.getInstance("SHA-256")
                md.update(seed)
                block = md.digest(ByteBuffer.allocate(8).putLong(counter++).array())
                pos = 0
            }
            arr[i] = block[pos++]
        }
        return arr
    }
}
