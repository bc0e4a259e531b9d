/*
 * Digest and Base64 helpers.
 */
package r3.hash

import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64

/** Feeds the whole stream into md, after whatever md already holds, and returns the digest. */
fun hash(md: MessageDigest, istream: InputStream): ByteArray {
    val buf = ByteArray(64 * 1024)
    istream.use {
        var n = it.read(buf)
        while (n >= 0) {
            md.update(buf, 0, n)
            n = it.read(buf)
        }
    }
    return md.digest()
}

fun ByteArray.hash256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

fun ByteArray.hash512(): ByteArray = MessageDigest.getInstance("SHA-512").digest(this)

/** Decodes URL-safe Base64, with or without padding. */
fun String.fromUBase64(): ByteArray = Base64.getUrlDecoder().decode(this)
