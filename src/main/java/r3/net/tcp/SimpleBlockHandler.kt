/*
 * Puts messages back together as TCPNode.send makes them. The first block of an id is the header;
 * one already flagged last is a header-only message with empty content. Later blocks of that id
 * are content chunks, and the one flagged last completes the message, which goes to contentHandler
 * with its header and whole content. A node's unfinished messages are dropped when it closes.
 */
package r3.net.tcp

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Collections
import java.util.WeakHashMap

open class SimpleBlockHandler(
    private val contentHandler: (TCPNode, header: ByteArray, content: ByteArray) -> Unit = { _, _, _ -> }
) : BlockHandler {

    private class Message(val header: ByteArray, val content: OutputStream)

    private val streams = HashMap<TCPNode, HashMap<Long, Message>>()

    /** Nodes whose onNodeClosed has run: blocks that still arrive for them are dropped. */
    private val closed = Collections.newSetFromMap(WeakHashMap<TCPNode, Boolean>())

    /** Where a message's content is collected while it arrives. */
    protected open fun newContent(): OutputStream = ByteArrayOutputStream()

    protected open fun deliver(node: TCPNode, header: ByteArray, content: OutputStream) =
        contentHandler(node, header, (content as ByteArrayOutputStream).toByteArray())

    protected open fun discard(content: OutputStream) {}

    override fun handle(node: TCPNode, block: TCPBlock) {
        val done = synchronized(streams) {
            if (node in closed) return
            val open = streams.getOrPut(node) { HashMap() }
            val msg = open[block.id]
            if (msg == null) {
                val started = Message(block.data, newContent())
                if (!block.last) {
                    open[block.id] = started
                    return
                }
                started
            } else {
                msg.content.write(block.data)
                if (!block.last) return
                open.remove(block.id)
                msg
            }
        }
        deliver(node, done.header, done.content)
    }

    override fun onNodeClosed(node: TCPNode) {
        val dropped = synchronized(streams) { closed += node; streams.remove(node) }
        dropped?.values?.forEach { discard(it.content) }
    }

    override fun activeStreamsCount(node: TCPNode) = synchronized(streams) { streams[node]?.size ?: 0 }
}
