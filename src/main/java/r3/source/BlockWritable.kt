/*
 * A byte block stored as an int length and then the bytes.
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable

class BlockWritable(val arr: ByteArray) : Writable {

    override fun write(dos: DataOutputStream) {
        dos.writeInt(arr.size)
        dos.write(arr)
    }

    companion object {
        /** A negative length or one over max is an IOException, before anything is allocated. */
        fun read(dis: DataInputStream, max: Int = Int.MAX_VALUE): BlockWritable {
            val len = dis.readInt()
            if (len !in 0..max) throw IOException("Invalid block length: $len (max: $max)")
            val arr = ByteArray(len)
            dis.readFully(arr)
            return BlockWritable(arr)
        }
    }
}
