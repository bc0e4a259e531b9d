/*
 * A Content over a file. The path defaults to the file's name; a caller that packs a folder gives
 * the relative path instead.
 */
package r3.content

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

import r3.io.getExtension
import r3.util.humanReadableSize

class FileContent(val file: File, override val path: String = file.name) : Content {
    override val ext = getExtension(path)
    override val length: Long get() = file.length()
    override val lastModified: Long get() = file.lastModified()
    override fun createInputStream(): InputStream = FileInputStream(file)

    override fun toString() = "$path $ext ${length.humanReadableSize()}"
}
