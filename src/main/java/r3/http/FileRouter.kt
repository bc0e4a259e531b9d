/*
 * Serves files under a root directory for GET and HEAD requests, optionally only for one Host
 * header value. findRoute turns the URI into a relative path, rejects paths outside the root, and
 * answers with rangeRequestResponse over the file; for anything it doesn't serve it returns null
 * so that another router can try.
 */
package r3.http

import java.io.File
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.NoSuchPaddingException

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

import r3.content.FileContent
import r3.io.consistentPath

class FileRouter (val rootDir: File, val host: String? = null): IRouter {

    private val absoluteRootDir = rootDir.absoluteFile

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun findRoute(session: IHTTPSession): Response? {
        val hostHeader = session.headers["host"]?:""
        // A null or empty host accepts any Host header, and a missing header compares as empty.
        if (host != null && host != "" && host != hostHeader) return null
        if (session.method.name != "GET" && session.method.name != "HEAD") return null

        val uri = session.uri
        // Drops the leading slash, so "/docs/" becomes "docs/" and then "docs/index.html".
        val rPath = uri.substring(1)
        val path = if (rPath == "") "index.html" else if (rPath.endsWith("/")) rPath + "index.html" else rPath

        // reject paths that resolve outside the root directory
        val filePath = consistentPath(absoluteRootDir.resolve(path))
        if (!File(filePath).toPath().startsWith(consistentPath(absoluteRootDir)))
            return Response.newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Forbidden")

        val file = File(filePath)
        // Directories and missing files give null, not a 404.
        if (file.exists() && file.isFile) {
            return rangeRequestResponse(session, FileContent(file))
        } else {
            return null
        }
    }

}
