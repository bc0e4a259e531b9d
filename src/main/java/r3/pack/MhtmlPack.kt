/*
 * Parses a multipart MHTML archive from a Source into Content entries with generated relative
 * paths. Construction runs scan, which streams the file once and reads the top-level headers. For
 * each part it records the headers, the byte offset, the raw length and an estimated decoded
 * length, without keeping payloads. buildContents then assigns paths, builds URL lookup tables and
 * creates the entries. HTML parts, when rewriteLinks is set, are decoded, have their links
 * rewritten to the generated paths and are held in memory; every other part is read later by
 * reopening the source at its recorded offset.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Base64

import r3.content.Content
import r3.http.MimeMap
import r3.io.BoundedInputStream
import r3.io.CountingInputStream
import r3.io.QuotedPrintableInputStream
import r3.io.skipFullBytes
import r3.source.FileSource
import r3.source.Source

/**
 * A [Pack] implementation that parses MHTML (Multipurpose Internet Mail Extensions HTML) files.
 * MHTML is a web page archive format that encapsulates a full web page along with all of its
 * dependencies (stylesheets, scripts, images, fonts) into a single file.
 * Parts are located by streaming over the source, and links inside HTML parts can optionally
 * be rewritten to point at the embedded resources.
 */
class MhtmlPack(val src: Source, val rewriteLinks: Boolean = true) : Pack {

    /**
     * Filled in part order by buildContents during construction; iteration order and size come
     * from it.
     */
    private val contentList = ArrayList<Content>()
    /**
     * Keyed by a part's raw Content-Location and by "cid:" plus its Content-ID. A later part with
     * the same key replaces the earlier one.
     */
    val locationMap = HashMap<String, Content>()

    /**
     * Lazy, so MHTPackMap is built on first access, which can only happen after init has filled
     * contentList and locationMap.
     */
    val packMap: MHTPackMap by lazy {
        MHTPackMap(contentList, locationMap)
    }

    /**
     * Metadata extracted from MHTML headers.
     */
    var title: String? = null
        /**
         * Assigned only inside scan, from the top-level Subject, Snapshot-Content-Location and
         * Date headers; they stay null when those headers are absent.
         */
        private set
    var snapshotLocation: String? = null
        private set
    var date: String? = null
        private set

    /**
     * Must stay below the property declarations. Kotlin runs initializers in textual order, so
     * contentList would still be null for buildContents, and the "= null" initializers would
     * overwrite what scan set. An archive with no parts leaves the pack empty, and scan's
     * IOException for missing headers propagates out of the constructor.
     */
    init {
        val rawParts = scan(src)
        if (rawParts.isNotEmpty()) {
            buildContents(rawParts)
        }
    }

    /**
     * Convenience constructor that wraps the file in a FileSource, so every later read reopens
     * that file.
     */
    constructor(file: File, rewriteLinks: Boolean = true) : this(FileSource(file), rewriteLinks)

    val size: Int get() = contentList.size

    override fun iterator(): Iterator<Content> = contentList.iterator()

    /**
     * Lookup by generated path, such as "index.html" or "images/logo.png", delegated to packMap,
     * which triggers its lazy construction.
     */
    fun get(path: String): Content? = packMap.get(path)

    /**
     * Exact-match lookup on the original Content-Location, or on "cid:" plus the Content-ID
     * without angle brackets.
     */
    fun getByLocation(location: String): Content? = locationMap[location]

    /**
     * Per-part metadata collected by scan. Offsets are byte positions in the source as counted by
     * CountingInputStream, so the payload can be reread later without keeping it in memory.
     * decodedLength is an estimate computed from the encoded bytes while scanning.
     */
    private class RawPart(
        val headers: Map<String, String>,
        val contentType: String,
        val mediaType: String,
        val charset: String,
        val contentLocation: String?,
        val contentId: String?,
        val transferEncoding: String,
        val payloadStartOffset: Long,
        val payloadRawLength: Long,
        val decodedLength: Long
    )

