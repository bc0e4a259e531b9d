/*
 * Encrypts output by XORing each byte with the key sequence at its running offset, starting from
 * initialPos so writing can resume mid-stream.
 */
package r3.encryption

import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.pke.Password256

class EncryptedContinuousOutputStream(val seq: EncryptedSequence, val ostream: OutputStream, initialPos: Long = 0L, val autoCloseSeq: Boolean = false):OutputStream() {
 constructor(pass: Password256, ostream: OutputStream, initialPos: Long = 0L):this(EncryptedSequence.createSequence(pass), ostream, initialPos, true)
 private var pos = initialPos
 override fun write(b: ByteArray, off: Int, len: Int) {
  // Works on a copy so the caller's array is left unchanged by the XOR.
  val arr = ByteArray(len)
  System.arraycopy(b, off, arr, 0, len)
  seq.xor(arr, 0, len, pos)
  pos += len
  ostream.write(arr)
 }

 override fun write(b: Int) {
  ostream.write(b.xor(seq.get(pos++).toInt().and(0xff)))
 }

 override fun close() {
  try {
   if (autoCloseSeq) seq.close()
  }
  finally {
   ostream.close()
  }
 }
}
