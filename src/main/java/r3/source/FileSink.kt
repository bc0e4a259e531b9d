/*
 * Writes a file, from its start or, with append, at its end, as appending a block to a pack needs.
 */
package r3.source

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class FileSink(val file: File, val append: Boolean = false) : Sink {
    override fun createOutputStream(): OutputStream = FileOutputStream(file, append)
}