    /**
     * Scans the underlying MHTML file efficiently without loading it all into memory.
     */
    private fun scan(src: Source): List<RawPart> {
        /**
         * The stream is wrapped in a buffer unless it is already buffered, because the scan below
         * reads one byte at a time.
         */
        val rawInput = src.createInputStream()
        val bufferedInput = if (rawInput is BufferedInputStream) rawInput else BufferedInputStream(rawInput, 524288)
        /**
         * cis.count supplies the payload offsets, so every byte must pass through this wrapper,
         * including bytes read by readHeaders and readAsciiLine.
         */
        val cis = CountingInputStream(bufferedInput)
        val rawParts = ArrayList<RawPart>()

        try {
            // Read top headers for title, boundary, content type
            val headers = readHeaders(cis)
            // The Subject header may contain RFC 2047 encoded words, which decodeMimeWords turns
            // into plain text.
            title = decodeMimeWords(headers["subject"])
            snapshotLocation = headers["snapshot-content-location"]
            date = headers["date"]

            val contentTypeTop = headers["content-type"]
                ?: throw IOException("No Content-Type header found in MHTML")
            val boundary = extractBoundary(contentTypeTop)
                ?: throw IOException("No multipart boundary found in MHTML Content-Type: $contentTypeTop")

            val boundaryBytes = "--$boundary".toByteArray(Charsets.US_ASCII)

            // Skip preamble until first boundary
            var line = readAsciiLine(cis)
            while (line != null && !line.startsWith("--$boundary")) {
                line = readAsciiLine(cis)
            }
            // Reaching EOF, or seeing the closing delimiter first, means the archive has no parts,
            // so an empty list is returned.
            if (line == null || line.startsWith("--$boundary--")) {
                return rawParts
            }

            // The delimiter searched in the byte stream: '\n' followed by "--boundary".
            val delim = ByteArray(1 + boundaryBytes.size)
            // The leading '\n' makes only a boundary at the start of a line match, so "--boundary"
            // text inside a payload line is not taken as a delimiter.
            delim[0] = '\n'.code.toByte()
            System.arraycopy(boundaryBytes, 0, delim, 1, boundaryBytes.size)

            // Precompute KMP failure table
            val m = delim.size
            // pi[i] is the length of the longest proper prefix of delim[0..i] that is also a
            // suffix of it. After a mismatch, the search falls back to that length without
            // rereading input.
            val pi = IntArray(m)
            var k = 0
            for (i in 1 until m) {
                while (k > 0 && delim[k] != delim[i]) k = pi[k - 1]
                if (delim[k] == delim[i]) k++
                pi[i] = k
            }

            // Scan parts
            var finished = false
            // Each iteration handles one part: headers, then payload bytes up to the next
            // delimiter, then the rest of the delimiter line.
            while (!finished) {
                // The part headers follow the boundary line.
                val partHeaders = readHeaders(cis)
                // The payload starts right after the blank line ending the part headers, so this
                // count is that byte's offset in the source.
                val payloadStart = cis.count

                val contentType = partHeaders["content-type"] ?: "application/octet-stream"
                val mediaType = contentType.substringBefore(';').trim().lowercase()
                // Parts without a charset parameter are treated as UTF-8 when decoded for
                // rewriting.
                val charset = extractParam(contentType, "charset") ?: "utf-8"
                val contentLocation = partHeaders["content-location"]?.trim()
                val contentId = partHeaders["content-id"]?.trim()?.removeSurrounding("<", ">")
                // An absent encoding is treated as "binary", so the decoded length equals the raw
                // length and no decoder wraps the stream.
                val transferEncoding = partHeaders["content-transfer-encoding"]?.trim()?.lowercase() ?: "binary"

                // --- Scan for the next boundary, keeping track of decoded length ---
                // The '\n' that ends the blank line after the headers already matches the
                // delimiter's '\n', so a delimiter directly after the headers is found.
                var j = 1
                var payloadEnd = -1L
                var wasCrBeforeNewline = false

                // A '\r' is held back until the next byte is known. A "\r\n" pair is counted as a
                // lone '\n', and a '\r' right before the delimiter's '\n' is never counted.
                var pendingCr = false
                var lastCrEnd = -1L // the count just after the last '\r' read
                var b64CharCount = 0L
                var b64PadCount = 0L
                var qpDecodedLen = 0L
                // Small state machine for the quoted-printable decoded size, fed one payload byte
                // at a time by countByte.
                var qpState = 0 // 0=normal, 1=saw '=', 2=saw '=\r', 3=saw '=X' (one hex digit)

                // Called only with bytes confirmed as payload: plain bytes, deferred '\r' bytes,
                // and delimiter prefixes dropped from a failed partial match. Nothing is counted
                // for other encodings, because their length comes from rawLen.
                fun countByte(dByte: Int) {
                    if (transferEncoding == "base64") {
                        val c = dByte.toChar()
                        // Only base64 alphabet characters and '=' are counted. Line breaks and
                        // other bytes are ignored, the same way the MIME decoder skips them when
                        // the part is read.
                        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/') {
                            b64CharCount++
                        } else if (c == '=') {
                            b64PadCount++
                        }
                    } else if (transferEncoding == "quoted-printable") {
                        val ub = dByte and 0xFF
                        when (qpState) {
                            0 -> {
                                // In state 0 each byte yields one decoded byte, except '=', which
                                // may start an escape or a soft line break.
                                if (ub == '='.code) qpState = 1
                                else qpDecodedLen += 1
                            }
                            1 -> {
                                if (ub == '\r'.code) { qpState = 2 }
                                else if (ub == '\n'.code) { qpState = 0 } // Soft line break, emits nothing
                                else if (isHex(ub)) { qpState = 3 }
                                else { 
                                    // '=' followed by a byte that is neither a line break nor a
                                    // hex digit is counted as those two literal bytes.
                                    qpDecodedLen += 2 // Not an escape, treat as literal, emit 2 bytes
                                    qpState = 0 
                                }
                            }
                            2 -> {
                                if (ub == '\n'.code) { qpState = 0 } // Soft line break, emits nothing
                                else { 
                                    qpDecodedLen += 2 // Unmatched '\r' after '=', emit 2 bytes
                                    qpState = 0 
                                }
                            }
                            3 -> {
                                // For example, "=41" reaches state 3 on '4' and adds one byte on
                                // '1'. "=4z" adds three bytes instead.
                                if (isHex(ub)) { qpDecodedLen += 1 } // Matched hex pair, emit 1 decoded byte
                                else { qpDecodedLen += 3 } // Literal '=', hex digit and this byte. Emit 3 bytes
                                qpState = 0
                            }
                        }
                    }
                }

                while (true) {
                    val b = cis.read()
                    // Reaching EOF before a delimiter ends both this part and the scan; everything
                    // read so far belongs to the payload.
                    if (b == -1) {
                        // End of stream
                        finished = true
                        payloadEnd = cis.count
                        break
                    }

                    // A '\r' is only counted as payload once it is known not to precede a '\n'.
                    if (pendingCr) {
                        pendingCr = false
                        if (b == '\n'.code) {
                            // Set only when this byte is a '\n' right after a '\r', and read after
                            // the loop when EOF ends the part.
                            wasCrBeforeNewline = true
                        } else {
                            // The held '\r' was not part of a CRLF, so it is counted now, before
                            // the current byte, which keeps the order of the input.
                            countByte('\r'.code) // Emit the pending \r as part of normal file body
                            wasCrBeforeNewline = false
                        }
                    } else {
                        wasCrBeforeNewline = false
                    }

                    if (b == '\r'.code) {
                        pendingCr = true
                        lastCrEnd = cis.count
                    }

                    // --- KMP logic ---
                    val ub = b and 0xFF
                    // On a mismatch, the first j - pi[j-1] delimiter bytes were real payload and
                    // are counted now. For example, with delim "\n--B", the input "\n-x" gives j=2
                    // at 'x': '\n' and '-' are counted, j drops to 0, and then 'x' is counted
                    // below.
                    while (j > 0 && ub != (delim[j].toInt() and 0xFF)) {
                        // The bytes dropped from the partial match belong to the payload.
                        val numToEmit = j - pi[j - 1]
                        for (i in 0 until numToEmit) {
                            // That '\n' of the headers stands before payloadStart and is not payload.
                            if (cis.count - 1 - j + i >= payloadStart) countByte(delim[i].toInt() and 0xFF)
                        }
                        j = pi[j - 1]
                    }

                    // Matched bytes are not counted yet; they are counted only if a later mismatch
                    // proves they were payload.
                    if (ub == (delim[j].toInt() and 0xFF)) {
                        j++
                        if (j == m) {
                            // Match complete! A '\r' right before the delimiter's '\n' belongs to the delimiter.
                            payloadEnd = cis.count - m
                            if (lastCrEnd == payloadEnd) payloadEnd--
                            break
                        }
                    } else {
                        // A '\r' is deferred via pendingCr above.
                        if (b != '\r'.code) {
                            countByte(b)
                        }
                    }
                }

                // Drops one byte when the last byte read was a '\n' that followed a '\r', which
                // can only be true when EOF ended the part.
                val endRawBytes = if (wasCrBeforeNewline) payloadEnd - 1 else payloadEnd
                // The length is coerced to at least zero, so a delimiter directly after the
                // headers gives an empty payload rather than a negative length.
                val rawLen = (endRawBytes - payloadStart).coerceAtLeast(0L)

                val decLen = if (transferEncoding == "base64") {
                    val totalDecodable = b64CharCount + b64PadCount
                    if (totalDecodable > 0) {
                        // Every 4 base64 characters, padding included, decode to 3 bytes, minus
                        // one byte per '='. For example, "QUJD" gives 3, and "QUI=" gives 4/4*3-1
                        // = 2. A trailing incomplete group is dropped by the integer division.
                        val equivalenceGroups = totalDecodable / 4
                        val calculatedDec = (equivalenceGroups * 3) - b64PadCount
                        calculatedDec.coerceAtLeast(0L)
                    } else {
                        0L
                    }
                } else if (transferEncoding == "quoted-printable") {
                    qpDecodedLen
                } else {
                    // For binary, 7bit, 8bit or any unknown encoding, the raw length is used as
                    // the decoded length.
                    rawLen
                }

                rawParts.add(
                    RawPart(
                        headers = partHeaders,
                        contentType = contentType,
                        mediaType = mediaType,
                        charset = charset,
                        contentLocation = contentLocation,
                        contentId = contentId,
                        transferEncoding = transferEncoding,
                        payloadStartOffset = payloadStart,
                        payloadRawLength = rawLen,
                        decodedLength = decLen
                    )
                )

                // After EOF, no delimiter line remains to inspect.
                if (finished) break

                // Check if it ends with -- (final boundary marker)
                val nextChar1 = cis.read()
                val nextChar2 = if (nextChar1 == '-'.code) cis.read() else -1
                val isFinal = nextChar1 == '-'.code && nextChar2 == '-'.code
                // rem is the first byte after the delimiter that has not been looked at yet. If
                // the line is not final, any unused byte of nextChar1 and nextChar2 is reused
                // here, so transport padding is consumed below.
                var rem = if (isFinal) cis.read() else if (nextChar2 != -1) nextChar2 else nextChar1
                // Consume the rest of this boundary line
                while (rem != -1 && rem != '\n'.code) {
                    rem = cis.read()
                }
                // Either "--" after the boundary or EOF on the delimiter line stops the scan. Any
                // epilogue after the closing delimiter is never read.
                if (isFinal || rem == -1) {
                    finished = true
                }
            }
        } finally {
            cis.close()
        }

