/*
 * Something that can be written to through a new stream.
 */
package r3.source

import java.io.OutputStream

interface Sink {
    fun createOutputStream(): OutputStream
}
