package r3.pke

import r3.key.Key256

/** A 256-bit password from which EncryptedSequence derives its key stream. */
class Password256(arr: ByteArray) : Key256(arr)
