/*
 * Reads legacy packs whose entries are stored back to back as a name length int, a UTF-8 name, a
 * type length int, a UTF-8 type, a data length long and a timestamp long, followed by the data
 * bytes. The constructor scans the whole source once and records each entry's data offset without
 * keeping the data. Each Content later reopens the source, skips to that offset and limits the
 * stream to the entry length.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.skipFullBytes
import r3.source.Source

/**
 * 旧版顺序包读取器 (Legacy Binary Pack Format Reader)
 * 读取旧版逐条序列化条目的 .pack，用于转换为新版的 BinaryPack。
 */
class LegacyBinaryPack(val src: Source) : Pack {
    /**
     * This list is filled only during init, and iterator serves entries from it in file order.
     */
    val contentList = ArrayList<Content>()

    init {
        // 临时打开读取流
        val stream = src.createInputStream()
        // An existing BufferedInputStream is reused; anything else is wrapped with a 512 KiB
        // buffer.
        val istream = stream as? BufferedInputStream ?: BufferedInputStream(stream, 512 * 1024)
        DataInputStream(istream).use { d ->
            var currentOffset = 0L
            try {
                while (true) {
                    // A clean end of file exactly at an entry boundary ends the scan normally.
                    val nameLen = try { d.readInt() } catch (e: EOFException) { break }
                    // A negative length or one above ten million means the pack is corrupt; the
                    // type and data length checks below work the same way.
                    if (nameLen < 0 || nameLen > 10_000_000) throw IOException("Invalid name length: $nameLen")

                    val nameBytes = ByteArray(nameLen)
                    d.readFully(nameBytes)
                    val name = String(nameBytes, Charsets.UTF_8)

                    val typeLen = d.readInt()
                    if (typeLen < 0 || typeLen > 10_000_000) throw IOException("Invalid type length: $typeLen")

                    val typeBytes = ByteArray(typeLen)
                    d.readFully(typeBytes)
                    val type = String(typeBytes, Charsets.UTF_8)

                    val length = d.readLong()
                    val created = d.readLong()

                    if (length < 0) throw IOException("Invalid content length: $length")

                    // Two ints and two longs take 24 bytes, so a 5-byte name and a 3-byte type
                    // give a 32-byte header, and the data starts at currentOffset + 32.
                    val headerSize = 24L + nameBytes.size + typeBytes.size
                    val pos = currentOffset + headerSize

                    contentList.add(object : Content {
                        override val path = name
                        override val ext = type
                        // Timestamps of zero or below are reported as 0.
                        override val lastModified = if (created > 0) created else 0L
                        override val length = length

                        // Every call opens its own stream from the source, so readers of different
                        // entries never share a position.
                        override fun createInputStream(): InputStream {
                            val itemStream = src.createInputStream()
                            itemStream.skipFullBytes(pos)
                            return BoundedInputStream(itemStream, length)
                        }

                        override fun toString(): String {
                            return "$path $ext $length"
                        }
                    })

                    // 跳过当前内容数据部分
                    d.skipFullBytes(length)
                    // The offset is tracked by hand as header plus data for each entry, and it
                    // must equal the bytes consumed or later entries would point to wrong offsets.
                    currentOffset = pos + length
                }
            } catch (e: EOFException) {
                // 旧包到底末尾了
                // The pack ends inside an entry, so it is truncated; an end between entries breaks
                // out above.
                throw IOException("Legacy pack truncated in the entry at $currentOffset", e)
            }
        }
    }

    override fun iterator(): Iterator<Content> = contentList.iterator()
}
