/*
 * Stream, path and logging helpers shared by the packs, the HTTP routers and the TCP nodes.
 */
package r3.io

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.net.Socket

import r3.pke.BigIntegerWritable

fun log(msg: String) = System.err.println(msg)

fun log(e: Throwable) = e.printStackTrace()

/**
 * Skips exactly n bytes, or throws EOFException when the stream ends first. The last byte is read,
 * not skipped, because FileInputStream.skip can pass the end without complaint.
 */
fun InputStream.skipFullBytes(n: Long) {
    if (n <= 0) return
    skipNBytes(n - 1)
    if (read() < 0) throw EOFException()
}

@JvmName("skipFullBytesOf")
fun skipFullBytes(stream: InputStream, n: Long) = stream.skipFullBytes(n)

/** Reads until the slice is full or the stream ends; 0 at the end, never -1. */
fun InputStream.readFixedBytes(b: ByteArray, off: Int, len: Int): Int = readNBytes(b, off, len)

fun InputStream.readMaxBytes(arr: ByteArray): Int = readFixedBytes(arr, 0, arr.size)

/** The extension of the last path segment, without the dot, or "" if it has none. */
fun getExtension(path: String) = path.substringAfterLast('/').substringAfterLast('.', "")

/** The normalised absolute path with '/' separators. */
fun consistentPath(file: File): String =
    file.toPath().toAbsolutePath().normalize().toString().replace(File.separatorChar, '/')

fun closeAll(vararg items: Closeable?) {
    for (x in items) {
        try { x?.close() } catch (_: Exception) {}
    }
}

/** True for what the end of the stream or a closed socket throws, which is no failure. */
fun isNormalSocketClose(e: Throwable, socket: Socket) =
    e is EOFException || e is InterruptedException || (e is IOException && (socket.isClosed || socket.isInputShutdown))

fun serialize(writable: Writable): ByteArray {
    val baos = ByteArrayOutputStream()
    DataOutputStream(baos).use { writable.write(it) }
    return baos.toByteArray()
}

fun DataInputStream.readBigInteger(): BigInteger = BigIntegerWritable.read(this).bi

fun BigInteger.write(dos: DataOutputStream) = BigIntegerWritable(this).write(dos)
