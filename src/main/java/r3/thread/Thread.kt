package r3.thread

/** Starts a daemon thread that runs block. */
fun pthread(block: () -> Unit): Thread = Thread(block).apply {
    isDaemon = true
    start()
}
