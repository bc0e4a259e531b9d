/*
 * An AES-256 key and iv for block encryption. createEncrypt gives a cipher in CBC mode with no
 * padding, so whatever is fed before a block changes how that block is encrypted, and the cipher
 * starts again from the iv after each doFinal.
 */
package r3.encryption

import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import r3.hash.hash512

class CipherKey(val key: ByteArray, val iv: ByteArray) {

    fun createEncrypt(): Cipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(this@CipherKey.iv))
    }
}

/** Key and iv from a shared secret: the first 32 and the next 16 bytes of its SHA-512. */
fun createCipherKey(secret: BigInteger): CipherKey {
    val h = secret.toByteArray().hash512()
    return CipherKey(h.copyOfRange(0, 32), h.copyOfRange(32, 48))
}
