/*
 * Decrypts a stream by XORing each byte with the key sequence at its absolute offset, tracked in
 * pos; every read and skip advances pos so the keystream stays aligned with the data.
 */
package r3.encryption

import java.io.InputStream

import r3.io.readFixedBytes
import r3.math.EncryptedSequence
import r3.pke.Password256

class EncryptedContinuousInputStream(val seq: EncryptedSequence, val istream: InputStream, val autoCloseSeq: Boolean = false):InputStream() {
 constructor(pass: Password256, istream: InputStream):this(EncryptedSequence.createSequence(pass), istream, true)
 private var pos = 0L
 override fun read(b: ByteArray, off: Int, len: Int): Int {
  if (len==0) return 0
  val n = istream.readFixedBytes(b, off, len)
  if (n>0) {
   seq.xor(b, off, n, pos)
   pos += n
   return n
  } else return -1
 }

 override fun read(): Int {
  val b = istream.read()
  if (b<0) return -1
  return b.xor(seq.get(pos++).toInt().and(0xff))
 }

 override fun skip(n: Long): Long {
  val skip = istream.skip(n)
  pos += skip
  return skip
 }

 override fun available(): Int {
  return istream.available()
 }

 override fun close() {
  try {
   // The sequence is closed only when this stream created it, and the finally block still closes
   // the underlying stream if that throws.
   if (autoCloseSeq) seq.close()
  }
  finally {
   istream.close()
  }
 }
}
