/*
 * Looks up an MhtmlPack entry by its generated path, such as "index.html" or "images/logo.png",
 * and else by its original Content-Location or "cid:" key.
 */
package r3.pack

import r3.content.Content

class MHTPackMap(contentList: List<Content>, private val locationMap: Map<String, Content>) {

    private val pathMap = contentList.associateBy { it.path }

    fun get(path: String): Content? = pathMap[path.removePrefix("/")] ?: locationMap[path]
}
