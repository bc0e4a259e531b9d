/*
 * Reads and writes a pack format made of one or more blocks, each holding a fixed header, a
 * CRC-checked index of entries and then the entries' bytes back to back. The companion writes
 * blocks: createWithProgress writes one block of active entries, and delete writes one index-only
 * block of deletion markers. The constructor walks every block in order and builds contentList. A
 * deletion marker removes entries named earlier, so the order of blocks matters. Each listed
 * Content reads its bytes straight from the source at an offset computed while parsing.
 */
package r3.pack

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32

import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.Writable
import r3.io.skipFullBytes
import r3.source.Sink
import r3.source.Source
import r3.source.copyTo

/**
 * Parses the whole source once, at construction. After that the pack only serves entries from
 * contentList and reopens src for each read.
 */
open class BinaryPack(val src: Source) : Pack, Writable {
    companion object {
        const val MAGIC_INDEX = 0x5233504B // R3PK
        const val VERSION: Short = 1
        /**
         * The fixed block header is magic, version, entry count, payload span, index size and CRC,
         * which is 4+2+4+8+4+4 = 26 bytes. Payload offsets in init depend on this sum matching the
         * header fields written below.
         */
        const val HEADER_SIZE = 4L + 2 + 4 + 8 + 4 + 4
        const val FLAG_ACTIVE: Byte = 0
        const val FLAG_DELETED: Byte = 1

        /**
         * These limits are checked when reading, so a corrupt length field fails fast and does not
         * trigger a huge allocation.
         */
        const val MAX_PATH_LENGTH = 4096
        const val MAX_TYPE_LENGTH = 128
        const val MAX_ENTRY_COUNT = 10_000_000
        const val MAX_INDEX_DATA_SIZE = 100_000_000

        /**
         * Stores an int byte count and then UTF-8 bytes. The limit applies to the encoded byte
         * count, not the character count.
         */
        private fun writeSafeString(dos: DataOutputStream, s: String, maxLength: Int) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            if (bytes.size > maxLength) throw IOException("String exceeds maximum allowed length of $maxLength: ${bytes.size}")
            dos.writeInt(bytes.size)
            dos.write(bytes)
        }

