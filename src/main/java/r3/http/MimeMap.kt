/*
 * One table of common web media types and their usual extensions, read both ways: MhtmlPack
 * names parts by it, and rangeRequestResponse takes the Content-Type from it.
 */
package r3.http

object MimeMap {

    // Where two types share an extension, the first is the one given for that extension.
    private val table = linkedMapOf(
        "text/html" to "html",
        "text/css" to "css",
        "text/javascript" to "js",
        "application/javascript" to "js",
        "application/x-javascript" to "js",
        "text/plain" to "txt",
        "text/xml" to "xml",
        "application/xml" to "xml",
        "application/json" to "json",
        "application/pdf" to "pdf",
        "application/zip" to "zip",
        "application/wasm" to "wasm",
        "image/png" to "png",
        "image/jpeg" to "jpg",
        "image/jpg" to "jpg",
        "image/gif" to "gif",
        "image/svg+xml" to "svg",
        "image/webp" to "webp",
        "image/avif" to "avif",
        "image/bmp" to "bmp",
        "image/x-icon" to "ico",
        "image/vnd.microsoft.icon" to "ico",
        "font/woff" to "woff",
        "application/font-woff" to "woff",
        "font/woff2" to "woff2",
        "font/ttf" to "ttf",
        "font/otf" to "otf",
        "application/vnd.ms-fontobject" to "eot",
        "audio/mpeg" to "mp3",
        "audio/ogg" to "ogg",
        "video/mp4" to "mp4",
        "video/webm" to "webm",
        "message/rfc822" to "mht",
    )

    /** The extension without dot, or "" when the type is unknown. */
    fun getExtensionForMimeType(mediaType: String) = table[mediaType.trim().lowercase()] ?: ""

    /** The media type for an extension, or null when the extension is unknown. */
    fun getMimeTypeForExtension(ext: String) = table.entries.firstOrNull { it.value == ext.lowercase() }?.key
}
