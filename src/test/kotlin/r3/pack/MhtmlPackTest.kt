/*
 * Checks that MhtmlPack turns a saved MHTML file into pack entries. Paths come from each part's
 * Content-Location, bodies are decoded, and title, date and snapshot location come from the top
 * headers; links can optionally be rewritten to the entry paths. mhtml builds input files from
 * lists of part lines with a chosen line ending. assertPacksIdentically checks that each entry's
 * length matches its decoded bytes and that a BinaryPack round trip keeps paths and bytes.
 */
package r3.pack

import java.io.File
import java.util.Base64

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import r3.content.Content
import r3.source.FileSink
import r3.source.FileSource

class MhtmlPackTest {

    @TempDir
    lateinit var dir: File

    private fun Content.bytes() = createInputStream().use { it.readBytes() }

    /** An MHTML file with CRLF (or eol) lines and boundary "----B"; each part is its header and body lines. */
    private fun mhtml(vararg parts: List<String>, eol: String = "\r\n"): File {
        // The Subject is folded over two lines as a base64 encoded word and a Q encoded word,
        // which must join into one title. Boundary "----B" gives delimiter lines "------B" and the
        // closing line "------B--".
        val lines = listOf(
            "From: <Saved by Blink>",
            "Snapshot-Content-Location: https://example.com/page.html",
            "Subject: =?utf-8?B?" + Base64.getEncoder().encodeToString("Café pa".toByteArray()) + "?=",
            " =?utf-8?Q?ge?=",
            "Date: Tue, 1 Aug 2023 10:00:00 -0000",
            "MIME-Version: 1.0",
            "Content-Type: multipart/related;",
            "\ttype=\"text/html\";",
            "\tboundary=\"----B\"",
            "") + parts.flatMap { listOf("------B") + it } + listOf("------B--", "")
        // eol joins every line, so the same file can be written with LF only, to test input
        // without CRLF.
        return File(dir, "page.mht").apply { writeBytes(lines.joinToString(eol).toByteArray()) }
    }

    /** Every entry reads exactly length bytes, and packing into a BinaryPack gives them back identical. */
    private fun assertPacksIdentically(pack: MhtmlPack) {
        val pf = File(dir, "m.pack")
        BinaryPack.create(pack, FileSink(pf))
        val back = BinaryPack(FileSource(pf)).toList()
        assertEquals(pack.map { it.path }, back.map { it.path })
        pack.zip(back).forEach { (c, b) ->
            assertEquals(c.length, c.bytes().size.toLong(), c.path)
            // Decoding as ISO-8859-1 maps each byte to one char, so binary bodies compare exactly
            // and a failure still prints readable text.
            assertEquals(String(c.bytes(), Charsets.ISO_8859_1), String(b.bytes(), Charsets.ISO_8859_1), c.path)
        }
    }

