/*
 * Example caller: packs the folder given on the command line into a BinaryPack file while a
 * ConsoleProgressBar shows the progress, lists the pack's entries, and then serves the folder over
 * HTTP on 127.0.0.1 at the given port until stopped.
 *
 *   java -cp target/r3.jar ExampleKt <folder> <pack file> <port>
 */
import java.io.File

import fi.iki.elonen.NanoHTTPD
import r3.content.FileContent
import r3.http.FileRouter
import r3.http.PipeRouter
import r3.pack.BinaryPack
import r3.source.FileSink
import r3.source.FileSource

fun main(args: Array<String>) {
    val folder = File(args[0])
    val packFile = File(args[1])
    val port = args[2].toInt()

    val contents = folder.walkTopDown().filter { it.isFile }
        .map { FileContent(it, it.relativeTo(folder).invariantSeparatorsPath) }.toList()
    val bar = ConsoleProgressBar(contents.sumOf { it.length }, contents.size)
    BinaryPack.createWithProgress(contents, FileSink(packFile)) { processed, _, path -> bar.update(processed, path) }
    bar.finish()

    BinaryPack.open(FileSource(packFile)).forEach { println("  $it") }

    val router = PipeRouter(listOf(FileRouter(folder)))
    val server = object : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response =
            router.findRoute(session) ?: newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
    }
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("Serving ${folder.absolutePath} on http://127.0.0.1:$port/ (Ctrl+C to stop)")
    Thread.currentThread().join()
}
