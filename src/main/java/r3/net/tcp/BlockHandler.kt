package r3.net.tcp

/** Receives the blocks that a TCPNode reads, and is told when the node closes. */
interface BlockHandler {
    fun handle(node: TCPNode, block: TCPBlock)
    fun onNodeClosed(node: TCPNode)
    /** The node's messages begun and not yet complete. */
    fun activeStreamsCount(node: TCPNode): Int
}
