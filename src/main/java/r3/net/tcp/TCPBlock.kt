/*
 * Defines the framed unit sent over a connection: an 8-byte id, a length-bounded byte block
 * through BlockWritable, and a last flag, always in that order. Negative ids are reserved markers,
 * one for closing and six for bridge routing frames whose payload layouts are noted beside each
 * constant.
 */
package r3.net.tcp

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.BlockWritable

open class TCPBlock (
    val id: Long,
    val data: ByteArray,
    val last: Boolean
) : Writable {

    companion object {
        /** Maximale Größe **eines** Datenblocks */
        const val MAXBLOCKSIZE = 65536  // 64 KiB
        /**
         * Maximale Nutzlast in einem **einzelnen Wire-Frame**, unabhängig von
         * [MAXBLOCKSIZE]. Wird beim Lesen als Obergrenze verwendet.
         */
        const val MAX_WIRE_BLOCK_SIZE = 65792  // 64 KiB + 256 Byte

        const val CLOSE_SENTINEL_ID: Long = -1L   // 0xFFFFFFFFFFFFFFFF – Verbindung schließen

        // Bridge-Block-IDs
        const val BRIDGE_TO_PEER_ID: Long = -2L              // 0xFFFFFFFFFFFFFFFE: data = [PeerKey:32][RemoteNodeID:4][innerId:8][innerLast:1][innerData]
        const val BRIDGE_TO_PEER_PRIORITY_ID: Long = -3L     // 0xFFFFFFFFFFFFFFFD: wie oben, aber Priority-Queue
        const val BRIDGE_TO_PEER_CLOSE_ID: Long = -4L        // 0xFFFFFFFFFFFFFFFC: data = [PeerKey:32][RemoteNodeID:4]
        const val BRIDGE_FROM_PEER_ID: Long = -5L            // 0xFFFFFFFFFFFFFFFB: data = [PeerKey:32][VirtualPort:4][innerId:8][innerLast:1][innerData]
        const val BRIDGE_FROM_PEER_PRIORITY_ID: Long = -6L   // 0xFFFFFFFFFFFFFFFA: wie oben, aber Priority-Queue
        const val BRIDGE_FROM_PEER_CLOSE_ID: Long = -7L      // 0xFFFFFFFFFFFFFFF9: data = [PeerKey:32][VirtualPort:4]

        /**
         * Liest einen [TCPBlock] aus einem TCP-Datenstrom.
         */
        fun read(dis: DataInputStream): TCPBlock {
            // The 256 bytes above MAXBLOCKSIZE leave room for the 45-byte bridge route header on a
            // full 64 KiB chunk (65581 bytes), so the larger bound is passed here.
            val id   = dis.readLong()
            // Wire-Frame bis MAX_WIRE_BLOCK_SIZE zulassen, unabhängig von der
            // (kleineren) Chunk-Nutzgröße.
            val data = BlockWritable.read(dis, MAX_WIRE_BLOCK_SIZE).arr
            val last = dis.readBoolean()
            return TCPBlock(id, data, last)
        }
    }

    /**
     * The field order must match read exactly: id, then data through BlockWritable, then last.
     */
    override fun write(dos: DataOutputStream) {
        dos.writeLong(id)
        BlockWritable(data).write(dos)
        dos.writeBoolean(last)
    }

    /**
     * Shows only the data length, not its contents.
     */
    override fun toString() = "TCPBlock[id=$id, length=${data.size}, last=$last]"
}
