/*
 * Opens a zip archive and indexes each non-directory entry as content keyed by a relative path. A
 * file is opened directly, while any other source is first copied into a temporary zip. Paths use
 * forward slashes with no leading slash, and by default a single top-level folder shared by all
 * entries is removed. Lookups try several spellings of a path, and close releases the archive and
 * deletes any temporary copy.
 */
package r3.pack

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.zip.ZipFile

import r3.content.Content
import r3.content.ZipEntryContent
import r3.source.FileSource
import r3.source.Source

class ZipPack : Pack, Closeable {

    val file: File
    val stripCommonRoot: Boolean

    private val tempFile: File?
    private val zipFile: ZipFile
    private val list = ArrayList<Content>()
    private val map = HashMap<String, Content>()

    constructor(file: File, stripCommonRoot: Boolean = true) {
        this.file = file
        this.stripCommonRoot = stripCommonRoot
        tempFile = null
        zipFile = ZipFile(file)
        initEntries()
    }

    constructor(src: Source, stripCommonRoot: Boolean = true) {
        this.stripCommonRoot = stripCommonRoot
        if (src is FileSource) {
            file = src.file
            tempFile = null
        } else {
            // Non-file sources are copied to a temporary zip so ZipFile can open them
            val temp = File.createTempFile("zippack_", ".zip")
            // This is only a fallback, since close deletes the copy earlier.
            temp.deleteOnExit()

            FileOutputStream(temp).use { out ->
                src.createInputStream().use { inp ->
                    inp.copyTo(out)
                }
            }
            file = temp
            tempFile = temp
        }
        zipFile = ZipFile(file)
        initEntries()
    }

    companion object {
        /**
         * Each segment is encoded on its own so slashes stay separators, and URLEncoder's "+"
         * becomes "%20", e.g. "my dir/a b.txt" gives "my%20dir/a%20b.txt".
         */
        private fun encodePath(path: String): String {
            return path.split('/').joinToString("/") { seg ->
                URLEncoder.encode(seg, Charsets.UTF_8.name()).replace("+", "%20")
            }
        }
    }

    private fun initEntries() {
        val nonDirEntries = zipFile.entries().asSequence()
            .filter { !it.isDirectory && !it.name.endsWith("/") }
            .toList()

        // The root comes from the first entry's first folder and is kept only if every entry
        // starts with it: "pkg/a.txt" and "pkg/sub/b.txt" give "pkg/", but adding "c.txt" gives
        // none.
        val commonPrefix = if (stripCommonRoot && nonDirEntries.isNotEmpty()) {
            val firstEntry = nonDirEntries.first()
            val firstPath = firstEntry.name.replace('\\', '/').removePrefix("/")
            val firstSlash = firstPath.indexOf('/')
            if (firstSlash > 0) {
                val rootDir = firstPath.substring(0, firstSlash + 1)
                if (nonDirEntries.all { it.name.replace('\\', '/').removePrefix("/").startsWith(rootDir) }) {
                    rootDir
                } else {
                    ""
                }
            } else {
                ""
            }
        } else {
            ""
        }

        for (x in nonDirEntries) {
            val rawPath = x.name.replace('\\', '/').removePrefix("/")
            val relPath = if (commonPrefix.isNotEmpty()) rawPath.removePrefix(commonPrefix) else rawPath
            // Empty paths are skipped so no content is keyed by the empty string.
            if (relPath.isNotEmpty()) {
                val c = ZipEntryContent(zipFile, x, relPath)
                list.add(c)
                // With duplicate paths the list keeps every entry, but the map keeps only the
                // last.
                map[relPath] = c
            }
        }
    }

    val size: Int get() = list.size

    /**
     * Tries the path as given, then without a leading slash, then percent-encoded, then decoded,
     * and returns null if none match. An invalid escape makes decoding fail, which yields null and
     * skips that step.
     */
    operator fun get(path: String): Content? {
        map[path]?.let { return it }
        val clean = path.removePrefix("/")
        map[clean]?.let { return it }
        val encoded = encodePath(clean)
        if (encoded != clean) map[encoded]?.let { return it }
        val decoded = runCatching { URLDecoder.decode(clean, Charsets.UTF_8.name()) }.getOrNull()
        if (decoded != null && decoded != clean) map[decoded]?.let { return it }
        return null
    }

    override fun iterator(): Iterator<Content> = list.iterator()

    override fun close() {
        // A failed close is ignored so the temporary file is still deleted.
        try { zipFile.close() } catch (e: Exception) {}
        tempFile?.delete()
    }
}
