/*
 * A key stream derived from a password and addressable by absolute position: AES-256 in counter
 * mode, where the 16 bytes at position 16*i are the encryption of the counter i under the
 * password. XOR with the stream encrypts and decrypts alike. Streams sharing one sequence may use
 * it from several threads, so access is synchronized.
 */
package r3.math

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import r3.pke.Password256

class EncryptedSequence private constructor(pass: Password256) : AutoCloseable {

    private var cipher: Cipher? = Cipher.getInstance("AES/ECB/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(pass.arr, "AES"))
    }
    private var blockIndex = -1L
    private val block = ByteArray(16)

    private fun blockAt(index: Long): ByteArray {
        if (index != blockIndex) {
            val c = cipher ?: throw IllegalStateException("EncryptedSequence is closed")
            c.doFinal(ByteBuffer.allocate(16).putLong(8, index).array(), 0, 16, block)
            blockIndex = index
        }
        return block
    }

    @Synchronized
    fun get(pos: Long): Byte = blockAt(pos / 16)[(pos % 16).toInt()]

    /** XORs arr[off until off+len] with the stream from pos on. */
    @Synchronized
    fun xor(arr: ByteArray, off: Int, len: Int, pos: Long) {
        for (i in 0 until len) {
            val p = pos + i
            arr[off + i] = (arr[off + i].toInt() xor blockAt(p / 16)[(p % 16).toInt()].toInt()).toByte()
        }
    }

    /** Drops the cipher and the cached stream block; the sequence can't be used after. */
    @Synchronized
    override fun close() {
        cipher = null
        block.fill(0)
        blockIndex = -1L
    }

    companion object {
        fun createSequence(pass: Password256) = EncryptedSequence(pass)
    }
}
