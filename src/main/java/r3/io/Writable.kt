/*
 * Anything that can write itself to a DataOutputStream; the matching read lives in each class's
 * companion.
 */
package r3.io

import java.io.DataOutputStream

interface Writable {
    fun write(dos: DataOutputStream)
}