        return rawParts
    }

    /**
     * Matches parts and creates Content objects.
     */
    private fun buildContents(rawParts: List<RawPart>) {
        // Find snapshot location match
        val snapshotIndex = rawParts.indexOfFirst { snapshotLocation != null && it.contentLocation != null && it.contentLocation == snapshotLocation }
        // Fallback to first text/html
        val primaryIndex = if (snapshotIndex >= 0) snapshotIndex else {
            // With no Snapshot-Content-Location match, the first text/html part becomes the page.
            // If there is none, part 0 is used, so an archive of only images still gets an
            // index.html entry.
            val firstHtml = rawParts.indexOfFirst { it.mediaType == "text/html" }
            if (firstHtml >= 0) firstHtml else 0
        }

        // Assign a unique path to each part
        val generatedPaths = HashSet<String>()
        // Paths are handed out in part order, and each call to determinePath sees only the paths
        // already taken by earlier parts.
        val pathMappedParts = rawParts.mapIndexed { index, part ->
            val targetPath = if (index == primaryIndex) {
                "index.html"
            } else {
                determinePath(part, index, generatedPaths)
            }
            // The path is recorded after it is chosen, so later parts get a numbered variant
            // instead of a duplicate.
            generatedPaths.add(targetPath)
            index to targetPath
        }

        // Build cross-reference lookup map
        // Map variants of the original URL locations to the generated path
        val locLookup = HashMap<String, String>()
        // Maps a bare file name, such as "a.png", to a generated path. It is used as the last
        // resort in resolveUrl when a page refers to a resource by a different base URL. The first
        // part to claim a name keeps it.
        val legacyFilenameToPath = HashMap<String, String>()

        pathMappedParts.forEach { (index, path) ->
            val part = rawParts[index]
            
            part.contentLocation?.let { rawLoc ->
                register(locLookup, path, legacyFilenameToPath, rawLoc)
                
                if (rawLoc.contains("://") && rawLoc.indexOf("://") != rawLoc.lastIndexOf("://")) {
                    val lastProto = rawLoc.lastIndexOf("://")
                    // The nested address starts at its scheme, such as "http" or "https".
                    var schemeStart = lastProto
                    while (schemeStart > 0 && rawLoc[schemeStart - 1].isLetter()) schemeStart--
                    val realUrl = rawLoc.substring(schemeStart)
                    register(locLookup, path, legacyFilenameToPath, realUrl)
                }
                
                if (rawLoc.startsWith("http://") || rawLoc.startsWith("https://")) {
                    try {
                        val urlObj = URI(rawLoc)
                        val rawPath = urlObj.rawPath
                        if (rawPath != null && rawPath.length > 1) {
                            register(locLookup, path, legacyFilenameToPath, rawPath)
                            register(locLookup, path, legacyFilenameToPath, rawPath.removePrefix("/"))
                        }
                        val host = urlObj.host
                        val pathWithHost = host + urlObj.rawPath
                        register(locLookup, path, legacyFilenameToPath, pathWithHost)
                        register(locLookup, path, legacyFilenameToPath, "//$pathWithHost")
                    } catch (e: Exception) {
                        // Ignore
                    }
                } else if (rawLoc.startsWith("chrome-extension://")) {
                    // For extension URLs, the extension id before the first '/' is dropped, and
                    // both the rooted and unrooted forms of the remaining path are registered.
                    val afterProto = rawLoc.substringAfter("chrome-extension://")
                    val realPath = afterProto.substringAfter('/')
                    register(locLookup, path, legacyFilenameToPath, "/$realPath")
                    register(locLookup, path, legacyFilenameToPath, realPath)
                }
            }
            
            // Content-IDs are registered with and without "cid:" and with and without their
            // "@domain" part. For example, "abc@x" gives "cid:abc@x", "abc@x", "cid:abc" and
            // "abc".
            part.contentId?.let { rawCid ->
                val cid = rawCid.removeSurrounding("<", ">")
                register(locLookup, path, legacyFilenameToPath, "cid:$cid")
                register(locLookup, path, legacyFilenameToPath, cid)
                register(locLookup, path, legacyFilenameToPath, "cid:${cid.substringBefore('@')}")
                register(locLookup, path, legacyFilenameToPath, cid.substringBefore('@'))
            }
            
            val filename = path.substringAfterLast('/')
            // The generated file name is also registered, so references to a name that appears
            // only in the generated path can resolve. Names taken by register earlier are kept.
            if (!legacyFilenameToPath.containsKey(filename)) {
                legacyFilenameToPath[filename] = path
            }
        }

        // Maps one URL found in HTML to a generated path, or returns null to leave it unchanged.
        // Lookups go from most to least specific: exact, without query or fragment,
        // percent-decoded, then by bare file name, then a ".css" guess.
        fun resolveUrl(rawUrl: String): String? {
            // Inline data, blob and script URLs never name a part, so they are left untouched.
            if (rawUrl.isBlank() || rawUrl.startsWith("data:") || rawUrl.startsWith("blob:") || rawUrl.startsWith("javascript:")) return null
            
            // "&amp;" is unescaped because attribute values are taken from raw HTML text, while
            // locations in the lookup use a plain '&'.
            val trimmed = rawUrl.trim().replace("&amp;", "&")
            
            if (locLookup.containsKey(trimmed)) return locLookup[trimmed]
            
            val withoutQuery = trimmed.substringBefore('?').substringBefore('#')
            if (locLookup.containsKey(withoutQuery)) return locLookup[withoutQuery]
            
            // URLDecoder throws on malformed percent escapes and turns '+' into a space.
            // runCatching turns the failure into null, and the decoded form is tried only when it
            // differs.
            val decoded = runCatching { URLDecoder.decode(trimmed, Charsets.UTF_8) }.getOrNull()
            if (decoded != null && decoded != trimmed) {
                if (locLookup.containsKey(decoded)) return locLookup[decoded]
                val decWithoutQuery = decoded.substringBefore('?').substringBefore('#')
                if (locLookup.containsKey(decWithoutQuery)) return locLookup[decWithoutQuery]
            }
            
            val filename = withoutQuery.substringAfterLast('/')
            
            // The file-name fallback is used only for names with a dot, so a path segment like
            // "assets" does not match an unrelated part.
            if (filename.isNotEmpty() && filename.contains('.')) {
                if (legacyFilenameToPath.containsKey(filename)) {
                    return legacyFilenameToPath[filename]
                }
                val decFilename = runCatching { URLDecoder.decode(filename, Charsets.UTF_8) }.getOrNull()
                if (decFilename != null && legacyFilenameToPath.containsKey(decFilename)) {
                    return legacyFilenameToPath[decFilename]
                }
            }
            
            if (filename.isNotEmpty() && !filename.contains('.')) {
                // An extensionless reference, such as "fonts/roboto", is tried as
                // "fonts/roboto.css" in the location lookup and then as "roboto.css" by file name.
                val cssTarget = locLookup["$withoutQuery.css"] 
                    ?: legacyFilenameToPath["$filename.css"]
                if (cssTarget != null) return cssTarget
            }
            
            return null
        }

        // Write content items
        pathMappedParts.forEach { (index, path) ->
            val part = rawParts[index]
            val isHtml = part.mediaType == "text/html"
            // The extension comes from MimeMap, then from the generated path, then defaults to
            // "bin". HTML and CSS are fixed, so their extension never depends on the map.
            val safeExt = when {
                part.mediaType == "text/html" -> "html"
                part.mediaType == "text/css" -> "css"
                else -> MimeMap.getExtensionForMimeType(part.mediaType).ifEmpty { path.substringAfterLast('.', "") }.ifEmpty { "bin" }
            }

            // Only HTML is decoded whole and rewritten in memory. Every other part, and HTML when
            // rewriteLinks is false, keeps its offset and is decoded on each read.
            if (isHtml && rewriteLinks) {
                // Rewrite HTML links and return in-memory byte array
                val rawPartBytes = decodePartBytes(part)
                // An unknown or unsupported charset name falls back to UTF-8 instead of failing
                // construction.
                val charsetObj = runCatching { Charset.forName(part.charset) }.getOrDefault(Charsets.UTF_8)
                var htmlString = String(rawPartBytes, charsetObj)
                // Generated paths are relative to the root, so a page stored below it, such as a
                // frame at "resources/frame-1.html", climbs up to the root first.
                val up = "../".repeat(path.count { it == '/' })
                fun resolveFromPage(rawUrl: String) = resolveUrl(rawUrl)?.let { up + it }

                // Remove <base href="...">
                val baseTagRegex = Regex("""<base\s+[^>]*href=["'][^"']*["'][^>]*>""", RegexOption.IGNORE_CASE)
                // The <base> tag is removed so that the rewritten relative paths are not resolved
                // against the page's original address.
                htmlString = baseTagRegex.replace(htmlString, "")

                // Rewrite src, href, poster, data-src, data-original, data-lazy-src, etc.
                // Uses a backreference for the quotes.
                htmlString = Regex("""(?i)\b(href|src|poster|data-src|data-original|data-lazy-src|data-old-hires|data-zoom-image|data-hires|data-url)\s*=\s*(["'])(.*?)\2""").replace(htmlString) { matchResult ->
                    val attr = matchResult.groupValues[1]
                    val quote = matchResult.groupValues[2]
                    val urlVal = matchResult.groupValues[3]
                    // Unresolvable values keep the whole original match, so their spacing and
                    // attribute case are preserved.
                    val resolved = resolveFromPage(urlVal)
                    if (resolved != null) {
                        "$attr=$quote$resolved$quote"
                    } else {
                        matchResult.value
                    }
                }

                // Rewrite srcset and imagesrcset
                htmlString = Regex("""(?i)\b(srcset|imagesrcset)\s*=\s*(["'])(.*?)\2""").replace(htmlString) { matchResult ->
                    val attr = matchResult.groupValues[1]
                    val quote = matchResult.groupValues[2]
                    val valStr = matchResult.groupValues[3]
                    // Candidates are split on commas and each is trimmed. A URL is separated from
                    // its width or density descriptor at the first whitespace.
                    val candidates = valStr.split(',')

                    var anyReplaced = false
                    val newCandidates = candidates.map { candidate ->
                        val trimmed = candidate.trim()
                        val spaceIndex = trimmed.indexOfFirst { it.isWhitespace() }
                        if (spaceIndex > 0) {
                            val urlPart = trimmed.substring(0, spaceIndex)
                            val descriptorPart = trimmed.substring(spaceIndex)
                            val reUrlPart = resolveFromPage(urlPart)
                            if (reUrlPart != null) {
                                anyReplaced = true
                                "$reUrlPart$descriptorPart"
                            } else {
                                trimmed
                            }
                        } else {
                            val reCandidate = resolveFromPage(trimmed)
                            if (reCandidate != null) {
                                anyReplaced = true
                                reCandidate
                            } else {
                                trimmed
                            }
                        }
                    }
                    
                    if (anyReplaced) {
                        // Remaining remote candidates are replaced by the first local one
                        val fallbackLocal = newCandidates
                            .firstOrNull { !it.startsWith("http://") && !it.startsWith("https://") }
                            ?.substringBefore(' ')
                        val sanitizedCandidates = newCandidates.map { cand ->
                            if ((cand.startsWith("http://") || cand.startsWith("https://")) && fallbackLocal != null) {
                                val descPart = cand.substringAfter(' ', "")
                                if (descPart.isNotEmpty()) "$fallbackLocal $descPart" else fallbackLocal
                            } else {
                                cand
                            }
                        }
                        "$attr=$quote${sanitizedCandidates.joinToString(", ")}$quote"
                    } else {
                        // If no candidate resolved, the original attribute text is kept, including
                        // its spacing.
                        matchResult.value
                    }
                }

                // Rewrite dynamic JSON images
                htmlString = Regex("""(?i)\bdata-a-dynamic-image\s*=\s*(["'])(.*?)\1""").replace(htmlString) { matchResult ->
                    val quote = matchResult.groupValues[1]
                    var jsonVal = matchResult.groupValues[2]
                    // The attribute holds JSON whose keys are image URLs. Each absolute http(s)
                    // URL is resolved on its own, and quotes, whitespace and backslashes end a
                    // URL.
                    jsonVal = Regex("""https?://[^"'\s\\]+""").replace(jsonVal) { urlMatch ->
                        resolveFromPage(urlMatch.value) ?: urlMatch.value
                    }
                    "data-a-dynamic-image=$quote$jsonVal$quote"
                }

                // Rewrite inline CSS url() inside attributes
                htmlString = Regex("""(?i)\burl\(\s*(["']?)([^"')]+)\1\s*\)""").replace(htmlString) { matchResult ->
                    val quote = matchResult.groupValues[1]
                    val urlVal = matchResult.groupValues[2]
                    val resolved = resolveFromPage(urlVal)
                    if (resolved != null) {
                        "url($quote$resolved$quote)"
                    } else {
                        matchResult.value
                    }
                }

                // The rewritten text is encoded again in the charset it was decoded with, so it
                // still matches the original Content-Type that mimeType keeps.
                val rewrittenBytes = htmlString.toByteArray(charsetObj)

                contentList.add(
                    MhtmlMemoryContent(
                        path = path,
                        ext = safeExt,
                        bytes = rewrittenBytes,
                        mimeType = part.contentType
                    )
                )
            } else {
                // Stream the payload directly from the source
                contentList.add(
                    MhtmlStreamContent(
                        src = src,
                        path = path,
                        ext = safeExt,
                        payloadStartOffset = part.payloadStartOffset,
                        payloadRawLength = part.payloadRawLength,
                        length = part.decodedLength,
                        transferEncoding = part.transferEncoding,
                        mimeType = part.contentType
                    )
                )
            }

            // Register in location map
            if (part.contentLocation != null) {
                // contentList.last() is the entry just added for this part, so each key points to
                // the entry for its own part.
                locationMap[part.contentLocation] = contentList.last()
            }
            if (part.contentId != null) {
                locationMap["cid:${part.contentId}"] = contentList.last()
            }
        }
    }

    /**
     * Reopens the source, skips to the payload offset recorded by scan, limits reading to the raw
     * length and wraps it in the part's decoder, as MhtmlStreamContent does. It then reads
     * everything into memory, and use closes the stream.
     */
    private fun decodePartBytes(part: RawPart): ByteArray {
        val rawStream = src.createInputStream()
        skipFullBytes(rawStream, part.payloadStartOffset)
        val boundedStream = BoundedInputStream(rawStream, part.payloadRawLength)
        val decoderStream = when (part.transferEncoding) {
            "base64" -> Base64.getMimeDecoder().wrap(boundedStream)
            "quoted-printable" -> QuotedPrintableInputStream(boundedStream)
            else -> boundedStream
        }
        decoderStream.use { return it.readAllBytes() }
    }

    /**
     * Builds a relative path for a non-primary part from its Content-Location, or failing that its
     * Content-ID, or else its index. The path is grouped by kind, characters unsafe in paths are
     * replaced, and a numbered suffix is added when the path is already taken.
     */
    private fun determinePath(part: RawPart, index: Int, generatedPaths: Set<String>): String {
        val mimeExt = MimeMap.getExtensionForMimeType(part.mediaType).ifEmpty { "bin" }
        val loc = part.contentLocation?.trim()
        val cid = part.contentId?.trim()?.removeSurrounding("<", ">")

        var rawPath = when {
            loc != null && loc.isNotEmpty() && loc.startsWith("cid:", ignoreCase = true) -> {
                // For example, "cid:css-12@x" becomes "css-12", which goes to "styles/css-12.css"
                // whatever its media type.
                val safeCid = loc.substringAfter("cid:").substringBefore('@').replace(Regex("[^a-zA-Z0-9_-]"), "_")
                when {
                    safeCid.startsWith("css-", ignoreCase = true) || part.mediaType == "text/css" -> "styles/$safeCid.css"
                    part.mediaType.startsWith("image/") -> "images/$safeCid.$mimeExt"
                    else -> "resources/$safeCid.$mimeExt"
                }
            }
            loc != null && loc.isNotEmpty() && loc.startsWith("chrome-extension://", ignoreCase = true) -> {
                val afterProto = loc.substringAfter("chrome-extension://")
                val realPath = afterProto.substringAfter('/')
                "extension/" + realPath.replace("?", "_")
                    .replace(Regex("[^a-zA-Z0-9._/@% -]"), "_")
            }
            loc != null && loc.isNotEmpty() -> {
                val actualLoc = if (loc.contains("://") && loc.indexOf("://") != loc.lastIndexOf("://")) {
                    val lastProto = loc.lastIndexOf("://")
                    loc.substring(lastProto - 4)
                } else loc
                val locWithoutQuery = actualLoc.substringBefore('?').substringBefore('#')
                // For absolute URLs, the host is dropped and the path after it is kept; otherwise
                // a leading '/' is removed. A URL with no path gives an empty remainder.
                val remainder = if (locWithoutQuery.contains("://")) locWithoutQuery.substringAfter("://").substringAfter('/', "") else locWithoutQuery.removePrefix("/")
                if (actualLoc.contains("fonts.googleapis.com", ignoreCase = true)) {
                    val familyVal = extractParam(actualLoc, "family")
                    val cleanFamily = familyVal?.substringBefore('&')?.substringBefore(':')?.replace('+', '_')?.replace(Regex("[^a-zA-Z0-9_-]"), "")
                    if (!cleanFamily.isNullOrEmpty()) "fonts/$cleanFamily.css" else "fonts/font_$index.css"
                } else {
                    var path = remainder.trim('/')
                    // A location with no usable path, such as a site root, falls back to an
                    // index-based name so the result is never empty.
                    if (path.isEmpty()) path = "resource_$index"
                    val cleanedSegments = path.split('/').map { segment ->
                        segment.replace(Regex("[^a-zA-Z0-9._@% -]"), "_")
                    }
                    var combined = cleanedSegments.joinToString("/")
                    // A path without a dot gets the extension from the media type. For example,
                    // "img/logo" with image/png gives "img/logo.png", assuming MimeMap maps it to
                    // "png".
                    if (!combined.contains('.')) {
                        combined += ".$mimeExt"
                    }
                    combined
                }
            }
            cid != null && cid.isNotEmpty() -> {
                val safeCid = cid.substringBefore('@').replace(Regex("[^a-zA-Z0-9_-]"), "_")
                when {
                    safeCid.startsWith("css-", ignoreCase = true) || part.mediaType == "text/css" -> "styles/$safeCid.css"
                    part.mediaType.startsWith("image/") -> "images/$safeCid.$mimeExt"
                    else -> "resources/$safeCid.$mimeExt"
                }
            }
            else -> "part_$index.$mimeExt"
        }

        // Guarantee path uniqueness
        var finalPath = rawPath
        var counter = 2
        // Suffixes count up from 2 before the extension. For example, with "img/a.png" taken, the
        // next tries are "img/a_2.png" and then "img/a_3.png"; a path without a dot just gets "_2"
        // appended.
        while (generatedPaths.contains(finalPath)) {
            val ext = rawPath.substringAfterLast('.', "")
            val base = rawPath.substringBeforeLast('.')
            finalPath = if (ext.isNotEmpty()) "${base}_$counter.$ext" else "${base}_$counter"
            counter++
        }

        return finalPath
    }

    /**
     * Stores key k, trimmed, and its percent-decoded form, each pointing to path, so later parts
     * replace earlier ones on the same exact key. The forms without query or fragment are added
     * only if absent, so the first part to claim them keeps them. File names with a dot also go
     * into legacyFilenameToPath, first one wins.
     */
    private fun register(locLookup: HashMap<String, String>, path: String, legacyFilenameToPath: HashMap<String, String>, k: String) {
        if (k.isBlank()) return
        val key = k.trim()
        locLookup[key] = path
        val w = key.substringBefore('?').substringBefore('#')
        if (w.isNotEmpty() && !locLookup.containsKey(w)) {
            locLookup[w] = path
        }
        val dec = runCatching { URLDecoder.decode(key, Charsets.UTF_8) }.getOrNull()
        if (dec != null && dec != key) {
            locLookup[dec] = path
            val decW = dec.substringBefore('?').substringBefore('#')
            if (decW.isNotEmpty() && !locLookup.containsKey(decW)) {
                locLookup[decW] = path
            }
        }

        val fn = w.substringAfterLast('/')
        if (fn.isNotEmpty() && fn.contains('.')) {
            if (!legacyFilenameToPath.containsKey(fn)) {
                legacyFilenameToPath[fn] = path
            }
        }
    }

    companion object {
        /** Helper parsing MIME-words (e.g. =?UTF-8?B?...?= or =?UTF-8?q?...?=) in headers */
        fun decodeMimeWords(input: String?): String? {
            // Text with no "=?" is returned unchanged, and so is null.
            if (input == null || !input.contains("=?")) return input
            val regex = Regex("""=\?([^?]+)\?([bBqQ])\?([^?]+)\?=""")
            // White space between two encoded words, as where a long Subject is folded, is dropped.
            return regex.replace(input.replace(Regex("""\?=\s+=\?"""), "?==?")) { match ->
                val charsetName = match.groupValues[1]
                val encoding = match.groupValues[2].uppercase()
                val encodedText = match.groupValues[3]
                // Each encoded word uses its own declared charset. Unknown names fall back to
                // UTF-8.
                val charset = runCatching { Charset.forName(charsetName) }.getOrDefault(Charsets.UTF_8)
                try {
                    when (encoding) {
                        "B" -> {
                            val decodedBytes = Base64.getDecoder().decode(encodedText)
                            String(decodedBytes, charset)
                        }
                        "Q" -> {
                            // In Q encoding '_' stands for a space, and "=XX" is a hex byte. A '='
                            // not followed by two hex digits is copied as is.
                            val qpSpaceMatched = encodedText.replace('_', ' ')
                            val qpBos = ByteArrayOutputStream()
                            var qi = 0
                            while (qi < qpSpaceMatched.length) {
                                val c = qpSpaceMatched[qi]
                                if (c == '=' && qi + 2 < qpSpaceMatched.length) {
                                    val hexPair = qpSpaceMatched.substring(qi + 1, qi + 3)
                                    val hexVal = hexPair.toIntOrNull(16)
                                    if (hexVal != null) {
                                        qpBos.write(hexVal)
                                        qi += 3
                                        continue
                                    }
                                }
                                qpBos.write(c.code)
                                qi++
                            }
                            String(qpBos.toByteArray(), charset)
                        }
                        else -> match.value
                    }
                } catch (e: Exception) {
                    // A decoding failure, such as invalid base64, keeps the encoded word as it
                    // appeared in the header.
                    match.value // Fallback if failed
                }
            }
        }

        /** Checks whether [c] is an ASCII hex digit. */
        private fun isHex(c: Int): Boolean {
            // Used by the quoted-printable size estimate in scan.
            val ch = c.toChar()
            return (ch in '0'..'9') || (ch in 'A'..'F') || (ch in 'a'..'f')
        }

        // --- Utilities ---

        /** Reads headers up to empty line. Folds multi line headers. Handles missing colons and duplicate headers. */
        private fun readHeaders(cis: CountingInputStream): Map<String, String> {
            // A LinkedHashMap keeps the headers in order. Keys are lowercased so callers look up
            // "content-type" and the like whatever their case in the file.
            val headers = LinkedHashMap<String, String>()
            var currentKey: String? = null
            val currentVal = StringBuilder()

            fun commitHeader() {
                if (currentKey != null) {
                    val existing = headers[currentKey!!]
                    val newValue = currentVal.toString().trim()
                    // A repeated header is joined to the earlier value with "; " rather than
                    // replacing it.
                    headers[currentKey!!] = if (existing != null) {
                        "$existing; $newValue"
                    } else {
                        newValue
                    }
                    currentKey = null
                    currentVal.clear()
                }
            }

            while (true) {
                val line = readAsciiLine(cis) ?: break
                // The blank line ends the header block and leaves the stream at the first payload
                // byte. EOF also ends the block, after committing the last header.
                if (line.isEmpty()) {
                    commitHeader()
                    break
                }
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    // Folded value
                    currentVal.append(" ").append(line.trim())
                } else {
                    commitHeader()
                    val idx = line.indexOf(':')
                    // A line without a colon, or starting with one, is skipped, and its text is
                    // not added to any header.
                    if (idx > 0) {
                        val key = line.substring(0, idx).trim()
                        currentKey = key.lowercase()
                        currentVal.append(line.substring(idx + 1).trim())
                    }
                }
            }
            return headers
        }

        /** Reads a single line of ASCII chars from CountingInputStream */
        private fun readAsciiLine(cis: CountingInputStream): String? {
            // Each byte becomes one char with the same code, and every '\r' is dropped, so CRLF
            // and LF lines read the same. Null is returned only when EOF comes before any byte.
            val sb = StringBuilder()
            var b = cis.read()
            if (b == -1) return null
            while (b != -1 && b != '\n'.code) {
                if (b != '\r'.code) {
                    sb.append(b.toChar())
                }
                b = cis.read()
            }
            return sb.toString()
        }

        /** Extracts boundary parameter e.g. 'boundary="abc"' or 'boundary=abc' */
        private fun extractBoundary(contentType: String): String? {
            return extractParam(contentType, "boundary")
        }

        /**
         * The value may be quoted, in which case it runs to the next quote, or bare, in which case
         * it stops at whitespace or ';'. The \b keeps "xcharset" from matching "charset". For
         * 'multipart/related; boundary="----X"', a boundary lookup returns "----X".
         */
        private fun extractParam(header: String, paramName: String): String? {
            val regex = Regex("""(?i)\b$paramName\s*=\s*(?:"([^"]+)"|([^\s;]+))""")
            val match = regex.find(header) ?: return null
            return match.groupValues[1].ifEmpty { match.groupValues[2] }
        }
    }

    /**
     * A Content that reads and decodes its payload from the parent Source on request.
     */
    private class MhtmlStreamContent(
        val src: Source,
        override val path: String,
        override val ext: String,
        val payloadStartOffset: Long,
        val payloadRawLength: Long,
        override val length: Long,
        val transferEncoding: String,
        override val mimeType: String? = null
    ) : Content {
        /**
         * Archive entries carry no modification time, so 0 is reported.
         */
        override val lastModified: Long = 0L

        /**
         * Each call opens a new stream from src at the recorded offset, and the caller must close
         * it. length is the estimate from scan, not a count of decoded bytes.
         */
        override fun createInputStream(): InputStream {
            val rawStream = src.createInputStream()
            skipFullBytes(rawStream, payloadStartOffset)
            val boundedStream = BoundedInputStream(rawStream, payloadRawLength)
            return when (transferEncoding) {
                "base64" -> Base64.getMimeDecoder().wrap(boundedStream)
                "quoted-printable" -> QuotedPrintableInputStream(boundedStream)
                else -> boundedStream
            }
        }

        override fun toString(): String = "$path $ext $length"
    }

    /**
     * Holds the rewritten HTML; length is the exact size of the stored UTF-8 bytes.
     */
    private class MhtmlMemoryContent(
        override val path: String,
        override val ext: String,
        val bytes: ByteArray,
        override val mimeType: String? = null
    ) : Content {
        override val length: Long = bytes.size.toLong()
        override val lastModified: Long = 0L
        /**
         * Every call returns an independent stream over the same array.
         */
        override fun createInputStream(): InputStream = ByteArrayInputStream(bytes)
        override fun toString(): String = "$path $ext $length"
    }
}
