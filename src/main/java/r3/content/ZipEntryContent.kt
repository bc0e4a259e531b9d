/*
 * Exposes a single ZIP entry as Content, normalizing its path to forward slashes with no leading
 * slash; for example, \dir\a.txt becomes dir/a.txt.
 */
package r3.content

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import r3.io.getExtension
import r3.util.humanReadableSize

class ZipEntryContent(val zipFile: ZipFile, val entry: ZipEntry, override val path: String = entry.name.replace('\\', '/').removePrefix("/")): Content {
 override val ext = getExtension(path)
  override val length = entry.size

  /**
   * Prefers a positive lastModifiedTime, falls back to a positive entry time, and otherwise uses
   * 0.
   */
  override val lastModified = entry.lastModifiedTime?.let { if (it.toMillis()>0) it.toMillis() else null } ?: if (entry.time > 0L) entry.time else 0L
 override fun createInputStream(): InputStream = zipFile.getInputStream(entry)

 override fun toString() = "$path $ext ${length.humanReadableSize()}"
}
