/*
 * The pad that EncryptedBlockOutputStream feeds into its cipher before block n: SHA-256 of the iv
 * followed by n, 32 bytes, which is two whole AES blocks. Deterministic, so the reader can build
 * the same pad.
 */
package r3.math

import java.nio.ByteBuffer
import java.security.MessageDigest

class MatrixSequence(private val iv: ByteArray) {

    fun getSequence(blockNum: Long): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(iv)
        return md.digest(ByteBuffer.allocate(8).putLong(blockNum).array())
    }
}
