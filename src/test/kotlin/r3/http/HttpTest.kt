/*
 * Each test starts a NanoHTTPD server for a router on a free local port, sends raw HTTP/1.1
 * requests over a socket and parses status, headers and body by hand. A temporary folder backs
 * checks of index pages, byte ranges, HEAD, Host filtering and chaining, 404 for what no router
 * serves and 403 for paths climbing out of the root.
 */
package r3.http

import java.io.File
import java.net.Socket

import fi.iki.elonen.NanoHTTPD
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HttpTest {

    /**
     * Header names are lowercased by get, so lookups use lowercase keys.
     */
    class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray) {
        val text get() = String(body)
    }

    @TempDir
    lateinit var tmp: File
    lateinit var www: File
    private val css = "body { color: red; } /* 0123456789 */".toByteArray()

    @BeforeEach
    fun files() {
        www = tmp.resolve("www")
        put(www, "index.html", "root index")
        put(www, "sub/index.html", "sub index")
        put(www, "a.css", String(css))
        put(www, "app.js", "x()")
        put(www, "blob.bin", "b")
        // A sibling of www holding a file that the 403 test tries to reach with "..".
        put(tmp.resolve("www2"), "secret.txt", "secret")
    }

    /**
     * Creates any missing parent folders, as "sub/index.html" needs.
     */
    private fun put(dir: File, name: String, text: String) =
        dir.resolve(name).apply { parentFile.mkdirs() }.writeText(text)

    /** Starts a NanoHTTPD 2.3.1 server on 127.0.0.1 for the router, as example/Example.kt does. */
    private fun <T> serve(router: IRouter, block: (Int) -> T): T {
        // Port 0 lets the system choose a free port, read back through listeningPort.
        val server = object : NanoHTTPD("127.0.0.1", 0) {
            override fun serve(session: IHTTPSession): Response =
                router.findRoute(session) ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
        }
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        try {
            return block(server.listeningPort)
        } finally {
            server.stop()
        }
    }

    /** A raw HTTP/1.1 request, so the path and the Host header go out exactly as written. */
    private fun get(port: Int, path: String, vararg extra: String, method: String = "GET", host: String = "localhost"): Reply =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 5000
            // Connection: close makes the server end the socket after one reply, so readAllBytes
            // returns.
            val head = listOf("$method $path HTTP/1.1", "Host: $host", "Connection: close", *extra)
            s.getOutputStream().write(head.joinToString("\r\n", postfix = "\r\n\r\n").toByteArray())
            val all = s.getInputStream().readAllBytes()
            // ISO-8859-1 maps each byte to one char, so the string index of the blank line is also
            // its byte offset in all.
            val split = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            val lines = String(all, 0, split, Charsets.ISO_8859_1).split("\r\n")
            // The status line is dropped; a repeated header keeps its last value.
            val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
            Reply(lines[0].split(' ')[1].toInt(), headers, all.copyOfRange(split + 4, all.size))
        }

    private fun folder() = PipeRouter(listOf(FileRouter(www)))

    @Test
    fun servesAFolder() = serve(folder()) { port ->
        assertEquals("root index", get(port, "/").text)
        // A directory path with a trailing slash is expected to serve its index.html.
        assertEquals("sub index", get(port, "/sub/").text)
        val r = get(port, "/a.css")
        assertEquals(200, r.status)
        assertArrayEquals(css, r.body)
        assertEquals("text/css", r.headers["content-type"])
        assertEquals("${css.size}", r.headers["content-length"])
        assertEquals("bytes", r.headers["accept-ranges"])
    }

    @Test
    fun servesRanges() = serve(folder()) { port ->
        val n = css.size
        // The CSS is 37 bytes: "0-9" is bytes 0..9, "10-" is 10..36 and "-5" the last five,
        // 32..36.
        for ((range, from, to) in listOf(Triple("0-9", 0, 9), Triple("10-", 10, n - 1), Triple("-5", n - 5, n - 1))) {
            val r = get(port, "/a.css", "Range: bytes=$range")
            assertEquals(206, r.status, range)
            assertArrayEquals(css.copyOfRange(from, to + 1), r.body, range)
            assertEquals("bytes $from-$to/$n", r.headers["content-range"], range)
        }
        assertEquals(416, get(port, "/a.css", "Range: bytes=999999-").status)
    }

    @Test
    fun filtersByHostAndChains() {
        val dirA = tmp.resolve("a").apply { put(this, "f.txt", "from a") }
        val dirB = tmp.resolve("b").apply { put(this, "f.txt", "from b") }
        serve(FileRouter(dirA, host = "a.test")) { port ->
            assertEquals("from a", get(port, "/f.txt", host = "a.test").text)
            assertEquals(404, get(port, "/f.txt", host = "b.test").status)
        }
        // Routers are tried in order: a.test is answered by the first, and any other host falls
        // through to dirB.
        serve(PipeRouter(listOf(FileRouter(dirA, "a.test"), FileRouter(dirB)))) { port ->
            assertEquals("from a", get(port, "/f.txt", host = "a.test").text)
            assertEquals("from b", get(port, "/f.txt", host = "other.test").text)
        }
        serve(PipeRouter(emptyList())) { port -> assertEquals(404, get(port, "/f.txt").status) }
    }

    @Test
    fun headHasTheHeadersAndNoBody() = serve(folder()) { port ->
        val r = get(port, "/a.css", method = "HEAD")
        assertEquals(200, r.status)
        assertEquals("text/css", r.headers["content-type"])
        assertEquals("${css.size}", r.headers["content-length"])
        assertEquals(0, r.body.size)
    }

    @Test
    fun whatTheRouterDoesNotServeIs404() = serve(folder()) { port ->
        assertEquals(404, get(port, "/missing.txt").status)
        // Without the trailing slash a directory is not served.
        assertEquals(404, get(port, "/sub").status)
        // A POST to an existing file is not served; Content-Length: 0 tells the server the request
        // has no body.
        assertEquals(404, get(port, "/a.css", "Content-Length: 0", method = "POST").status)
    }

    @Test
    fun pathsOutsideTheRootAre403() = serve(folder()) { port ->
        assertEquals(403, get(port, "/../x").status)
        // Sent raw, so the ".." reaches the server unnormalised; a sibling folder's file must
        // still be refused.
        val sibling = get(port, "/../www2/secret.txt")
        assertEquals(403, sibling.status)
        assertEquals("Forbidden", sibling.text)
    }

    @Test
    fun rangeEdges() = serve(folder()) { port ->
        val n = css.size
        // An end past the content is cut: 5-999999 gives 5-36 of 37.
        val clipped = get(port, "/a.css", "Range: bytes=5-999999")
        assertEquals("bytes 5-${n - 1}/$n", clipped.headers["content-range"])
        assertArrayEquals(css.copyOfRange(5, n), clipped.body)
        // A suffix longer than the content starts at 0: 37 - 999 is raised to 0, giving 0-36.
        assertEquals("bytes 0-${n - 1}/$n", get(port, "/a.css", "Range: bytes=-999").headers["content-range"])
        val reversed = get(port, "/a.css", "Range: bytes=5-2")
        assertEquals(416, reversed.status)
        assertEquals("bytes */$n", reversed.headers["content-range"])
        assertEquals("bytes */$n", get(port, "/a.css", "Range: bytes=999999-").headers["content-range"])
        // A unit other than bytes doesn't match, so the whole file comes back with 200.
        val other = get(port, "/a.css", "Range: lines=0-1")
        assertEquals(200, other.status)
        assertArrayEquals(css, other.body)
    }

    @Test
    fun contentTypeComesFromTheExtension() = serve(folder()) { port ->
        assertEquals("text/javascript", get(port, "/app.js").headers["content-type"])
        // js maps to text/javascript; bin has no entry, so the default type is used.
        assertEquals("application/octet-stream", get(port, "/blob.bin").headers["content-type"])
    }
}
