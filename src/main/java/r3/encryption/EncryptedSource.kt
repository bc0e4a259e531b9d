/*
 * Wraps a Source so that each input stream it opens reads through an
 * EncryptedContinuousInputStream over the shared sequence. The length is passed through from the
 * wrapped source unchanged.
 */
package r3.encryption

import java.io.IOException
import java.io.InputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.NoSuchPaddingException

import r3.math.EncryptedSequence
import r3.source.Source

class EncryptedSource (
        val seq: EncryptedSequence,
        val source: Source) : Source, AutoCloseable {

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun createInputStream(): InputStream {
        val istream = source.createInputStream()
        return EncryptedContinuousInputStream(seq, istream, false)
    }

    override val length: Long get() {
        return source.length
    }

    override fun close() {
        // Closes only the sequence that every stream from this source shares, and leaves the
        // wrapped source open.
        seq.close()
    }

}
