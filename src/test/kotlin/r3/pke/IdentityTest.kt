/*
 * Tests identities: equality of keys built from names or byte arrays, signatures checked by an
 * independent verifier, serialization round trips, key text parsing and shared cipher keys. checks
 * recomputes the commitment r from a peer's public values and hashes it with the data, so a
 * signature passes only when that hash equals h.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.math.BigInteger
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import r3.io.serialize

class IdentityTest {
    // r = m^s * y^h mod prime, and h must be SHA-256 of r's bytes followed by the data.
    private fun checks(peer: Peer, sig: Signature, data: ByteArray): Boolean {
        // Only the public base m and public value y are used, so this verifies with nothing
        // secret.
        val r = (peer.m.modPow(sig.s, prime) * peer.y.modPow(sig.h, prime)).mod(prime)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(r.toByteArray())
        // Signum 1 reads the digest as non-negative, so a high first bit cannot make it differ
        // from h; digest(data) hashes r's bytes then data.
        return BigInteger(1, md.digest(data)) == sig.h
    }

    private fun input(arr: ByteArray) = DataInputStream(ByteArrayInputStream(arr))

    @Test
    fun identities() {
        // Unnamed identities must get distinct keys, while equal names or bytes give equal
        // identities.
        assertNotEquals(Identity().key, Identity().key)
        assertEquals(Identity("x"), Identity("x"))
        assertNotEquals(Identity("x"), Identity("y"))
        assertEquals(Identity(byteArrayOf(1, 2)), Identity(byteArrayOf(1, 2)))
        assertNotEquals(Identity(byteArrayOf(1, 2)), Identity(byteArrayOf(1, 3)))

        val id = Identity()
        assertEquals(id.key, id.asPeer().key)
        val data = ByteArray(100_000) { (it * 7).toByte() }
        assertTrue(checks(id.asPeer(), id.sign(ByteArrayInputStream(data)), data))
        assertEquals(id, Identity.read(input(serialize(id))))
    }

    @Test
    fun signatureFailsOnChangedByte() {
        val id = Identity("signer")
        val data = "some signed data".toByteArray()
        val sig = id.sign(data)
        assertTrue(checks(id.asPeer(), sig, data))
        // Changing one byte alters the hash, so the same signature must now fail.
        data[3] = (data[3] + 1).toByte()
        assertFalse(checks(id.asPeer(), sig, data))
    }

    @Test
    fun signForRecipientCoversBothKeysContentKeyAndMeta() {
        val from = Identity("from")
        val to = Identity("to").asPeer()
        val contentKey = ContentKey(ByteArray(32) { it.toByte() })
        val eMeta = byteArrayOf(9, 8, 7)
        val sig = from.sign(to, contentKey, eMeta)
        // The signed message is the sender key, recipient key, content key and metadata,
        // concatenated in that order.
        assertTrue(checks(from.asPeer(), sig, from.key.arr + to.key.arr + contentKey.arr + eMeta))
    }

    @Test
    fun keyTextAndKeyExchange() {
        val key = Identity("k").key
        assertEquals(key, IdentityKey(key.toString()))

        val m = Identity("m").m
        // All three share the base m, so a and b derive the same key and iv from each other's y,
        // while c does not.
        val a = Identity(m, Identity("a").x)
        val b = Identity(m, Identity("b").x)
        val c = Identity(m, Identity("c").x)
        val ab = a.createCipherKey(b.asPeer().y)
        val ba = b.createCipherKey(a.asPeer().y)
        assertArrayEquals(ab.key, ba.key)
        assertArrayEquals(ab.iv, ba.iv)
        assertFalse(ab.key.contentEquals(c.createCipherKey(a.asPeer().y).key))
    }

    @Test
    fun bigIntegerWritableKeepsSign() {
        // Both signs of the value must survive a round trip.
        for (v in listOf(prime.negate(), prime)) {
            assertEquals(v, BigIntegerWritable.read(input(serialize(BigIntegerWritable(v)))).bi)
        }
    }
}
