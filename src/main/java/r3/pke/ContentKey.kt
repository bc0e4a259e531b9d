package r3.pke

import r3.key.Key256

/** The 256-bit key of a piece of content, which Identity.sign signs over for a recipient. */
class ContentKey(arr: ByteArray) : Key256(arr)
