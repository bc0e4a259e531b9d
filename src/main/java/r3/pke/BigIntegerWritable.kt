/*
 * Stores a BigInteger as its two's-complement byte array inside a BlockWritable block, and read
 * rebuilds it.
 */
package r3.pke

import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger

import r3.io.Writable
import r3.source.BlockWritable

data class BigIntegerWritable(val bi: BigInteger) : Writable {

    override fun write(dos: DataOutputStream) {
        val bs = bi.toByteArray() // 2's complement in BigInteger

        BlockWritable(bs).write(dos)
    }

    companion object {
        fun read(dis: DataInputStream): BigIntegerWritable {
            // The BigInteger constructor reads big-endian two's complement, matching toByteArray,
            // so negative values keep their sign.
            return BigIntegerWritable( BigInteger(BlockWritable.read(dis).arr) )
        }
    }
}
