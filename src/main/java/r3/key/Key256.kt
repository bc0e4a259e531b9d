/*
 * A 256-bit key: 32 bytes, equal when the bytes are equal, shown in URL-safe Base64.
 */
package r3.key

import java.io.DataInputStream
import java.util.Base64

open class Key256(val arr: ByteArray) {

    override fun equals(other: Any?) = other is Key256 && arr.contentEquals(other.arr)

    override fun hashCode() = arr.contentHashCode()

    override fun toString(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(arr)

    companion object {
        fun read(dis: DataInputStream) = Key256(ByteArray(32).also { dis.readFully(it) })
    }
}
