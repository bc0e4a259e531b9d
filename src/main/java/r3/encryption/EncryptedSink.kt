/*
 * Wraps a Sink so that each output stream it opens is an EncryptedContinuousOutputStream over the
 * sequence, starting at initialPos.
 */
package r3.encryption

import java.io.FileNotFoundException
import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.source.Sink

class EncryptedSink (
        val seq: EncryptedSequence,
        val sink: Sink,
        val initialPos: Long = 0) : Sink, AutoCloseable {

    @Throws(FileNotFoundException::class)
    override fun createOutputStream(): OutputStream {
        return EncryptedContinuousOutputStream(seq, sink.createOutputStream(), initialPos, false)
    }

    override fun close() {
        // Closes only the shared sequence and leaves the wrapped sink open.
        seq.close()
    }
}
