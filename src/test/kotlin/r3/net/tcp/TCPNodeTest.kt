/*
 * Checks TCPNode message exchange over connected loopback socket pairs. The cases cover every send
 * form, priority sends, closing, BridgeTCPNode traffic through relay nodes, SimpleBlockHandler
 * stream assembly and the bridge frame helpers. Each test opens its sockets with pair() and
 * registers every socket and node through closing(), and tearDown closes them all afterwards.
 * Received messages go into blocking queues, and assertReceived drains those queues in order with
 * a timeout. waitUntil polls for conditions that other threads bring about.
 */
package r3.net.tcp

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.random.Random
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import r3.content.ContentMeta
import r3.io.serialize
import r3.source.FileSource

class TCPNodeTest {

    /**
     * Holds every socket and node a test opens, in opening order, for tearDown to close after each
     * test.
     */
    private val closers = mutableListOf<Closeable>()

    /**
     * Each close runs inside runCatching, so a close that throws does not stop the rest from
     * closing.
     */
    @AfterEach
    fun tearDown() = closers.forEach { runCatching { it.close() } }

    /**
     * Registers the receiver for tearDown and returns it, so a constructor call can be wrapped
     * inline.
     */
    private fun <T : Closeable> T.closing() = also { closers += it }

    /** Small socket buffers keep little data in flight, so queued blocks stay queued. */
    private fun pair(): Pair<Socket, Socket> =
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { ss ->
            ss.receiveBufferSize = 64 * 1024
            // The listening socket binds an ephemeral loopback port and is closed by use once
            // accept returns. The two connected ends outlive it until tearDown. The client has
            // 3000 ms to connect.
            val c = Socket().apply {
                sendBufferSize = 64 * 1024
                receiveBufferSize = 64 * 1024
                connect(ss.localSocketAddress, 3000)
            }.closing()
            c to ss.accept().closing()
        }

