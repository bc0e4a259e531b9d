/*
 * Encrypts written bytes in fixed 4096-byte blocks. When a buffer fills, the sequence value for
 * its block number is fed into the cipher first, and then the block is encrypted and written.
 */
package r3.encryption

import java.io.OutputStream

import r3.math.MatrixSequence
import r3.util.srnd

class EncryptedBlockOutputStream(private val cipher: CipherKey, private val os: OutputStream):OutputStream() {
 private val blockSize = 4096
 private val buf = ByteArray(blockSize)
 private var pos = 0
 private var closed = false
 private val sequence = MatrixSequence(cipher.iv)
 val encrypt = cipher.createEncrypt()
 private var blockNum = 0L
 override fun write(b: Int) {
  buf[pos] = b.toByte()
  pos++
  if (pos==blockSize) {
   // Feed the block's pad from the sequence into the cipher before encrypting the full block
   val padBlock = sequence.getSequence(blockNum)
   encrypt.update(padBlock)
   blockNum++
   os.write(encrypt.doFinal(buf))
   pos = 0
  }
 }
 override fun flush() {
  // A partial block is filled with random bytes, so the cipher always receives a full 4096-byte
  // buffer.
  if (pos>0) {
   for (x in pos until blockSize) {
    buf[x] = srnd.nextInt().toByte()
   }
   os.write(encrypt.doFinal(buf))
   pos = 0
  }
  os.flush()
 }
 override fun close() {
  if (!closed) {
   flush()
   os.close()
   closed = true
  }
 }
}
