/*
 * The public side of an Identity: its base m and y = m^x mod prime. Its key is the same
 * IdentityKey that the identity's own key gives.
 */
package r3.pke

import java.math.BigInteger

import r3.hash.hash256

data class Peer(val m: BigInteger, val y: BigInteger) {
    val key: IdentityKey
        get() = IdentityKey(y.toByteArray().hash256())
}
