/*
 * Answers a GET or HEAD for a content, honouring a single "Range: bytes=a-b", "a-" or "-n" header
 * with 206 and just those bytes, and a range outside the content with 416. Anything else gets the
 * whole content with 200. HEAD gets the same headers and an empty body, since NanoHTTPD 2.3.1
 * would send a fixed-length body even for HEAD.
 */
package r3.http

import java.io.InputStream

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.skipFullBytes

private val rangeRegex = Regex("""bytes=(\d*)-(\d*)""")

fun rangeRequestResponse(session: IHTTPSession, content: Content): Response {
    val length = content.length
    val mimeType = content.mimeType ?: MimeMap.getMimeTypeForExtension(content.ext) ?: "application/octet-stream"
    val match = session.headers["range"]?.trim()?.let { rangeRegex.matchEntire(it) }
    val first = match?.groupValues?.get(1)?.toLongOrNull()
    val last = match?.groupValues?.get(2)?.toLongOrNull()

    val response = if (match == null || (first == null && last == null)) {
        Response.newFixedLengthResponse(Status.OK, mimeType, content.createInputStream(), length)
    } else {
        // "-n" is the last n bytes; "a-" runs to the end; an end past the content is cut to it.
        val start = first ?: (length - last!!).coerceAtLeast(0)
        val end = if (first == null || last == null) length - 1 else minOf(last, length - 1)
        if (start >= length || start > end) {
            Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "Range Not Satisfiable").apply {
                addHeader("Content-Range", "bytes */$length")
            }
        } else {
            val istream = content.createInputStream()
            istream.skipFullBytes(start)
            Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mimeType, BoundedInputStream(istream, end - start + 1), end - start + 1).apply {
                addHeader("Content-Range", "bytes $start-$end/$length")
            }
        }
    }
    response.addHeader("Accept-Ranges", "bytes")
    if (session.method.name == "HEAD") {
        response.data.close()
        response.data = InputStream.nullInputStream()
    }
    return response
}
