/*
 * Round-trip tests for the encryption streams. The password streams are checked on a file written
 * in two parts, on reading after a skip, on matching one continuous stream, and on failing under a
 * wrong password. EncryptedBlockOutputStream's 4096-byte blocks are decrypted by hand with
 * AES/CBC, each chain primed by its pad, and a flush before close must not repeat the last block.
 */
package r3.encryption

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import r3.hash.hash256
import r3.math.EncryptedSequence
import r3.math.MatrixSequence
import r3.pke.Password256
import r3.source.FileSink
import r3.source.FileSource

class EncryptionTest {
    @TempDir
    lateinit var dir: File

    /**
     * Any string gives a 32-byte password through its SHA-256.
     */
    private fun pass(s: String) = Password256(s.toByteArray().hash256())

    @Test
    fun passwordStreamsRoundTrip() {
        val f = File(dir, "a")
        val head = ByteArray(1000) { (it % 7).toByte() }
        val tail = ByteArray(3000) { it.toByte() }
        val plain = head + tail
        val seq = EncryptedSequence.createSequence(pass("secret"))
        EncryptedSink(seq, FileSink(f)).createOutputStream().use { it.write(head) }
        // Appends the tail at offset 1000, the head's length; the later checks expect the file to
        // equal one encryption of all 4000 bytes.
        EncryptedSink(seq, FileSink(f, true), head.size.toLong()).createOutputStream().use { it.write(tail) }
        assertFalse(plain.contentEquals(f.readBytes()))
        val source = EncryptedSource(seq, FileSource(f))
        assertArrayEquals(plain, source.createInputStream().use { it.readBytes() })
        source.createInputStream().use {
            assertEquals(head.size.toLong(), it.skip(head.size.toLong()))
            assertArrayEquals(tail, it.readBytes())
        }

        val g = File(dir, "b")
        EncryptedContinuousOutputStream(pass("secret"), FileOutputStream(g)).use { os ->
            plain.forEach { os.write(it.toInt()) }
        }
        // Byte-by-byte continuous output is expected to equal the two-part file, so the split at
        // 1000 leaves no trace in the ciphertext.
        assertArrayEquals(f.readBytes(), g.readBytes())
        EncryptedContinuousInputStream(pass("secret"), FileInputStream(g)).use { ins ->
            assertArrayEquals(plain, ByteArray(plain.size) { ins.read().toByte() })
            assertEquals(-1, ins.read())
        }
        val wrong = EncryptedContinuousInputStream(pass("other"), FileInputStream(g)).use { it.readBytes() }
        assertFalse(plain.contentEquals(wrong))
    }

    /**
     * CBC without padding, so data must be a whole number of 16-byte blocks.
     */
    private fun decrypt(key: CipherKey, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key.key, "AES"), IvParameterSpec(iv))
        }.doFinal(data)

    @Test
    fun blockEncryptionRoundTrip() {
        val key = createCipherKey(BigInteger("123456789"))
        val block = ByteArray(4096) { (it * 31).toByte() }
        val data = block + block + ByteArray(1808) { it.toByte() }
        val out = ByteArrayOutputStream()
        EncryptedBlockOutputStream(key, out).use { it.write(data) }
        val enc = out.toByteArray()
        // Two full blocks plus 1808 bytes, the last padded out to a whole block: 3 × 4096 = 12288.
        assertEquals(3 * 4096, enc.size)
        val blocks = (0..2).map { enc.copyOfRange(it * 4096, (it + 1) * 4096) }
        assertFalse(blocks[0].contentEquals(blocks[1]))
        for (n in 0..1) {
            // The pad went through the encrypting cipher first, so its last cipher block chains in.
            val primed = key.createEncrypt().update(MatrixSequence(key.iv).getSequence(n.toLong()))
            assertArrayEquals(block, decrypt(key, primed.copyOfRange(primed.size - 16, primed.size), blocks[n]))
        }
        // The last block decrypts under the plain iv; only its first 1808 bytes are compared, so
        // the filler after them is not checked.
        assertArrayEquals(data.copyOfRange(8192, 10000), decrypt(key, key.iv, blocks[2]).copyOf(1808))
    }

    @Test
    fun flushBeforeCloseWritesLastBlockOnce() {
        // DataOutputStream.close flushes the block stream and then closes it.
        val out = ByteArrayOutputStream()
        DataOutputStream(EncryptedBlockOutputStream(createCipherKey(BigInteger.TEN), out)).use { it.write(ByteArray(5000)) }
        // 5000 bytes fill one block and leave 904 for a second; a tail written by both flush and
        // close would make three.
        assertEquals(2 * 4096, out.size())
    }
}
