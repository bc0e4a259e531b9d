package r3.pke

import java.math.BigInteger

/** A signature by Identity.sign: r = m^s * y^h mod prime, and h is the digest of r and the data. */
data class Signature(val h: BigInteger, val s: BigInteger)
