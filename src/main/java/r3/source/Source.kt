/*
 * Something that can be read from the start any number of times, each time through a new stream.
 */
package r3.source

import java.io.InputStream
import java.io.OutputStream

interface Source {
    fun createInputStream(): InputStream
    val length: Long
}

/** Copies the whole source into os and returns the number of bytes copied. */
fun Source.copyTo(os: OutputStream): Long = createInputStream().use { it.copyTo(os) }
