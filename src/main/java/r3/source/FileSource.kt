/*
 * A Source over a file; each stream reads it anew from the start.
 */
package r3.source

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileSource(val file: File) : Source {
    override fun createInputStream(): InputStream = FileInputStream(file)
    override val length: Long get() = file.length()
}
