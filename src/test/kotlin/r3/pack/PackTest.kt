/*
 * Checks the pack formats: BinaryPack create, append, delete, compact and damage detection;
 * reading legacy packs and converting them with main and BinaryPackConverter; ZipPack from a file
 * and from pack content; and ContentMeta serialization. Helpers write files with a fixed
 * modification time, and build legacy packs as ContentMeta records each followed by raw bytes.
 * System.out is captured to check printed progress. listing flattens each entry to path,
 * extension, length, time and text, so a whole pack compares in one assertEquals.
 */
package r3.pack

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

import ConsoleProgressBar

import r3.content.Content
import r3.content.ContentMeta
import r3.content.FileContent
import r3.source.FileSink
import r3.source.FileSource

class PackTest {

    @TempDir
    lateinit var dir: File

    private fun Content.text() = createInputStream().use { String(it.readBytes()) }

    private fun listing(pack: Iterable<Content>) = pack.map { listOf(it.path, it.ext, it.length, it.lastModified, it.text()) }

    /**
     * The fixed time lets listings compare lastModified exactly.
     */
    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text); setLastModified(1_600_000_000_000L) }

    private fun contents(vararg files: File) = files.map { FileContent(it) }

    /** Legacy entries (path, text, time): ContentMeta.write, then the bytes, appended to the file. */
    private fun legacy(name: String, vararg entries: Triple<String, String, Long>) = File(dir, name).apply {
        DataOutputStream(FileSink(this, append = true).createOutputStream()).use { dos ->
            for ((path, text, time) in entries) {
                // The length is text.length, which matches the written byte count only for the
                // ASCII text used here, since writeBytes writes one byte per char.
                ContentMeta(path, path.substringAfterLast('.'), text.length.toLong(), time).write(dos)
                dos.writeBytes(text)
            }
        }
    }

    /**
     * Swaps System.out for an autoflushing buffer while block runs and restores it even if block
     * throws.
     */
    private fun captureOut(block: () -> Unit): String {
        val old = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf, true))
        try { block() } finally { System.setOut(old) }
        return buf.toString()
    }

    @Test
    fun converterProgramReplacesLegacyPacksOnly() {
        val entriesA = arrayOf(Triple("x.txt", "hello", 1000L), Triple("d/y.css", "body{}", 2000L))
        val entriesB = arrayOf(Triple("e.bin", "", 3000L))
        val a = legacy("a.pack", *entriesA)
        val b = legacy("b.pack", *entriesB)
        // n.pack is already in the new format, and its bytes are kept to show that the converter
        // leaves it untouched.
        val n = File(dir, "n.pack")
        BinaryPack.create(contents(file("n.txt", "new")), FileSink(n))
        val newBytes = n.readBytes()
        val other = file("notes.txt", "keep")

        // Run on the directory, main must convert each legacy pack, print a line per file and
        // report progress.
        val out = captureOut { main(arrayOf(dir.path)) }

        for ((f, entries) in listOf(a to entriesA, b to entriesB)) {
            val pack = BinaryPack.open(FileSource(f))
            assertTrue(pack is BinaryPack)
            val expected = entries.map { (p, t, m) -> listOf(p, p.substringAfterLast('.'), t.length.toLong(), m, t) }
            assertEquals(expected, listing(pack))
            assertTrue(out.contains("Converting: ${f.name}") && out.contains("Successfully converted: ${f.name}"))
        }
        assertTrue(out.contains("Already new format: n.pack"))
        assertTrue(out.contains("Progress: 100%"))
        assertTrue(newBytes.contentEquals(n.readBytes()))
        assertEquals("keep", other.readText())
        // No backup or temporary files may remain after main.
        assertEquals(setOf("a.pack", "b.pack", "n.pack", "n.txt", "notes.txt"), dir.list()!!.toSet())

        val c = legacy("c.pack", Triple("z.txt", "zz", 5L))
        val legacyBytes = c.readBytes()
        // With keepBackup, the legacy bytes survive unchanged as c.pack.old.
        assertTrue(BinaryPackConverter.convertFile(c, keepBackup = true))
        assertTrue(legacyBytes.contentEquals(File(dir, "c.pack.old").readBytes()))
        assertEquals(listOf("z.txt"), BinaryPack(FileSource(c)).map { it.path })

        // A legacy pack cut short or with a corrupt length is refused and left as it was.
        val t = legacy("t.pack", Triple("x.txt", "hello", 1L), Triple("y.txt", "world", 2L))
        val whole = t.readBytes()
        // There are two damaged copies: one with its last 2 bytes cut, and one with bytes 37 to 40
        // set to 0xFF, the corrupt length. Each must throw IOException and leave the file byte for
        // byte as written.
        for (bytes in listOf(whole.copyOf(whole.size - 2), whole.copyOf().apply { fill(-1, 37, 41) })) {
            t.writeBytes(bytes)
            assertThrows<IOException> { BinaryPackConverter.convertFile(t) }
            assertTrue(bytes.contentEquals(t.readBytes()))
        }

        // A path that is not a directory is refused with IllegalArgumentException.
        val e = assertThrows<IllegalArgumentException> { captureOut { main(arrayOf(other.path)) } }
        assertTrue(e.message!!.startsWith("Target path is not a directory"))
    }

    @Test
    fun createAndAppendWithProgressBar() {
        val big = file("big.txt", "a".repeat(3000))
        val pf = File(dir, "p.pack")
        // 3002 is the 3000 + 2 bytes of the two files.
        val bar = ConsoleProgressBar(3002, 2)
        val seen = ArrayList<Long>()
        val out = captureOut {
            // The callback gets the bytes done so far, the total and a path. Counts must never
            // fall and must end at 3002.
            BinaryPack.createWithProgress(contents(big, file("b.txt", "bb")), FileSink(pf), 1024) { n, total, path ->
                assertEquals(3002L, total)
                seen.add(n)
                bar.update(n, path)
            }
            bar.finish()
        }
        assertEquals(seen.sorted(), seen)
        assertEquals(3002L, seen.last())
        // The output must show a 25-cell bar and a summary naming 2 files.
        assertTrue(Regex("""\[[=> ]{25}] +\d+%""").containsMatchIn(out))
        assertTrue(Regex("""Archive created successfully in \d\dm \d\ds \(.+/s avg, 2 files\)\.\s*$""").containsMatchIn(out))

        val pct = ArrayList<Int>()
        // append reports percentages, and the last one must be 100.
        BinaryPack.append(contents(file("c.txt", "ccc")), FileSink(pf, append = true)) { pct.add(it) }
        assertEquals(100, pct.last())
        assertEquals(listOf("big.txt", "b.txt", "c.txt"), BinaryPack(FileSource(pf)).map { it.path })
    }

    @Test
    fun openReadsBlocksAndRefusesADamagedOne() {
        // open picks the class by content, so a legacy file gives a LegacyBinaryPack.
        val legacyPack = BinaryPack.open(FileSource(legacy("l.pack", Triple("x.txt", "hi", 7L))))
        assertTrue(legacyPack is LegacyBinaryPack)
        assertEquals(listOf(listOf("x.txt", "txt", 2L, 7L, "hi")), listing(legacyPack))

        val pf = File(dir, "p.pack")
        BinaryPack.create(contents(file("a.txt", "aaa")), FileSink(pf))
        BinaryPack.append(contents(file("b.txt", "bb")), FileSink(pf, append = true))
        val expected = listOf(
            listOf("a.txt", "txt", 3L, 1_600_000_000_000L, "aaa"),
            listOf("b.txt", "txt", 2L, 1_600_000_000_000L, "bb"))
        // A created pack plus one appended block read as a single listing.
        assertEquals(expected, listing(BinaryPack.open(FileSource(pf))))

        // The length before the third append is the offset where that block starts.
        val thirdBlock = pf.length()
        BinaryPack.append(contents(file("c.txt", "c")), FileSink(pf, append = true))
        val whole = pf.readBytes()
        // Overwrites the byte 6 past the third block's header, and the constructor must reject the
        // pack. A one-byte truncation must then make compact fail too.
        RandomAccessFile(pf, "rw").use { it.seek(thirdBlock + BinaryPack.HEADER_SIZE + 6); it.write('X'.code) }
        assertThrows<IOException> { BinaryPack(FileSource(pf)) }
        pf.writeBytes(whole.copyOf(whole.size - 1))
        assertThrows<IOException> { BinaryPack.compact(FileSource(pf), FileSink(File(dir, "c.pack"))) }
    }

    @Test
    fun deleteThenReaddThenCompact() {
        val pf = File(dir, "p.pack")
        BinaryPack.create(contents(file("a.txt", "aaa"), file("b.txt", "bb"), file("c.txt", "c")), FileSink(pf))
        // delete appends a block to the same file, after which the pack lists only b.txt.
        BinaryPack.delete(listOf("a.txt", "c.txt"), FileSink(pf, append = true))
        assertEquals(listOf("b.txt"), BinaryPack(FileSource(pf)).map { it.path })

        // The index-only delete block must not shift the offsets of the block after it.
        BinaryPack.append(contents(file("a.txt", "new a")), FileSink(pf, append = true))
        val expected = listOf("b.txt" to "bb", "a.txt" to "new a")
        assertEquals(expected, BinaryPack(FileSource(pf)).map { it.path to it.text() })

        val cf = File(dir, "c.pack")
        BinaryPack.compact(FileSource(pf), FileSink(cf))
        assertEquals(expected, BinaryPack(FileSource(cf)).map { it.path to it.text() })
        // The compacted file is one block: magic, version, entry count 2, and data span 7, which
        // is the 2 bytes of "bb" plus the 5 of "new a". The int read next, plus header and span,
        // must equal the whole file length.
        DataInputStream(cf.inputStream()).use { d ->
            assertEquals(BinaryPack.MAGIC_INDEX, d.readInt())
            assertEquals(BinaryPack.VERSION, d.readShort())
            assertEquals(2, d.readInt())
            val span = d.readLong()
            assertEquals(7L, span)
            assertEquals(cf.length(), BinaryPack.HEADER_SIZE + d.readInt() + span)
        }
    }

    @Test
    fun zipPackFromFileAndFromSource() {
        val zf = File(dir, "z.zip")
        ZipOutputStream(zf.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("root/"))
            for ((name, text) in listOf("root/a b.txt" to "A", "root/sub/c.css" to "C")) {
                z.putNextEntry(ZipEntry(name))
                z.write(text.toByteArray())
            }
        }
        // By default the shared "root/" prefix and the directory entry are dropped. Lookup accepts
        // a leading slash, %20 or a literal space.
        ZipPack(zf).use { p ->
            assertEquals(listOf("a b.txt", "sub/c.css"), p.map { it.path })
            for (key in listOf("/a b.txt", "a%20b.txt", "a b.txt")) assertEquals("A", p[key]!!.text())
        }
        ZipPack(zf, stripCommonRoot = false).use { p ->
            assertEquals(listOf("root/a b.txt", "root/sub/c.css"), p.map { it.path })
        }

        val pf = File(dir, "z.pack")
        BinaryPack.create(contents(zf), FileSink(pf))
        // A ZipPack built from a pack entry reads from a file that exists until close and is
        // deleted by it.
        val zp = ZipPack(BinaryPack(FileSource(pf)).single())
        assertEquals(listOf("C", "css"), zp["sub/c.css"]!!.let { listOf(it.text(), it.ext) })
        assertTrue(zp.file.exists())
        zp.close()
        assertFalse(zp.file.exists())
    }

    @Test
    fun contentMetaRoundTripAndToString() {
        val meta = ContentMeta("dir/é.txt", "txt", 1536, 1_600_000_000_000L)
        val buf = ByteArrayOutputStream()
        DataOutputStream(buf).use { meta.write(it) }
        assertEquals(meta, ContentMeta.read(DataInputStream(buf.toByteArray().inputStream())))
        val date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(Instant.ofEpochMilli(1_600_000_000_000L).atZone(ZoneId.systemDefault()))
        // 1536 bytes prints as 1.5 KB. The date is formatted in the system zone, as toString does,
        // so the comparison holds in any zone.
        assertEquals("Name:dir/é.txt Type:txt Length:1.5 KB Created:$date", meta.toString())
    }
}