        private fun readSafeString(dis: DataInputStream, maxLength: Int): String {
            val len = dis.readInt()
            // The range check also rejects negative lengths read from damaged data.
            if (len !in 0..maxLength) throw IOException("Invalid string length: $len (max: $maxLength)")
            val bytes = ByteArray(len)
            dis.readFully(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * Returns false on any exception or when fewer than four bytes can be read.
         */
        fun isNewFormat(source: Source): Boolean = try {
            source.createInputStream().use { stream ->
                val buf = ByteArray(4)
                var read = 0
                while (read < 4) {
                    val r = stream.read(buf, read, 4 - read)
                    if (r < 0) break
                    read += r
                }
                // These are the same four bytes that MAGIC_INDEX produces when written with
                // writeInt, which is big-endian.
                read == 4 && buf[0] == 'R'.code.toByte() && buf[1] == '3'.code.toByte() && buf[2] == 'P'.code.toByte() && buf[3] == 'K'.code.toByte()
            }
        } catch (e: Exception) {
            false
        }

        /**
         * Any source without the block magic at offset 0 goes to LegacyBinaryPack.
         */
        fun open(source: Source): Pack = if (isNewFormat(source)) BinaryPack(source) else LegacyBinaryPack(source)

        fun createWithProgress(
            content: Iterable<Content>, sink: Sink, bufferSize: Int = 512 * 1024,
            onProgress: (processed: Long, total: Long, currentPath: String) -> Unit = { _, _, _ -> }
        ) {
            // The content is iterated three times (sum, index pass, data pass), so a one-shot
            // Iterable is first copied into a list.
            val items = content as? Collection ?: content.toList()
            val totalBytes = items.sumOf { it.length }
            val totalFiles = items.size
            val buffer = ByteArray(bufferSize)

            sink.createOutputStream().buffered(bufferSize).use { bos ->
                DataOutputStream(bos).use { dos ->
                    val tableBaos = ByteArrayOutputStream()
                    val tableDos = DataOutputStream(tableBaos)
                    var totalSpan = 0L

                    items.forEach { item ->
                        tableDos.writeByte(FLAG_ACTIVE.toInt())
                        writeSafeString(tableDos, item.path, MAX_PATH_LENGTH)
                        writeSafeString(tableDos, item.ext, MAX_TYPE_LENGTH)
                        // The declared length, not the number of bytes actually copied, fixes
                        // every later entry's offset. Each item stream must therefore deliver
                        // exactly length bytes for the reader's positions and totalSpan check to
                        // hold.
                        tableDos.writeLong(item.length)
                        tableDos.writeLong(item.lastModified)
                        totalSpan += item.length
                    }
                    tableDos.flush()

                    val indexData = tableBaos.toByteArray()
                    val crc32 = CRC32().apply { update(indexData) }.value.toInt()

                    dos.writeInt(MAGIC_INDEX)
                    dos.writeShort(VERSION.toInt())
                    dos.writeInt(items.size)
                    dos.writeLong(totalSpan)
                    dos.writeInt(indexData.size)
                    dos.writeInt(crc32)
                    dos.write(indexData)

                    // The data pass writes the entries in the same order as the index, which is
                    // what lets the reader assign offsets by running sum.
                    var bytesCopied = 0L
                    var fileCount = 0
                    items.forEach { item ->
                        item.createInputStream().use { istream ->
                            var read = istream.read(buffer)
                            while (read >= 0) {
                                if (read > 0) {
                                    dos.write(buffer, 0, read)
                                    bytesCopied += read
                                    // This is reported per chunk. After each file one more call
                                    // follows, with a file count instead of bytes when every item
                                    // is empty.
                                    onProgress(bytesCopied, totalBytes, item.path)
                                }
                                read = istream.read(buffer)
                            }
                        }
                        fileCount++
                        if (totalBytes == 0L) onProgress(fileCount.toLong(), totalFiles.toLong(), item.path)
                        else onProgress(bytesCopied, totalBytes, item.path)
                    }
                }
            }
        }

        /**
         * Writes exactly the same single block as createWithProgress.
         */
        fun appendWithProgress(
            content: Iterable<Content>, sink: Sink, bufferSize: Int = 512 * 1024,
            onProgress: (processed: Long, total: Long, currentPath: String) -> Unit = { _, _, _ -> }
        ) {
            createWithProgress(content, sink, bufferSize, onProgress)
        }

        /**
         * Turns the byte progress into a 0–100 percentage. For example, 3 of 12 bytes gives 25.
         * When the total is 0, only the per-file calls arrive, so the percentage is counted per
         * file instead.
         */
        fun create(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) {
            val items = content as? Collection ?: content.toList()
            val totalFiles = items.size.toDouble()
            var processedFiles = 0
            createWithProgress(items, sink) { bytes, total, _ ->
                if (total > 0) progress(((bytes.toDouble() / total) * 100).toInt().coerceIn(0, 100))
                else {
                    processedFiles++
                    if (totalFiles > 0) progress(((processedFiles / totalFiles) * 100).toInt().coerceIn(0, 100))
                }
            }
        }

        fun append(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) = create(content, sink, progress)

        /**
         * Writes a block with no payload. In it, each path carries the deleted flag, an empty
         * type, length 0 and the current time in the timestamp slot. When the reader reaches this
         * block, it drops earlier entries with those paths.
         */
        fun delete(paths: Iterable<String>, sink: Sink) {
            val pathList = paths as? Collection ?: paths.toList()
            // With no paths, the sink is never opened and nothing is written.
            if (pathList.isEmpty()) return

            sink.createOutputStream().buffered(512 * 1024).use { bos ->
                DataOutputStream(bos).use { dos ->
                    val tableBaos = ByteArrayOutputStream()
                    val tableDos = DataOutputStream(tableBaos)

                    pathList.forEach { p ->
                        tableDos.writeByte(FLAG_DELETED.toInt())
                        writeSafeString(tableDos, p, MAX_PATH_LENGTH)
                        writeSafeString(tableDos, "", MAX_TYPE_LENGTH)
                        tableDos.writeLong(0L)
                        tableDos.writeLong(System.currentTimeMillis())
                    }
                    tableDos.flush()

                    val indexData = tableBaos.toByteArray()
                    val crc32 = CRC32().apply { update(indexData) }.value.toInt()

                    dos.writeInt(MAGIC_INDEX)
                    dos.writeShort(VERSION.toInt())
                    dos.writeInt(pathList.size)
                    // The span is 0 because deletion entries take no payload bytes, and the
                    // reader's span check expects exactly that.
                    dos.writeLong(0L)
                    dos.writeInt(indexData.size)
                    dos.writeInt(crc32)
                    dos.write(indexData)
                }
            }
        }

        /**
         * Rewrites only the entries left after all deletions as one fresh block. Each entry's
         * bytes are read back from the source through its offset stream.
         */
        fun compact(source: Source, sink: Sink, progress: (Int) -> Unit = {}) {
            val pack = BinaryPack(source)
            create(pack, sink, progress)
        }
    }

    /**
     * Entries appear in the order they were added. Two active entries with the same path are both
     * kept.
     */
    protected val contentList = ArrayList<Content>()

    /**
     * currentBlockOffset tracks the absolute start of each block so that entry offsets can be
     * absolute positions in src.
     */
    init {
        val stream = src.createInputStream().buffered(512 * 1024)
        DataInputStream(stream).use { input ->
            var currentBlockOffset = 0L

            try {
                while (true) {
                    // Running out of data exactly at a block boundary is the normal end of the
                    // pack.
                    val magic = try { input.readInt() } catch (e: EOFException) { break }
                    if (magic != MAGIC_INDEX) throw IOException("Invalid BinaryPack magic: 0x" + Integer.toHexString(magic))

                    val version = input.readShort()
                    if (version != VERSION) throw IOException("Unsupported BinaryPack version: $version")

                    val entryCount = input.readInt()
                    if (entryCount !in 0..MAX_ENTRY_COUNT) throw IOException("Invalid entryCount: $entryCount")

                    val totalSpan = input.readLong()
                    if (totalSpan < 0) throw IOException("Invalid totalSpan: $totalSpan")

                    val indexDataSize = input.readInt()
                    if (indexDataSize !in 0..MAX_INDEX_DATA_SIZE) throw IOException("Invalid indexDataSize: $indexDataSize")

                    val expectedCrc = input.readInt()

                    val indexData = ByteArray(indexDataSize)
                    input.readFully(indexData)

                    val actualCrc = CRC32().apply { update(indexData) }.value.toInt()
                    if (actualCrc != expectedCrc) throw IOException("CRC32 mismatch in BinaryPack index header")

                    // Example: a block at offset 0 with a 100-byte index has its payload at
                    // 0+26+100 = 126. Entries of 10 and 20 bytes then sit at 126 and 136, and the
                    // next block starts at 156.
                    val payloadBasePos = currentBlockOffset + HEADER_SIZE + indexDataSize
                    var currentRelativeOffset = 0L

                    DataInputStream(ByteArrayInputStream(indexData)).use { tableStream ->
                        repeat(entryCount) {
                            val flag = tableStream.readByte()
                            val name = readSafeString(tableStream, MAX_PATH_LENGTH)
                            val type = readSafeString(tableStream, MAX_TYPE_LENGTH)
                            val length = tableStream.readLong()
                            val created = tableStream.readLong()

                            when (flag) {
                                // This removes every entry added so far with that path, including
                                // earlier ones in the same block. A deletion does not advance the
                                // payload offset.
                                FLAG_DELETED -> contentList.removeAll { it.path == name }
                                FLAG_ACTIVE -> {
                                    if (length < 0) throw IOException("Invalid content length: $length")
                                    val entryPos = payloadBasePos + currentRelativeOffset
                                    currentRelativeOffset += length

                                    contentList.add(object : Content {
                                        override val path: String = name
                                        override val ext: String = type
                                        // Non-positive timestamps are reported as 0.
                                        override val lastModified: Long = if (created > 0) created else 0
                                        override val length: Long = length
                                        override fun createInputStream(): InputStream {
                                            // Each call opens a fresh stream and skips to
                                            // entryPos. Reads of different entries therefore share
                                            // no position state.
                                            val itemStream = src.createInputStream()
                                            itemStream.skipFullBytes(entryPos)
                                            return BoundedInputStream(itemStream, this.length)
                                        }
                                        override fun toString() = "$path $ext $length"
                                    })
                                }
                                else -> throw IOException("Unknown entry flag: $flag")
                            }
                        }
                    }

                    // The entries' lengths must add up to the header's span. Otherwise the next
                    // block's start would be computed wrongly.
                    if (currentRelativeOffset != totalSpan) throw IOException("Index totalSpan mismatch: expected $totalSpan, got $currentRelativeOffset")

                    input.skipFullBytes(totalSpan)
                    // The next header is expected right after this block's payload.
                    currentBlockOffset = payloadBasePos + totalSpan
                }
            } catch (e: EOFException) { throw IOException("BinaryPack truncated in the block at $currentBlockOffset", e) }
        }
    }

    override fun write(dos: DataOutputStream) {
        // Copies the raw source, all blocks and deletion markers included, rather than re-encoding
        // contentList.
        src.copyTo(dos)
    }
    override fun iterator(): Iterator<Content> = contentList.iterator()
}
