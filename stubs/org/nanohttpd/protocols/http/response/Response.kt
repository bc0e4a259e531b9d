/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Response, which no served
 * release holds: a NanoHTTPD 2.3.1 response, so a 2.3.1 server sends it, with the
 * newFixedLengthResponse forms the project calls.
 */
package org.nanohttpd.protocols.http.response

import java.io.ByteArrayInputStream
import java.io.InputStream

import fi.iki.elonen.NanoHTTPD

class Response(status: Status, mimeType: String?, data: InputStream?, totalBytes: Long) :
    NanoHTTPD.Response(status, mimeType, data, totalBytes) {

    companion object {
        fun newFixedLengthResponse(status: Status, mimeType: String?, data: InputStream, totalBytes: Long) =
            Response(status, mimeType, data, totalBytes)

        fun newFixedLengthResponse(status: Status, mimeType: String?, txt: String): Response {
            val bytes = txt.toByteArray(Charsets.UTF_8)
            return Response(status, mimeType, ByteArrayInputStream(bytes), bytes.size.toLong())
        }
    }
}