    @Test
    fun mhtmlPageWithImageAndStylesheet() {
        val png = ByteArray(120) { (it * 7).toByte() }
        val html = """<html><head><link rel="stylesheet" href="cid:css-1@mhtml.blink"></head>""" +
            """<body><img src="https://example.com/img/logo.png"><p>café</p></body></html>"""
        val file = mhtml(
            listOf("Content-Type: text/html", "Content-ID: <frame-1@mhtml.blink>",
                "Content-Transfer-Encoding: quoted-printable", "Content-Location: https://example.com/page.html", "",
                """<html><head><link rel=3D"stylesheet" href=3D"cid:css-1@mhtml.blink"></head><body><img src=3D"https://ex=""",
                """ample.com/img/logo.png"><p>caf=C3=A9</p></body></html>"""),
            listOf("Content-Type: image/png", "Content-Transfer-Encoding: base64",
                "Content-Location: https://example.com/img/logo.png", "") +
                Base64.getMimeEncoder(76, "\n".toByteArray()).encodeToString(png).split("\n"),
            listOf("Content-Type: text/css", "Content-Location: cid:css-1@mhtml.blink", "", "body { color: red; }"),
            listOf("Content-Type: text/html; charset=windows-1252", "Content-Transfer-Encoding: quoted-printable",
                "Content-Location: cid:frame-2@mhtml.blink", "", "<img src=3D\"https://example.com/img/logo.png\"><p>caf=E9</p>"))

        val pack = MhtmlPack(file)
        // The first html part becomes index.html, and the https image takes its URL path
        // img/logo.png. The cid: stylesheet maps to styles/css-1.css and the cid: html frame to
        // resources/frame-2.html.
        assertEquals(listOf("index.html", "img/logo.png", "styles/css-1.css", "resources/frame-2.html"), pack.map { it.path })
        // "Café pa" and "ge" from the two encoded words join with no space, since RFC 2047 drops
        // whitespace between adjacent encoded words.
        assertEquals("Café page", pack.title)
        assertEquals("Tue, 1 Aug 2023 10:00:00 -0000", pack.date)
        assertEquals("https://example.com/page.html", pack.snapshotLocation)
        // With rewriting on, the cid: stylesheet link and the absolute image URL in index.html
        // both become the entries' relative paths.
        assertEquals(html.replace("cid:css-1@mhtml.blink", "styles/css-1.css")
            .replace("https://example.com/img/logo.png", "img/logo.png"), String(pack.get("index.html")!!.bytes()))
        // Lookup by path also accepts a leading slash.
        val image = pack.get("/img/logo.png")!!
        assertEquals(listOf("png", "image/png"), listOf(image.ext, image.mimeType))
        assertEquals(png.toList(), image.bytes().toList())
        // getByLocation returns the same objects as get, keyed by Content-Location and, for the
        // first frame, by its Content-ID.
        assertSame(image, pack.getByLocation("https://example.com/img/logo.png"))
        assertSame(pack.get("styles/css-1.css"), pack.getByLocation("cid:css-1@mhtml.blink"))
        assertSame(pack.get("index.html"), pack.getByLocation("cid:frame-1@mhtml.blink"))
        assertEquals("body { color: red; }", String(pack.get("styles/css-1.css")!!.bytes()))
        // A frame stored below the root links up to it, in the charset its Content-Type names.
        assertEquals("<img src=\"../img/logo.png\"><p>caf\u00e9</p>", String(pack.get("resources/frame-2.html")!!.bytes(), Charsets.ISO_8859_1))
        assertPacksIdentically(pack)

        // With rewriteLinks = false, index.html holds the decoded html unchanged.
        val plain = MhtmlPack(file, rewriteLinks = false)
        assertEquals(html, String(plain.get("index.html")!!.bytes()))
        assertPacksIdentically(plain)

        // A part with an empty body: the delimiter follows its headers' blank line at once.
        for (eol in listOf("\n", "\r\n")) {
            // Runs once with LF and once with CRLF. The empty css part must yield empty content
            // without consuming the next delimiter. Paths keep the URL path after the host, such
            // as page/empty.css, while the first html part is still index.html.
            val withEmpty = MhtmlPack(mhtml(
                listOf("Content-Type: text/html", "Content-Location: http://example.com/page/index.html", "", "<p>hi</p>"),
                listOf("Content-Type: text/css", "Content-Location: http://example.com/page/empty.css", ""),
                listOf("Content-Type: text/plain", "Content-Location: http://example.com/page/after.txt", "", "after body"),
                eol = eol))
            assertEquals(listOf("index.html", "page/empty.css", "page/after.txt"), withEmpty.map { it.path })
            assertEquals(listOf("<p>hi</p>", "", "after body"), withEmpty.map { String(it.bytes()) })
            assertPacksIdentically(withEmpty)
        }
    }

    @Test
    fun quotedPrintableLengthAgreesWithDecodedBytes() {
        // Soft breaks (also at the end), =XX in both cases, '=' before a non-hex byte, '=' with one
        // hex digit, and a line that starts like the delimiter.
        val file = mhtml(
            listOf("Content-Type: text/plain", "Content-Transfer-Encoding: quoted-printable", "",
                "soft=", "break =41=c3=a9 a=zz =4g", "----x", "end="),
            listOf("Content-Type: text/plain", "Content-Transfer-Encoding: quoted-printable", "", "=", "=3D"))
        // "soft=" joins the next line, and =41 gives A. Lowercase =c3=a9 still gives é, while
        // "a=zz" and "=4g" stay literal. "----x" is plain body text, and "end=" drops the final
        // line break. In the second part the lone "=" is a soft break, so "=3D" leaves just "=".
        val pack = MhtmlPack(file)
        assertEquals(listOf("softbreak Aé a=zz =4g\n----x\nend", "="), pack.map { String(it.bytes()) })
        assertPacksIdentically(pack)
    }
}
