/*
 * Wraps one socket as a block-framed connection: a reader loop decodes incoming blocks and routes
 * them to the block handler or the bridge interceptor, while a writer loop drains a bounded
 * outbound queue and flushes in batches. Every outbound payload shape is turned into a stream,
 * which is a header block followed by 64KB chunks that share one random non-negative id, with the
 * final chunk flagged last. Producers wait on the full queue and close the node when writes stall.
 * close() puts a -1 sentinel on the queue so the writer flushes and stops, and either loop ending
 * also calls close().
 */
package r3.net.tcp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import r3.io.Writable
import r3.io.closeAll
import r3.io.isNormalSocketClose
import r3.io.log
import r3.io.readMaxBytes
import r3.io.serialize
import r3.source.Source
import r3.thread.pthread
import r3.util.srnd

/**
 * The primary constructor is protected and accepts a null socket; in that case no loops start and
 * isClosed() depends only on closeRequested.
 */
open class TCPNode protected constructor(
    private val socket: Socket?,
    val blockHandler: BlockHandler,
    open val remoteAddress: InetSocketAddress,
    open val remotePort: Int = remoteAddress.port,
) : Closeable {

    /**
     * remoteSocketAddress is null for an unconnected socket, so the cast throws unless the socket
     * is already connected.
     */
    constructor(socket: Socket, blockHandler: BlockHandler = SimpleBlockHandler()) : this(socket, blockHandler, socket.remoteSocketAddress as InetSocketAddress)

    constructor(socket: Socket, contentHandler: (TCPNode, header: ByteArray, content: ByteArray) -> Unit) : this(socket, SimpleBlockHandler(contentHandler = contentHandler))

    constructor(socket: Socket, tempDir: File, contentHandler: (TCPNode, header: ByteArray, content: File) -> Unit) : this(socket, TCPBlockHandler(tempDir, contentHandler = contentHandler))

    /**
     * Holds at most 100 blocks, so with 64KB chunks about 6.4MB of payload can be queued before
     * senders start waiting.
     */
    private val outDeque = LinkedBlockingDeque<TCPBlock>(100)

    // 512KB stream buffers
    private val dis = socket?.let { DataInputStream(BufferedInputStream(it.getInputStream(), 512 * 1024)) }
    private val dos = socket?.let { DataOutputStream(BufferedOutputStream(it.getOutputStream(), 512 * 1024)) }

    /**
     * Volatile because it is set by close() from either loop thread or a caller, and read by
     * sender threads.
     */
    @Volatile
    protected var closeRequested = false

    /** Timestamp when this node was established. */
    val connectedAtMs: Long = System.currentTimeMillis()

    /** Last time we RECEIVED data from this node. Updated by readThread. */
    @Volatile var lastActivityMs: Long = connectedAtMs
        protected set

    /** Last time we successfully WROTE data to this node's socket. Updated by writeThread. */
    @Volatile var lastWriteMs: Long = connectedAtMs
        protected set

    /** Optional interceptor for ALL blocks with id <= -2.
     *  Called from the readThread — must not block. */
    @Volatile var bridgeBlockInterceptor: ((TCPNode, TCPBlock) -> Unit)? = null

    /** Number of active outbound send() streams on this node. Used to detect transfer state. */
    private val activeSendStreams = AtomicInteger(0)

    /** True if we're currently sending, receiving, or either of both on this node. */
    fun isSending(): Boolean = activeSendStreams.get() > 0
    /**
     * Inbound stream counting is delegated to the block handler for this node.
     */
    fun isReceiving(): Boolean = blockHandler.activeStreamsCount(this) > 0
    fun isTransferring(): Boolean = isSending() || isReceiving()

    /** Callback fired when transfer state changes (sending or receiving). */
    @Volatile var onTransferStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Runs at the start and end of every stream send, even if the overall state did not change;
     * callback exceptions are swallowed so they cannot break send().
     */
    internal fun notifyTransferState() {
        val transferring = isTransferring()
        try { onTransferStateChanged?.invoke(transferring) } catch (_: Exception) {}
    }

    /** Optional callback fired when node transitions to closed. */
    @Volatile var onClose: (() -> Unit)? = null

    init {
        // The reader and writer loops only exist when a real socket was given.
        if (socket != null && dis != null && dos != null) {
            // Configure socket for better performance
            try {
                socket.tcpNoDelay = true      // Disable Nagle's algorithm for lower latency
                socket.keepAlive = true       // Enable keep-alive to detect dead connections
            } catch (e: Exception) {
                log("TCPNode: Failed to set socket options: $e")
            }

            // Reader thread
            pthread {
                try {
                    while (!Thread.currentThread().isInterrupted) {
                        // Waits until a full block arrives; end of stream or a socket error
                        // throws, which ends the loop.
                        val block = TCPBlock.read(dis)
                        lastActivityMs = System.currentTimeMillis()
                        // Blocks with id <= -2 go to the bridge interceptor.
                        if (block.id <= -2L) {
                            val interceptor = bridgeBlockInterceptor
                            if (interceptor != null) {
                                interceptor(this, block)
                            }
                        } else {
                            blockHandler.handle(this, block)
                        }
                    }
                } catch (e: Throwable) {
                    if (!isNormalSocketClose(e, socket)) {
                        log("TCPNode readThread: $e for $this")
                    }
                } finally {
                    // Closing on any exit makes a reader failure also stop the writer and release
                    // the socket.
                    close()
                }
            }

            // Writer thread
            pthread {
                try {
                    // Buffered write with batched flush: blocks are written into the 512KB
                    // buffered stream and flushed once per batch.
                    val MAX_BATCH_BYTES = 4 * 1024 * 1024  // flush at least every 4MB of written data
                    var batchStartTime = System.nanoTime()
                    var batchBytes = 0L
                    while (!Thread.currentThread().isInterrupted) {
                        // Waits until a block is queued.
                        val firstBlock = outDeque.take()
                        // -1 is the sentinel that close() enqueues; pending data is flushed before
                        // the writer exits.
                        if (firstBlock.id == TCPBlock.CLOSE_SENTINEL_ID) {
                            dos.flush()
                            break
                        }
                        firstBlock.write(dos)
                        lastWriteMs = System.currentTimeMillis()
                        // Counts only payload bytes, not header or framing overhead.
                        batchBytes += firstBlock.data.size

                        // Keep buffering while more blocks are queued, the block is not the
                        // final block of a stream, and fewer than MAX_BATCH_BYTES were written.
                        if (!outDeque.isEmpty() && !firstBlock.last && batchBytes < MAX_BATCH_BYTES) continue
                        dos.flush()

                        // Dynamic backpressure after large batches
                        val elapsedNs = System.nanoTime() - batchStartTime
                        val elapsedMs = elapsedNs / 1_000_000
                        // Examples: 2MB written in 40ms gives 6ms of sleep; in 10ms it gives 1,
                        // which is raised to 5; in 1000ms it gives 150, which is capped at 50.
                        if (batchBytes >= 1024 * 1024 && elapsedMs > 5) {
                            // Back off proportionally: yield ~15% of the batch's write time,
                            // clamped to 5..50ms.
                            val sleepMs = (elapsedMs * 0.15).toLong().coerceIn(5, 50)
                            // An interrupt during the pause ends the loop, and the finally block
                            // then closes the node.
                            try { Thread.sleep(sleepMs) } catch (_: InterruptedException) { break }
                        }

                        // Reset batch for next window
                        batchStartTime = System.nanoTime()
                        batchBytes = 0L
                    }
                } catch (e: Throwable) {
                    if (!isNormalSocketClose(e, socket)) {
                        log("TCPNode writeThread: $e for $this")
                    }
                } finally {
                    close()
                }
            }
        }
    }

    /** Number of active outbound send() streams on this node. Used to detect transfer state. */
    fun getActiveSendStreamsCount(): Int = activeSendStreams.get()

    /** Number of active inbound streams on this node. Used to detect transfer state. */
    fun getActiveReceiveStreams(): Int = blockHandler.activeStreamsCount(this)

    fun send(header: ByteArray) {
        if (closeRequested) return
        // Masking clears the sign bit, so ids are never negative and cannot collide with the -1
        // sentinel or the <= -2 interceptor range.
        val bid = srnd.nextLong() and Long.MAX_VALUE
        // A header-only message is one block already flagged last.
        this.send(TCPBlock(bid, header, true))
    }

    /** Send a single frame at the front of the outbound queue, ahead of queued blocks. */
    fun sendPriority(header: ByteArray) {
        if (closeRequested) return
        val bid = srnd.nextLong() and Long.MAX_VALUE
        // Takes the same path as send(header) but is placed at the head of the queue.
        this.sendPriority(TCPBlock(bid, header, true))
    }

    fun send(header: ByteArray, file: File) {
        if (closeRequested) return
        // The file stream is closed once the whole stream has been queued.
        BufferedInputStream(FileInputStream(file), 512 * 1024).use {
            this.send(header, it)
        }
    }

    fun send(header: ByteArray, arr: ByteArray) {
        if (closeRequested) return
        ByteArrayInputStream(arr).use {
            this.send(header, it)
        }
    }

    fun send(header: ByteArray, writable: Writable) {
        if (closeRequested) return
        // The whole object is serialized into memory before any block is sent.
        val arr = serialize(writable)
        this.send(header, arr)
    }

    fun send(header: ByteArray, source: Source) {
        if (closeRequested) return
        source.createInputStream().let {
            // A stream that is already buffered is not wrapped a second time.
            val istream = if (it is BufferedInputStream) it else it.buffered(512 * 1024)
            istream.use {
                this.send(header, it)
            }
        }
    }

    fun send(header: ByteArray, istream: InputStream) {
        if (closeRequested) return
        activeSendStreams.incrementAndGet()
        notifyTransferState()
        try {
            val bid = srnd.nextLong() and Long.MAX_VALUE
            // The opening block carries the header with last=false, and the chunks that follow
            // reuse the same id.
            send(TCPBlock(bid, header, false))
            val arr = ByteArray(TCPBlock.MAXBLOCKSIZE)
            var end = 0
            var last = false
            // If the node closes mid-stream, the loop stops without sending a last-flagged block.
            while (!last && !isClosed()) {
                end = istream.readMaxBytes(arr)
                // A short read is treated as end of stream. Example: 150KB is sent as 64KB, 64KB,
                // then 22KB last; exactly 128KB ends with an empty block flagged last.
                last = end < arr.size
                // The buffer is reused on each pass, so each block gets its own trimmed copy.
                send(TCPBlock(bid, arr.copyOf(end), last))
            }
        } finally {
            // Runs even if reading or queueing throws, so the counter stays balanced.
            activeSendStreams.decrementAndGet()
            notifyTransferState()
        }
    }

    open fun send(block: TCPBlock) {
        if (isClosed()) return
        while (!isClosed()) {
            // Offers in 200ms slices so that a close is noticed while waiting on a full queue.
            if (outDeque.offer(block, 200, TimeUnit.MILLISECONDS)) return
            // Queue full and nothing written for 30s: treat the connection as dead.
            if (System.currentTimeMillis() - lastWriteMs > 30_000L) {
                log("TCPNode: Write queue stalled for >30s on $this, closing connection")
                close()
                return
            }
        }
    }

    open fun sendPriority(block: TCPBlock) {
        if (isClosed()) return
        while (!isClosed()) {
            // Places the block ahead of everything already queued, including chunks of streams in
            // progress.
            if (outDeque.offerFirst(block, 200, TimeUnit.MILLISECONDS)) return
            // Same stall detection as send().
            if (System.currentTimeMillis() - lastWriteMs > 30_000L) {
                log("TCPNode: Priority write queue stalled for >30s on $this, closing connection")
                close()
                return
            }
        }
    }

    /** Bounded enqueue. Returns false instead of waiting forever
     *  when the write queue stays full for timeoutMs or the node is closed. */
    fun offerBridgeBlock(block: TCPBlock, priority: Boolean, timeoutMs: Long = 5_000L): Boolean {
        if (isClosed()) return false
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!isClosed()) {
            // Each wait is clamped to 1..200ms so closure is rechecked often. Example: with the
            // default 5000ms, the offer retries in 200ms slices; once past the deadline it tries
            // for 1ms and then returns false.
            val remaining = (deadline - System.currentTimeMillis()).coerceIn(1L, 200L)
            val offered = if (priority) outDeque.offerFirst(block, remaining, TimeUnit.MILLISECONDS)
                else outDeque.offer(block, remaining, TimeUnit.MILLISECONDS)
            if (offered) return true
            if (System.currentTimeMillis() >= deadline) return false
        }
        return false
    }

    open fun forceClose() {
        // Fire onNodeClosed first so the blockHandler can clean up active streams.
        blockHandler.onNodeClosed(this)
        if (socket != null && dos != null && dis != null) {
            // Closing the socket interrupts the reader's blocking read, which throws and ends that
            // loop. It goes first, since closing dos flushes and would wait for a writer blocked in
            // a socket write.
            closeAll(socket, dos, dis)
        }
    }

    /** Sets closeRequested under a lock; true only for the one caller that set it. */
    protected fun requestClose(): Boolean = synchronized(this) {
        if (closeRequested) false else { closeRequested = true; true }
    }

    override fun close() {
        // Repeated calls return immediately, so the loops' finally blocks and callers can all call
        // close().
        if (!requestClose()) return
        // Notify owner before clearing the outgoing queue.
        // Clear the callback so it fires only once.
        val cb = onClose
        onClose = null
        try { cb?.invoke() } catch (e: Exception) { /* callback failure must not break close */ }
        // Send a fake close block
        outDeque.clear()
        outDeque.offer(TCPBlock(TCPBlock.CLOSE_SENTINEL_ID, ByteArray(0), true))
        forceClose()
    }

    /**
     * Also reports closed when the socket itself is closed, disconnected, or half shut down, even
     * before close() has run.
     */
    open fun isClosed() = socket?.let {
        closeRequested || it.isClosed || !it.isConnected || it.isInputShutdown || it.isOutputShutdown
    } ?: closeRequested

    override fun toString() = "Node ${remoteAddress.address.hostAddress}:$remotePort"
}
