/*
 * Wraps a 256-bit identity hash, built from bytes, a fromUBase64 string or another Key256.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

class IdentityKey: Key256 {
  constructor(arr: ByteArray): super(arr)
  constructor(str: String): this(str.fromUBase64())
  constructor(key: Key256): this(key.arr)

  companion object {
    fun read(dis: DataInputStream): IdentityKey {
      return IdentityKey(Key256.read(dis).arr)
    }
  }
}