    /**
     * Polls cond every 5 ms and fails the test once 5000 ms pass without it holding.
     */
    private fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time")
            Thread.sleep(5)
        }
    }

    /**
     * Takes one message per expected pair and waits up to 5 s for each, so the queue must yield
     * the headers and contents in exactly this order.
     */
    private fun assertReceived(expected: List<Pair<String, ByteArray>>, q: LinkedBlockingQueue<Pair<String, ByteArray>>) {
        for ((h, c) in expected) {
            val got = q.poll(5, SECONDS) ?: fail("no message $h")
            assertEquals(h, got.first)
            assertArrayEquals(c, got.second, h)
        }
    }

    /**
     * Seeded with n, so bytes(150 * 1024) returns equal arrays on each call, and separately built
     * expected and sent values match.
     */
    private fun bytes(n: Int) = Random(n).nextBytes(n)

    @Test
    fun `every send form arrives whole and in order, as bytes and as a file`(@TempDir dir: File) {
        val (sa, sb) = pair()
        val asFiles = LinkedBlockingQueue<Pair<String, ByteArray>>()
        val asBytes = LinkedBlockingQueue<Pair<String, ByteArray>>()
        // Node a is given a directory, so its handler sees each message as a File. Node b has
        // none, so its handler sees a ByteArray.
        val a = TCPNode(sa, dir) { _, h, f -> asFiles.add(String(h) to f.readBytes()) }.closing()
        val b = TCPNode(sb) { _, h, c -> asBytes.add(String(h) to c) }.closing()
        val file = File(dir, "in.bin").apply { writeBytes(bytes(70_000)) }
        val meta = ContentMeta("a.txt", "txt", 3, 4)
        // Covers an empty body, 150 KiB and 128 KiB arrays, a 70 000-byte file sent three ways,
        // and a ContentMeta, which the receiver must see as serialize(meta).
        val expected = listOf(
            "h0" to ByteArray(0), "h1" to bytes(150 * 1024), "h2" to bytes(128 * 1024),
            "h3" to file.readBytes(), "h4" to serialize(meta), "h5" to file.readBytes(),
        )
        fun sendAll(n: TCPNode) {
            n.send("h0".toByteArray())
            n.send("h1".toByteArray(), expected[1].second)
            n.send("h2".toByteArray(), expected[2].second)
            n.send("h3".toByteArray(), file)
            n.send("h4".toByteArray(), meta)
            n.send("h5".toByteArray(), FileSource(file))
        }
        val states = mutableListOf<Boolean>()
        a.onTransferStateChanged = { states += it }

        sendAll(a)
        // Six sends yield five true/false pairs, so the test expects one send form to raise no
        // transfer state change. The check runs right after sendAll returns, so every change must
        // already be recorded by then.
        assertEquals(List(5) { listOf(true, false) }.flatten(), states)
        assertReceived(expected, asBytes)
        // Sending the same set the other way exercises the file-backed receiving path on a.
        sendAll(b)
        assertReceived(expected, asFiles)
    }

    @Test
    fun `sendPriority goes ahead of queued blocks`() {
        val (sa, sb) = pair()
        val gate = CountDownLatch(1)
        val got = LinkedBlockingQueue<String>()
        val a = TCPNode(sa).closing()
        // The handler blocks up to 5 s on the "gate" message, which holds the receiver's reader
        // and lets data back up behind it.
        TCPNode(sb) { _, h, _ -> got += String(h); if (String(h) == "gate") gate.await(5, SECONDS) }.closing()
        a.send("gate".toByteArray())
        assertEquals("gate", got.poll(5, SECONDS))
        // The receiver's reader now waits, so most of these 4 MB stay in the sender's queue.
        a.send("big".toByteArray(), ByteArray(4 shl 20))
        // Sent after the 4 MB message is queued, yet expected to arrive first once the gate opens.
        a.sendPriority("urgent".toByteArray())
        gate.countDown()
        assertEquals("urgent", got.poll(5, SECONDS))
        assertEquals("big", got.poll(5, SECONDS))
    }

    @Test
    fun `close runs onClose once, ends the other node and drops its unfinished message, also on the closing receiver`(@TempDir dir: File) {
        val (sa, sb) = pair()
        val a = TCPNode(sa).closing()
        val b = TCPNode(sb, dir) { _, _, _ -> }.closing()
        val aCloses = AtomicInteger()
        val bClosed = CountDownLatch(1)
        a.onClose = { aCloses.incrementAndGet() }
        b.onClose = { bClosed.countDown() }
        // Two non-last blocks of stream 5 carry a header and then 1000 content bytes, which leaves
        // an unfinished message on b.
        a.send(TCPBlock(5, "head".toByteArray(), false))
        a.send(TCPBlock(5, ByteArray(1000), false))
        // b has a directory, so one open stream plus one 1000-byte file in dir show that both
        // blocks arrived.
        waitUntil { b.getActiveReceiveStreams() == 1 && dir.listFiles()!!.singleOrNull()?.length() == 1000L }

        a.close()
        // The second close must not run onClose again, so aCloses stays 1.
        a.close()
        assertTrue(a.isClosed())
        assertTrue(bClosed.await(5, SECONDS))
        assertTrue(b.isClosed())
        // After b closes, its partial file must be deleted and its stream count must fall to zero.
        waitUntil { b.getActiveReceiveStreams() == 0 && dir.list()!!.isEmpty() }
        assertEquals(1, aCloses.get())

        var notified = false
        a.onTransferStateChanged = { notified = true }
        // A send on a closed node is dropped: it raises no transfer state callback and leaves no
        // send stream.
        a.send("late".toByteArray(), ByteArray(10))
        assertFalse(notified)
        assertEquals(0, a.getActiveSendStreamsCount())

        // The receiver closes its own node while blocks of a message still reach its reader.
        repeat(3) {
            // Each of the three rounds builds a fresh node pair and runs the same race between
            // arriving blocks and close.
            val (sc, sd) = pair()
            val c = TCPNode(sc).closing()
            val delivered = AtomicInteger()
            val d = TCPNode(sd, dir) { _, _, _ -> delivered.incrementAndGet() }.closing()
            // The send runs on another thread so the test can close d while blocks are still
            // arriving.
            thread { c.send("big".toByteArray(), ByteArray(8 shl 20)) }
            // Some bytes in a file in dir show that d's reader has started the message.
            waitUntil { dir.listFiles()!!.any { it.length() > 0 } }
            d.close()
            // The 200 ms pause lets late blocks reach d, and none of them may create a stream, a
            // file or a delivery.
            Thread.sleep(200)
            assertEquals(0, d.getActiveReceiveStreams())
            assertEquals(0, dir.list()!!.size)
            assertEquals(0, delivered.get())
        }

        // Closing a node whose writer is stuck, because the other node does not read, returns at once.
        val (se, sf) = pair()
        val gate = CountDownLatch(1)
        val e = TCPNode(se).closing()
        // This handler holds the reader up to 10 s on the first message, so e's 8 MB cannot drain
        // and e's writer blocks on full socket buffers.
        TCPNode(sf) { _, _, _ -> gate.await(10, SECONDS) }.closing()
        e.send("gate".toByteArray())
        thread(isDaemon = true) { e.send("big".toByteArray(), ByteArray(8 shl 20)) }
        // The pause gives the writer time to fill the 64 KB buffers and block.
        Thread.sleep(500)
        val closer = thread(isDaemon = true) { e.close() }
        // close gets 3 s. The gate opens only after that, so a close that waited on the stuck
        // writer would still be alive.
        closer.join(3000)
        gate.countDown()
        assertFalse(closer.isAlive)
    }

    @Test
    fun `bridge node carries messages through a relay and closing it closes only the far bridge node`() {
        // Distinct 32-byte keys tell the two bridge ends apart. port is the virtual port carried
        // in the bridge frames.
        val keyA = ByteArray(32) { 1 }
        val keyB = ByteArray(32) { 2 }
        val port = 7
        val (ca, ra) = pair()
        val (cb, rb) = pair()
        val carrierA = TCPNode(ca).closing()
        val carrierB = TCPNode(cb).closing()
        val relayA = TCPNode(ra).closing()
        val relayB = TCPNode(rb).closing()
        fun relay(from: TCPNode, to: TCPNode, senderKey: ByteArray) {
            // On the relay side, blocks with ids -4 to -2 are rewritten to carry the sender's key
            // and handed to the other relay node, and id -3 goes with priority. A null from
            // rewriteForRecipient drops the block.
            from.bridgeBlockInterceptor = { _, blk ->
                if (blk.id in -4L..-2L) BridgeTCPNode.rewriteForRecipient(blk, senderKey, port)
                    ?.let { to.offerBridgeBlock(it, priority = blk.id == -3L) }
            }
        }
        relay(relayA, relayB, keyA)
        relay(relayB, relayA, keyB)
        val got = LinkedBlockingQueue<Pair<String, ByteArray>>()
        // Each bridge is given the far side's key. The relay swaps in the sender's key, so frames
        // from A reach B's carrier labelled keyA.
        val bridgeA = BridgeTCPNode(carrierA, keyB, SimpleBlockHandler(), port)
        val bridgeB = BridgeTCPNode(carrierB, keyA, SimpleBlockHandler { _, h, c -> got += String(h) to c }, port)
        fun peer(carrier: TCPNode, bridge: BridgeTCPNode) {
            // On the carrier side, ids -5 and -6 are unwrapped and fed to the bridge as inner
            // blocks, and -7 closes the bridge as a remote close.
            carrier.bridgeBlockInterceptor = { _, blk ->
                when (blk.id) {
                    -5L, -6L -> BridgeTCPNode.unwrapInnerBlock(blk)?.let { bridge.receiveUnwrappedBlock(it) }
                    -7L -> bridge.closeFromRemote()
                }
            }
        }
        peer(carrierA, bridgeA)
        peer(carrierB, bridgeB)

        val big = bytes(150 * 1024)
        bridgeA.send("hi".toByteArray())
        bridgeA.send("big".toByteArray(), big)
        // Only bridgeB's handler records messages, so both must arrive there in order, with "hi"
        // carrying empty content.
        assertReceived(listOf("hi" to ByteArray(0), "big" to big), got)

        val bClosed = CountDownLatch(1)
        bridgeB.onClose = { bClosed.countDown() }
        bridgeA.close()
        assertTrue(bClosed.await(5, SECONDS))
        assertTrue(bridgeA.isClosed() && bridgeB.isClosed())
        // Closing one bridge ends both bridge nodes, while the four TCP nodes beneath them stay
        // open.
        assertFalse(carrierA.isClosed() || carrierB.isClosed() || relayA.isClosed() || relayB.isClosed())
    }

    @Test
    fun `SimpleBlockHandler joins blocks per node and id, counts unfinished ones and drops them on close`() {
        val got = mutableListOf<Pair<String, String>>()
        val h = SimpleBlockHandler { _, hd, c -> got += String(hd) to String(c) }
        // These nodes have no socket and serve only as keys for the handler, which tracks streams
        // per node and per block id.
        fun node() = object : TCPNode(null, h, InetSocketAddress(0)) {}
        val n1 = node()
        val n2 = node()
        // A first block with last set is a whole message: header "only" with empty content.
        h.handle(n1, TCPBlock(1, "only".toByteArray(), true))
        h.handle(n1, TCPBlock(2, "msg".toByteArray(), false))
        h.handle(n1, TCPBlock(2, "ab".toByteArray(), false))
        // The same id 2 on n2 opens a separate stream, so each node counts one.
        h.handle(n2, TCPBlock(2, "other".toByteArray(), false))
        assertEquals(1, h.activeStreamsCount(n1))
        assertEquals(1, h.activeStreamsCount(n2))
        h.handle(n1, TCPBlock(2, "cd".toByteArray(), true))
        // Stream 2 on n1 joins "ab" and "cd" after its header "msg". The n2 stream is never
        // delivered.
        assertEquals(listOf("only" to "", "msg" to "abcd"), got)
        assertEquals(0, h.activeStreamsCount(n1))
        h.onNodeClosed(n2)
        // After onNodeClosed, blocks for n2 are ignored: they open no stream and deliver nothing,
        // even on a last block.
        h.handle(n2, TCPBlock(2, "late".toByteArray(), false))
        h.handle(n2, TCPBlock(2, "end".toByteArray(), true))
        assertEquals(0, h.activeStreamsCount(n2))
        assertEquals(2, got.size)
    }

    @Test
    fun `bridge frame helpers keep their documented layouts`() {
        val key = ByteArray(32) { it.toByte() }
        val sender = ByteArray(32) { 9 }
        val inner = TCPBlock(42, bytes(100), false)
        // priority = true gives id -3. For 100 bytes of inner data the frame is 145 bytes, and the
        // key can be read back from it.
        val frame = BridgeTCPNode.wrapToPeerBlock(key, inner, priority = true)
        assertEquals(-3L, frame.id)
        assertEquals(145, frame.data.size)
        assertArrayEquals(key, BridgeTCPNode.extractPeerKeyBytes(frame))

        // Rewriting turns -3 into -6, replaces the key with the sender's and adds port 7.
        // Unwrapping restores the inner id, data and last flag.
        val from = BridgeTCPNode.rewriteForRecipient(frame, sender, 7)!!
        assertEquals(-6L, from.id)
        assertArrayEquals(sender, BridgeTCPNode.extractPeerKeyBytes(from))
        assertEquals(7, BridgeTCPNode.extractVirtualPort(from))
        val back = BridgeTCPNode.unwrapInnerBlock(from)!!
        assertEquals(42L, back.id)
        assertArrayEquals(inner.data, back.data)
        assertFalse(back.last)

        // A close frame of a 32-byte key and a port is 36 bytes, and 0x01020304 reads back whole.
        // A 35-byte -7 frame, one byte short, yields -1.
        val close = BridgeTCPNode.createCloseFromPeerBlock(sender, 0x01020304)
        assertEquals(36, close.data.size)
        assertEquals(0x01020304, BridgeTCPNode.extractVirtualPort(close))
        assertEquals(-1, BridgeTCPNode.extractVirtualPort(TCPBlock(-7, ByteArray(35), true)))

        // Keys must be exactly 32 bytes, so lengths of 31, 33 and 0 throw. rewriteForRecipient
        // returns null instead of throwing.
        assertThrows<IllegalArgumentException> { BridgeTCPNode.wrapToPeerBlock(ByteArray(31), inner, false) }
        assertThrows<IllegalArgumentException> { BridgeTCPNode.createCloseToPeerBlock(ByteArray(33)) }
        assertThrows<IllegalArgumentException> { BridgeTCPNode.createCloseFromPeerBlock(ByteArray(0)) }
        assertNull(BridgeTCPNode.rewriteForRecipient(frame, ByteArray(31), 7))
    }
}
