/*
 * One entry of a pack: a path, a type (the extension), a length, a modification time and its bytes.
 * A Content is a Source, so a pack entry can go wherever a source does.
 */
package r3.content

import r3.source.Source

interface Content : Source {
    val path: String
    val ext: String
    val lastModified: Long

    /** The media type when the entry knows it, as MHTML parts do; null otherwise. */
    val mimeType: String? get() = null
}
