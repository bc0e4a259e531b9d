/*
 * Holds a discrete-log key pair: base m and secret exponent x reduced mod prime, whose public
 * value is m^x mod prime. Pairs come from secure random bytes, from a sequence seeded by a hashed
 * string or seed, or from given values. key hashes the public value, sign makes hash-and-exponent
 * signatures, and createCipherKey derives a shared cipher key.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest

import r3.encryption.CipherKey
import r3.encryption.createCipherKey as createCipherKeyFrom
import r3.hash.hash
import r3.hash.hash256
import r3.hash.hash512
import r3.io.Writable
import r3.io.readBigInteger
import r3.io.write as writeBigInteger
import r3.util.LGMRandomSequence
import r3.util.srnd

class Identity : Writable {
  val m: BigInteger
  val x: BigInteger

  constructor() {
    m = BigInteger(1, srnd.getByteArray(primeBits))
    x = BigInteger(1, srnd.getByteArray(primeBits)).mod(prime)
  }

  constructor(str: String) {
    // Seeded from the string's 256-bit hash, while the byte-array constructor seeds from a 512-bit
    // hash.
    val rnd = LGMRandomSequence(str.toByteArray().hash256())

    m = BigInteger(1, rnd.getByteArray(primeBits))
    x = BigInteger(1, rnd.getByteArray(primeBits)).mod(prime)
  }

  constructor(seed: ByteArray) {
    val rnd = LGMRandomSequence(seed.hash512())

    m = BigInteger(1, rnd.getByteArray(primeBits))
    x = BigInteger(1, rnd.getByteArray(primeBits)).mod(prime)
  }

  constructor(m: BigInteger, x: BigInteger) {
    this.m = m
    this.x = x
  }

  val key: IdentityKey
    get() {
      // Recomputed on every access, and equals and hashCode use this hash, so identities with the
      // same public value compare equal.
      return IdentityKey(m.modPow(x, prime).toByteArray().hash256())
    }

  fun sign(istream: InputStream): Signature {
    val md = MessageDigest.getInstance("SHA-256")

    val pMinusOne = prime - BigInteger.ONE

    val k = BigInteger(1, srnd.getByteArray(primeBits))

    val r = m.modPow(k, prime)
    md.update(r.toByteArray())

    // h covers r's bytes followed by the stream, binding the nonce to the message. (x*h).mod lies
    // in 0..p-2, so p-1 minus it stays positive. For example, with p-1=10, k=3 and x*h=27, s is
    // (3+3) mod 10 = 6.
    val h = BigInteger(1, hash(md, istream))
    // s = k - x*h (mod p-1)
    val s = (k + (pMinusOne - (x * h).mod(pMinusOne))).mod(pMinusOne)

    return Signature(h, s)
  }

  fun sign(arr: ByteArray): Signature {
    return sign(ByteArrayInputStream(arr))
  }

  fun sign(to: Peer, contentKey: ContentKey, eMeta: ByteArray): Signature {
    val baos = ByteArrayOutputStream()

    // Reordering these writes changes the signed bytes.
    baos.write(key.arr)
    baos.write(to.key.arr)
    baos.write(contentKey.arr)
    baos.write(eMeta)

    return sign(baos.toByteArray())
  }

  fun asPeer(): Peer {
    return Peer(m, m.modPow(x, prime))
  }

  fun createCipherKey(my: BigInteger): CipherKey {
    // Raises the other party's value to x, giving the shared value that keys the cipher.
    return createCipherKeyFrom(my.modPow(x, prime))
  }

  override fun write(dos: DataOutputStream) {
    m.writeBigInteger(dos)
    x.writeBigInteger(dos)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Identity

    if (key != other.key) return false

    return true
  }

  override fun hashCode() = key.hashCode()

  override fun toString(): String {
    return "Identity: $key"
  }

  companion object {
    /**
     * Reads m then x, the order write uses.
     */
    fun read(dis: DataInputStream): Identity {
      return Identity(dis.readBigInteger(), dis.readBigInteger())
    }
  }
}
