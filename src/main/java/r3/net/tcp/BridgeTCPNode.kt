/*
 * Presents a remote peer as its own TCPNode with no socket, tunnelling all traffic through a
 * shared carrierNode. Outgoing blocks from send and sendPriority are wrapped by wrapToPeerBlock
 * with the 32-byte remotePeerKeyBytes and then handed to the carrier. Incoming blocks arrive
 * already unwrapped, by way of unwrapInnerBlock, through receiveUnwrappedBlock and go straight to
 * the blockHandler. The companion builds and parses fixed big-endian layouts: the key at bytes
 * 0..31, a 4-byte field at 32..35, then the inner id and last flag. Closing never closes the
 * carrier: close sends a close frame, closeFromRemote does not, and both end in forceClose.
 */
package r3.net.tcp

import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * Virtueller Knoten, der über einen bestehenden [carrierNode] getunnelt wird.
 *
 * Wrappt jeden von der Anwendung gesendeten Block in einen Routing-Rahmen (Ziel-PeerKey + inner)
 * und sendet ihn über den normalen [carrierNode].
 *
 * Eingehende, bereits entpackte Bridge-Blöcke werden direkt an den blockHandler weitergereicht.
 */
class BridgeTCPNode(
    val carrierNode: TCPNode,
    val remotePeerKeyBytes: ByteArray,
    blockHandler: BlockHandler,
    virtualPort: Int
) : TCPNode(
    socket = null,
    blockHandler = blockHandler,
    remoteAddress = InetSocketAddress(
        carrierNode.remoteAddress.address,
        0  // Port irrelevant - alle Bridge-Nodes teilen die Relay-Verbindung
    ),
    remotePort = virtualPort
) {
    /**
     * All offsets are absolute and use ByteBuffer's default big-endian order, so both ends must
     * agree on each; a 100-byte inner block becomes a 145-byte route payload.
     */
    companion object {
        /** Format: [PeerKey: 32B][RemoteNodeID: 4B][innerBlockId: 8B][innerLast: 1B] */
        const val ROUTE_HEADER_SIZE = 32 + 4 + 8 + 1  // 45

        /** Format: [PeerKey: 32B][RemoteNodeID: 4B] */
        const val CLOSE_PAYLOAD_SIZE = 32 + 4  // 36

        /**
         * Verpackt einen Block in einen Bridge-Upstream-Rahmen.
         * `priority=true` → id = -3, sonst id = -2.
         */
        fun wrapToPeerBlock(targetPeerKeyBytes: ByteArray, inner: TCPBlock, priority: Boolean): TCPBlock {
            // The key length is checked first because the copy below always reads exactly 32
            // bytes.
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val payload = ByteArray(ROUTE_HEADER_SIZE + inner.data.size)
            System.arraycopy(targetPeerKeyBytes, 0, payload, 0, 32)
            // RemoteNodeID = 0
            ByteBuffer.wrap(payload).apply {
                // Writing 0 matches the zeroed new array but keeps the layout explicit; bytes
                // 36..43 receive the inner id.
                putInt(32, 0)
                putLong(36, inner.id)
                // inner.last als Byte schreiben
                payload[44] = if (inner.last) 1 else 0
            }
            // The outer frame always has last = true, while the original flag travels in byte 44
            // so unwrapInnerBlock can restore it.
            System.arraycopy(inner.data, 0, payload, ROUTE_HEADER_SIZE, inner.data.size)
            val outerId = if (priority) TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID else TCPBlock.BRIDGE_TO_PEER_ID
            return TCPBlock(outerId, payload, last = true)
        }

        /** Erzeugt einen Close-Block (id = -4) für den Ziel-Peer. */
        fun createCloseToPeerBlock(targetPeerKeyBytes: ByteArray): TCPBlock {
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val payload = ByteArray(CLOSE_PAYLOAD_SIZE)
            System.arraycopy(targetPeerKeyBytes, 0, payload, 0, 32)
            // Bytes 32..35 stay zero from the allocation, so the close frame carries RemoteNodeID
            // 0.
            return TCPBlock(TCPBlock.BRIDGE_TO_PEER_CLOSE_ID, payload, last = true)
        }

        /**
         * Erzeugt einen Close-Block (id = -7) mit dem Key des meldenden Peers
         * und dem virtuellen Port [sourceVirtualPort] an Offset 32.
         */
        fun createCloseFromPeerBlock(sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int = 0): TCPBlock {
            require(sourcePeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val payload = ByteArray(CLOSE_PAYLOAD_SIZE)  // gleiche Breite wie Close-To-Peer
            System.arraycopy(sourcePeerKeyBytes, 0, payload, 0, 32)
            // The absolute putInt writes the port big-endian without moving the buffer position;
            // the default of 0 leaves the field zero.
            ByteBuffer.wrap(payload).putInt(32, sourceVirtualPort)
            return TCPBlock(TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID, payload, last = true)
        }

        /**
         * Returns a copy of the first 32 bytes, so it stays intact if the block's array is later
         * rewritten; null for payloads shorter than a key.
         */
        fun extractPeerKeyBytes(block: TCPBlock): ByteArray? {
            if (block.data.size < 32) return null
            return block.data.copyOfRange(0, 32)
        }

        /**
         * Liest den im Payload an Offset 32 transportierten virtuellen Port.
         * Liefert `-1`, wenn das Payload zu kurz ist.
         */
        fun extractVirtualPort(block: TCPBlock): Int {
            if (block.data.size < CLOSE_PAYLOAD_SIZE) return -1
            // The wrap window covers bytes 32..35, and int reads them big-endian from its start.
            return ByteBuffer.wrap(block.data, 32, 4).int
        }

        /**
         * Baut aus einem "to-peer"-codierten Block (id=-2/-3/-4) den korrespondierenden
         * "from-peer"-Block (id=-5/-6/-7). Der PeerKey wird durch [sourcePeerKeyBytes] ersetzt
         * und [sourceVirtualPort] an Offset 32 geschrieben. Liefert `null` bei anderen IDs
         * oder zu kurzen Daten.
         */
        fun rewriteForRecipient(block: TCPBlock, sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int): TCPBlock? {
            // A short payload or a key of the wrong size yields null before any id mapping.
            if (block.data.size < 32 || sourcePeerKeyBytes.size != 32) return null
            // Each to-peer id maps to the from-peer id three lower: -2 to -5, -3 to -6, -4 to -7.
            val newId = when (block.id) {
                TCPBlock.BRIDGE_TO_PEER_ID -> TCPBlock.BRIDGE_FROM_PEER_ID
                TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID -> TCPBlock.BRIDGE_FROM_PEER_PRIORITY_ID
                TCPBlock.BRIDGE_TO_PEER_CLOSE_ID -> TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID
                else -> return null
            }
            // Payload auf mindestens 36 Bytes bringen; VirtualPort überschreibt die Bytes 32..35
            val payload = if (block.data.size >= CLOSE_PAYLOAD_SIZE) 
                // At 36 bytes or more, the incoming block's own array is reused and overwritten,
                // so that block also sees the new key and port; shorter payloads are copied and
                // zero-padded to 36.
                block.data 
            else 
                block.data.copyOf(CLOSE_PAYLOAD_SIZE)
            
            System.arraycopy(sourcePeerKeyBytes, 0, payload, 0, 32)
            // The port replaces the RemoteNodeID slot; bytes 36 onward (inner id, flag and data)
            // pass through unchanged.
            ByteBuffer.wrap(payload, 32, 4).putInt(sourceVirtualPort)
            return TCPBlock(newId, payload, last = true)
        }

        /** Entpackt einen empfangenen `BRIDGE_FROM_PEER_*`-Block und liefert den inneren Block. */
        fun unwrapInnerBlock(block: TCPBlock): TCPBlock? {
            // The block id is not checked, so any payload of at least 45 bytes is parsed as a
            // route frame; a 145-byte payload yields a 100-byte inner block.
            if (block.data.size < ROUTE_HEADER_SIZE) return null
            val buf = ByteBuffer.wrap(block.data)
            val innerId = buf.getLong(36)
            val innerLast = block.data[44] != 0.toByte()
            val innerData = block.data.copyOfRange(ROUTE_HEADER_SIZE, block.data.size)
            return TCPBlock(innerId, innerData, innerLast)
        }
    }

    /**
     * Returns silently once closed; lastWriteMs is stamped before the wrapped frame, id -2, goes
     * to the carrier's normal send.
     */
    override fun send(block: TCPBlock) {
        if (isClosed()) return
        lastWriteMs = System.currentTimeMillis()
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, block, false))
    }

    /**
     * Same as send, but with id -3 and the carrier's priority path.
     */
    override fun sendPriority(block: TCPBlock) {
        if (isClosed()) return
        lastWriteMs = System.currentTimeMillis()
        carrierNode.sendPriority(wrapToPeerBlock(remotePeerKeyBytes, block, true))
    }

    /**
     * Reicht einen bereits entpackten inneren Block an den blockHandler weiter.
     */
    fun receiveUnwrappedBlock(innerBlock: TCPBlock) {
        // Updates lastActivityMs so that traffic on the tunnel counts as activity for this virtual
        // node.
        if (isClosed()) return
        lastActivityMs = System.currentTimeMillis()
        blockHandler.handle(this, innerBlock)
    }

    /**
     * Überschreibt forceClose(): den carrierNode NICHT schließen,
     * sondern nur den blockHandler benachrichtigen.
     */
    override fun forceClose() {
        // Nur benachrichtigen - der carrierNode gehört nicht uns.
        blockHandler.onNodeClosed(this)
    }

    /**
     * Schließt den Knoten auf Meldung der Gegenseite, ohne einen Close-Block zu senden.
     * Ruft den onClose-Callback auf und benachrichtigt den blockHandler.
     */
    fun closeFromRemote() {
        // closeRequested stops a second call; onClose is cleared before it is invoked so the
        // callback runs at most once, even if close follows, and its exceptions are swallowed so
        // forceClose is still reached.
        if (!requestClose()) return
        val cb = onClose
        onClose = null
        try { cb?.invoke() } catch (_: Exception) {}
        forceClose()
    }

    /**
     * Sendet einen Close-Block an den Ziel-Peer. Der carrierNode bleibt offen.
     */
    override fun close() {
        // Setting closeRequested first makes isClosed true at once, so later send calls return
        // before doing anything.
        if (!requestClose()) return

        // Close-Block weiterleiten, falls der carrierNode noch offen ist.
        if (!carrierNode.isClosed()) {
            // The close frame uses the priority path; failures are ignored so the callback and
            // handler notice still happen.
            try {
                carrierNode.sendPriority(createCloseToPeerBlock(remotePeerKeyBytes))
                // WICHTIG: carrierNode NICHT schließen - Relay-Verbindung bleibt offen!
            } catch (_: Exception) {}
        }

        // Same once-only callback handling as in closeFromRemote.
        val cb = onClose
        onClose = null
        try { cb?.invoke() } catch (_: Exception) {}

        // blockHandler über Close informieren.
        forceClose()
    }

    /**
     * A closed carrier makes every virtual node on it report closed, even without a close call.
     */
    override fun isClosed() = closeRequested || carrierNode.isClosed()

    /**
     * The host comes from the carrier's address, and the port shown is the virtual port.
     */
    override fun toString() = "BridgeNode ${remoteAddress.address.hostAddress}:$remotePort"
}
